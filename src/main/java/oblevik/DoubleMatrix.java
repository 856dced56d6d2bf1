/*
 * Dense matrices stored as a row-major double[][], with element-wise sums, products, Gauss-Jordan
 * inversion, transposition, Cholesky factoring, a pivot-based positive-definiteness test and a
 * population covariance matrix. addTo, subFrom, multTo, negate, invert and choleskyDecomposeInSitu
 * change this matrix; mult, transpose, copy and choleskyDecompose return new ones. rows() and
 * columns() read value[0], so every matrix is assumed non-empty and rectangular, and only the two
 * products check shapes.
 */
package oblevik;

/** This class represents double-matrices. There are several
 * operations defined on this class (addition, multiplication, 
 * inversion, etc.)
 */
public class DoubleMatrix
{
	/**
	 * multTo and invert replace this array instead of writing into it, so a caller holding the old
	 * array stops seeing the matrix after either call.
	 */
	public double[][] value;
	
//	construction *****************************************************
	
	public DoubleMatrix(int n, int m)
	{
		value = new double[n][m];
	}//constructor
	
	public DoubleMatrix(double[][] in)
	{
		// Keeps the given array itself, so changes made through either reference show in both.
		value = in;
	}//constructor
	
	public static DoubleMatrix copyValues(double[][] in)
	{
		// Every row is sized by in[0].length, so the input must be rectangular with at least one
		// row.
		double[][] val = new double[in.length][in[0].length];
		for (int i=0; i<in.length; i++)
			for (int j=0; j<val[i].length; j++)
				val[i][j] = in[i][j];
		
		return new DoubleMatrix(val);
	}//copyValues()
	
	public DoubleMatrix copy()
	{
		return copyValues(value);
	}//copy()
	
	public static DoubleMatrix unity(int n)
	{
		double[][] val = new double[n][n];
		for (int i=0; i<n; i++)
			for (int j=0; j<n; j++)
				val[i][j] = (i==j) ? 1 : 0;
		return new DoubleMatrix(val);
	}//unity(int)
	
	public static DoubleMatrix zero(int n, int m)
	{
		double[][] val = new double[n][m];
		for (int i=0; i<n; i++)
			for (int j=0; j<m; j++)
				val[i][j] = 0;
		return new DoubleMatrix(val);
	}//zero(int, int)
	
//	access *********************************************************

	public int rows() { return value.length; }
	public int columns() { return value[0].length; }
	
//	operations *****************************************************
	
	public void addTo(DoubleMatrix add)
	{
		for (int i=0; i<value.length; i++)
			for (int j=0; j<value[i].length; j++)
				value[i][j] += add.value[i][j];
	}//addTo(DoubleMatrix)
	
	public void subFrom(DoubleMatrix arg)
	{
		for (int i=0; i<value.length; i++)
			for (int j=0; j<value[i].length; j++)
				value[i][j] -= arg.value[i][j];
	}//subFrom(DoubleMatrix)
	
	public void multTo(DoubleMatrix arg)
	{
		final int einsZeilen = this.rows();
		final int einsSpalten = this.columns();
		// The product takes this matrix's rows and arg's columns, so 2x3 times 3x4 gives 2x4.
		if (einsSpalten != arg.rows())
			throw new RuntimeException("Matrix Multiplication failed due to unfitting columns to rows.");
		final int zweiSpalten = arg.columns();
		double[] neuZeile;
		// collect the new rows first, so that arg may be this matrix itself
		double[][] neuWert = new double[einsZeilen][];
		for (int i=0; i<einsZeilen; i++)
		{
			neuZeile = new double[zweiSpalten];
			for (int j=0; j<zweiSpalten; j++)
			{
				neuZeile[j] = 0;
				for (int k=0; k<einsSpalten; k++)
					neuZeile[j] += value[i][k] * arg.value[k][j];
			}
			neuWert[i] = neuZeile;
		}
		value = neuWert;
	}//multTo(DoubleMatrix)
	
