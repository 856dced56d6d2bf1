package oblevik;

import java.util.Random;

/**
 * Linear latent variable model: the observed variables are structure times the latent variables
 * plus an error of their own. The latent variables have the covariance covVal and the means
 * meanVal, the errors the variances errVal. Each *Par entry holds a free-parameter number or -1
 * for a fixed value, and the matching *Val entry holds the model's value.
 */
public class LinearModelOld
{
	/**
	 * The generator is static and shared, so replacing it makes createData repeatable.
	 */
	static Random rand = new Random();
	
	/**
	 * Rows are persons, columns the observed variables.
	 */
	public double[][] data;
	
	double[][] structure;
	int[][] covPar;
	double[][] covVal;
	int[] meanPar;
	double[] meanVal;
	int[] errPar;
	double[] errVal;
	
	public LinearModelOld(double[][] structure, int[][] covPar, double[][] covVal, int[] meanPar, double[] meanVal, int[] errPar, double[] errVal)
	{
		this.structure = structure;
		this.covPar = covPar;
		this.covVal = covVal;
		this.meanPar = meanPar;
		this.meanVal = meanVal;
		this.errPar = errPar;
		this.errVal = errVal;
	}//constructor
	
	/**
	 * The value of an entry: val[par] for a free parameter, else the model's value v. With val
	 * null every entry keeps the model's value.
	 */
	static double wert(int par, double v, double[] val)
	{
		// A null val makes every entry the model's own value; createData uses this.
		return (par == -1 || val == null) ? v : val[par];
	}//wert(int, double, double[])
	
	/**
	 * Sigma = structure covariance structure' + diag(error variances), the free parameters at val.
	 */
	DoubleMatrix sigma(double[] val)
	{
		// The number of latent variables comes from covVal, and covPar must have the same shape.
		final int anzFac = covVal.length;
		DoubleMatrix cov = new DoubleMatrix(anzFac, anzFac);
		for (int i=0; i<anzFac; i++)
			for (int j=0; j<anzFac; j++)
				cov.value[i][j] = wert(covPar[i][j], covVal[i][j], val);
		DoubleMatrix lambda = new DoubleMatrix(structure);
		DoubleMatrix erg = lambda.mult(cov).mult(lambda.transpose());
		// Errors add to the diagonal only, so they are uncorrelated; errVal must be no longer than
		// structure.
		for (int i=0; i<errVal.length; i++)
			erg.value[i][i] += wert(errPar[i], errVal[i], val);
		return erg;
	}//sigma(double[])
	
	/**
	 * mu = structure times the latent means, the free parameters at val.
	 */
	double[] mu(double[] val)
	{
		double[] erg = new double[structure.length];
		for (int i=0; i<erg.length; i++)
			for (int k=0; k<meanVal.length; k++)
				erg[i] += structure[i][k] * wert(meanPar[k], meanVal[k], val);
		return erg;
	}//mu(double[])
	
	/**
	 * Replaces data with anzPer persons drawn from the normal distribution of the model at its
	 * values: mu plus the Cholesky factor of Sigma times independent standard normal values.
	 */
	public void createData(int anzPer)
	{
		// The Cholesky factor needs Sigma at the model's values to be positive definite.
		DoubleMatrix l = sigma(null).choleskyDecompose();
		double[] mu = mu(null);
		// Earlier data is discarded; each row holds one value per observed variable.
		data = new double[anzPer][mu.length];
		for (int k=0; k<anzPer; k++)
			DCSM5.drawNormal(data[k], l.value, mu, rand);
	}//createData(int)
	
}//class LinearModelOld
