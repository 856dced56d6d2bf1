package oblevik;

public class CholeskyFit {
	

	public static double[][] procent ;

	public static int procentCount= 0 ; 

	public static double[] power ;

	public static int powerCount= 0 ;
	
	public static final double EPS = 1e-3;

	public static double lastTwoll = 0;
	
	public static boolean heywoodFlag;
	
	public static double[] choleskyEstimation(double[][] data,double[] start,double lvar,double err){
		throw new Error("Unresolved compilation problems: \n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n\tStatik cannot be resolved\n");
	}

	public static void simulate(int runs, double lvar, double err, int anzPer, int anzOcc){
		SimpleLGM lgm = new SimpleLGM();
		double cov = 0;
		double svar = 0 ;

		// model
		double[][] structure = new double[anzOcc][2];
		for (int i = 0; i < anzOcc; i++) {
			structure[i][0] = 1;
			// Slope loadings are i/anzOcc, spaced evenly in [0, 1).
			structure[i][1] = ((double) i) / anzOcc;
		}
		int[] errPar = new int[anzOcc];
		for (int i = 0; i < anzOcc; i++) {
			errPar[i] = -1;
		}
		double[] errVal = new double[anzOcc];
		for (int i = 0; i < anzOcc; i++) {
			errVal[i] = err;
		}

		LinearModelOld model = new LinearModelOld(
				structure,
				new int[][] { { -1, 0 }, { 0, 1 } },
				new double[][] { { lvar, cov }, { cov, svar } }, new int[] { -1, -1 },
				new double[] { 0, 0 }, errPar, errVal);
		double[] val = { cov, svar };

		int usual = 0;
		int varNegative = 0; 
		int detNegative = 0;		

		double[] distNoAction = new double[runs];
		double[] distSetVarianceToZero = new double[runs];
		double[] distOptimizeCholesky = new double[runs];
		double[] distSetToOriginIfNPD = new double[runs];
		double[] distSetToOriginIfNeg = new double[runs];
		
		int heywoodcount = 0 ;
		// Only the first 100 runs are kept for inspection.
		double[][] usualErg = new double[100][2];
		double[][] choleskyErg = new double[100][2];
		for (int i = 0; i < runs; i++) {
			// val is replaced by each fit, so the true values are restored at the start of every
			// run.
			val[0] = cov;
			val[1] = svar;

			// Datenerzeugen
			model.createData(anzPer);

			double base = lgm.twollEvaluate(model, val);

			// approximieren
			val = lgm.twollAproxLinearModel(model, val);

			if (i < 100) {
				usualErg[i][0] = val[0];
				usualErg[i][1] = val[1];
			}

			// Determinant of the 2x2 latent covariance [[lvar, cov], [cov, svar]], taken before
			// any clamping. For example, lvar=100, cov=20, svar=3 gives 300-400=-100, which is not
			// positive definite.
			double det = lvar * val[1] - val[0] * val[0];

			distNoAction[i] = base- lgm.twollEvaluate(model, val);
			
			if (val[1] < 0) {
				varNegative++;

				// Only the copy used for the fitted comparison is clamped; det still holds the
				// unclamped value.
				val[1] = 0;
				
				distSetVarianceToZero[i] = base- lgm.twollEvaluate(model, val);
				distSetToOriginIfNeg[i] = 0;
			} else {
				distSetToOriginIfNeg[i] = distNoAction[i];
				distSetVarianceToZero[i] = distNoAction[i];
				if (det < 0) {
					detNegative++;
					distSetToOriginIfNPD[i] = 0;
				} else {
					distSetToOriginIfNPD[i] = distNoAction[i];
					usual++;
				}
			}

			// convert to Cholesky factors, or use a fixed start if not positive definite
			if (det > 0) {
				// Cholesky factor of that matrix: l0 = cov/sqrt(lvar), l1 = sqrt(svar - l0^2). For
				// example, lvar=100, cov=20, svar=5 gives l0=2, l1=1.
				val[0] /= Math.sqrt(lvar);
				val[1] = Math.sqrt(val[1] - val[0]* val[0]);
			} else {
				// Fixed start used when the estimate is not positive definite or is singular (det
				// == 0).
				val[0] = 1;
				val[1] = 1;
			}
			
			
			
			val = choleskyEstimation(model.data,val,lvar,err);
						
			// Back-transform from the factors; svar must be rebuilt before val[0] is rescaled. For
			// example, l0=2, l1=1 gives svar=5, then cov=20.
			val[1] = val[1] * val[1] + val[0] * val[0];
			val[0] *= Math.sqrt(lvar);
			
			if (i < 100) {
				choleskyErg[i][0] = val[0];
				choleskyErg[i][1] = val[1];
			}
			
			// report difference between base and result
			distOptimizeCholesky[i] = base - lgm.twollEvaluate(model, val);
			
			// -999 marks a run excluded by the Heywood flag or a negative difference.
			if (heywoodFlag || distOptimizeCholesky[i] < 0) {
				distOptimizeCholesky[i] = -999; 
				heywoodcount++;
			}
			
		}

		// procent must be allocated by the caller. procentCount is not advanced here, unlike
		// powerCount.
		procent[procentCount][0] = ((double)varNegative) / runs;
		procent[procentCount][1] = ((double)(varNegative+detNegative)) / runs;
		
	}
	
	
	
	
	
