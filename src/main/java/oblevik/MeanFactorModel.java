/*
 * Fits a confirmatory factor model with factor means, where each item loads on one factor and all
 * items share one error variance, by maximum likelihood against the sample means and covariances.
 * Each cell of the mean, loading, factor-covariance and error tables holds either a parameter
 * number or NOPARAMETER. applyParameterValues copies a vector indexed by those numbers into the
 * value tables, and evaluateMuAndSigma turns the values into the implied mu and sigma.
 * getMinusTwoLogLikelihood compares these with the moments from setData and leaves sigInv and ll
 * behind; computeLogLikelihoodDerivatives builds on sigInv for the gradient, Hessian and Fisher
 * information that estimateML iterates on. The fit indices read ll from the last evaluation, and
 * getCFI and getSaturatedLL overwrite sigma, so the order of calls matters.
 */
package oblevik;

import java.util.Random;

public class MeanFactorModel {
	
	/**
	 * Marks a cell whose value is fixed; it is also the result of maxParNumber when no cell is
	 * free, which makes the parameter tables empty.
	 */
	static int NOPARAMETER = -1;
	static final double LNTWOPI = Math.log(2 * Math.PI);
	static Random rand = new Random();
	
	/**
	 * anzFac is loadingsPar.length; meanPar, facCovPar and facCovVal are indexed by factor up to
	 * it. anzVar counts the items over all factors, and errVal is added to every diagonal cell of
	 * sigma.
	 */
	int anzFac;
	int anzPar;
	int anzVar;
	double[] meanVal;
	int[] meanPar;
    double[][] loadingsVal;
    int[][] loadingsPar;
    double[][] facCovVal;
    int[][] facCovPar;
    double errVal;
    int errPar;
    
    int anzPer;
    /**
     * Persons by items, kept by reference; dataCov divides by anzPer, not anzPer - 1, as the
     * likelihood needs.
     */
    double[][] data;
    double[] dataMean;
    double[] xsum;
    double[][] dataCov;
    double[][] xBiSum;
    double[][] sigma;
    double[] mu;
    /**
     * ll is -2LL of the last evaluation; llD and llDD are its derivatives by parameter numbers
     * 0..anzPar-1.
     */
    double ll;
    double[] llD;
    double[][] llDD;
    /**
     * Indexed by parameter number; numbers that no cell carries stay null.
     */
    parameterType[] parType;
    /**
     * Map a flat item index to its factor and its position in that factor's loading row.
     */
    int[] facNr, itemNr;
    
    double[][] facCovWork, sigmaWork, sigmaWork2, sigmaWork3, sigmaWork4, structureWork, structureTransWork;
    double[] muWork;
    int[] sDevRow;
    int[] sDevCol;
    int[] cDevRow;
    int[] cDevCol;
    int[] mDev;
    /**
     * Inverse of sigma from the last getMinusTwoLogLikelihood; the derivative methods read it and
     * do not recompute it.
     */
    double[][] sigInv;
    
    public enum parameterType {
    	mean, loading, facCov, err;
    }
    
	/**
	 * The arrays are stored as given, not copied, so fixParameter, renumberParameter and
	 * applyParameterValues write into the caller's arrays.
	 */
	public MeanFactorModel(int[] meanPar, double[] meanVal, int[][] loadingsPar, double[][] loadingsVal, int[][] facCovPar, double[][] facCovVal, int errPar, double errVal) {
		super();
		
		this.meanPar = meanPar;
		this.meanVal = meanVal;
		this.loadingsPar = loadingsPar;
		this.loadingsVal = loadingsVal;
		
		this.facCovVal = facCovVal;
		this.facCovPar = facCovPar;
		this.errVal = errVal;
		this.errPar = errPar;
		anzFac = loadingsPar.length;
		anzVar = 0;
		for (int i = 0; i < anzFac; i++)
			for (int j = 0; j < loadingsPar[i].length; j++)
				anzVar++;
		// Flattens the items factor by factor: loadingsPar {{-1,2,3},{-1,4,5}} gives facNr
		// {0,0,0,1,1,1} and itemNr {0,1,2,0,1,2}.
		facNr = new int[anzVar];
		itemNr = new int[anzVar];
		anzVar = 0;
		for (int i = 0; i < anzFac; i++)
			for (int j = 0; j < loadingsPar[i].length; j++) {
				facNr[anzVar] = i;
				itemNr[anzVar] = j;
				anzVar++;
			}
		anzPar = getActiveParameters().length;
		collectParameterTypes();
		anzPer = 0;
		// An empty data set has no moments yet; setData must run before any likelihood is
		// evaluated.
		data = new double[0][];
		fisherInformationMatrix = new double[anzPar][anzPar];
	}

