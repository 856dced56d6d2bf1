/*
 * Sparse multivariate polynomials: monom i is factor[i] times the product of parameter
 * parNumber[i][j] raised to exponent[i][j], and the polynomial is the sum of its monoms. evaluate
 * gives the value, or a first or second partial derivative, at a point indexed by parameter
 * number. substituteValue and fixParameter fold a known parameter into the factors, and both end
 * in prune, which drops zero exponents and zero monoms and merges matching monoms.
 */
package oblevik;

/** this class represents polynomials of doubles together with their derivatives and substitution.
 */
public class DoublePolynomial
{
	/**
	 * factor, parNumber and exponent are parallel by monom, and within a monom parNumber and
	 * exponent are parallel.
	 */
	public double[] factor;
	public int[][] parNumber;
	public int[][] exponent;
	
	/**
	 * evaluate uses this to ask for no derivative; it matches no index into the values array.
	 */
	public final static int NOPARAMETER = -1;

//	Constructors & basic ***********************************************
	
	public DoublePolynomial(double[] factor, int[][] parNumber,
		int[][] exponent)
	{
		this.factor = new double[factor.length];
		for (int i=0; i<factor.length; i++)
			this.factor[i] = factor[i];
		
		this.parNumber = new int[parNumber.length][];
		for (int i=0; i<parNumber.length; i++)
		{
			this.parNumber[i] = new int[parNumber[i].length];
			for (int j=0; j<parNumber[i].length; j++)
				this.parNumber[i][j] = parNumber[i][j];
		}
		
		this.exponent = new int[exponent.length][];
		for (int i=0; i<exponent.length; i++)
		{
			this.exponent[i] = new int[exponent[i].length];
			for (int j=0; j<exponent[i].length; j++)
				this.exponent[i][j] = exponent[i][j];
		}
	}//constructor
	
	public DoublePolynomial(double factor, int[] parNumber, int[] exponent)
	{
		this.factor = new double[] { factor };
		
		this.parNumber = new int[1][parNumber.length];
		for (int i=0; i<parNumber.length; i++)
			this.parNumber[0][i] = parNumber[i];
		
		this.exponent = new int[1][exponent.length];
		for (int i=0; i<exponent.length; i++)
			this.exponent[0][i] = exponent[i];
	}//constructor
	
	public DoublePolynomial(double value)
	{
		factor = new double[] { value };
		// A constant is one monom with no parameters, whereas the no-argument constructor gives no
		// monoms at all, the zero polynomial.
		parNumber = new int[1][0];
		exponent = new int[1][0];
	}//constructor
	
	public DoublePolynomial()
	{
		factor = new double[0];
		parNumber = new int[0][];
		exponent = new int[0][];
	}//constructor
	
	public DoublePolynomial(DoublePolynomial in)
	{
		this(in.factor, in.parNumber, in.exponent);
	}//constructor
	
