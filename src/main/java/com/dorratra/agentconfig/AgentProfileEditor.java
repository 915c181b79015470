/*
 * Runs the interactive edit steps for the agent profile. Each edit method reads the current stored
 * values through AgentConfigManager and prompts for every field through Validator, which reads
 * from a JLineConsoleReader. It copies the answers into a bean and passes that bean back to
 * AgentConfigManager for writing. The global and truststore flows are independent of each other,
 * and listAllProperties only reads. A truststore password is encrypted with
 * CommonEncryptionProvider before it is stored, unless the user keeps the stored value.
 */
package com.dorratra.agentconfig;

import java.util.LinkedList;

/**
 * This class is responsible for editing properties and updating the respective sections in the profile
 */
public class AgentProfileEditor
{

    /**
     * Shared by every read and update below. Each edit re-reads the stored profile through it, so
     * the "old" value offered for each prompt is whatever it returns at that moment.
     */
    AgentConfigManager agtConfigMgr = null;
    /**
     * Used only by getEncryptedString.
     */
    CommonEncryptionProvider commonEncryptionProvider = null;
    Validator validator = null;
    /**
     * Printed after each operation so that consecutive prompts and listings are visually
     * separated.
     */
    private static String DASHED_LINE = "--------------------------------------------------------------------------------------";

    public AgentProfileEditor()
    {
        // Each editor builds its own manager, encryption provider and validator; nothing is passed
        // in.
        agtConfigMgr = new AgentConfigManager();
        commonEncryptionProvider = new CommonEncryptionProvider();
        validator = new Validator();
    }

    /**
     * This method triggers Global properties reading and updates it accordingly
     * 
     * @param reader - Input
     */
    public void editGlobalProperties(JLineConsoleReader reader)
    {

        // All prompting finishes before the update, so if the update throws, every answer just
        // typed is discarded and the edit must be run again.
        GlobalPropertiesBean globalBean = readGlobalProperties(reader);
        boolean success = true;
        try
        {
            agtConfigMgr.updateGlobalProps(globalBean);
        }
        catch (Exception e)
        {
            // Only the exception message is logged, not the stack trace. The success line is then
            // skipped, but the separator still prints.
            success = false;
            IntroscopeLogger.getLogger().error("Unable to update the global properties. " + e.getMessage());
        }
        if (success)
        {
            System.out.println("\nINFO: Global properties updated successfully.");
        }

        System.out.println("\n" + DASHED_LINE);
    }

    /**
     * This method triggers TrustStore properties reading and updates it accordingly
     * 
     * @param reader - Input
     */
    public void editTruststoreProperties(JLineConsoleReader reader)
    {
        // Same flow as the global edit: prompt for every field first, then make one update call
        // whose failure is logged.
        TrustStoreBean trustStoreBean = readTruststoreProperties(reader);

        boolean success = true;

        try
        {
            agtConfigMgr.updateTruststoreProps(trustStoreBean);
        }
        catch (Exception e)
        {
            success = false;
            IntroscopeLogger.getLogger().error("Unable to update the trust store properties. " + e.getMessage());
        }
        if (success)
        {
            System.out.println("\nINFO: Truststore properties updated successfully.");
        }

        System.out.println("\n" + DASHED_LINE);

    }

    /**
     * This method displays all the properties present in the profile
     */
    public void listAllProperties()
    {
        System.out.println("\n" + DASHED_LINE);

        // The result is cast to LinkedList, and each entry is printed with its toString in list
        // order.
        LinkedList propList = (LinkedList) agtConfigMgr.getAllPropertiesAsList();
        int size = propList.size();
        // An empty list logs at info level and prints a short notice instead of entries.
        if (size <= 0)
        {
            IntroscopeLogger.getLogger().info("No properties found to display.");
            System.out.println("No properties found");
        }
        else
        {
            for (int i = 0; i < size; i++)
            {
                System.out.println(propList.get(i));
            }
        }

        System.out.println("\n" + DASHED_LINE);
    }