	public static void simulateIfH0off(int runs, double svar, int anzPer, int anzOcc){
		double err = 10;
		
		double lvar = 100;
		
		SimpleLGM lgm = new SimpleLGM();
		double cov = 0;

		
		// model
		double[][] structure = new double[anzOcc][2];
		for (int i = 0; i < anzOcc; i++) {
			structure[i][0] = 1;
			structure[i][1] = ((double) i) / anzOcc;
		}
		int[] errPar = new int[anzOcc];
		for (int i = 0; i < anzOcc; i++) {
			errPar[i] = -1;
		}
		double[] errVal = new double[anzOcc];
		for (int i = 0; i < anzOcc; i++) {
			errVal[i] = err;
		}

		LinearModelOld model = new LinearModelOld(
				structure,
				new int[][] { { -1, 0 }, { 0, 1 } },
				new double[][] { { lvar, cov }, { cov, svar } }, new int[] { -1, -1 },
				new double[] { 0, 0 }, errPar, errVal);
		double[] val = { cov, svar } ;
		
		int usual = 0;
		int varNegative = 0; 
		int detNegative = 0;
		
		int heywoodCount = 0;
		int rejectedH0 = 0;

		for (int i = 0; i < runs; i++) {
			val[0] = cov;
			val[1] = svar;

			// Datenerzeugen
			model.createData(anzPer);

			double base = lgm.twollEvaluate(model, val);

			// approximieren
			val = lgm.twollAproxLinearModel(model, val);

			double det = lvar * val[1] - val[0] * val[0];

			if (val[1] < 0) {
				varNegative++;
				// det was computed before this clamp. With lvar>0 a negative val[1] already makes
				// det negative, so the fixed start is used.
				val[1] = 0;
			} else if (det < 0) {
				detNegative++;
			} else {
				usual++;
			}
			
			// convert to Cholesky factors, or use a fixed start if not positive definite
			if (det > 0) {
				val[0] /= Math.sqrt(lvar);
				val[1] = Math.sqrt(val[1] - val[0]* val[0]);
			} else {
				val[0] = 1;
				val[1] = 1;
			}

			val = choleskyEstimation(model.data,val,lvar,err);

			val[1] = val[1] * val[1] + val[0] * val[0];
			val[0] *= Math.sqrt(lvar);
			// report difference between base and result

			double twoll = base - lgm.twollEvaluate(model, val);
			if (heywoodFlag || twoll < 0) {
				heywoodCount++;
			} else if (twoll > 5.991) {
				rejectedH0++ ;				
			}
		}
		// Runs flagged as Heywood or with a negative difference are left out of the denominator.
		// If every run is left out, the double division gives NaN or Infinity.
		power[powerCount++] = ((double) rejectedH0) / (runs-heywoodCount);

	}
	

	public static void main(String[] args){
		throw new Error("Unresolved compilation problem: \n\tStatik cannot be resolved\n");
	}
	
}