	/**
	 * Deep copy of the parameters; the data array is shared, as setData keeps it by reference.
	 */
	public MeanFactorModel(MeanFactorModel template) {
		this(engine.Statik.copy(template.meanPar), template.meanVal.clone(), engine.Statik.copy(template.loadingsPar),
				copy(template.loadingsVal), engine.Statik.copy(template.facCovPar), copy(template.facCovVal),
				template.errPar, template.errVal);
		// setData recomputes the moments for the new instance's item layout.
		setData(template.data);
	}
	
	private static double[][] copy(double[][] in) {
		double[][] erg = new double[in.length][];
		for (int i = 0; i < in.length; i++)
			erg[i] = in[i].clone();
		return erg;
	}
	
	/**
	 * The parameter table has one slot per number up to the largest; a number used by two kinds of
	 * cell ends up with the kind of the later loop (err over facCov over loading over mean).
	 */
	public void collectParameterTypes(){
		int maxPar = maxParNumber();
		parType = new parameterType[maxPar + 1];
		for (int i = 0; i < meanPar.length; i++)
			if (meanPar[i] != NOPARAMETER)
				parType[meanPar[i]] = parameterType.mean;
		for (int i = 0; i < loadingsPar.length; i++)
			for (int j = 0; j < loadingsPar[i].length; j++)
				if (loadingsPar[i][j] != NOPARAMETER)
					parType[loadingsPar[i][j]] = parameterType.loading;
		for (int i = 0; i < anzFac; i++)
			for (int j = 0; j < anzFac; j++)
				if (facCovPar[i][j] != NOPARAMETER)
					parType[facCovPar[i][j]] = parameterType.facCov;
		if (errPar != NOPARAMETER)
			parType[errPar] = parameterType.err;
	}

	public int maxParNumber(){
		int erg = NOPARAMETER;
		for (int i = 0; i < meanPar.length; i++)
			erg = Math.max(meanPar[i], erg);
		for (int i = 0; i < loadingsPar.length; i++)
			for (int j = 0; j < loadingsPar[i].length; j++)
				erg = Math.max(loadingsPar[i][j], erg);
		for (int i = 0; i < anzFac; i++)
			for (int j = 0; j < anzFac; j++)
				erg = Math.max(facCovPar[i][j], erg);
		erg = Math.max(errPar, erg);
		return erg;
	}

	
	/**
	 * Only the upper triangle of facCovPar is scanned, so a symmetric pair such as {{6,7},{7,8}}
	 * adds 7 once. The count is of distinct numbers, and the derivative code indexes 0..anzPar-1,
	 * so numbers are expected to be contiguous from 0.
	 */
	public int[] getActiveParameters(){
		int toPar = maxParNumber() + 1;
		int[] ergO = new int[toPar];
		for (int i = 0; i < meanPar.length; i++)
			if (meanPar[i] != NOPARAMETER)
				ergO[meanPar[i]] = 1;
		for (int i = 0; i < loadingsPar.length; i++)
			for (int j = 0; j < loadingsPar[i].length; j++)
				if (loadingsPar[i][j] != NOPARAMETER)
					ergO[loadingsPar[i][j]] = 1;
		for (int i = 0; i < anzFac; i++)
			for (int j = i; j < anzFac; j++)
				if (facCovPar[i][j] != NOPARAMETER)
					ergO[facCovPar[i][j]] = 1;
		if (errPar != NOPARAMETER) ergO[errPar] = 1;
		int anz = 0;
		for (int i = 0; i < toPar; i++) if (ergO[i] != 0) anz++;
		int[] erg = new int[anz];
		int j = 0;
		for (int i = 0; i < toPar; i++) if (ergO[i] != 0) erg[j++] = i;
		java.util.Arrays.sort(erg);
		return erg;
	}
	
	/**
	 * Refreshes parType but leaves anzPar as it was counted.
	 */
	public void renumberParameter(int oldNumber, int newNumber){
		for (int i = 0; i < meanPar.length; i++)
			if (meanPar[i] == oldNumber) meanPar[i] = newNumber;
		for (int i = 0; i < loadingsPar.length; i++)
			for (int j = 0; j < loadingsPar[i].length; j++)
				if (loadingsPar[i][j] == oldNumber) loadingsPar[i][j] = newNumber;
		for (int i = 0; i < anzFac; i++)
			for (int j = 0; j < anzFac; j++)
				if (facCovPar[i][j] == oldNumber) facCovPar[i][j] = newNumber;
		if (errPar == oldNumber) errPar = newNumber;
		collectParameterTypes();
	}
	

	public int getAnzFac() {
		return anzFac;
	}

	public int getAnzPar() {
		return anzPar;
	}

	public int getAnzVar() {
		return anzVar;
	}


