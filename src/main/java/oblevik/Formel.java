package oblevik;

// container class for an empirical formula with additional information

public class Formel
{
	/**
	 * Formula text and the values of its parameters.
	 */
	String formel;
	double[] parameter;
}//Formel
