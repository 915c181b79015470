package com.dorratra.introscope.api.iplanet.appserver;

/**
 * This interface defines a set of keys used to configure the
 * <code>IASPreprocessor</code>.
 */
interface KIASAutoProbeKeys {

    /**
     * This key can be used to override the default properties file
     * used for all classes associated with AutoProbe.  Its value is
     * the fully qualified name of the custom properties file.
     *
     * @supported.api
     */
    public final static String kKey_PropertiesFileOverride =
        "com.dorratra.introscope.iplanet.appserver.configFile";

    /** Key used to enable or disable AutoProbe. */
    public final static String kKey_Enable =
        "com.dorratra.introscope.probebuilder.iplanet.appserver.enable";

    /**
     * This key is used to specify the subdirectory holding the
     * configuration and data files used by Introscope AutoProbe.  If
     * this property is not present, the subdirectory given by
     * <code>kDefaultHomeDirectory</code> is used.
     *
     * @supported.api
     */
    public final static String kKey_HomeDirectory =
        "com.dorratra.introscope.probebuilder.iplanet.appserver.homeDirectory";

    /**
     * The default home subdirectory for Introscope AutoProbe.  It can
     * be overridden by defining the property defined by
     * <code>kKey_HomeDirectory</code>.
     *
     * @supported.api
     */
    public final static String kDefaultHomeDirectory = "wily";

    /**
     * This key is used to obtain the value of the property that
     * specifies the file name of the custom properties file used to
     * configure Introscope AutoProbe.
     *
     * @supported.api
     */
    public final static String kKey_PropertiesFileName =
        "com.dorratra.introscope.probebuilder.iplanet.appserver.propertiesFile";

    /**
     * The default file name used when the property defined by
     * <code>kKey_PropertiesFileName</code> is not specified.
     *
     * @supported.api
     */
    public final static String kDefaultPropertiesFileName =
        "AutoProbe.properties";
}
