package com.dorratra.agentconfig;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class validates inputs from the user
 */
public class Validator
{
    /**
     * The preserve token is compared ignoring case, so both c and C keep the old value.
     */
    private String preserve = "C";

    /**
     * This method asks for a proper boolean value as input from the user
     * 
     * @param reader - Input
     * @param defaultValue - Default boolean value
     * @param preserveValue - Boolean value to be preserved
     * @return boolStr - Proper boolean value
     */
    public String readValidBool(JLineConsoleReader reader, String defaultValue, String preserveValue)
    {
        // Every read method allows three tries; after the third failed try i is 4 and the JVM
        // exits.
        String boolStr = null;
        int i = 0;
        for (i = 1; i <= 3; i++)
        {
            boolStr = reader.readString();
            if (checkToPreserve(boolStr))
            {
                // Preserving returns the stored value as is, which may be null when nothing was
                // stored.
                boolStr = preserveValue;
                System.out.println("INFO: Preserved the old value [" + preserveValue + "]");
                break;
            }
            if ((boolStr == null) || (boolStr.equalsIgnoreCase("")))
            {
                boolStr = defaultValue;
                System.out.println("INFO: Default value taken into consideration [" + defaultValue + "]");
                break;
            }
            else if (boolStr.equalsIgnoreCase("true") || boolStr.equalsIgnoreCase("false"))
            {
                break;
            }
            else
            {
                // The retry prompt is shown only before tries 1 and 2; the third failure goes
                // straight to the exit message.
                System.err.print(i < 3 ? "ERROR: Incorrect value, please enter valid value [true/false]: " : "");
            }
        }

        if (i > 3)
        {
            IntroscopeLogger.getLogger().error("ERROR: Incorrect value specified, Exiting the wizard.");
            System.err.println("ERROR: Incorrect value specified, Exiting the wizard.");
            System.exit(-1);

        }
        return boolStr;
    }

    /**
     * This method asks for a proper file path as input from the user
     * 
     * @param reader - Input
     * @param defaultPath - Default path
     * @param preserveValue - Path to be preserved
     * @return filePath - Proper file path
     */
    public String readValidPath(JLineConsoleReader reader, String defaultPath, String preserveValue)
    {
        String filePath = null;
        int i = 0;
        for (i = 1; i <= 3; i++)
        {
            filePath = reader.readString();
            if (checkToPreserve(filePath))
            {
                filePath = preserveValue;
                System.out.println("INFO: Preserved the old value [" + preserveValue + "]");
                break;
            }
            if ((filePath == null) || (filePath.equalsIgnoreCase("")))
            {
                filePath = defaultPath;
                System.out.println("INFO: Default path taken into consideration [" + defaultPath + "]");
                break;
            }
            // Backslashes become forward slashes and repeated slashes collapse, so
            // "C:\\dir\\\\f.xml" becomes "C:/dir/f.xml".
            filePath = filePath.replace('\\', '/');

            // Replace multiple forward slashes with a single forward slash
            filePath = replaceAll(filePath, "//", "/");

            File file = new File(filePath);
            // The path is accepted only if it names an existing regular file; directories and
            // missing files count as failures.
            if (isValidFilePath(file))
            {
                break;
            }
            else
            {
                IntroscopeLogger.getLogger().error("ERROR: Incorrect File path : " + filePath);
                System.err.print(i < 3 ? "ERROR: Incorrect File path, please enter a valid path: " : "");
            }
        }
        if (i > 3)
        {
            IntroscopeLogger.getLogger().error("ERROR: Incorrect file specified, Exiting the wizard.");
            System.err.println("ERROR: Incorrect file specified, Exiting the wizard.");
            System.exit(-1);
        }
        return filePath;
    }

    /**
     * This method asks for a proper host name as input from the user
     * 
     * @param reader - Input
     * @param defaultHost - Default host name
     * @param preserveValue - Host name to be preserved
     * @return String - Proper host name
     */

    public String readValidHost(JLineConsoleReader reader, String defaultHost, String preserveValue)
    {
        String host = null;
        int i = 0;

        for (i = 1; i <= 3; i++)
        {
            host = reader.readString();
            if (checkToPreserve(host))
            {
                host = preserveValue;
                System.out.println("INFO: Preserved the old value [" + preserveValue + "]");
                break;
            }
            if ((host == null) || (host.equalsIgnoreCase("")))
            {
                host = defaultHost;
                System.out.println("INFO: Default host taken into consideration [" + defaultHost + "]");
                break;
            }

            try
            {
                // Accepts the name only if it resolves, which may query DNS and block.
                InetAddress.getByName(host);
            }
            catch (UnknownHostException e)
            {
                System.err.print(i < 3 ? "ERROR: Unknown host, please enter a valid host name: " : "");
                continue;
            }
            break;
        }

        if (i > 3)
        {
            System.err.println("ERROR: Incorrect host specified, Exiting the wizard.");
            System.exit(-1);

        }
        return host;
    }

