/*
 * Prints a banner of five lines about the product and the Java runtime to standard output, taking
 * every text from resource bundles. The static print method builds a short-lived instance. Its
 * constructor loads a fixed strings bundle plus one bundle named by the caller, then resolves the
 * product name. printBanner looks up the release and build strings and feeds them through
 * MessageFormat patterns. It writes each line through log, which adds a timestamp and a severity.
 * A lookup that fails logs an ERROR line and falls back to the key text, so printing carries on.
 */
package com.dorratra.util.version;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;


public final class VersionPrinter {

    /**
     * These keys go through the same bundle search as the private keys below, so either bundle may
     * define them.
     */
    public final static String kReleaseStringKey = "Release_String_Key";
    public final static String kBuildNumberStringKey = "Build_Number_String_Key";



    /**
     * Keys of two-argument MessageFormat patterns, filled in by the three-argument localize.
     */
    private final static String kProductNameAndReleaseAndBuildString = 
        "Version_Printer_Product_Name_And_Release_And_Build_String";

    private final static String kReleaseAndBuildString = 
        "Version_Printer_Release_And_Build_String";

    private final static String kJavaVersionAndVendorString = 
        "Version_Printer_Java_Version_And_Vendor_String";
    
    /**
     * Keys of plain texts, printed as the last three banner lines.
     */
    private final static String kFullProductName = 
        "Version_Printer_Full_Product_Name";

    private final static String kLongCopyright =
        "Version_Printer_Long_Copyright";
        
    private final static String kProductIsARegisteredTrademark =
        "Version_Printer_Product_Is_A_Registered_Trademark";




    /**
     * Uses the SHORT date style and the LONG time style in the default locale. It belongs to one
     * instance, which only print creates and uses.
     */
    private final DateFormat fTimeFormat = 
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

    /**
     * Searched in array order by localize; a slot is null when its bundle could not be loaded.
     */
    private final ResourceBundle[] fResources;

    private final String fLocalizedFullName;


    /**
     * Precondition: extraResource must not be null. ResourceBundle.getBundle throws
     * NullPointerException for a null name, and only MissingResourceException is caught.
     */
    public static void print(
        ClassLoader classLoaderToUse,
        String extraResource,
        String productFullNameKey) {

        final VersionPrinter versionPrinter = 
            new VersionPrinter(classLoaderToUse,extraResource,productFullNameKey);

        versionPrinter.printBanner();

    }



    private VersionPrinter(
        ClassLoader classLoaderToUse,
        String extraResource,
        String productFullNameKey) {

        // The bundles must be loaded before localize runs on the next line, because localize reads
        // fResources.
        this.fResources =  makeResourceBundles(classLoaderToUse,getResources(extraResource));
        this.fLocalizedFullName = localize(productFullNameKey);

    }


    private void printBanner() {

        final String releaseString = localize(kReleaseStringKey);
        final String buildNumberString = localize(kBuildNumberStringKey);

        // The release and build strings fill {0} and {1} of this pattern. The result then fills
        // {1} of the product pattern below, with the full name as {0}.
        final String buildAndReleaseString = localize(
            kReleaseAndBuildString,releaseString,buildNumberString);

        final String productVersion = localize(
            kProductNameAndReleaseAndBuildString,
            fLocalizedFullName,
            buildAndReleaseString);


        final String vmVendor = System.getProperty("java.vendor");

        // Example: a VM name X with version 1.8 gives the quoted text "X 1.8", which fills {0} of
        // the Java pattern, with the vendor as {1}.
        final String vmVersion = new StringBuffer()
            .append("\"")
            .append(System.getProperty("java.vm.name"))
            .append(" ")
            .append(System.getProperty("java.version"))
            .append("\"")
            .toString();

        final String vmVendorAndVersion =
            localize(kJavaVersionAndVendorString,vmVersion,vmVendor);


        logInfo(productVersion);
        logInfo(vmVendorAndVersion);
        logInfo(localize(kFullProductName));
        logInfo(localize(kLongCopyright));
        logInfo(localize(kProductIsARegisteredTrademark));

    }


 
    private String[] getResources(String additionalResourceBundleName) {

        return new String[] { 
            "com.dorratra.properties.VersionPrinterStrings",
            additionalResourceBundleName
        };

    }


    /**
     * Loads each name with the default locale and the given class loader. A missing bundle is
     * logged and its slot left null rather than stopping the load, so the banner still prints from
     * whatever did load.
     */
    private ResourceBundle[] makeResourceBundles(
        ClassLoader classLoaderToUse,
        String[] fullyQualifiedNames) {

        final ResourceBundle[] result = new ResourceBundle[fullyQualifiedNames.length];
        for (int i = 0; i < fullyQualifiedNames.length; i++) {
            try {
                result[i] = ResourceBundle.getBundle(
                    fullyQualifiedNames[i],
                    Locale.getDefault(),
                    classLoaderToUse);
            } catch (MissingResourceException exception) {
                logError(new StringBuffer()
                    .append("Can't find localization resource: \"")
                    .append(fullyQualifiedNames[i])
                    .append("\".")
                    .toString());
            }
        }
        return result;

    }


    /**
     * Returns the value from the first bundle that holds the key, so the fixed bundle wins over
     * the extra one when both have the key. When none has it, even when every slot is null, it
     * logs an error and returns the key itself.
     */
    public String localize(final String key) {

        for (int i = 0; i < fResources.length; i++) {
            if (fResources[i] != null) {
                try {
                    return fResources[i].getString(key);
                } catch (MissingResourceException e) {
                }
            }
        }

        logError(new StringBuffer()
            .append("Can't find localized string: \"")
            .append(key)
            .append("\".").toString());


        return key;

    }
    
    public String localize(
        String primaryKey,
        String primaryFormatParameter,
        String secondaryFormatParameter) {

        // Example: the pattern "{0} ({1})" with the parameters A and B yields "A (B)". A missing
        // pattern comes back as its key, which has no placeholders and so prints as the key.
        final String formatString = localize(primaryKey);
        
        if (formatString != null) {
            return MessageFormat.format(formatString, new String[] {
                primaryFormatParameter,
                secondaryFormatParameter
            });
        } else {
            return primaryKey;
        }
        
    }
    
    private void logInfo(final String message) {
        log("INFO",message);
    }


    private void logError(final String message) {
          log("ERROR",message);
    }


    /**
     * Example line: the formatted timestamp, then " [INFO] ", then the message, all on standard
     * output.
     */
    private void log(String severity, final String message) {

        System.out.print(fTimeFormat.format(new Date()));
        System.out.print(" [");
        System.out.print(severity);
        System.out.print("] ");
        System.out.println(message);

    }

}
