/*
 * Static assertion helpers that throw AssertionFailureException when a checked condition is false,
 * switched on and off by the constant gEnabled. With gEnabled false, as it is set here, every
 * wilyAssert and wilyFail overload returns at once and the log helpers print nothing.
 * unimplemented and untested still always throw UnimplementedException after their switched
 * logging.
 */
package com.dorratra.wilyassert;

import java.io.PrintWriter;

@SuppressWarnings("unused")
public class Assertion {
    /**
     * Each public check tests this flag before doing anything, so setting it to true is what makes
     * a failed condition throw.
     */
    public static final boolean gEnabled = false;


    public static final boolean isEnabled() {
	return gEnabled;
    }

    private static final boolean kImmediatelyPrintAssertionFailures =
	gEnabled;

    private static final boolean kPrintStackTraceWithAssertionFailure =
        gEnabled;



    /**
     * Only a false condition reaches handleAssertion, which throws; a true one returns normally.
     */
    public static void wilyAssert(boolean condition, String msg) {
        if (gEnabled) {
            if (!condition) {
                handleAssertion(false, msg);
            }
        }
    }


    public static void wilyFail(String msg) {
        if (gEnabled) {
            final boolean conditionFalse = false;
            handleAssertion(conditionFalse, msg);
        }
    }



     public static void wilyAssert(boolean condition) {
        if (gEnabled) {
            wilyAssert(condition,"wilyAssert");
        }
     }

    /**
     * Treats the message as an unconditional failure: when enabled, it always throws.
     */
    public static void wilyAssert(String msg) {
         if (gEnabled) {
            wilyAssert(false, msg);
        }
    }

     public static void wilyFail() {
         if (gEnabled) {
            wilyFail("wilyFail");
         }
     }


    /**
     * Throws for a false condition and returns for a true one. Every caller here passes false, so
     * reaching it means throwing.
     */
    private static void handleAssertion(
	final boolean condition,
	final String commentString) {

	if (!condition) {
	    final AssertionFailureException bad = new AssertionFailureException(commentString);
	    throw bad;
	}

    }


    private static void printUnimplemented(final String commentString) {

        System.err.println(new StringBuffer()
            .append("### Unimplemented: ")
            .append(commentString).toString());

    }

    private static void printAssertionFailure(
        final String commentString,
        final AssertionFailureException bad) {

        // A null exception is shown with ID -1.
        final long ID = (bad == null) ? -1L : bad.getID();

        System.err.println(new StringBuffer()
           .append("### Assertion failure[")
           .append(ID)
           .append("]: ")
           .append(commentString)
           .toString());

    }


    /**
     * Throws even when gEnabled is false; only the standard error line depends on the flag.
     */
    public static void unimplemented(String commentString) {
        logUnimplemented(commentString);
        throw new UnimplementedException(commentString);
    }

    public static void logUnimplemented(final String commentString) {
         if (gEnabled) {
            printUnimplemented(commentString);
         }
    }

    public static void unimplemented() {
         unimplemented("Unknown");
    }

    private static void printUntested(final String commentString) {
        System.err.println(new StringBuffer()
            .append("^^^ Untested: ")
            .append(commentString)
            .toString());
   }

   /**
    * Like unimplemented, it always throws UnimplementedException, and it prints an "^^^ Untested"
    * line to standard error only when enabled.
    */
   public static void untested(String commentString) {
        logUntested(commentString);
        throw new UnimplementedException(commentString);
   }

   public static void logUntested(final String commentString) {
        if (gEnabled) {
            printUntested(commentString);
        }
   }


   /**
    * Writes to writer only if the wilyAssert call throws. When gEnabled is false, it returns
    * without writing anything.
    */
   public static void captureCurrentStackTrace(PrintWriter writer) {

                try {
                    wilyAssert(false,"fake exception to cause a stack trace");
                }
                catch (final Throwable t) {
                    t.printStackTrace(writer);
                }

   }

}