	public DoubleMatrix mult(DoubleMatrix arg)
	{
		final int einsZeilen = this.rows();
		final int einsSpalten = this.columns();
		if (einsSpalten != arg.rows())
			throw new RuntimeException("Matrix Multiplication failed due to unfitting columns to rows.");
		final int zweiSpalten = arg.columns();
		DoubleMatrix erg = new DoubleMatrix(einsZeilen, zweiSpalten);
		for (int i=0; i<einsZeilen; i++)
		{
			for (int j=0; j<zweiSpalten; j++)
			{
				erg.value[i][j] = 0;
				for (int k=0; k<einsSpalten; k++)
					erg.value[i][j] += value[i][k] * arg.value[k][j];
			}
		}
		return erg;
	}//mult(DoubleMatrix)
	
	public void negate()
	{
		for (int i=0; i<value.length; i++)
			for (int j=0; j<value[i].length; j++)
				value[i][j] = -value[i][j];
	}//negate()
	
	public void invert()
	{
		final int n = value.length;
		// erg starts as the identity and gets every row operation applied to value, so it ends as
		// the inverse; value is changed in place even when this throws.
		double[][] erg = new double[n][n];
		for (int i=0; i<n; i++)
			for (int j=0; j<n; j++)
				erg[i][j] = (i==j) ? 1 : 0;
		
		int pivot;
		double piv, t, maxBetrag;
		
		for (int spalte=0; spalte<n; spalte++)
		{
			// find the pivot element
			pivot = spalte;
			// Partial pivoting: among the rows from spalte down, the largest absolute entry in
			// this column wins, so entries 1 and 3 pick the row with 3; if all are zero the matrix
			// is singular.
			maxBetrag = 0;
			for (int j=spalte; j<n; j++)
				if (Math.abs(value[j][spalte]) > maxBetrag)
				{
					pivot = j;
					maxBetrag = Math.abs(value[j][spalte]);
				}
			if (maxBetrag == 0)
				throw new RuntimeException("Matrix has no inverse");
			
			// bring it to (spalte, spalte)
			piv = value[pivot][spalte];
			// Swaps the pivot row into place and divides it by the pivot in both matrices, so the
			// diagonal becomes 1; when pivot equals spalte the swap changes nothing and only the
			// division acts.
			for (int j=0; j<n; j++)
			{
				t = value[pivot][j];
				value[pivot][j] = value[spalte][j];
				value[spalte][j] = t / piv;
				t = erg[pivot][j];
				erg[pivot][j] = erg[spalte][j];
				erg[spalte][j] = t / piv;
			}
			// eliminate all elements in this column
			for (int zeile=spalte+1; zeile<n; zeile++)
			{
				// Row spalte now starts with 1, so subtracting it times this entry zeroes the
				// column below, leaving value upper triangular with a unit diagonal.
				piv = value[zeile][spalte];
				for (int j=0; j<n; j++)
				{
					value[zeile][j] -= value[spalte][j] * piv;
					erg[zeile][j] -= erg[spalte][j] * piv;
				}
			}
		}
		
		// eliminate the upper triangle matrix
		for (int spalte=n-1; spalte>=0; spalte--)
			for (int zeile=0; zeile<spalte; zeile++)
			{
				// Only erg changes here: going from the last column up, row spalte of erg is
				// already final, so subtracting it times value's upper entry clears that column
				// above the diagonal.
				piv = value[zeile][spalte];
				for (int j=0; j<n; j++)
					erg[zeile][j] -= erg[spalte][j] * piv;
			}
		value = erg;
	}//invert()
	
	public DoubleMatrix transpose()
	{
		DoubleMatrix erg = new DoubleMatrix(columns(), rows());
		for (int i=0; i<value.length; i++)
			for (int j=0; j<value[i].length; j++)
				erg.value[j][i] = value[i][j];
		return erg;
	}//transpose()
	
