package com.dorratra.util.file;

import com.dorratra.util.string.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class is designed to do useful things with Java properties files.
 */
public class PropertyFileUtils {
    /**
     * This method is a very basic method for converting a file to properties.
     * 
     * @param fileStr String representation of a pathname
     * @return Properties table with property key/values set
     */
    public static Properties convertFileToProperties(String fileStr) {
        // Delegates to the File overload, so a missing path yields an empty table rather than an
        // exception.
        return convertFileToProperties(new File(fileStr));
    }

    /**
     * This method is a very basic method for converting a file to properties. If the file does not
     * exist or cannot be read, the returned table is empty or incomplete.
     * 
     * @param file the file to convert to a Properties table
     * @return Properties table with property key/values set
     */
    public static Properties convertFileToProperties(File file) {
        Properties props = new Properties();

        // A missing file is not an error here; the caller gets an empty table and cannot tell it
        // apart from an empty file.
        if (file.exists()) {
            try {
                // If load throws, close is skipped and the stream stays open until it is
                // collected; a partly loaded table is still returned.
                FileInputStream input = new FileInputStream(file);
                props.load(input);
                input.close();
            } catch (IOException ioe) {
                // Read failures are only printed, never rethrown, so callers see whatever keys
                // were loaded before the failure.
                ioe.printStackTrace();
            }
        }
        return props;
    }

