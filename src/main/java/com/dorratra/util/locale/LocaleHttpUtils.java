package com.dorratra.util.locale;

import com.dorratra.utilities.properties.Messages;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class LocaleHttpUtils {

    public final static String LOCALE_TEST_PARAM = "_LOCALETEST_";


    /**
     * Determines which locale specific version of a resource
     * folder is available on disk.  This method can be
     * used to decide which version of a given resource to serve
     * based on the user's locale.
     * <p>The simple cases where the resource folder doesn't exist, or
     * where the base locale is requested return the empty string.
     * @param request a servlet request object
     * @param dir the directory where the folder resides
     * @return the resource's locale name (ex 'fr') or the empty string
     * if the non-localized (default) one is to be used
     */
    public static String getLocaleSpecificFolder(HttpServletRequest request, File dir) {
        // A null dir, or a base-locale client, falls back to the non-localized folder.
        if (dir == null) return "";

        //first try to return the client's locale
        if (request != null) {
            String locale = getClientLocale(request);
            // A base-locale client returns at once, without trying the server locale.
            if (LocaleUtils.isBaseLocale(locale)) return "";
            // If the client's folder is missing, the search falls through to the server's default
            // locale.
            if (folderExists(dir, locale)) return locale;
        }

        //if no client provided locale found, check if server has a locale
        String locale = getServerLocale();
        if (LocaleUtils.isBaseLocale(locale)) return "";
        if (folderExists(dir, locale)) return locale;

        //otherwise use the default (non-localized) one
        return "";
    }


    /**
     * Determines which locale specific version of a folder
     * resource is available on the web server.  This method can be
     * used to decide which URL of a given folder resource to serve
     * based on the user's locale.  The file name is optional; if given
     * it is appended to the locale folder when checking the URL.
     * <p>The simple cases where the resource doesn't exist, or
     * where the base locale is requested return the empty string.
     * @param request a servlet request object
     * @param baseURL the abosulte url that points to the top of the
     * webapp ex: http://localhost/myWebApp
     * @param fileName an optional file within the locale folder
     * @return the resource's locale name (ex 'fr') or the empty string
     * if the non-localized (default) one is to be used
     */
    public static String getLocaleSpecificFolder(HttpServletRequest request, String baseURL, String fileName) {

        if (baseURL == null || baseURL.equals("")) return "";
        if (fileName == null) fileName = "";
        if (!fileName.equals("") && !fileName.startsWith("/")) fileName = '/' + fileName;

        //first try to return the client's locale
        if (request != null) {
            String locale = getClientLocale(request);
            if (LocaleUtils.isBaseLocale(locale)) return "";
            String url = new StringBuffer(baseURL).append('/')
                                                  .append(locale)
                                                  .append(fileName).toString();
            if (urlExists(url)) return locale;
        }

        //if no client provided locale found, check if server has a locale
        String locale = getServerLocale();
        if (LocaleUtils.isBaseLocale(locale)) return "";
        String url = new StringBuffer(baseURL).append('/')
                                              .append(locale)
                                              .append(fileName).toString();
        if (urlExists(url)) return locale;

        //otherwise use the default (non-localized) one
        return "";
    }


    /**
     * Determines which locale specific version of a resource
     * file (html/jpg/...) is available on the web server.  This
     * method can be used to decide which URL of a given resource to
     * serve based on the user's locale.
     * <p>The simple cases where the resource file doesn't exist, or
     * where the base locale is requested return just the defaultURL argument.
     * @param request a servlet request object
     * @param defaultURL the fully qualified URL to a resource (html/jpg/etc...
     * is admissible) ex:  http://serverName/myIcon.gif
     * @return the modified url (ex, replaces .gif with _fr.gif)
     * or the defaultURL argument if a locale specific file wasn't found
     */
    public static String getLocaleSpecificURL(HttpServletRequest request, String defaultURL) {
        if (defaultURL == null || defaultURL.equals("")) return defaultURL;

        // Throws StringIndexOutOfBoundsException if the URL has no dot. The last dot is used, so a
        // URL whose last dot is in the host name gets the locale inserted there.
        String urlPrefix = defaultURL.substring(0, defaultURL.lastIndexOf('.'));
        String urlPostfix = defaultURL.substring(defaultURL.lastIndexOf('.'), defaultURL.length());

        //first try to return the client's locale
        if (request != null) {
            String locale = getClientLocale(request);
            if (LocaleUtils.isBaseLocale(locale)) return defaultURL;
            String clientURL = new StringBuffer(urlPrefix).append('_')
                                                          .append(locale)
                                                          .append(urlPostfix).toString();
            if (urlExists(clientURL)) return clientURL;
        }

        //if no client provided locale found, check if server has a locale
        String locale = getServerLocale();
        if (LocaleUtils.isBaseLocale(locale)) return defaultURL;
        String serverURL = new StringBuffer(urlPrefix).append('_')
                                                      .append(locale)
                                                      .append(urlPostfix).toString();
        if (urlExists(serverURL)) return serverURL;

        //otherwise return default URL request
        return defaultURL;
    }


    /**
     * Tests if the desired URL exists on the host.
     * @param urlPath the parameter string passed as the url
     * to be tested if it exists
     * @return true if the url is retrieveable and false if not
     */
    public static boolean urlExists(String urlPath) {
        try {
            //append the locale test parameter as the query
            String queryString = LocaleHttpUtils.LOCALE_TEST_PARAM + "=1";
            // The test parameter goes after a new "?", so a URL that already has a query string
            // gets a second "?".
            urlPath = new StringBuffer(urlPath).append("?")
                                               .append(queryString).toString();
            HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();

            //only retrieve the header (not the whole page)
            conn.setRequestMethod("HEAD");
            int responseCode = conn.getResponseCode();
            // Only exactly 200 counts; redirects and other 2xx codes give false.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;
            }
        }
        catch (Exception ex) {}
        return false;
    }


    private static boolean folderExists(File dir, String localeName) {
        File localeFile = new File(dir, localeName);
        // new never returns null, so only exists() decides; a plain file with the locale's name
        // also counts.
        if (localeFile != null && localeFile.exists()) {
            return true;
        }
        return false;
    }

    private static String getClientLocale(HttpServletRequest request) {
        Locale locale = request.getLocale();
        // A null locale is passed on to LocaleUtils.isBaseLocale by the callers.
        if (locale == null) return null;
        return locale.getLanguage();
    }
    
    /*
     * Returns the given locale if it has its own messages, otherwise the fallback locale
     * @param locale
     * @return Locale
     */
    public static Locale getResponseLocale( Locale locale ) {
        // look up the 'Locale Test Message' in both the requested locale and the fallback locale
        // if both are equal, we have an unspported locale, return the fallback
        String keyStrLocale = Messages.getString( locale, "Locale_Test_Message" );
        String keyStrEngLocale = Messages.getString( LocaleUtils.getFallbackLocale(), "Locale_Test_Message" );
        // If the message text matches the fallback's text, ignoring case, the locale has no
        // messages of its own, so the fallback is used.
        if ( ! keyStrLocale.equalsIgnoreCase( keyStrEngLocale ) )
            return locale;
        else
            return LocaleUtils.getFallbackLocale();
    } // getResponseLocale

    private static String getServerLocale() {
        // Only the language part is used, so the country and variant never affect folder or URL
        // choice.
        return Locale.getDefault().getLanguage();
    }
}
