/*
 * Holds the truststore path and password and converts them between java.util.Properties and
 * profile text lines, in the same way as the global settings bean but with keys under the
 * 'truststore' prefix. The password field holds whatever string is stored, and the editor places
 * the encrypted form here.
 */
package com.dorratra.agentconfig;

import java.util.Properties;

public class TrustStoreBean
{

    /**
     * Prefix for both keys, giving 'truststore.path' and 'truststore.password'.
     */
    public static final String TRUST_PROP_ID = "truststore";
    private String truststorePath;
    private String truststorePassword;

    /**
     * The password default is used in this class only in the commented template lines.
     */
    public final static String TRUSTSTORE_PATH_DEFAULT = "./config/MyTruststore";
    public final static String TRUSTSTORE_PASS_DEFAULT = "changeit";

    // truststorePath
    public static String PROP_TRUSTSTORE_PATH = "path";
    // truststorePassword
    public static String PROP_TRUSTSTORE_PASS = "password";

    /**
     * Six-line banner in which each line starts with '#', so it is read as a comment.
     */
    public static String[] trustStoreComments =
        {
            "#************************************************************************************#",
            "#                               TrustStore Settings                                  #",
            "#                                                                                    #",
            "# Specify the truststore details to be used for validating the web servers           #",
            "# SSL certificates in Non-Permissive mode                                            #",
            "#************************************************************************************#" };

    /**
     * Copies the truststore properties found in the given Properties into this bean
     * 
     * @param props
     */
    public void setPropertiesToBean(Properties props)
    {

        // Fields whose keys are absent from props stay unchanged, and present values are trimmed.
        if (props.containsKey(TRUST_PROP_ID + "." + PROP_TRUSTSTORE_PATH))
        {
            truststorePath = props.getProperty(TRUST_PROP_ID + "." + PROP_TRUSTSTORE_PATH).trim();
        }
        if (props.containsKey(TRUST_PROP_ID + "." + PROP_TRUSTSTORE_PASS))
        {
            truststorePassword = props.getProperty(TRUST_PROP_ID + "." + PROP_TRUSTSTORE_PASS).trim();
        }
    }

    public String[] getPropertiesKeyValuesInArray()
    {
        // Returns five lines: comment, path line, blank, comment, password line. A null field
        // prints as 'null'.
        return new String[]
            {
                IPropertiesComments.COMMENT_TRUSTSTORE_PATH,
                TRUST_PROP_ID + "." + PROP_TRUSTSTORE_PATH + "=" + truststorePath,
                "",

                IPropertiesComments.COMMENT_TRUSTSTORE_PASS,
                TRUST_PROP_ID + "." + PROP_TRUSTSTORE_PASS + "=" + truststorePassword };
    }

    public static String[] getCommentedKeyValuesInArray()
    {
        // Uses the same five-line layout, with both key lines commented out and set to the
        // defaults.
        return new String[]
            {
                IPropertiesComments.COMMENT_TRUSTSTORE_PATH,
                "#" + TRUST_PROP_ID + "." + PROP_TRUSTSTORE_PATH + "=" + TRUSTSTORE_PATH_DEFAULT,
                "",

                IPropertiesComments.COMMENT_TRUSTSTORE_PASS,
                "#" + TRUST_PROP_ID + "." + PROP_TRUSTSTORE_PASS + "=" + TRUSTSTORE_PASS_DEFAULT };
    }

    public String getTruststorePath()
    {
        return truststorePath;
    }

    public void setTruststorePath(String truststorePath)
    {
        this.truststorePath = truststorePath;
    }

    public String getTruststorePassword()
    {
        return truststorePassword;
    }

    public void setTruststorePassword(String truststorePassword)
    {
        this.truststorePassword = truststorePassword;
    }
}
