/*
 * Runs simulations of a latent growth model in which the intercept variance and the error
 * variances are fixed and only the intercept–slope covariance and the slope variance are
 * estimated. The first estimate comes from SimpleLGM.twollAproxLinearModel, and the model is then
 * refitted in Cholesky factors by choleskyEstimation, which keeps the implied latent covariance
 * positive semidefinite. simulate stores in procent the shares of runs whose first estimate is
 * inadmissible. simulateIfH0off stores in power the share of admissible runs that reject the
 * generating values. Results pass through static arrays, counters and flags, so main must call and
 * read them in a fixed order.
 */
package oblevik;

import java.util.function.ToDoubleFunction;

public class CholeskyFit {
	

	/**
	 * Row procentCount holds {share with negative slope variance, share with negative slope
	 * variance or negative determinant} from one simulate call, and main advances procentCount
	 * after reading it.
	 */
	public static double[][] procent ;

	public static int procentCount= 0 ; 

	/**
	 * One rejection share per simulateIfH0off call, written at powerCount, which that method
	 * advances itself.
	 */
	public static double[] power ;

	public static int powerCount= 0 ;
	
	/**
	 * Used both as the step tolerance for SimpleLGM.minimize and as the bound below which l1
	 * counts as lying on 0.
	 */
	public static final double EPS = 1e-3;

	/**
	 * lastTwoll and heywoodFlag are overwritten by every choleskyEstimation call, so callers read
	 * them right after it.
	 */
	public static double lastTwoll = 0;
	
	public static boolean heywoodFlag;
	
	/**
	 * Maximum likelihood in the Cholesky factors {l0, l1} of the latent covariance (cov = l0 *
	 * sqrt(lvar), svar = l1^2 + l0^2) from start, with lvar and err fixed, slope loadings i/anzOcc
	 * and means 0. Returns {l0, l1} with l1 >= 0, sets lastTwoll to the -2LL there and heywoodFlag
	 * if l1 lies on the boundary 0 (below EPS) or the steps did not come below EPS.
	 */
	public static double[] choleskyEstimation(double[][] data,double[] start,double lvar,double err){
		int anzOcc = data[0].length;
		double[][] structure = new double[anzOcc][];
		int[] errPar = new int[anzOcc];
		double[] errVal = new double[anzOcc];
		for (int i = 0; i < anzOcc; i++) {
			// Intercept loading is 1 and slope loading is i/anzOcc, so with 5 occasions the slope
			// loadings are 0, 0.2, 0.4, 0.6, 0.8.
			structure[i] = new double[] { 1, ((double) i) / anzOcc };
			errPar[i] = -1;
			errVal[i] = err;
		}
		LinearModelOld model = new LinearModelOld(structure, new int[][] { { -1, 0 }, { 0, 1 } },
				new double[][] { { lvar, 0 }, { 0, 0 } }, new int[] { -1, -1 },
				new double[] { 0, 0 }, errPar, errVal);
		model.data = data;
		SimpleLGM lgm = new SimpleLGM();
		// Since lvar*svar - cov^2 = lvar*l1^2 >= 0, every pair l yields a positive semidefinite
		// matrix. For example, lvar=100 and l={2, sqrt 5} give cov=20 and svar=5+4=9.
		ToDoubleFunction<double[]> twoll = l -> lgm.twollEvaluate(model,
				new double[] { l[0] * Math.sqrt(lvar), l[1] * l[1] + l[0] * l[0] });

		double[] erg = start.clone();
		boolean converged = SimpleLGM.minimize(twoll, erg, EPS);
		// -l1 gives the same matrix
		erg[1] = Math.abs(erg[1]);
		lastTwoll = twoll.applyAsDouble(erg);
		heywoodFlag = !converged || erg[1] < EPS;
		return erg;
	}