	/**
	 * vals is indexed by parameter number, so cells sharing a number get equal values; this keeps
	 * facCovVal symmetric when both off-diagonal cells carry the same number.
	 */
	public void applyParameterValues(double[] vals){
		for (int i = 0; i < meanVal.length; i++) meanVal[i] = meanPar[i] == NOPARAMETER ? meanVal[i] : vals[meanPar[i]]; 
		for (int i = 0; i < loadingsVal.length; i++)
			for (int j = 0; j < loadingsVal[i].length; j++) 
				loadingsVal[i][j] = loadingsPar[i][j] == NOPARAMETER ? loadingsVal[i][j] : vals[loadingsPar[i][j]];
		for (int i = 0; i < anzFac; i++)
			for (int j = 0; j < anzFac; j++)
				facCovVal[i][j] = facCovPar[i][j] == NOPARAMETER ? facCovVal[i][j] : vals[facCovPar[i][j]];
		errVal = errPar == NOPARAMETER ? errVal : vals[errPar];
	}

	
	/**
	 * Returns the flat item index of the first loading carrying par, or -1. Example: par 4 in
	 * {{-1,2,3},{-1,4,5}} is reached at k = 4, the second item of factor 1.
	 */
	private int parameterPos(int par){
		boolean done = false;
		int k = -1;
		for (int f = 0; !done && f < loadingsPar.length; f++)
			for (int i = 0; !done && i < loadingsPar[f].length; i++){
				k++;
				done = loadingsPar[f][i] == par;
			}
		if (!done){
			System.out.println("Warning: Parameter " + par + " not found in loading parameters.");
			return -1;
		}
		return k;
	}
	
	private int meanFac(int par){
		for (int i = 0; i < anzFac; i++)
			if (meanPar[i] == par) return i;
		System.out.println("Warning: Parameter " + par + " not found in mean parameters.");
		return -1;
	}
	
	
	/**
	 * Writes sigInv times dSigma/dpar into ergO, with sigInv as the last -2LL evaluation left it.
	 * A parameter in several cells adds up over all of them; a mean parameter gives all zero.
	 */
	public void computeSigmaInvDev(int par, double[][] ergO) {
		// Product rule on sigma_ij = l_i l_j phi + err on the diagonal: a loading on item i puts
		// lj*phi in row i and li*phi in column i, so the diagonal cell gets 2*li*phi.
		double[][] dSigma = new double[anzVar][anzVar];
		for (int i = 0; i < anzVar; i++)
			for (int j = 0; j < anzVar; j++) {
				double li = loadingsVal[facNr[i]][itemNr[i]], lj = loadingsVal[facNr[j]][itemNr[j]];
				double phi = facCovVal[facNr[i]][facNr[j]];
				dSigma[i][j] = (loadingsPar[facNr[i]][itemNr[i]] == par ? lj * phi : 0)
						+ (loadingsPar[facNr[j]][itemNr[j]] == par ? li * phi : 0)
						+ (facCovPar[facNr[i]][facNr[j]] == par ? li * lj : 0)
						+ (i == j && errPar == par ? 1 : 0);
			}
		// ergO must be preallocated as anzVar by anzVar; only its contents are replaced.
		double[][] erg = new DoubleMatrix(sigInv).mult(new DoubleMatrix(dSigma)).value;
		for (int i = 0; i < anzVar; i++)
			System.arraycopy(erg[i], 0, ergO[i], 0, anzVar);
	}
	
