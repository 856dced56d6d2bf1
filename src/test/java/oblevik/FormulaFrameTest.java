/*
 * Checks FormulaFrame.evalFormulaString on arithmetic strings: powers before products, unary
 * minus, surrounding spaces, left-to-right subtraction and division, and an exception for an
 * unclosed bracket.
 */
package oblevik;

import static org.junit.Assert.*;

import org.junit.Test;

public class FormulaFrameTest
{
	@Test
	public void evaluatesBracketsSignsAndPowers()
	{
		assertEquals(32, FormulaFrame.evalFormulaString("2*(1+3)^2"), 1e-12);
		assertEquals(-6, FormulaFrame.evalFormulaString("2*-3"), 1e-12);
		assertEquals(-4, FormulaFrame.evalFormulaString("(1-3)*2"), 1e-12);
		assertEquals(2.5, FormulaFrame.evalFormulaString(" 5 / 2 "), 1e-12);
	}
	
	@Test
	public void subtractsAndDividesFromTheLeftAndKeepsSigns()
	{
		// Left to right gives (10-3)-2 = 5; grouping from the right would give 9, and 12/3/2
		// likewise 2 rather than 8.
		assertEquals(5, FormulaFrame.evalFormulaString("10-3-2"), 1e-12);
		assertEquals(2, FormulaFrame.evalFormulaString("12/3/2"), 1e-12);
		assertEquals(-5, FormulaFrame.evalFormulaString("-2-3"), 1e-12);
		assertEquals(4, FormulaFrame.evalFormulaString("(0-2)^2"), 1e-12);
		assertEquals(0.5, FormulaFrame.evalFormulaString("2^(1-2)"), 1e-12);
		assertEquals(7, FormulaFrame.evalFormulaString("5-(1-3)"), 1e-12);
	}
	
	@Test(expected = RuntimeException.class)
	public void missingClosingBracketThrows()
	{
		FormulaFrame.evalFormulaString("2*(1+3");
	}
}