	public static void simulate(int runs, double lvar, double err, int anzPer, int anzOcc){
		SimpleLGM lgm = new SimpleLGM();
		double cov = 0;
		double svar = 0 ;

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
		// Reset at the top of each run, because the approximation replaces this array with its
		// estimate.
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
		double[][] usualErg = new double[100][2];
		double[][] choleskyErg = new double[100][2];
		for (int i = 0; i < runs; i++) {
			val[0] = cov;
			val[1] = svar;

			// Datenerzeugen
			model.createData(anzPer);

			// -2LL at the generating values, from which every distance below is subtracted, so a
			// positive distance means the estimate fits the run's data better.
			double base = lgm.twollEvaluate(model, val);

			// approximieren
			val = lgm.twollAproxLinearModel(model, val);

			if (i < 100) {
				usualErg[i][0] = val[0];
				usualErg[i][1] = val[1];
			}

			// Determinant of {{lvar,cov},{cov,svar}}, taken before a negative svar is set to 0. A
			// negative variance therefore also gives det<0, and the fixed start is used below.
			double det = lvar * val[1] - val[0] * val[0];

			distNoAction[i] = base- lgm.twollEvaluate(model, val);
			
			// Each run lands in exactly one of varNegative, detNegative or usual.
			if (val[1] < 0) {
				varNegative++;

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
				val[0] /= Math.sqrt(lvar);
				val[1] = Math.sqrt(val[1] - val[0]* val[0]);
			} else {
				val[0] = 1;
				val[1] = 1;
			}
			
			
			
			val = choleskyEstimation(model.data,val,lvar,err);
						
			// Back from factors to {cov, svar}, inverting the conversion above; {2, sqrt 5}
			// returns to {20, 9}.
			val[1] = val[1] * val[1] + val[0] * val[0];
			val[0] *= Math.sqrt(lvar);
			
			if (i < 100) {
				choleskyErg[i][0] = val[0];
				choleskyErg[i][1] = val[1];
			}
			
			// report difference between base and result
			distOptimizeCholesky[i] = base - lgm.twollEvaluate(model, val);
			
			// -999 marks a run on the boundary, unconverged, or fitting worse than the generating
			// values.
			if (heywoodFlag || distOptimizeCholesky[i] < 0) {
				distOptimizeCholesky[i] = -999; 
				heywoodcount++;
			}
			
		}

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

			// Same determinant as in simulate, computed before svar is clamped, so
			// negative-variance runs also take the fixed start.
			double det = lvar * val[1] - val[0] * val[0];

			if (val[1] < 0) {
				varNegative++;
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
			// Flagged runs and runs with a negative difference count only as heywood and are left
			// out of the power denominator.
			if (heywoodFlag || twoll < 0) {
				heywoodCount++;
			} else if (twoll > 5.991) {
				rejectedH0++ ;				
			}
		}
		// Post-increment, so main reads this value at powerCount - 1.
		power[powerCount++] = ((double) rejectedH0) / (runs-heywoodCount);

	}
	

	public static void main(String[] args){
		int runs = 200;
		int anzOcc = 5;
		int[] anzPers = { 50, 100, 200 };
		double[] svars = { 0, 1, 2 };
		procent = new double[anzPers.length][2];
		// One slot per (anzPer, svar) pair, filled in loop order.
		power = new double[anzPers.length * svars.length];
		String table = "anzPer\tvarNegative\tvarOrDetNegative";
		for (double svar : svars)
			table += "\tpower svar=" + svar;
		for (int anzPer : anzPers) {
			simulate(runs, 100, 10, anzPer, anzOcc);
			// simulate wrote row procentCount, and the increment here moves to the next row for
			// the next sample size.
			table += "\n" + anzPer + "\t" + StatikOld.matrixToString(procent[procentCount++]);
			for (double svar : svars) {
				simulateIfH0off(runs, svar, anzPer, anzOcc);
				table += "\t" + StatikOld.doubleNStellen(power[powerCount - 1], 3);
			}
		}
		System.out.println(table);
	}
	
}