	protected void prune()
	{
		//first: delete zero exponents
		for (int i=0; i<factor.length; i++)
		{
			// A zero exponent makes its parameter a factor of 1, so such entries are cut from both
			// parallel arrays; c counts the skipped entries, and the remaining entries keep their
			// order.
			int anzExps = 0;
			for (int j=0; j<exponent[i].length; j++)
				if (exponent[i][j] == 0)
					anzExps++;
			if (anzExps > 0)
			{
				// rewrite exponent,parNumber without all zero exponents
				int[] nexps = new int[exponent[i].length - anzExps];
				int[] npars = new int[exponent[i].length - anzExps];
				int c = 0;
				for (int j=0; j<npars.length; j++)
				{
					while (exponent[i][j+c] == 0)
						c++;
					npars[j] = parNumber[i][j+c];
				}
				c = 0;
				for (int j=0; j<nexps.length; j++)
				{
					while (exponent[i][j+c] == 0)
						c++;
					nexps[j] = exponent[i][j+c];
				}
				parNumber[i] = npars;
				exponent[i] = nexps;
			}
		}//for i
		
		//second: merge identical monoms and delete zero monoms
		int anzMonoms = 0;
		for (int i=0; i<factor.length; i++)
		{
			// Monoms match only with identical entries in identical order, so x0 x1 and x1 x0 stay
			// apart; a match is summed into the earlier monom, and any monom whose factor ends at
			// 0, including a cancelling sum, is counted for removal.
			for (int j=i+1; j<factor.length; j++)
			{
				// test monoms i and j for equality
				boolean equal = (exponent[i].length == exponent[j].length);
				int k=0;
				while (equal && k<exponent[i].length)
				{
					equal = parNumber[i][k] == parNumber[j][k] &&
						exponent[i][k] == exponent[j][k];
					k++;
				}
				if (equal)
				{
					factor[i] += factor[j];
					factor[j] = 0;
				}
			}
			if (factor[i] == 0)
				anzMonoms++;
		}//for i
		
		if (anzMonoms > 0)
		{
			// rewrite exponent, parNumber, factor without all zero monoms
			int[][] nexps = new int[factor.length - anzMonoms][];
			int[][] npars = new int[factor.length - anzMonoms][];
			double[] nfacs = new double[factor.length - anzMonoms];
			int c = 0;
			// c skips zero-factor monoms, so the rebuilt arrays keep the remaining monoms in
			// order; a polynomial that cancels completely ends with no monoms.
			for (int i=0; i<nfacs.length; i++)
			{
				while (factor[i+c] == 0)
					c++;
				nexps[i] = new int[exponent[i+c].length];
				for (int j=0; j<nexps[i].length; j++)
					nexps[i][j] = exponent[i+c][j];
				npars[i] = new int[parNumber[i+c].length];
				for (int j=0; j<npars[i].length; j++)
					npars[i][j] = parNumber[i+c][j];
				nfacs[i] = factor[i+c];
			}//for i
			exponent = nexps;
			parNumber = npars;
			factor = nfacs;
		}//if anzMonoms>0
	}//prune()
	
//	operations *********************************************************
	
	public void substituteValue(int par, double value)
	{
		for (int i=0; i<factor.length; i++)
		{
			// check whether this monom contains the parameter 'par'
			int pruneout = -1;
			// The factor absorbs value raised to the parameter's exponent, and the entry is cut
			// from the monom.
			for (int j=0; j<parNumber[i].length; j++)
				if (parNumber[i][j] == par)
				{
					factor[i] *= Math.pow(value, exponent[i][j]);
					pruneout = j;
				}
			if (pruneout != -1)
			{
				int[] nexponent = new int[exponent[i].length - 1];
				for (int j=0; j<nexponent.length; j++)
					nexponent[j] = (j<pruneout) ? exponent[i][j] :
						exponent[i][j+1];
				int[] nparNumber = new int[parNumber[i].length - 1];
				for (int j=0; j<nparNumber.length; j++)
					nparNumber[j] = (j<pruneout) ? parNumber[i][j] :
						parNumber[i][j+1];
				parNumber[i] = nparNumber;
				exponent[i] = nexponent;
			}
		}
		// Monoms that now look alike merge: with x1=2, 1 x0^3 + 2 x1^3 + 1 x0^3 x1^2 becomes 1
		// x0^3 + 16 + 4 x0^3 and then 5 x0^3 + 16.
		prune();
	}//substituteValue(int, double)
	
	public double evaluate(double[] values)
	{return evaluate(values, NOPARAMETER, NOPARAMETER);}
	public double evaluate(double[] values, int first)
	{return evaluate(values, first, NOPARAMETER);}
	/**
	 * Returns the plain value when both parameters are NOPARAMETER, a first partial derivative
	 * when only one is, and a second partial derivative otherwise; values needs an entry for every
	 * parameter index used.
	 */
	public double evaluate(double[] values, int first, int second)
	{
		double erg = 0;
		for (int i=0; i<factor.length; i++)
		{
			double zwerg = factor[i];
			int exp1st = 0, exp2nd = 0;
			for (int j=0; j<parNumber[i].length; j++)
			{
				if (parNumber[i][j] == first)
					exp1st = exponent[i][j];
				else if (parNumber[i][j] == second)
					exp2nd = exponent[i][j];
				else
					zwerg *= Math.pow(values[parNumber[i][j]], exponent[i][j]);
			}
			// Equal parameters take the second derivative of x^e, e(e-1)x^(e-2), and an exponent
			// below 2 gives 0; two NOPARAMETERs match no entry and keep the plain value. For 1 + 2
			// x0 + x0^2 at x0=2 this yields 9, 6 and 2.
			if (first == second)
			{
				if (exp1st >= 2)
					zwerg *= exp1st*(exp1st-1) * Math.pow(values[first], exp1st-2);
				else if (first != NOPARAMETER)
					zwerg = 0;
			}
			else
			{
				// Each requested parameter contributes e x^(e-1), and a monom lacking one drops
				// out, so x0^3 x1^2 at (1,2) gives 3*1*2*2=12.
				if (exp1st >= 1)
					zwerg *= exp1st * Math.pow(values[first], exp1st-1);
				else if (first != NOPARAMETER)
					zwerg = 0;
				if (exp2nd >= 1)
					zwerg *= exp2nd * Math.pow(values[second], exp2nd-1);
				else if (second != NOPARAMETER)
					zwerg = 0;
			}
			erg += zwerg;
		}//for i
		
		return erg;
	}//evaluate(double[], int, int)
	
