/*
 * Checks DoublePolynomial, built from coefficients, per-monomial variable indices and matching
 * exponents, for evaluation, partial derivatives (evaluate with trailing variable indices),
 * printing, substitution and fixing of a variable.
 */
package oblevik;

import static org.junit.Assert.*;

import org.junit.Test;

public class DoublePolynomialTest {

	@Test
	public void evaluatesAndPrints() {
		// 1 + 2x0 + x0²: at x0 = 2 the value is 9, the first derivative 2 + 2·2 = 6 and the second
		// 2.
		DoublePolynomial p = new DoublePolynomial(new double[] {1, 2, 1},
				new int[][] {{}, {0}, {0}}, new int[][] {{}, {1}, {2}});
		double[] x = {2};
		assertEquals(9, p.evaluate(x), 0);
		assertEquals(6, p.evaluate(x, 0), 0);
		assertEquals(2, p.evaluate(x, 0, 0), 0);
		assertEquals("1.000 + 2.000 x0 + 1.000 x0^2", p.toString());
		assertEquals("0", new DoublePolynomial().toString());
	}

	@Test
	public void substitutesAndFixes() {
		// x0^3 + 2 x1^3 + x0^3 x1^2
		DoublePolynomial p = new DoublePolynomial(new double[] {1, 2, 1},
				new int[][] {{0}, {1}, {0, 1}}, new int[][] {{3}, {3}, {3, 2}});
		assertEquals(21, p.evaluate(new double[] {1, 2}), 0);
		// d/dx0 at (1,2) is 3x0² + 3x0²x1² = 3 + 12 = 15; the mixed derivative 6x0²x1 gives 12 at
		// (1,2) and 24 at (2,1).
		assertEquals(15, p.evaluate(new double[] {1, 2}, 0), 0);
		assertEquals(12, p.evaluate(new double[] {1, 2}, 0, 1), 0);
		assertEquals(24, p.evaluate(new double[] {2, 1}, 0, 1), 0);
		DoublePolynomial s = new DoublePolynomial(p);
		// Setting x1 = 2 turns 2x1³ into 16 and x0³x1² into 4x0³, which merges with x0³ into 5x0³.
		s.substituteValue(1, 2);
		assertEquals("5.000 x0^3 + 16.000", s.toString());
		// fixing x0 at 1 leaves 1 + 2 x0^3 + x0^2, renumbered
		p.fixParameter(0, 1);
		assertEquals(0, p.maxParNumber());
		assertEquals(21, p.evaluate(new double[] {2}), 0);
	}

	@Test
	public void substitutingZeroDropsZeroMonomsAndZeroExponents() {
		// x0 + x0 x1 + x1 + 2 x2^0 x3^0 x1^2
		DoublePolynomial p = new DoublePolynomial(new double[] {1, 1, 1, 2},
				new int[][] {{0}, {0, 1}, {1}, {2, 3, 1}}, new int[][] {{1}, {1, 1}, {1}, {0, 0, 2}});
		// x0 = 0 removes x0 and x0x1, and zero exponents vanish, leaving 2x1² from the last
		// monomial.
		p.substituteValue(0, 0);
		assertEquals("1.000 x1 + 2.000 x1^2", p.toString());
	}
}