	/**
	 * Writes sigInv times the second derivative of sigma by par1 and par2 into the preallocated
	 * erg. Only loading-loading and loading-facCov pairs are nonzero, since sigma is linear in the
	 * factor covariances and the error, and mu-only parameters do not enter it.
	 */
	public void computeSigmaInvDevDev(int par1, int par2, double[][] erg){
		for (int i = 0; i < anzVar; i++)
			for (int j = 0; j < anzVar; j++)
				erg[i][j] = 0.0;
		
		// For distinct items k1, k2 the second derivative is phi at (k1,k2) and (k2,k1), so column
		// k1 takes sigInv's column k2 and the reverse; for k1 = k2 both lines add to the same
		// column, giving 2*phi.
		if (parType[par1] == parameterType.loading && parType[par2] == parameterType.loading){
			int k1 = parameterPos(par1);
			int k2 = parameterPos(par2);	
			for (int i = 0; i < anzVar; i++){
				erg[i][k1] = erg[i][k1] + facCovVal[facNr[k1]][facNr[k2]] * sigInv[i][k2];
				erg[i][k2] = erg[i][k2] + facCovVal[facNr[k1]][facNr[k2]] * sigInv[i][k1];
			}
		}		
		if ((parType[par1] == parameterType.loading && parType[par2] == parameterType.facCov) ||
		    (parType[par2] == parameterType.loading && parType[par1] == parameterType.facCov)){
			// After the swap par1 is the covariance and par2 the loading.
			if (parType[par1] == parameterType.loading) {
				int t = par1; par1 = par2; par2 = t;
			}
			int k = parameterPos(par2);
			int fnr1 = -1, fnr2 = -1;
			for (int i = 0; i < anzFac && fnr1 == -1; i++)
				for (int j = i; j < anzFac && fnr1 == -1; j++)
					if (facCovPar[i][j] == par1){
						fnr1 = i;
						fnr2 = j;
					}
			// Orders the covariance cell so fnr1 is the loading's factor; if the item lies on
			// neither factor the test below fails and erg stays zero.
			if (facNr[k] != fnr1) { int t = fnr1; fnr1 = fnr2; fnr2 = t; }
			if (facNr[k] == fnr1){
				for (int i = 0; i < anzVar; i++)
					for (int j = 0; j < anzVar; j++){
						// The second derivative is e_k v' + v e_k' with v_j = l_j on factor fnr2.
						// Column k gathers sigInv times v, plus sigInv[i][k]*l_k when fnr2 is k's
						// own factor, hence the factor 2 at l = k.
						if (j == k){
							int start = 0;
							for (int l = 0; l < fnr2; l++) start += loadingsVal[l].length;
							for (int l  = 0; l< loadingsVal[fnr2].length; l++)
								erg[i][j] += sigInv[i][start + l] * loadingsVal[fnr2][l] * (start + l == k ? 2 : 1);
						} else if (facNr[j] == fnr2) {
							// Columns other than k on factor fnr2 take sigInv's column k times
							// that item's loading.
							erg[i][j] = sigInv[i][k] * loadingsVal[fnr2][itemNr[j]];
						}
					}
			}	
		}
	}

	public void setData(double[][] data2){
		data = data2;
		// Each row must hold anzVar values in flat item order.
		anzPer = data.length;
		computeMoments();
	}
	
	public void computeMoments() {
		if(data==null)
			return;
		
		xsum = new double[anzVar];
		dataMean = new double[anzVar];

		for (int i = 0; i < anzVar; i++)
			xsum[i] = 0;
		// With anzPer = 0 the means and covariances come out NaN.
		for (int i = 0; i < anzPer; i++)
			for (int j = 0; j < anzVar; j++)
				xsum[j] = xsum[j] + data[i][j];
		for (int i = 0; i < anzVar; i++)
			dataMean[i] = xsum[i] / anzPer;

		xBiSum = new double[anzVar][anzVar];
		dataCov = new double[anzVar][anzVar];
		// Only the lower triangle is summed and then mirrored; dataCov starts from the zeros of
		// the new array.
		for (int i = 0; i < anzVar; i++)
			for (int j = 0; j <= i; j++) {
				xBiSum[i][j] = 0;
				for (int k = 0; k < anzPer; k++)
					xBiSum[i][j] = xBiSum[i][j] + data[k][i] * data[k][j];
				for (int k = 0; k < anzPer; k++)
					dataCov[i][j] = dataCov[i][j] + (data[k][i] - dataMean[i])
							* (data[k][j] - dataMean[j]);
				xBiSum[j][i] = xBiSum[i][j];
				dataCov[i][j] = dataCov[i][j]
							/ anzPer;
				dataCov[j][i] = dataCov[i][j];
			}
	}

	public void setParameter(double[] p) {
		for (int i = 0; i < p.length; i++)
			setParameter(i, p[i]);
	}
	
	/**
	 * A number with no kind in parType matches no branch and changes nothing.
	 */
	public void setParameter(int par, double val) {
		if (parType[par] == parameterType.mean)
			for (int i = 0; i < anzFac; i++)
				if (meanPar[i] == par)
					meanVal[i] = val;
		if (parType[par] == parameterType.loading)
			for (int i = 0; i < anzFac; i++)
				for (int j = 0; j < loadingsPar[i].length; j++)
					if (loadingsPar[i][j] == par)
						loadingsVal[i][j] = val;
		if (parType[par] == parameterType.facCov)
			for (int i = 0; i < anzFac; i++)
				for (int j = 0; j < anzFac; j++)
					if (facCovPar[i][j] == par)
						facCovVal[i][j] = val;
		if (parType[par] == parameterType.err)
			errVal = val;
	}
	
	public static MeanFactorModel fixParameter(MeanFactorModel in,
			int parNr, double val){
		MeanFactorModel erg = new MeanFactorModel(in);
		erg.fixParameter(parNr, val);
		return erg;
	}
	
