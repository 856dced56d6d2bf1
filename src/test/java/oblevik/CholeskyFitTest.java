/*
 * Compares CholeskyFit with SimpleLGM's Newton maximum likelihood on a growth model of five
 * measures with two latent variables. model fixes the intercept variance at 100 and every error
 * variance at 10, which leaves the covariance and the slope variance free as parameters 0 and 1.
 * Each test seeds LinearModelOld.rand, so its data repeat.
 */
package oblevik;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class CholeskyFitTest {

	static LinearModelOld model(double cov, double svar) {
		double[][] structure = new double[5][];
		int[] errPar = new int[5];
		double[] errVal = new double[5];
		for (int i = 0; i < 5; i++) {
			// Loadings are 1 on the intercept and 0, 0.2, 0.4, 0.6, 0.8 on the slope.
			structure[i] = new double[] { 1, i / 5.0 };
			errPar[i] = -1;
			errVal[i] = 10;
		}
		return new LinearModelOld(structure, new int[][] { { -1, 0 }, { 0, 1 } },
				new double[][] { { 100, cov }, { cov, svar } }, new int[] { -1, -1 },
				new double[] { 0, 0 }, errPar, errVal);
	}

	@Test
	public void usualAndCholeskyEstimatesAgreeOnLargeSample() {
		LinearModelOld.rand = new Random(1);
		LinearModelOld m = model(20, 10);
		m.createData(20000);
		SimpleLGM lgm = new SimpleLGM();
		double[] truth = { 20, 10 };
		double[] est = lgm.twollAproxLinearModel(m, truth);
		assertEquals(20, est[0], 1.5);
		assertEquals(10, est[1], 1.5);
		double twoll = lgm.twollEvaluate(m, est);
		assertTrue(twoll <= lgm.twollEvaluate(m, truth));

		double[] l = CholeskyFit.choleskyEstimation(m.data, new double[] { 1, 1 }, 100, 10);
		assertFalse(CholeskyFit.heywoodFlag);
		// With intercept variance 100 the factor's diagonal is 10, so the covariance is l[0]*10
		// and the slope variance is l[0]^2+l[1]^2.
		assertEquals(est[0], l[0] * 10, 1e-3);
		assertEquals(est[1], l[1] * l[1] + l[0] * l[0], 1e-3);
		assertEquals(twoll, CholeskyFit.lastTwoll, 1e-6);
	}

	@Test
	public void negativeUsualVarianceIsHeywood() {
		LinearModelOld.rand = new Random(2);
		LinearModelOld m = model(0, 0);
		m.createData(50);
		// With a true slope variance of 0 and only 50 persons, the usual estimate drops below
		// zero; the Cholesky fit is expected to flag this and hold l[1] at 0.
		assertTrue(new SimpleLGM().twollAproxLinearModel(m, new double[] { 0, 0 })[1] < 0);
		double[] l = CholeskyFit.choleskyEstimation(m.data, new double[] { 1, 1 }, 100, 10);
		assertTrue(CholeskyFit.heywoodFlag);
		assertEquals(0, l[1], CholeskyFit.EPS);
	}

	@Test
	public void simulationsFillProcentAndPower() {
		LinearModelOld.rand = new Random(3);
		CholeskyFit.procent = new double[1][2];
		CholeskyFit.procentCount = 0;
		CholeskyFit.simulate(40, 100, 10, 50, 5);
		double[] p = CholeskyFit.procent[0];
		assertTrue(0 < p[0] && p[0] <= p[1] && p[1] < 1);

		CholeskyFit.power = new double[1];
		CholeskyFit.powerCount = 0;
		CholeskyFit.simulateIfH0off(40, 2, 50, 5);
		assertEquals(1, CholeskyFit.powerCount);
		assertTrue(CholeskyFit.power[0] >= 0 && CholeskyFit.power[0] <= 1);
	}
}
