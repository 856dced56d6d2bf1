/*
 * Builds a two-factor model whose parameters index a ten-entry vector laid out like TRUTH,
 * simulates 5000 persons from a fixed seed, and checks that ML estimation recovers TRUTH, that
 * analytic derivatives match finite differences of -2 log likelihood, that fixParameter copies the
 * model, and the fit statistics.
 */
package oblevik;

import static org.junit.Assert.*;

import org.junit.Test;

public class MeanFactorModelTest {

	static final double[] TRUTH = {1, 2, .8, .6, .7, .9, 1, .4, 1.5, .5};

	/** Two factors with three items each, first loadings fixed at 1, data of 5000 persons. */
	static MeanFactorModel model() {
		// -1 keeps a loading fixed at its given 1; other entries index the vector: means 0 and 1,
		// loadings 2 to 5, factor covariance 6, 7, 8 with 7 shared by both off-diagonals, and
		// error variance 9.
		MeanFactorModel m = new MeanFactorModel(new int[] {0, 1}, new double[] {1, 2},
				new int[][] {{-1, 2, 3}, {-1, 4, 5}}, new double[][] {{1, .8, .6}, {1, .7, .9}},
				new int[][] {{6, 7}, {7, 8}}, new double[][] {{1, .4}, {.4, 1.5}}, 9, .5);
		// rand is static, so seeding it right before createData makes the 5000 simulated persons
		// the same on every call.
		MeanFactorModel.rand.setSeed(1);
		m.createData(5000);
		return m;
	}

	/** Plain Newton steps diverge on this seed's data from this start. */
	@Test(timeout = 20000)
	public void estimateMLRecoversTheModel() {
		double[] est = model().estimateML(new double[] {.8, 2.3, 1, .5, .9, 1, 1.3, .2, 1.2, .7});
		assertArrayEquals(TRUTH, est, .1);
	}

	@Test
	public void derivativesMatchFiniteDifferences() {
		MeanFactorModel m = model();
		double[] v = {1.2, 1.7, .9, .5, .8, 1, 1.2, .3, 1.3, .6};
		m.computeLogLikelihoodDerivatives(v);
		double[] llD = m.llD.clone();
		double[][] llDD = m.llDD;
		double h = 1e-4;
		for (int p = 0; p < v.length; p++) {
			double num = (ll(m, v, p, h, p, 0) - ll(m, v, p, -h, p, 0)) / (2 * h);
			assertEquals(num, llD[p], .01);
			for (int q = 0; q < v.length; q++) {
				// Four-point mixed difference; with p equal to q both shifts land on one
				// coordinate and it becomes the second difference with step 2h.
				num = (ll(m, v, p, h, q, h) - ll(m, v, p, h, q, -h) - ll(m, v, p, -h, q, h) + ll(m, v, p, -h, q, -h)) / (4 * h * h);
				assertEquals(num, llDD[p][q], 1);
			}
		}
	}

	static double ll(MeanFactorModel m, double[] v, int p, double hp, int q, double hq) {
		double[] w = v.clone();
		w[p] += hp;
		w[q] += hq;
		return m.getMinusTwoLogLikelihood(w);
	}

	@Test
	public void fixParameterCopiesTheModel() {
		MeanFactorModel m = model();
		// Fixing index 2 at 0.8 leaves nine parameters while m keeps its own indices; rest is
		// TRUTH without that entry, so the likelihoods must agree.
		MeanFactorModel fixed = MeanFactorModel.fixParameter(m, 2, .8);
		assertEquals(9, fixed.getAnzPar());
		assertEquals(10, m.getAnzPar());
		assertEquals(2, m.loadingsPar[0][1]);
		assertEquals(9, m.errPar);
		double[] rest = {1, 2, .6, .7, .9, 1, .4, 1.5, .5};
		assertEquals(m.getMinusTwoLogLikelihood(TRUTH), fixed.getMinusTwoLogLikelihood(rest), 1e-9);
	}

	@Test
	public void trueModelFitsWell() {
		MeanFactorModel m = model();
		double ll = m.getMinusTwoLogLikelihood(TRUTH);
		double sat = m.getSaturatedLL();
		// The saturated -2 log likelihood is 0 here, so the model's value is measured from it and
		// must be larger.
		assertEquals(0, sat, 1e-9);
		assertTrue(sat < ll);
		assertTrue(m.getCFI() > .99);
	}
}