	public void fixParameter(int par, double value)
	{
		substituteValue(par, value);
		// Parameters above par move down one index so the numbering stays contiguous and later
		// values arrays need one entry less; fixing x1 turns x2 into x1.
		for (int i=0; i<factor.length; i++)
			for (int j=0; j<parNumber[i].length; j++)
				if (parNumber[i][j] > par)
					parNumber[i][j]--;
	}//fixParameter(int, double)
	
//	print *************************************************
	
	/**
	 * Monoms joined by " + ", each its factor to three places and its parameters, for example
	 * "1.000 + 2.000 x0 + 1.000 x0^2"; no monoms give "0".
	 */
	public String toString()
	{
		if (factor.length == 0)
			return "0";
		String erg = "";
		for (int i=0; i<factor.length; i++)
		{
			if (i > 0)
				erg += " + ";
			erg += StatikOld.doubleNStellen(factor[i], 3);
			for (int j=0; j<parNumber[i].length; j++)
				erg += " x" + parNumber[i][j] + (exponent[i][j] == 1 ? "" : "^" + exponent[i][j]);
		}
		return erg;
	}//toString()
	
//	statistics *******************************************************
	
	public int maxParNumber()
	{
		// Gives -1 when no monom has a parameter, as for a constant or empty polynomial.
		int erg = -1;
		for (int i=0; i<factor.length; i++)
			for (int j=0; j<parNumber[i].length; j++)
				erg = Math.max(parNumber[i][j], erg);
		return erg;
	}
	
//	test *************************************************************
	
	public static void main(String[] args)
	{
		// Builds 1 + 2 x0 + x0^2 and evaluates it at x0=2, then x0^3 + 2 x1^3 + x0^3 x1^2 (new
		// int[1] holds parameter 0), with mixed derivatives and a substitution.
		DoublePolynomial p = new DoublePolynomial(new double[] { 1, 2, 1 },
			new int[][] { new int[] {}, new int[] { 0 }, new int[] { 0 } },
			new int[][] { new int[] {}, new int[] { 1 }, new int[] { 2 } } );
		double v, vd, vdd;
		v = p.evaluate(new double[] { 2 });
		vd = p.evaluate(new double[]{ 2 }, 0);
		vdd = p.evaluate(new double[] { 2 }, 0, 0);
		System.out.println(p);
		System.out.println("Value = " + v + ", vd = " + vd + ", vdd = " + vdd);
		p = new DoublePolynomial(new double[] { 1, 2, 1 },
			new int[][] { new int[1], new int[] {1}, new int[] {0, 1}},
			new int[][] { new int[] { 3 }, new int[] { 3 }, new int[] { 3, 2 } } );
		v = p.evaluate(new double[] { 1, 2});
		vd = p.evaluate(new double[] { 1, 2 }, 0);
		vdd = p.evaluate(new double[] { 1, 2 }, 0, 1);
		double vdd2 = p.evaluate(new double[] {2, 1}, 0, 1);
		System.out.println(p);
		System.out.println("Value = " + v + ", vd = " + vd + ", vdd = " + vdd
			+ ", vdd2 = " + vdd2);
		
		p.substituteValue(1, 2);
		System.out.println(p);
	}//main(String[])
	
}//class DoublePolynomial
