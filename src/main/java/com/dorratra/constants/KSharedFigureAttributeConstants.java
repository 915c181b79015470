package com.dorratra.constants;

/**
 * The set of shared attributes that we're using in the rave configuration.
 */
public interface KSharedFigureAttributeConstants {
    /**
     * Attribute key for the fill color
     */
    public final static String kFillColor = "FillColor";

    /**
     * Keys are looked up by exact string, so renaming a value breaks existing configurations.
     */
    public static final String kDataProvider = "DataProvider";

    public static final String kLinkList = "LinkList";

    public static final String kTextProperty = "Text";

    public static final String kTopNFilter = "TopNFilter";
}
