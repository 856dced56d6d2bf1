package oblevik;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One row per formula: the formula creating the data, its error variance, its missing probability
 * and the formula assumed for analysis.
 */
public class FormulaFrame extends JFrame
{
	int anzFormula;
	JTextField[] createFormula;
	JTextField[] errorVariance;
	JTextField[] missingProbability;
	JTextField[] assumeFormula;
	Choice method;
	
	public FormulaFrame() { this(2); }
	public FormulaFrame(int size)
	{
		super("Simson - Formulas");
		
		anzFormula = size;
		
		JPanel formulaPanel = new JPanel();
		// A header row plus one row per formula, five cells each. GridLayout fills row by row, so
		// the add order fixes the columns.
		formulaPanel.setLayout(new GridLayout(anzFormula+1, 5));
		
		createFormula = new JTextField[anzFormula];
		errorVariance = new JTextField[anzFormula];
		missingProbability = new JTextField[anzFormula];
		assumeFormula = new JTextField[anzFormula];
		
		formulaPanel.add(new JLabel("\\"));
		formulaPanel.add(new JLabel("real formula"));
		formulaPanel.add(new JLabel("error variance"));
		formulaPanel.add(new JLabel("missing probability"));
		formulaPanel.add(new JLabel("assumed formula"));
		
		for (int i=0; i<anzFormula; i++)
		{
			formulaPanel.add(new JLabel("v" + (i+1)));
			// For size 2 this gives "p1 + p3*x1" and "p2 + p4*x1". Intercepts use p1..pn and
			// slopes p(n+1)..p2n.
			createFormula[i] = new JTextField("p" + (i+1) + " + p" + (i+1+anzFormula) + "*x1");
			formulaPanel.add(createFormula[i]);
			errorVariance[i] = new JTextField("1.0");
			formulaPanel.add(errorVariance[i]);
			missingProbability[i] = new JTextField("0.0");
			formulaPanel.add(missingProbability[i]);
			assumeFormula[i] = new JTextField("p" + (i+1) + " + p" + (i+1+anzFormula)
				+ "*x1");
			formulaPanel.add(assumeFormula[i]);
		}//for i<anzFormula
		
		method = new Choice();
		method.add("Least Squares");
		method.add("Maximum Likelihood");
		JPanel p1 = new JPanel(new FlowLayout());
		p1.add(method);
		JPanel p2 = new JPanel( new GridLayout(2, 1));
		p2.add(new JLabel("analysis method :"));
		p2.add(p1);
		JPanel p3 = new JPanel(new BorderLayout());
		p3.add(p2, BorderLayout.EAST);
		p3.add(formulaPanel, BorderLayout.CENTER);
		setContentPane(p3);
		// 30 pixels per formula row plus 80 for the rest.
		setSize(600, anzFormula*30 + 80);
		show();
	}//constructor
	
	/**does nearly the same as the eval-function in JavaScript, however
	 * it has some restrictions in the syntax
	 * - no 'D','G','K','M','MEG' etc. behind a number
	 * - no functions like sin, cos, exp, etc.
	 * - no variables
	 * - no operator precedence other than given
	 *   by the order inspected in the source code
	 * brackets: anything in a formula between two brackets like
	 * ( something ) is deleted and replaced by its value, so it is very
	 * easy to define a polynomial and then evaluate this :-)
	 */
	public static double evalFormulaString(String formula)
	{
		// After brackets, the text splits at the first +, else the last -, the first *, the last /
		// and the first ^, in that order, and each half recurses.
		int ix = formula.indexOf("(");
		if (ix != -1) // Klammern
		{
			int ix2 = ix+1;
			int tiefe = 1;
			// Counts nesting until the bracket opened at ix closes. ix2 then points just past it.
			while (tiefe > 0)
			{
				int cb = formula.indexOf(")", ix2);
				if (cb == -1)
					throw new RuntimeException("To less closing brackets in formula "
						+ formula);
				int ob = formula.indexOf("(", ix2);
				if (ob == -1 || ob > cb)
				{
					tiefe--;
					ix2 = cb+1;
				}
				else
				{
					tiefe++;
					ix2 = ob+1;
				}
			}//while tiefe > 0
			// formel mit der Klammer ersetzen
			String n = formula.substring(0, ix) +
				evalFormulaString(formula.substring(ix+1, ix2-1)) +
				formula.substring(ix2);
			// The bracket's value is pasted back as a double's text, so "2*(1-3)" becomes "2*-2.0"
			// and may contain an exponent such as "E-5".
			return evalFormulaString(n);
		}//if Klammern
		
		ix = formula.indexOf("+");
		if (ix != -1) // Plus
			return evalFormulaString(formula.substring(0, ix)) +
				evalFormulaString(formula.substring(ix+1));
		
		ix = formula.lastIndexOf("-"); // Minus oder Vorzeichen
		// A lone leading minus negates everything after it, so "-2*3" is -(2*3). Before a power it
		// is the number's sign, so a pasted "-2.0^2" is (-2)^2.
		if (ix == 0 && formula.indexOf("^") == -1)
			return -evalFormulaString(formula.substring(1));
		// A '-' right after E, *, +, -, / or ^ is a sign, not subtraction, so "1E-3", "2*-3" and
		// "2^-1" stay whole and the previous '-' is tried. This also keeps pasted negative bracket
		// values working.
		while (ix > 0 && (formula.charAt(ix-1)=='E' ||
			formula.charAt(ix-1)=='*' || formula.charAt(ix-1)=='+' ||
			formula.charAt(ix-1)=='-' || formula.charAt(ix-1)=='/' ||
			formula.charAt(ix-1)=='^'))
			// muss ein Vorzeichen sein, nicht Minus
		{
			ix = formula.lastIndexOf("-", ix-1);
		}
		if (ix > 0)
			return evalFormulaString(formula.substring(0, ix)) -
				evalFormulaString(formula.substring(ix+1));
		
		ix = formula.indexOf("*"); // Mal
		if (ix != -1)
			return (evalFormulaString(formula.substring(0, ix)) *
				evalFormulaString(formula.substring(ix+1)));
		
		ix = formula.lastIndexOf("/"); // Geteilt
		if (ix != -1)
			return (evalFormulaString(formula.substring(0, ix)) /
				evalFormulaString(formula.substring(ix+1)));
		
		ix = formula.indexOf("^"); // Hoch
		if (ix != -1)
			return Math.pow(evalFormulaString(formula.substring(0,ix)),
				evalFormulaString(formula.substring(ix+1)));
		
		String f = StatikOld.loescheRandWhitespaces(formula);
		// If nothing is left after loescheRandWhitespaces, the operand counts as 0.
		if (f.length() == 0)
			return 0;
		return Double.parseDouble(f);
	}//evalFormulaString(String)
	
	/**
	 * Returns the texts as typed, one per formula in row order, without parsing them.
	 */
	public String[] getCreationFormulas()
	{
		String[] erg = new String[createFormula.length];
		for (int i=0; i<erg.length; i++)
			erg[i] = createFormula[i].getText();
		return erg;
	}//getCreationFormulas()
	
	public String[] getErrorVariances()
	{
		String[] erg = new String[errorVariance.length];
		for (int i=0; i<erg.length; i++)
			erg[i] = errorVariance[i].getText();
		return erg;
	}//getErrorVariances()
	
	public String[] getMissingProbabilities()
	{
		String[] erg = new String[missingProbability.length];
		for (int i=0; i<erg.length; i++)
			erg[i] = missingProbability[i].getText();
		return erg;
	}//getMissingProbabilities()
	
}//class FormulaFrame
