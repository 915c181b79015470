package com.dorratra.introscope.extension;

import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Reports whether the current environment is an OSGI framework
 */
public class PlatformCheckUtil
{
    private static PlatformCheckUtil fInstance = null;

    private boolean fOsgiEnvironment = false;	// is it OSGI or WS Incubator environment 

    /* 
     * Retrive the single instance of the PlatformChecker
     */
    public static synchronized PlatformCheckUtil getInstance()
    {
        if ( fInstance == null)
            fInstance = new PlatformCheckUtil();
        return fInstance;
    }
    
    /**
     * Private constructor to ensure the singleton
     */
    private PlatformCheckUtil()
    {
        // Nothing in this class ever sets the flag to true, so isOsgiEnvironment always returns
        // false as written.
        fOsgiEnvironment = false;
    }
    
    /*
     * Read the 'Boot-Class-Path' attribute from the manifest of the jar this class was loaded from,
     * or return null if it can't be read
     */
    private String getOsgiAttribute()
    {
        String retVal = null;
        try
        {
        	Class clazz = PlatformCheckUtil.class;
            // Builds an absolute resource path, for example
            // "/com/dorratra/introscope/extension/PlatformCheckUtil.class".
            String classFileName = new StringBuffer( "/" ).append( clazz.getName().replace('.','/') ).append( ".class" ).toString(); //NOI18N
            URL url = clazz.getResource( classFileName );
            String urlString = url.toString();
            // Only a class loaded from a jar has a manifest to read; for any other URL the method
            // returns null.
            if ( urlString.startsWith( "jar:" ) ) //NOI18N
            {
                // In a jar URL, '!' separates the jar location from the entry inside it; keeping
                // the '!' lets the manifest path be appended directly.
                int endIdx = urlString.indexOf( '!' );
                if ( endIdx != -1 )
                {
                    String manifestUrlString = new StringBuffer( urlString.substring( 0, endIdx + 1 ) )
                                                              .append( "/META-INF/MANIFEST.MF" ).toString(); //NOI18N
                    Manifest mf = 
                        new Manifest( new URL( manifestUrlString ).openStream() );
                    Attributes attr = mf.getMainAttributes();
                    retVal = attr.getValue( "Boot-Class-Path" ); //NOI18N
                }
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /*
     * @return true is it is OSGI environment
     */
    public boolean isOsgiEnvironment() { return fOsgiEnvironment; }
}