	/**
	 * Fixes every cell carrying parNr at val and moves higher numbers down by one, so 0..anzPar-1
	 * stays contiguous: fixing 3 among 0..9 turns 4..9 into 3..8. The check after marking a cell
	 * never lowers NOPARAMETER for parNr of 0 or more, and anzPar drops by one whether or not
	 * parNr was in use.
	 */
	public void fixParameter(int parNr, double val) {
		anzPar--;
		for (int i = 0; i < anzFac; i++){
			if (meanPar[i] == parNr){
				meanVal[i] = val;
				meanPar[i] = NOPARAMETER;
			}
			if (meanPar[i] > parNr) meanPar[i]--;
		}
		for (int i = 0; i < anzFac; i++)
			for (int j = 0; j < loadingsPar[i].length; j++){
				if (loadingsPar[i][j] == parNr){
						loadingsVal[i][j] = val;
						loadingsPar[i][j] = NOPARAMETER;
				}
				if (loadingsPar[i][j] > parNr) loadingsPar[i][j]--;
			}
		for (int i = 0; i < anzFac; i++)
			for (int j = 0; j < anzFac; j++){
				if (facCovPar[i][j] == parNr){
					facCovVal[i][j] = val;
					facCovPar[i][j] = NOPARAMETER;
				}
				if (facCovPar[i][j] > parNr) facCovPar[i][j]--;
			}						
		if (errPar == parNr){
			errVal = val;
			errPar = NOPARAMETER;
		}
		if (errPar > parNr) errPar--;

		collectParameterTypes();
	}

	public double[][] createData(int anzPersons)
			{
		return createData(anzPersons, facCovVal, loadingsVal, errVal);
	}

	/**
	 * Writes params into the model first, so the model keeps these values afterwards.
	 */
	public double[][] createData(int anzPersons, double[] params) {
		applyParameterValues(params);
		return createData(anzPersons, facCovVal, loadingsVal, errVal);
	}

	/**
	 * Factor scores are normal with means meanVal and covariance facCov; each item is its loading
	 * times its factor's score plus a normal error of variance err. The data are set and returned.
	 */
		public double[][] createData(int anzPersons, double[][] facCov,
			double[][] loadings, double err) {
		// Factor means come from meanVal whatever the arguments; facCov must be positive definite
		// for the decomposition, and err negative gives NaN from the square root.
		DoubleMatrix chol = new DoubleMatrix(facCov).choleskyDecompose();
		double[][] erg = new double[anzPersons][anzVar];
		double[] score = new double[anzFac];
		for (int n = 0; n < anzPersons; n++) {
			DCSM5.drawNormal(score, chol.value, meanVal, rand);
			for (int i = 0; i < anzVar; i++)
				erg[n][i] = loadings[facNr[i]][itemNr[i]] * score[facNr[i]] + Math.sqrt(err) * rand.nextGaussian();
		}
		// Replaces the model's data and moments with the simulated sample.
		setData(erg);
		return erg;
	}
	
	public void evaluateMuAndSigma(){
		evaluateMuAndSigma(null);
	}
	

	public void evaluateMuAndSigma(double[] params){
		// The arrays are reused when their size fits, so callers holding sigma or mu see each new
		// evaluation.
		if (sigma == null || sigma.length != anzVar || sigma[0].length != anzVar)
			sigma = new double[anzVar][anzVar];
		if (mu == null || mu.length != anzVar)
			mu = new double[anzVar];
		if (params != null)
			applyParameterValues(params);
		// Example: items with loadings 1 and .8 on a factor of variance 1 and err .5 give sigma
		// 1.5 and 1.14 on the diagonal and .8 between them; with factor mean 1, mu is 1 and .8.
		for (int i = 0; i < anzVar; i++)
			for (int j = 0; j < anzVar; j++) 
				sigma[i][j] = loadingsVal[facNr[i]][itemNr[i]]*loadingsVal[facNr[j]][itemNr[j]]*facCovVal[facNr[i]][facNr[j]];
		for (int i = 0; i < anzVar; i++)
			mu[i] = loadingsVal[facNr[i]][itemNr[i]]*meanVal[facNr[i]];
		for (int i = 0; i < anzVar; i++)
			sigma[i][i] += errVal;

	}

	
	/**
	 * Applies vals to the model, then tests its factor covariance.
	 */
	public boolean factorPositiveDefinite(double[] vals){
		applyParameterValues(vals);
		return new DoubleMatrix(facCovVal).isPositiveDefinite();
	}

	/**
	 * Unweighted least-squares discrepancy: each off-diagonal difference counts twice because both
	 * triangles are summed.
	 */
	public double euclididanDistance(double[] vals) {
		evaluateMuAndSigma(vals);
		double erg = 0;
		for (int i = 0; i < anzVar; i++)
			for (int j = 0; j < anzVar; j++)
				erg += (sigma[i][j] - dataCov[i][j])*(sigma[i][j] - dataCov[i][j]);
		for (int i = 0; i < anzVar; i++)
			erg += (mu[i] - dataMean[i])*(mu[i] - dataMean[i]);
		return erg;
	}



