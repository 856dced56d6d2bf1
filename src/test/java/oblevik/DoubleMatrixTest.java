/*
 * Checks DoubleMatrix on small known cases: an inverse whose product with the original is the
 * identity, a Cholesky factor, the determinant, a zero-variance Cholesky row, the error on a
 * singular matrix and the text format.
 */
package oblevik;

import static org.junit.Assert.*;

import org.junit.Test;

public class DoubleMatrixTest
{
	@Test
	public void invertCholeskyAndDeterminantOfAKnownMatrix()
	{
		double[][] a = { {4, 2, 0}, {2, 3, 1}, {0, 1, 2} };
		DoubleMatrix m = DoubleMatrix.copyValues(a);
		m.invert();
		DoubleMatrix product = new DoubleMatrix(a).mult(m);
		for (int i=0; i<3; i++)
			for (int j=0; j<3; j++)
				assertEquals(i==j ? 1 : 0, product.value[i][j], 1e-12);
		
		double[][] l = new DoubleMatrix(a).choleskyDecompose().value;
		double[][] expected = { {2, 0, 0}, {1, Math.sqrt(2), 0}, {0, 1/Math.sqrt(2), Math.sqrt(1.5)} };
		for (int i=0; i<3; i++)
			assertArrayEquals(expected[i], l[i], 1e-12);
		// The determinant is the product of the squared Cholesky diagonal: 4·2·1.5 = 12.
		assertEquals(12, new DoubleMatrix(a).determinantOfPositiveDefiniteMatrix(), 1e-12);
	}
	
	@Test
	public void choleskyOfACovarianceWithAConstantVariable()
	{
		// A zero variance yields a zero first row rather than a failure, and the second row still
		// gets sqrt(2).
		double[][] l = new DoubleMatrix(new double[][] { {0, 0}, {0, 2} }).choleskyDecompose().value;
		assertArrayEquals(new double[] {0, 0}, l[0], 0);
		assertArrayEquals(new double[] {0, Math.sqrt(2)}, l[1], 1e-12);
	}
	
	@Test
	public void singularMatrixHasNoInverse()
	{
		try
		{
			new DoubleMatrix(new double[][] { {1, 2}, {2, 4} }).invert();
			fail();
		}
		catch (RuntimeException e)
		{
			assertEquals("Matrix has no inverse", e.getMessage());
		}
	}
	
	@Test
	public void toStringRoundsToThreePlaces()
	{
		// Each entry gets three decimals and a trailing tab, and the row ends with \r\n.
		assertEquals("1.235\t-2.000\t\r\n", new DoubleMatrix(new double[][] { {1.23456, -2} }).toString());
	}
}
