/*
 * URL-encodes a string with the OWASP ESAPI encoder for safe placement in a URL.
 */
package com.dorratra.util.xss;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.EncodingException;

public class XSSUtil {

	public static String esEncode(String s) {
        // If encoding throws, the caller gets the original input back unchanged.
        String returnVal = s;
		try {
			returnVal = ESAPI.encoder().encodeForURL( s );
		} catch (EncodingException e) {
            System.out.println("Encoding Exception: " + e);
			e.printStackTrace();

		}
        return returnVal;
    }

}
