package com.dorratra.util;

/**
* Various useful routines.
*/
public class WilyMath
{
  /**
   * Computed once and used to derive base-10 logarithms.
   */
  private final static double kNaturalLogOfTen = Math.log(10.0);
  
  /** a method to return the maximum value in an array of doubles
  * @param values an array of doubles
  * @return the maximum of the elements in the array
  */
  public static double max(double[] values)
  {
    // An empty array returns negative infinity; NaN elements never replace the running max.
    double max = Double.NEGATIVE_INFINITY;
    for(int i = 0; i < values.length; i++)
    {
    	max = values[i] > max ? values[i] : max;
    }
    return max;
  }
  
  /** a method to return the minimum value in an array of doubles
  * @param values an array of doubles
  * @return the minimum of the elements in the array
  */
  public static double min(double[] values)
  {
    double min = Double.POSITIVE_INFINITY;
    for(int i = 0; i < values.length; i++)
    {
      min = values[i] < min ? values[i] : min;
    }
    return min;
  }
  
  /**
   * Rounds the value up to the given number of significant figures.
   */
  public static double roundUp(double value, int sigFigs)
  {
  	return round(value, sigFigs, true);
  }
  public static double roundDown(double value, int sigFigs)
  {
  	return round(value, sigFigs, false);
  }

  public static double round(double value, int sigFigs, boolean up)
  {
  	// Zero is handled first, since log10(0) is negative infinity and would make exponent
  	// meaningless.
  	if (value == 0.0d) return 0.0d;
  	
  	// find out how big it is.
  	int exponent = ((int) Math.floor(log10(Math.abs(value)))) - sigFigs + 1;
  	double multiplier = Math.pow(10, exponent);
  	
  	double base = value / multiplier;
  	
  	if (up)
  	{
		// The cast to int overflows once base passes Integer.MAX_VALUE; for small sigFigs base
		// stays below 10^sigFigs. Example: 1234 with 2 figures gives exponent 2, so
		// ceil(12.34)=13, which becomes 1300.
		base = (int) Math.ceil(base);
  	} else
  	{
		base = (int) Math.floor(base);
  	}
  	
  	double result = base * multiplier;
  	
  	return result;
  }
  public static double log10(double x)
  {
  	return Math.log(x) / kNaturalLogOfTen;
  }
  /**
   * round the number to the given number of decimal points (for valid values)
   */
  public static double roundToDecimal(double value, int decimalPoints)
  {
  	// If scaling would reach the range where Math.round() saturates at Long.MAX_VALUE or Long.MIN_VALUE,
  	// the value is rounded without scaling.
  	double multiplier = Math.pow(10, decimalPoints);
    // Values outside the long range after scaling are rounded to whole numbers instead of to
    // decimals.
    if (value * multiplier >= Long.MAX_VALUE || value * multiplier <= Long.MIN_VALUE) multiplier = 1.0d;

    value = value * multiplier;
  	value = Math.round(value);
  	value = value / multiplier;
  	return value;
  }

	/**
  * Return the smallest of two integers.
  */
  public static int min(int a, int b)
  {
  	return a<b ? a : b;
  }

 	/**
  * Return the largest of two integers.
  */
  public static int max(int a, int b)
  {
  	return a>b ? a : b;
  }
 
 /**
  * If either argument is zero, the other is returned.
  */
 public static int gcd(int x, int y)
  {
  	return (x>y) ? WilyMath.euclidGCD(x,y) : WilyMath.euclidGCD(y,x);
  }
  private static int euclidGCD(int x,int y)
  {
    if (y == 0) return x;
    int remainder = x%y;
    return (remainder == 0) ? y : euclidGCD(y,remainder);
  }

 // Integer power by repeated squaring; the result may overflow
 public static int overflowExp(int value, int exp)
  {
    // Multiplies value into fac for each set bit of exp, squaring value each step; a negative exp
    // still ends, because division truncates toward zero.
    int fac = 1;
    while (0 != exp)
    {
      fac *= (0x000000001 & exp) == 1 ? value : 1;
      exp /= 2;      
      value *= value;
    }
    return fac;
  }
}