	public double getMinusTwoLogLikelihood(double[] parms) {
		return getMinusTwoLogLikelihood(parms, true);
	}
	
	/**
	 * -2 log likelihood ratio of the model against the saturated model, which getRMSEA, getCFI and
	 * getMcDonaldsCentralityIndex read as a chi-square statistic: N (ln|Sigma| + tr(Sigma^-1 S) -
	 * ln|S| - p + (m-mu)' Sigma^-1 (m-mu)) with S = dataCov, m = dataMean, N = anzPer, p = anzVar;
	 * the mean part only withMu. With vals null, sigma and mu are used as they stand, so sigma =
	 * dataCov gives 0. Sets ll and sigInv.
	 */
	public double getMinusTwoLogLikelihood(double[] vals, boolean withMu){
		if (vals != null)
			evaluateMuAndSigma(vals);
		// The inversion runs on a copy, so sigma itself stays as evaluated.
		DoubleMatrix inv = DoubleMatrix.copyValues(sigma);
		inv.invert();
		sigInv = inv.value;
		double erg = Math.log(new DoubleMatrix(sigma).determinantOfPositiveDefiniteMatrix())
				- Math.log(new DoubleMatrix(dataCov).determinantOfPositiveDefiniteMatrix()) - anzVar;
		// The double sum is tr(sigInv S) plus d' sigInv d with d = dataMean - mu.
		for (int i = 0; i < anzVar; i++)
			for (int j = 0; j < anzVar; j++)
				erg += sigInv[i][j] * (dataCov[j][i] + (withMu ? (dataMean[j] - mu[j]) * (dataMean[i] - mu[i]) : 0));
		ll = anzPer * erg;
		return ll;
	}
	
	

	private static double[] times(double[][] m, double[] v) {
		double[] erg = new double[m.length];
		for (int i = 0; i < m.length; i++)
			erg[i] = dot(m[i], v);
		return erg;
	}
	
	private static double dot(double[] v, double[] w) {
		double erg = 0;
		for (int i = 0; i < v.length; i++)
			erg += v[i] * w[i];
		return erg;
	}
	
