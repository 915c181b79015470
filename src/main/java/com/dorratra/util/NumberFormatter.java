package com.dorratra.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Currently contains methods to provide a string encoding of a number useful
 * for internationalization purposes.
 */
public class NumberFormatter {

    // size markers
	public static final long EXA		= 1152921504606846976l;
	/**
	 * Binary multiples: PETA is 2^50, TERA 2^40, GIGA 2^30, MEGA 2^20 and KILO 2^10. EXA above is
	 * 2^60.
	 */
	public static final long PETA		= 1125899906842624l;
	public static final long TERA		= 1099511627776l;
	public static final int  GIGA		= 1073741824;
	public static final int  MEGA		= 1048576;
	public static final int  KILO		= 1024;
	public static final int  NONE		= 1;
	
	// size suffix's
	public static final String EXA_SUFFIX		= "E";
	public static final String PETA_SUFFIX		= "P";
	public static final String TERA_SUFFIX		= "T";
	public static final String GIGA_SUFFIX		= "G";
	public static final String MEGA_SUFFIX		= "M";
	public static final String KILO_SUFFIX		= "K";
	public static final String NONE_SUFFIX		= "";

	
    /**
     * Returns a localized number string from a  long
     */
    public static String getNumericalString(long n) {
        return (getNumericalString(n, Locale.getDefault()));
    }

    /**
     * Returns a localized number string approximation from a long
     * Uses a local of 1 decimal place precision.
     */
    public static String getNumericalApproximationString(long n) {
        return (getNumericalApproximationString(n, Locale.getDefault()));
    }

    /**
     * Same as {@link #getNumericalString(long)}; the given locale is not used,
     * the number format of the default locale is applied.
     */
    public static String getNumericalString(long n, Locale inLocale) {
        return (NumberFormat.getNumberInstance().format(n));
    }
    
    /**
     * Same as {@link #getNumericalApproximationString(long)} but uses the 
     * given locale instead of the default locale.  The returned approximation
     * always has a local precision of 1 decimal place.
     */
    public static String getNumericalApproximationString(long n, Locale locale) {
        // The absolute value only picks the suffix, and the sign is kept because the division uses
        // n. Math.abs(Long.MIN_VALUE) stays negative, so that value gets no suffix.
        long base = Math.abs(n);
        long divisor = NONE;
        String suffix = NONE_SUFFIX;

        // There is no PETA or EXA step, so 2^50 comes out as 1024 in units of T.
        if (base >= TERA) {
        	suffix = TERA_SUFFIX;
        	divisor = TERA;
        } else if (base >= GIGA) {
            suffix = GIGA_SUFFIX;
            divisor = GIGA;
        } else if (base >= (MEGA)) {
            suffix = MEGA_SUFFIX;
            divisor = MEGA;
        } else if (base >= (KILO)) {
            suffix = KILO_SUFFIX;
            divisor = KILO;
        }


        // Below KILO the whole number is printed with no fraction and no suffix. For example, 1023
        // gives "1,023" in a locale that groups digits.
        if (divisor == NONE) {
            return (getNumericalString(n / divisor, locale) + suffix);
        } else {
        	// For example, 1536 / 1024 = 1.5 gives "1.5K", and 1100 / 1024 = 1.074 gives "1.1K".
        	double quotient = n / (double)divisor;
            // One decimal place equals kDefaultDecimalPlaces, so this goes through the shared
            // sFormat and the locale argument does not reach the formatting.
            return (getNumericalString(quotient, 1, locale) + suffix);
        }
    }
    
    // Metric formats
    private static NumberFormat sFormat = new DecimalFormat();
    private static final int kDefaultDecimalPlaces = 1;
    
    static {
    	// Set once at class load. Only calls asking for exactly kDefaultDecimalPlaces use this
    	// instance.
    	sFormat.setMaximumFractionDigits(kDefaultDecimalPlaces);
    }

    /**
     * Formats a localized number string from the given double value.  <b></b>
     * <b>Warning :  if specifying a non-default locale, the resulting string <br>
     * is inappropropriate for persistent usage (see java.text.NumberFormat).
     */
    public static String getNumericalString(double n, Locale inputLocale) {
    	NumberFormat format = DecimalFormat.getInstance(inputLocale);
        
        
        return (format.format(n));    	
    }
    
    /**
     * Formats a localized number string from the given double value (uses 
     * default locale).  <b></b><b>Warning :  beare aware that the resulting 
     * string is inappropropriate for persistent usage (see java.text.NumberFormat).
     */
    public static String getNumericalString(double n) {
        return (getNumericalString(n, Locale.getDefault()));
    }

