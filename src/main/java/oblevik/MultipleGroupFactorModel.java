package oblevik;

/**
 * The fitted comparison model of getDeltaRMSEA, getCFI(template) and getDeltaCFI: a factor model
 * whose ll, anzPar, restrictedDF() and getCFI() are read.
 */
public class MultipleGroupFactorModel extends MeanFactorModel {

	public MultipleGroupFactorModel(int[] meanPar, double[] meanVal, int[][] loadingsPar, double[][] loadingsVal, int[][] facCovPar, double[][] facCovVal, int errPar, double errVal) {
		// errPar and errVal are single values for all variables, not per variable.
		super(meanPar, meanVal, loadingsPar, loadingsVal, facCovPar, facCovVal, errPar, errVal);
	}

}