    /**
     * This method takes a string input along with a sub-string to be replaced by another sub-string and returns the subbed string
     * 
     * @param strOriginal - Original string
     * @param strOld - Old sub-string in the original string
     * @param strNew - New sub-string to be replaced in the original string
     * @return String - Subbed string
     */
    private String replaceAll(String strOriginal, String strOld, String strNew)
    {
        int pos1, pos2;
        // Repeats until no match is left, so a run of any length collapses; "a////b" becomes
        // "a/b". strNew must not contain strOld or this never ends.
        while (strOriginal.indexOf(strOld) != -1)
        {
            pos1 = strOriginal.indexOf(strOld);
            pos2 = pos1 + strOld.length();

            strOriginal = strOriginal.substring(0, pos1) + strNew + strOriginal.substring(pos2);
        }
        return strOriginal;
    }

    /**
     * This method asks for a proper port number as input from the user
     * 
     * @param reader - Input
     * @param defaultPort - Default Port
     * @param preserveValue - Port to be preserved
     * @return portNum - Proper port number
     */
    public int readValidPort(JLineConsoleReader reader, int defaultPort, int preserveValue)
    {

        int portNum = 0;
        int i = 0;
        for (i = 1; i <= 3; i++)
        {
            String portStr = reader.readString();

            if (checkToPreserve(portStr))
            {
                portNum = preserveValue;
                System.out.println("INFO: Preserved the old value [" + preserveValue + "]");
                break;
            }
            else
            {
                if (portStr == null || portStr.equalsIgnoreCase(""))
                {
                    portNum = defaultPort;
                    System.out.println("INFO: Default port taken into consideration [" + defaultPort + "]");
                    break;
                }
                try
                {
                    // Any integer is accepted, including negatives and values above 65535.
                    portNum = Integer.parseInt(portStr);
                }
                catch (NumberFormatException e)
                {
                    System.err.print(i < 3 ? "ERROR: Invalid number, please enter a valid port number: " : "");
                    continue;
                }
                break;
            }
        }

        if (i > 3)
        {
            System.err.println("ERROR: Incorrect port specified, Exiting the wizard.");
            System.exit(-1);

        }
        return portNum;
    }

    public String readValidPassword(JLineConsoleReader reader, String preserveValue)
    {

        String pass = null;
        String confirmPass = null;
        int i = 0;
        for (i = 1; i <= 3; i++)
        {
            // Unlike the other prompts, an empty entry is rejected rather than taking a default.
            pass = reader.readHiddenString();

            if (checkToPreserve(pass))
            {
                pass = preserveValue;
                System.out.println("INFO: Preserved the old value [" + preserveValue + "]");
                break;
            }

            if (pass != null && pass.length() > 0)
            {

                System.out.print("Confirm password: ");
                confirmPass = reader.readHiddenString();

                // A mismatch still uses up one of the three tries.
                if (pass.equals(confirmPass))
                {
                    break;
                }

                IntroscopeLogger.getLogger().error("ERROR: Password does not match");
                System.out.println("ERROR: Password does not match, please re-enter the password.\n");

                System.out.print("Enter Truststore password: ");

            }
            else
            {
                IntroscopeLogger.getLogger().error("Password should not be null");
                System.err.print(i < 3 ? "ERROR: Password should not be null, please enter a valid password: " : "");
            }
        }

        if (i > 3)
        {
            IntroscopeLogger.getLogger().error("ERROR: Incorrect password specified, Exiting the wizard.");
            System.err.println("ERROR: Incorrect password specified, Exiting the wizard.");
            System.exit(-1);
        }
        return pass;
    }

    /**
     * Throws NullPointerException on null input.
     */
    public boolean isBoolean(String value)
    {
        if (!(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")))
        {
            return false;
        }
        return true;
    }

    /**
     * This method checks that the file exists and is a regular file
     * 
     * @param file - File
     * @return boolean - depending on whether the file path is valid or not
     */
    public boolean isValidFilePath(File file)
    {
        if (file != null && file.exists() && file.isFile())
        {
            return true;
        }
        return false;
    }

    private boolean checkToPreserve(String value)
    {

        if (value != null)
        {
            if (value.equalsIgnoreCase(preserve))
            {

                return true;
            }
        }
        return false;
    }

}