    /**
     * Formats a localized number string from the given double value limiting
     * the number of decimal places (uses the given locale, except for
     * <code>kDefaultDecimalPlaces</code>, which uses a shared default-locale
     * format).  <b></b><b>Warning :  
     * beware that the resulting string is inappropropriate for persistent usage 
     * (see java.text.NumberFormat).
     */
    public static String getNumericalString(double n, int numDecimalPlaces, Locale inputLocale) {

    	if (numDecimalPlaces == kDefaultDecimalPlaces) {
    		// DecimalFormat is not thread-safe, so the shared instance is locked for each format
    		// call.
    		synchronized (sFormat) {
    			return (sFormat.format(n));
    		}
    	}
    	
    	// Any other place count gets its own format per call, which needs no lock.
    	NumberFormat format = DecimalFormat.getInstance(inputLocale);        
    	format.setMaximumFractionDigits(numDecimalPlaces);
    	
        return format.format(n);    	
    }
    
    /**
     * Formats a localized number string from the given double value limiting
     * the number of decimal places (uses default locale).  <b></b><b>Warning :  
     * beware that the resulting string is inappropropriate for persistent usage 
     * (see java.text.NumberFormat).
     */
    public static String getNumericalString(double n, int numDecimalPlaces) {
        return (getNumericalString(n, numDecimalPlaces, Locale.getDefault()));
    }	
	
    
    /**
     * Same as {@link #getNumericalApproximationString(long)} but for a double
     * value, formatted with the number format of the given locale.
     * 
     * <b></b><b>Warning :  bear in mind that the resulting string is inappropropriate 
     * for persistent usage (see java.text.NumberFormat).
     */
    public static String getNumericalApproximationString(double n, Locale locale) {
        // No limit on decimal places is set here, so the locale format's default maximum fraction
        // digits apply.
        return (getNumericalApproximationString(n, false, 0, locale));
    }

    /**
     * Same as {@link #getNumericalApproximationString(long)} but for a double
     * value, formatted with the number format of the default locale.
     * 
     * <b></b><b>Warning :  bear in mind that the resulting string is inappropropriate 
     * for persistent usage (see java.text.NumberFormat).
     */
    public static String getNumericalApproximationString(double n) {
        return (getNumericalApproximationString(n, Locale.getDefault()));
    }
    
  

    /**
     * Same as {@link #getNumericalApproximationString(long)} but the value has
     * the number of decimal places limited to <code>numDecimalPlaces</code>.
     * Uses the given locale instead of the default locale.  
     * 
     * <b></b><b>Warning :  bear in mind that the resulting string is inappropriate 
     * for persistent usage (see java.text.NumberFormat).
     */
    public static String getNumericalApproximationString(double n, int numDecimalPlaces, Locale locale) {
        return (getNumericalApproximationString(n, true, numDecimalPlaces, locale));
    }
    
    /**
     * Same as {@link #getNumericalApproximationString(long)} but the value has
     * the number of decimal places limited to <code>numDecimalPlaces</code>.
     * Uses default locale.
     * 
     * <b></b><b>Warning :  bear in mind that the resulting string is inappropriate 
     * for persistent usage (see java.text.NumberFormat).
     */
    public static String getNumericalApproximationString(double n, int numDecimalPlaces) {
        return (getNumericalApproximationString(n, numDecimalPlaces, Locale.getDefault()));
    }

    
    /**
     * Returns a localized number string approximation from a double.
     * If useRoundingDigits is set, the number of decimal places is limited
     * to numDecimalPlaces.
     */
    private static String getNumericalApproximationString(double n, boolean useRoundingDigits, int numDecimalPlaces, Locale locale) {
        double base = Math.abs(n);
        long divisor = NONE;
        String suffix = NONE_SUFFIX;

        // TERA and the other limits are compared as doubles. NaN matches none of them and gets no
        // suffix.
        if (base >= TERA) {
        	suffix = TERA_SUFFIX;
        	divisor = TERA;
        } else if (base >= GIGA) {
            suffix = GIGA_SUFFIX;
            divisor = GIGA;
        } else if (base >= (MEGA)) {
            suffix = MEGA_SUFFIX;
            divisor = MEGA;
        } else if (base >= (KILO)) {
            suffix = KILO_SUFFIX;
            divisor = KILO;
        }
        
        if (useRoundingDigits) {
            // For example, 3.5 * GIGA with 2 places gives "3.5G".
            return (getNumericalString((n / divisor), numDecimalPlaces, locale) + suffix);
        } else {
            return (getNumericalString((n / divisor), locale) + suffix);
        }
    }
}