	public double determinantOfPositiveDefiniteMatrix()
	{
		final int n = value.length;
		// Eliminates on a copy without row exchanges and multiplies the pivots; each pivot is a
		// ratio of consecutive leading principal minors, so the first pivot not above zero gives
		// -1. For [[4,2],[2,5]] the pivots are 4 and 5-2*2/4=4, so the result is 16.
		double[][] mat = new double[n][n];
		double erg = 1;
		
		for (int i=0; i<n; i++)
			for (int j=0; j<n; j++)
				mat[i][j] = value[i][j];
		
		for (int spalte=0; spalte<n; spalte++)
		{
			// check the pivot element
			double piv = mat[spalte][spalte];
			if (piv <= 0)
				return -1;
			erg *= piv;
			
			// eliminate all elements below the diagonal in this column
			for (int zeile=spalte+1; zeile<n; zeile++)
			{
				final double piv2 = mat[zeile][spalte];
				for (int j=0; j<n; j++)
					mat[zeile][j] -= mat[spalte][j] * piv2 / piv;
			}
		}
		
		return erg;
	}//determinantOfPositiveDefiniteMatrix()
	
	public boolean isPositiveDefinite()
	{
		// A finished run returns a product of positive pivots, which can never equal the -1
		// sentinel.
		if (determinantOfPositiveDefiniteMatrix() != -1)
			return true;
		return false;
	}//isPositiveDefinite()
	
	public int choleskyDecomposeInSitu()
	{
		final int zeilen = value.length;
		final int spalten = value[0].length;
		
		// Overwrites the lower triangle with the Cholesky factor L row by row, reading only
		// entries already turned into L, and zeroes the upper triangle; [[4,2],[2,5]] gives 2,
		// then 2/2=1, then sqrt(5-1)=2, so [[2,0],[1,2]].
		for (int i=0; i<zeilen; i++)
		{
			for (int j=0; j<=i; j++)
			{
				double v = value[i][j];
				for (int k=0; k<j; k++)
					v -= value[j][k] * value[i][k];
				if (j == i)
				{
					if (v < 0)
						return -1;
					v = Math.sqrt(v);
				}
				else
				{
					// A zero diagonal passes only if the entry under it is also zero; otherwise,
					// or on a negative diagonal, -1 is returned with value partly overwritten,
					// which is why choleskyDecompose works on a copy.
					if (value[j][j] == 0 && v != 0)
						return -1;
					if (value[j][j] != 0)
						v /= value[j][j];
				}
				value[i][j] = v;
			}
			
			for (int j=i+1; j<spalten; j++)
				value[i][j] = 0;
		}
		
		return 0;
	}//choleskyDecomposeInSitu()
	
	public DoubleMatrix choleskyDecompose()
	{
		DoubleMatrix copy = copy();
		if (copy.choleskyDecomposeInSitu() == -1)
			throw new RuntimeException("Cholesky Decomposition failed: Matrix not positive definite.");
		return copy;
	}//choleskyDecompose()
	
	public static DoubleMatrix covarianceMatrix(double[][] data)
	{
		final int anzPer = data.length;
		final int anzVar = data[0].length;
		
		// Each data row is one observation and each column one variable; sums divide by the row
		// count, not by the count minus one, so the values 1 and 3 give mean 2 and variance 1.
		double[] mu = new double[anzVar];
		for (int i=0; i<anzVar; i++)
			mu[i] = 0;
		for (int i=0; i<anzPer; i++)
			for (int j=0; j<anzVar; j++)
				mu[j] += data[i][j];
		for (int i=0; i<anzVar; i++)
			mu[i] /= anzPer;
		
		double[][] erg = new double[anzVar][anzVar];
		for (int i=0; i<anzVar; i++)
			for (int j=0; j<anzVar; j++)
			{
				erg[i][j] = 0;
				for (int k=0; k<anzPer; k++)
					erg[i][j] += (data[k][i] - mu[i]) * (data[k][j] - mu[j]);
				erg[i][j] /= anzPer;
			}
		
		return new DoubleMatrix(erg);
	}//covarianceMatrix()
	
	public String toString()
	{
		String erg = "";
		for (int i=0; i<value.length; i++)
		{
			for (int j=0; j<value[0].length; j++)
				erg += StatikOld.doubleNStellen(value[i][j], 3) + "\t";
			erg += "\r\n";
		}//for i
		return erg;
	}//toString()
	
}//class DoubleMatrix