	/**
	 * tr(a b) for square matrices of equal size.
	 */
	static double traceOfProduct(double[][] a, double[][] b) {
		double erg = 0;
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a.length; j++)
				erg += a[i][j] * b[j][i];
		return erg;
	}
	 	
	/**
	 * Passes true as quiet, so nothing is printed.
	 */
	public void computeLogLikelihoodDerivatives(double[] vals){
		computeLogLikelihoodDerivatives(vals, true);
	}

	/**
	 * Sets ll (withMu), its analytic first and second derivatives llD and llDD by the parameters
	 * 0..anzPar-1 at vals, and the expected Fisher information of the anzPer persons; prints them
	 * unless quiet. With vals null only ll is computed, at sigma and mu as they stand (getCFI's
	 * independence model, which has no parameters of its own); the derivatives keep their values.
	 */
	public void computeLogLikelihoodDerivatives(double[] vals, boolean quiet) {
		ll = getMinusTwoLogLikelihood(vals, true);
		if (!quiet)
			System.out.println("-2LL = " + ll);
		if (vals == null)
			return;
		double[] d = new double[anzVar];
		for (int i = 0; i < anzVar; i++)
			d[i] = dataMean[i] - mu[i];
		// sd = Sigma^-1 (m - mu) feeds the mean parts of the gradient and the Hessian.
		double[] sd = times(sigInv, d);
		// iMinusC = I - Sigma^-1 (S + d d'), iMinusTwoC = I - 2 Sigma^-1 (S + d d').
		double[][] iMinusC = new double[anzVar][anzVar], iMinusTwoC = new double[anzVar][anzVar];
		for (int i = 0; i < anzVar; i++)
			for (int j = 0; j < anzVar; j++) {
				double c = 0;
				for (int k = 0; k < anzVar; k++)
					c += sigInv[i][k] * (dataCov[k][j] + d[k] * d[j]);
				iMinusC[i][j] = (i == j ? 1 : 0) - c;
				iMinusTwoC[i][j] = (i == j ? 1 : 0) - 2 * c;
			}
		double[][][] a = new double[anzPar][anzVar][anzVar];
		double[][] muD = new double[anzPar][anzVar], asd = new double[anzPar][], smu = new double[anzPar][];
		llD = new double[anzPar];
		for (int p = 0; p < anzPar; p++) {
			// a[p] = sigInv dSigma/dp; muD[p] is dmu/dp, with mu_i = l_i * mean_f giving the
			// factor mean for a loading and the loading for a factor mean.
			computeSigmaInvDev(p, a[p]);
			for (int i = 0; i < anzVar; i++)
				muD[p][i] = (loadingsPar[facNr[i]][itemNr[i]] == p ? meanVal[facNr[i]] : 0)
						+ (meanPar[facNr[i]] == p ? loadingsVal[facNr[i]][itemNr[i]] : 0);
			asd[p] = times(a[p], sd);
			smu[p] = times(sigInv, muD[p]);
			// tr(a_p) comes from ln|Sigma| and -tr(a_p sigInv C) from tr(Sigma^-1 C) with C = S +
			// d d'; the mean term comes from d' Sigma^-1 d.
			llD[p] = anzPer * (traceOfProduct(a[p], iMinusC) - 2 * dot(muD[p], sd));
		}
		llDD = new double[anzPar][anzPar];
		fisherInformationMatrix = new double[anzPar][anzPar];
		double[][] dd = new double[anzVar][anzVar];
		// Only q >= p is computed, and both cells are filled, so the matrices stay symmetric.
		for (int p = 0; p < anzPar; p++)
			for (int q = p; q < anzPar; q++) {
				computeSigmaInvDevDev(p, q, dd);
				double mean = 0;
				for (int i = 0; i < anzVar; i++) {
					int lp = loadingsPar[facNr[i]][itemNr[i]], mp = meanPar[facNr[i]];
					// mu_i = l_i * mean_f has a nonzero mixed second derivative only for the pair
					// of item i's loading and its factor's mean, where it is 1.
					double muDD = (lp == p && mp == q) || (lp == q && mp == p) ? 1 : 0;
					mean += muD[q][i] * asd[p][i] + muD[p][i] * asd[q][i] + muD[p][i] * smu[q][i] - muDD * sd[i];
				}
				double[][] aa = new DoubleMatrix(a[p]).mult(new DoubleMatrix(a[q])).value;
				llDD[p][q] = llDD[q][p] = anzPer * (traceOfProduct(dd, iMinusC) - traceOfProduct(aa, iMinusTwoC) + 2 * mean);
				// Expected information of the log-likelihood, half the expected Hessian of -2LL,
				// which is why estimateML scales its step by .5.
				fisherInformationMatrix[p][q] = fisherInformationMatrix[q][p] =
						anzPer * (traceOfProduct(a[p], a[q]) / 2 + dot(muD[p], smu[q]));
			}
		if (!quiet)
			System.out.println("First derivatives:\r\n" + StatikOld.matrixToString(llD) + "\r\nSecond derivatives:\r\n"
					+ StatikOld.matrixToString(llDD) + "Fisher information:\r\n" + StatikOld.matrixToString(fisherInformationMatrix));
	}
	

	
	public double[] estimateML(double[] p){
		return estimateML(p, 1e-4);
	}
	
	/**
	 * Newton-Raphson from p until no parameter moves by more than TOL. Where llDD is not positive
	 * definite, twice the Fisher information takes its place (a scoring step). A step is halved
	 * while the factor covariance would not be positive definite or the -2LL would rise. Returns
	 * the estimate in a new array and leaves the model, ll and its derivatives at it.
	 */
	public double[] estimateML(double[] p, double TOL){
		double[] erg = p.clone();
		computeLogLikelihoodDerivatives(erg);
		double step = Double.POSITIVE_INFINITY;
		while (step > TOL) {
			DoubleMatrix inv = DoubleMatrix.copyValues(llDD);
			double scale = 1;
			// The isPositiveDefinite test runs on a matrix that copies llDD, so llDD is left
			// unchanged.
			if (!inv.isPositiveDefinite()) {
				inv = DoubleMatrix.copyValues(fisherInformationMatrix);
				scale = .5;
			}
			inv.invert();
			// Newton direction for -2LL: next = erg - f * delta, with f halved from 1.
			double[] delta = times(inv.value, llD);
			double[] next = new double[erg.length];
			double oldLL = ll;
			double f = 2;
			do {
				f /= 2;
				for (int i = 0; i < erg.length; i++)
					next[i] = erg[i] - scale * f * delta[i];
			} while (!factorPositiveDefinite(next) || !(getMinusTwoLogLikelihood(next) <= oldLL));
			// The largest absolute change of any parameter; the initial infinity forces at least
			// one iteration.
			step = 0;
			for (int i = 0; i < erg.length; i++)
				step = Math.max(step, Math.abs(next[i] - erg[i]));
			erg = next;
			computeLogLikelihoodDerivatives(erg);
		}
		return erg;
	}

	
	
	/**
	 * Needs sigma allocated by an earlier evaluation; the result is the independence model,
	 * diag(S) with zero covariances.
	 */
	public void independentSigma(){
		for (int i = 0; i < sigma.length; i++)
			for (int j = 0; j < sigma.length; j++)
				sigma[i][j] = i == j ? dataCov[i][j] : 0;
	}
	
	public int restrictedDF(){
		// Example: 6 items and 10 parameters give 21 - 10 = 11.
		return anzVar * (anzVar + 1) / 2 - anzPar;
	}
		
	/**
	 * Sigma is set to dataCov and the mean part is left out, so the result is 0 up to rounding; ll
	 * is restored, but sigma and sigInv stay at the saturated values.
	 */
	public double getSaturatedLL(){
		double myll = ll;
		for (int i = 0; i < anzVar; i++)
			for (int j = 0; j < anzVar; j++)
				sigma[i][j] = dataCov[i][j];
		double sat = getMinusTwoLogLikelihood(null, false);
		ll = myll;
		return sat;
	}
	
	public double getRMSEA(){
		// Example: ll = 20, df = 11, N = 1000 gives sqrt(9 / (11 * 999)) ≈ .029; with df 0 the
		// double division gives NaN or infinity.
		return Math.sqrt(Math.max(ll-restrictedDF(), 0) / (restrictedDF() * (anzPer - 1))); 
	}
	
	public double getDeltaRMSEA(MultipleGroupFactorModel template){
		// Differences are taken as template minus this model; with no clamp at zero, a negative
		// numerator makes the square root NaN.
		return Math.sqrt((template.ll - ll-(template.anzPar - anzPar)) / ((template.anzPar - anzPar)*(anzPer - 1)));
	}
	
	public double getCFI(){
		double myll = ll;
		independentSigma();
		// quiet is false here, so the independence -2LL is printed; the mean part uses mu as the
		// last evaluation left it, and sigma stays at the independence model afterwards.
		computeLogLikelihoodDerivatives(null, false);
		double indepLL = ll;
		ll = myll;
		int restrictedDF = restrictedDF();
		int indepRestrictedDF = anzVar * (anzVar - 1) / 2;
		if (myll <= restrictedDF) return 1.0;
		// Example: ll 20 on 11 df against an independence -2LL of 800 on 15 df gives 1 - 9/785 ≈
		// .989.
		return 1 - (myll - restrictedDF) / Math.max(myll - restrictedDF,indepLL - indepRestrictedDF);
	}

	
	public double getCFI(MultipleGroupFactorModel template){
		if (ll <= restrictedDF()) return 1.0;
		return 1 - (ll - restrictedDF()) / Math.max(ll - restrictedDF(), template.ll  - template.restrictedDF());
	}

	public double getDeltaCFI(MultipleGroupFactorModel template){
		return getCFI() - template.getCFI();
	}
	
	public double getMcDonaldsCentralityIndex(){
		// Example: ll = 20, df = 11, N = 1000 gives exp(-4.5 / 999) ≈ .9955.
		return Math.exp(-.5 * (ll - restrictedDF()) / (anzPer - 1));
	}
	
	public static void main(String[] args){
		// Two factors with three items each, the first loading of each fixed at 1.
		MeanFactorModel model = new MeanFactorModel(new int[] {0, 1}, new double[] {1, 2},
				new int[][] {{NOPARAMETER, 2, 3}, {NOPARAMETER, 4, 5}}, new double[][] {{1, .8, .6}, {1, .7, .9}},
				new int[][] {{6, 7}, {7, 8}}, new double[][] {{1, .4}, {.4, 1.5}}, 9, .5);
		// Listed by parameter number: means 0-1, loadings 2-5, covariances 6-8 with 7 shared by
		// both off-diagonal cells, error 9; they equal the model's initial values, so createData
		// simulates from them.
		double[] truth = {1, 2, .8, .6, .7, .9, 1, .4, 1.5, .5};
		model.createData(1000);
		double[] start = {.8, 2.3, 1, .5, .9, 1, 1.3, .2, 1.2, .7};
		double[] est = model.estimateML(start);
		System.out.println("True values:\t" + StatikOld.matrixToString(truth));
		System.out.println("Estimates:\t" + StatikOld.matrixToString(est));
		System.out.println("-2LL = " + model.ll + ", RMSEA = " + model.getRMSEA() + ", McDonald's index = "
				+ model.getMcDonaldsCentralityIndex());
		// getCFI leaves sigma at the independence model, so it comes after the indices that read
		// the fitted state.
		System.out.println("CFI = " + model.getCFI());
	}
	
	
	
	/**
	 * anzPer times the expected information, rebuilt by each derivative call with vals given.
	 */
	public double[][] fisherInformationMatrix;
	

}
