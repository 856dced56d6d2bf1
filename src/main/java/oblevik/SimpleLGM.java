package oblevik;

import java.util.function.ToDoubleFunction;

/**
 * Maximum likelihood for a LinearModelOld and its data.
 */
public class SimpleLGM
{
	/**
	 * Convergence: the last Newton step moves no parameter by more than this.
	 */
	static final double EPS = 1e-6;
	
	/**
	 * Step of the central differences.
	 */
	static final double H = 1e-3;
	
	/**
	 * When the steps run out, minimize reports false, but x still holds the last point reached.
	 */
	static final int MAXITER = 100;
	
	/**
	 * -2 log likelihood of model.data with the free parameters at val: the sum over persons of
	 * p ln 2pi + ln|Sigma| + (x-mu)' Sigma^-1 (x-mu). A Sigma that is not positive definite gives
	 * NaN.
	 */
	public double twollEvaluate(LinearModelOld model, double[] val)
	{
		DoubleMatrix sigma = model.sigma(val);
		double[] mu = model.mu(val);
		final int p = mu.length;
		// The constant and the log determinant are the same for every person, so they are
		// multiplied by the number of rows.
		double erg = model.data.length * (p * Math.log(2 * Math.PI) + Math.log(sigma.determinantOfPositiveDefiniteMatrix()));
		// The inversion overwrites sigma, so the determinant has to be taken first.
		sigma.invert();
		for (double[] x : model.data)
			for (int i=0; i<p; i++)
				for (int j=0; j<p; j++)
					erg += (x[i] - mu[i]) * sigma.value[i][j] * (x[j] - mu[j]);
		return erg;
	}//twollEvaluate(LinearModelOld, double[])
	
	/**
	 * Maximum likelihood estimate of the free parameters by Newton steps from val, which stays
	 * unchanged.
	 */
	public double[] twollAproxLinearModel(LinearModelOld model, double[] val)
	{
		// Working on a clone leaves the caller's val unchanged.
		double[] erg = val.clone();
		// The point reached is returned even when MAXITER ran out before convergence.
		minimize(v -> twollEvaluate(model, v), erg, EPS);
		return erg;
	}//twollAproxLinearModel(LinearModelOld, double[])
	
	/**
	 * Minimizes f from x, which is overwritten with the result, by Newton steps on central
	 * difference derivatives; where the Hessian is not positive definite the step goes down the
	 * gradient instead. A step that does not lower f (or gives NaN) is halved. Returns whether a
	 * step below eps was reached within MAXITER steps.
	 */
	static boolean minimize(ToDoubleFunction<double[]> f, double[] x, double eps)
	{
		final int n = x.length;
		for (int iter=0; iter<MAXITER; iter++)
		{
			double[] g = new double[n];
			DoubleMatrix hesse = new DoubleMatrix(n, n);
			for (int i=0; i<n; i++)
			{
				// With the central difference the error shrinks with H squared.
				g[i] = (shifted(f, x, i, H, i, 0) - shifted(f, x, i, -H, i, 0)) / (2 * H);
				// Only j<=i is computed and mirrored, so the Hessian is symmetric. Each step costs
				// 2n + 2n(n+1) evaluations: 16 for n=2, plus the line search.
				for (int j=0; j<=i; j++)
					hesse.value[i][j] = hesse.value[j][i] = (shifted(f, x, i, H, j, H) - shifted(f, x, i, H, j, -H)
							- shifted(f, x, i, -H, j, H) + shifted(f, x, i, -H, j, -H)) / (4 * H * H);
			}
			if (!hesse.isPositiveDefinite())
				hesse = DoubleMatrix.unity(n);
			hesse.invert();
			double[] step = new double[n];
			for (int i=0; i<n; i++)
				for (int j=0; j<n; j++)
					step[i] -= hesse.value[i][j] * g[j];
			
			final double f0 = f.applyAsDouble(x);
			double[] y = new double[n];
			double t = 1;
			// After at most 40 halvings the trial is 2^-39 of the step. If none lowers f, x still
			// moves to that smallest trial.
			for (int k=0; k<40; k++, t/=2)
			{
				for (int i=0; i<n; i++)
					y[i] = x[i] + t * step[i];
				// NaN is never less than f0, so a point outside the model's domain is halved away.
				if (f.applyAsDouble(y) < f0)
					break;
			}
			double max = 0;
			for (int i=0; i<n; i++)
			{
				max = Math.max(max, Math.abs(y[i] - x[i]));
				x[i] = y[i];
			}
			// Convergence is judged only by the largest coordinate move, not by f or the gradient.
			if (max < eps)
				return true;
		}
		return false;
	}//minimize(ToDoubleFunction, double[], double)
	
	/**
	 * f at x with di added to x[i] and dj to x[j].
	 */
	static double shifted(ToDoubleFunction<double[]> f, double[] x, int i, double di, int j, double dj)
	{
		double[] y = x.clone();
		y[i] += di;
		y[j] += dj;
		return f.applyAsDouble(y);
	}//shifted(ToDoubleFunction, double[], int, double, int, double)
	
}//class SimpleLGM