    /**
     * This is an internal method, which specifically reads Global properties from the user
     * 
     * @param reader - Input
     * @return GlobalPropertiesBean - Reading global properties into a Bean
     */
    private GlobalPropertiesBean readGlobalProperties(JLineConsoleReader reader)
    {

        GlobalPropertiesBean globalBean = null;
        // Starts from the stored global values so each prompt can offer them for keeping. A
        // missing global section falls back to a new bean whose fields are all null, so answering
        // 'C' then keeps null.
        globalBean = agtConfigMgr.readAgentConfigProps(null).getGlobalProps();
        if (globalBean == null)
        {
            globalBean = new GlobalPropertiesBean();
        }

        String webserverConfigPath;
        String discoveryConfigPath;
        String discovery;
        String automonitor;
        String customMetricsPath;
        //*********************************************************************************
        System.out.println("");
        System.out.println("Editing Global properties [Press enter to take default value OR press C to preserve the old value]");
        System.out.println(DASHED_LINE);

        System.out.println("");
        System.out.print("Enter Webserver config path [Default: " + GlobalPropertiesBean.WEBSERVER_CONFIG_PATH_DEFAULT + "]: ");
        // readValidPath returns the default on an empty line and the stored value on 'C' (any
        // case). A typed path is accepted only if it names an existing regular file, after
        // backslashes become slashes and repeated slashes are collapsed. After three bad entries
        // it exits the process.
        webserverConfigPath = validator.readValidPath(reader, GlobalPropertiesBean.WEBSERVER_CONFIG_PATH_DEFAULT,
                globalBean.getWebserverConfigPath());

        System.out.println("");
        System.out.print("Enter Auto discovery mode [Default: " + GlobalPropertiesBean.DISCOVERY_DEFAULT + "]: ");
        discovery = validator.readValidBool(reader, GlobalPropertiesBean.DISCOVERY_DEFAULT, globalBean.getDiscovery());

        // Seeds the path with the stored value, or the default when none is stored, so a path is
        // still written when discovery is off and the prompt below is skipped. For example,
        // discovery 'false' with no stored path gives DISCOVERY_CONFIG_PATH_DEFAULT.
        discoveryConfigPath = globalBean.getDiscoveryConfigPath();
        if (discoveryConfigPath == null)
        {
            discoveryConfigPath = GlobalPropertiesBean.DISCOVERY_CONFIG_PATH_DEFAULT;
        }

        // Only a 'true' answer (any case) asks for the discovery config path; a 'false' answer
        // keeps the seeded value.
        if (discovery.equalsIgnoreCase("true"))
        {
            System.out.println("");
            System.out.print("Enter Discovery config path [Default: " + GlobalPropertiesBean.DISCOVERY_CONFIG_PATH_DEFAULT + "]: ");
            discoveryConfigPath = validator.readValidPath(reader, GlobalPropertiesBean.DISCOVERY_CONFIG_PATH_DEFAULT, globalBean.getDiscoveryConfigPath());
        }

        System.out.println("");
        System.out.print("Enter Auto monitor mode [Default: " + GlobalPropertiesBean.AUTOMONITOR_DEFAULT + "]: ");
        automonitor = validator.readValidBool(reader, GlobalPropertiesBean.AUTOMONITOR_DEFAULT, globalBean.getAutoMonitor());

        System.out.println("");
        System.out.print("Enter Custommetrics path [Default: " + GlobalPropertiesBean.CUSTOMMETRICS_PATH_DEFAULT + "]: ");
        customMetricsPath = validator.readValidPath(reader, GlobalPropertiesBean.CUSTOMMETRICS_PATH_DEFAULT, globalBean.getCustomMetricsPath());

        //*********************************************************************************

        globalBean.setWebserverConfigPath(webserverConfigPath);
        // All five fields are set together after the prompts, so the returned bean reflects every
        // answer, including kept values.
        globalBean.setDiscovery(discovery);
        globalBean.setDiscoveryConfigPath(discoveryConfigPath);
        globalBean.setAutoMonitor(automonitor);
        globalBean.setCustomMetricsPath(customMetricsPath);

        return globalBean;
    }

    /**
     * This is an internal method, which specifically reads Truststore properties from the user
     * 
     * @param reader - Input
     * @return TrustStoreBean - Reading Truststore properties into a Bean
     */
    private TrustStoreBean readTruststoreProperties(JLineConsoleReader reader)
    {

        TrustStoreBean trustStoreBean = null;
        // Loaded fresh, as in the global flow, so 'C' keeps the stored path and the stored,
        // already encrypted password.
        trustStoreBean = agtConfigMgr.readAgentConfigProps(null).getTrustStoreProps();
        if (trustStoreBean == null)
        {
            trustStoreBean = new TrustStoreBean();
        }

        String truststorePath;
        String truststorePassword;

        // *********************************************************************************
        System.out.println("");
        System.out
                .println("Editing Truststore properties [Press enter to take default value OR press C to preserve the old value]");
        System.out.println(DASHED_LINE);
        System.out.println("");
        System.out.print("Enter Truststore file path [Default: " + TrustStoreBean.TRUSTSTORE_PATH_DEFAULT + "]: ");
        truststorePath = validator.readValidPath(reader, TrustStoreBean.TRUSTSTORE_PATH_DEFAULT, trustStoreBean.getTruststorePath());

        System.out.println("");
        System.out.print("Enter Truststore password: ");
        String preservedPassword = trustStoreBean.getTruststorePassword();

        // Returns the stored value on 'C'. Otherwise it returns a non-empty password that was
        // typed twice identically. Three failed tries exit the process.
        truststorePassword = validator.readValidPassword(reader, preservedPassword);

        String encryptedPwd = null;
        // A preserved password is already stored in encrypted form
        if ((truststorePassword != null) && (truststorePassword.equals(preservedPassword)))
        {
            encryptedPwd = truststorePassword;
        }
        else
        {
            try
            {
                // If encryption throws, the error is logged and encryptedPwd stays null, so the
                // bean gets a null password.
                encryptedPwd = getEncryptedString(truststorePassword);
            }
            catch (Exception e)
            {
                IntroscopeLogger.getLogger().error("Error: Unable to encript the password: ", e);
            }
        }

        // ***********************************************************************************

        trustStoreBean.setTruststorePath(truststorePath);
        trustStoreBean.setTruststorePassword(encryptedPwd);
        return trustStoreBean;
    }

    /**
     * This method triggers the encryption of a string to a ciphertext
     * 
     * @param plaintext Text to be encrypted
     * @return encrypted form of plaintext, or null for a null or empty input
     * @throws Exception
     */
    public String getEncryptedString(String plaintext) throws Exception
    {

        // Null and empty input both return null without calling the provider.
        if ((plaintext != null) && (plaintext.length() > 0))
        {
            return commonEncryptionProvider.encrypt(plaintext);
        }
        return null;
    }

}