    /**
     * This utility method checks a properties table for a property. Keys in the table may contain
     * "*" wildcards.
     * 
     * @param prop the property's key to search for
     * @param propTable the property table to search inside
     * @return true if the property exists, false otherwise
     */
    public static boolean propertyExistsInTable(String prop, Properties propTable) {
        // Returns on the first key that matches, so iteration order of the table does not affect
        // the result.
        boolean result = false;
        Enumeration propEnum = propTable.propertyNames();
        while (propEnum.hasMoreElements()) {
            String key = propEnum.nextElement().toString();
            String expr = "";
            // Dots in the key are escaped first so they match a literal dot, not any character.
            // For example "a.b" becomes the pattern a\.b.
            expr = key.replaceAll("\\.", "\\\\.");
            // Each "*" then becomes a capturing "(.*)", so "a.*" matches "a.x.y" as well as "a."
            // itself. Other regex characters in keys are not escaped and act as pattern syntax.
            expr = expr.replaceAll("\\*", "\\(.*\\)");
            // String.matches needs the whole property to match, so "a.b" does not match the longer
            // property "a.bc".
            if (prop.matches(expr)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * This method returns whether the provided property should be inserted to the properties file
     * provided.
     * 
     * @param prop the property to search for
     * @param fileString the file to search in
     * @return true if the shortened property appears in the file, false otherwise
     */
    public static boolean propertyShouldBeInsertedToFile(String prop, String fileString) {
        return propertyShouldBeInsertedToFile(prop, new File(fileString));
    }

    /**
     * This method returns whether the provided property should be inserted to the properties file
     * provided.
     * 
     * @param prop the property to search for
     * @param file the file to search in
     * @return true if the shortened property appears in the file, false otherwise
     */
    public static boolean propertyShouldBeInsertedToFile(String prop, File file) {
        boolean result = false;
        // Properties with fewer than three parts, as counted by StringUtils.getPropLength, are
        // never inserted, so the file is not read at all.
        if (StringUtils.getPropLength(prop) < 3) {
            return result; // if the prop length is 2 or less, it shouldn't be entered anyway
        }
        String shortProp = StringUtils.shortenProp(prop);
        // The replacement string yields a backslash before each dot, so the shortened property is
        // searched as literal text.
        String escapedShortProp = shortProp.replaceAll("\\.", "\\\\\\.");
        try {
            result = FileUtils.isExpressionInFile(escapedShortProp, file);
        } catch (IOException ioe) {
            // A read failure is printed and the answer stays false, the same as when the
            // expression is absent.
            ioe.printStackTrace();
        }
        return result;
    }

    /**
     * This method searches a properties table for a matching key (ignoring case) and returns its
     * value if the property exists in the table.
     * 
     * @param prop the property (key) to search for in the table
     * @param propTable the table to search in
     * @return value of the property, or "" if the key is not found
     */
    public static String getPropertyValue(String prop, Properties propTable) {
        // An unknown key returns "" rather than null, so a missing key and an empty value look the
        // same to callers.
        String result = "";
        Enumeration propEnum = propTable.propertyNames();
        while (propEnum.hasMoreElements()) {
            String key = propEnum.nextElement().toString();
            // Comparison ignores case, so when two keys differ only by case, whichever the
            // enumeration yields first wins.
            if (prop.intern().equalsIgnoreCase(key.intern())) {
                result = propTable.getProperty(key);
                break;
            }
        }
        return result;
    }

    /**
     * This method will take a filename and a key and return the property string from the file if it
     * is defined.
     * 
     * @param key the key (property name) to search the property table for
     * @param fileStr the file to open and read in to the property table
     * @return the property's value, or "" if the key is not found
     */
    public static String extractPropertyFromFile(String key, String fileStr) {
        return extractPropertyFromFile(key, new File(fileStr));
    }

    /**
     * This method will take a file and a key and return the property string from the file if it is
     * defined.
     * 
     * @param key the key (property name) to search the property table for
     * @param file the file object to open and read in to the property table
     * @return the property's value, or "" if the key is not found
     */
    public static String extractPropertyFromFile(String key, File file) {
        // An unreadable or missing file gives an empty table, so this also returns "" in that
        // case.
        String val = "";
        Properties propTable = convertFileToProperties(file);
        Enumeration propEnum = propTable.propertyNames();
        while (propEnum.hasMoreElements()) {
            String propKey = propEnum.nextElement().toString();
            // Unlike getPropertyValue, this match is case-sensitive.
            if (propKey.equals(key)) {
                val = propTable.getProperty(propKey);
                break;
            }
        }
        return val;
    }

    /**
     * This method will edit a property in the provided file with a value.
     * 
     * @param fileStr the filename to open/edit
     * @param propertyToEdit the new string's key
     * @param newValue the new string's value
     * @return an empty string
     * @throws IOException if it cannot open the file
     */
    public static String editPropertyInFile(String fileStr, String propertyToEdit, String newValue)
                    throws IOException {
        String result = editPropertyInFile(new File(fileStr), propertyToEdit, newValue);
        return result;
    }

    /**
     * This method will edit a property in the provided file with a value.
     * 
     * @param fileStr the filename to open/edit
     * @param propertyToEdit the new string's key
     * @param newValue the new string's value
     * @param paddingSpace the padding space
     * @return an empty string
     * @throws IOException if it cannot open the file
     */
    public static String editPropertyInFile(String fileStr, String propertyToEdit, String newValue,
                    String paddingSpace) throws IOException {
        String result = editPropertyInFile(new File(fileStr), propertyToEdit, newValue,
                        paddingSpace);
        return result;
    }

    /**
     * This method will edit a property in the provided file with a value.
     * 
     * @param file the file to edit
     * @param propertyToEdit the new string's key
     * @param newValue the new string's value
     * @return an empty string
     * @throws IOException if it cannot open the file
     */
    public static String editPropertyInFile(File file, String propertyToEdit, String newValue)
                    throws IOException {
        // An empty padding means the line is matched and rewritten as "key=value" with no spaces
        // around "=".
        String result = editPropertyInFile(file, propertyToEdit, newValue, "");
        return result;
    }

    /**
     * This method will edit a property in the provided file with a value.
     * 
     * @param file the file to edit
     * @param propertyToEdit the new string's key
     * @param newValue the new string's value
     * @param paddingSpace the padding space
     * @return an empty string
     * @throws IOException if it cannot open the file
     */
    public static String editPropertyInFile(File file, String propertyToEdit, String newValue,
                    String paddingSpace) throws IOException {
        String workstring = "";
        StringBuffer buf = new StringBuffer();

        workstring = FileUtils.convertFileToString(file);

        // Escape backslashes so that the change is made correctly
        String escapedValue = newValue.replaceAll("\\\\", "\\\\\\\\\\\\\\\\");
        // Escape "$" so that backreferences don't occur
        escapedValue = escapedValue.replaceAll("\\$", "\\\\\\$");

        // The key itself is used as a regex without escaping, so a dot in it matches any
        // character. "(.*)" stops at the line end, so only the rest of that one line is replaced.
        String before = propertyToEdit + paddingSpace + "=" + paddingSpace + "(.*)";
        String after = propertyToEdit + paddingSpace + "=" + paddingSpace + escapedValue;
        // Only the first match in the file is changed; if the key is absent the file is written
        // back unchanged.
        workstring = workstring.replaceFirst(before, after);

        FileUtils.convertStringToFile(workstring, file);

        // The buffer is never appended to, so the result is always an empty string.
        return buf.toString();
    }

    /**
     * This method will insert a property to the provided file with a value.
     * 
     * @param fileStr the filename to open/edit
     * @param propertyToInsert the new string's key
     * @param valueToInsert the new string's value
     * @throws IOException if it cannot open the file
     */
    public static void insertPropertyToFile(String fileStr, String propertyToInsert,
                    String valueToInsert) throws IOException {
        insertPropertyToFile(new File(fileStr), propertyToInsert, valueToInsert);
    }

    /**
     * This method will insert a property to the provided file with a value.
     * 
     * @param fileStr the filename to open/edit
     * @param propertyToInsert the new string's key
     * @param valueToInsert the new string's value
     * @param paddingSpace the padding space
     * @throws IOException if it cannot open the file
     */
    public static void insertPropertyToFile(String fileStr, String propertyToInsert,
                    String valueToInsert, String paddingSpace) throws IOException {
        insertPropertyToFile(new File(fileStr), propertyToInsert, valueToInsert, paddingSpace);
    }

    /**
     * This method will insert a property to the provided file with a value.
     * 
     * @param file the file to edit
     * @param propertyToInsert the new string's key
     * @param valueToInsert the new string's value
     * @return a human readable string that represents the string inserted and the property it was
     *         inserted after
     * @throws IOException if it cannot open the file
     */
    public static String insertPropertyToFile(File file, String propertyToInsert,
                    String valueToInsert) throws IOException {
        return insertPropertyToFile(file, propertyToInsert, valueToInsert, "");
    }

    /**
     * This method will insert a property to the provided file with a value.
     * 
     * @param file the file to edit
     * @param propertyToInsert the new string's key
     * @param valueToInsert the new string's value
     * @param paddingSpace the padding space
     * @return a human readable string that represents the string inserted and the property it was
     *         inserted after
     * @throws IOException if it cannot open the file
     */
    public static String insertPropertyToFile(File file, String propertyToInsert,
                    String valueToInsert, String paddingSpace) throws IOException {
        StringBuffer buf = new StringBuffer();
        // Dots are escaped so the property can be searched for as literal text in the file.
        String escapedProp = propertyToInsert.replaceAll("\\.", "\\\\\\.");
        String lineToInsert = propertyToInsert + paddingSpace + "=" + paddingSpace + valueToInsert;
        boolean shouldInsertAfterLine = false;
        try {
            // When the full property already appears, the new line goes after the last line with
            // it. Otherwise it goes after the paragraph holding its shortened form.
            shouldInsertAfterLine = FileUtils.isExpressionInFile(escapedProp, file);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        String workStr = "";
        try {
            // On a read failure workStr stays "", and the write below can then replace the file
            // with only the inserted text.
            workStr = FileUtils.convertFileToString(file);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // The returned report has no line break after the inserted line, so the next label follows
        // it on the same line.
        buf.append("Inserting line: \n\t");
        buf.append(lineToInsert);
        if (shouldInsertAfterLine) {
            buf.append("After last line containing expression: \n\t");
            buf.append(escapedProp);
            workStr = StringUtils.insertLineAfterLine(workStr, lineToInsert, escapedProp);
        } else {
            String shortProp = StringUtils.shortenProp(propertyToInsert);
            String escShortProp = shortProp.replaceAll("\\.", "\\\\\\.");
            buf.append("After last paragraph containing expression: \n\t");
            buf.append(escShortProp);
            workStr = StringUtils.insertLineAfterParagraph(workStr, lineToInsert, escShortProp);
        }
        try {
            FileUtils.convertStringToFile(workStr, file);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * This method converts a Properties object to a displayable string using the '\t' delimeter.
     * 
     * @param table the Properties object to be converted
     * @return string representation of the passed Properties object
     */
    public static String convertPropertiesToString(Properties table) {
        return convertPropertiesToString(table, "\t");
    }

    /**
     * This method converts a Properties object to a displayable string using the provided
     * delimiter.
     * 
     * @param table the Properties object to be converted
     * @param delimiter the delimiter to use between the name and value
     * @return string representation of the passed Properties object
     */
    public static String convertPropertiesToString(Properties table, String delimiter) {
        StringBuffer buf = new StringBuffer();
        Enumeration propEnum = table.propertyNames();
        while (propEnum.hasMoreElements()) {
            String name = propEnum.nextElement().toString();
            String value = table.getProperty(name);
            buf.append(name).append(delimiter);
            // Uses the platform line separator, so output differs between systems. Order follows
            // the table's enumeration, which is not sorted.
            buf.append(value).append(System.getProperty("line.separator"));
        }
        return buf.toString();
    }

    /**
     * This method prints a Properties object to stdout with a tab delimiter.
     * 
     * @param table the table containing the properties to print to stdout
     */
    public static void printProperties(Properties table) {
        System.out.println(convertPropertiesToString(table));
    }

    /**
     * This method prints a Properties object to stdout with the provided delimiter.
     * 
     * @param table the table containing the properties to print to stdout
     * @param delimiter the delimiter to use between the name and value
     */
    public static void printProperties(Properties table, String delimiter) {
        System.out.println(convertPropertiesToString(table, delimiter));
    }
}
