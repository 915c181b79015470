package com.dorratra.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Encoder {

  /**
   * getInstance may throw NoSuchAlgorithmException, which is why the constructor declares it.
   */
  private final MessageDigest fMessageDigest = MessageDigest.getInstance("MD5");
  
  public MD5Encoder () throws NoSuchAlgorithmException {
  }
   
  /**
   * Assuming data to be digested is passed in as a parameter.    
   */
  public byte[] encode(byte[] data) { 
    // Calls on one instance must not overlap, since they share the digest state.
    fMessageDigest.reset();
    fMessageDigest.update(data);    
    return fMessageDigest.digest();
  }
  
  /**
   * Digests the given String and returns the digest as a hex string. <br>
   * If the system property <code>platform.notASCII</code> is set, the String
   * is encoded as ISO8859-1, otherwise with the platform default encoding.
   */
  public String encode( String password )
  {
	  // non-ASCII platforms encode the password as ISO8859-1
	  boolean ibmNonAscii = Boolean.getBoolean("platform.notASCII");
	  byte[] digest;
	  if (ibmNonAscii) {
		  try {
			  digest = encode(password.getBytes("ISO8859-1"));
		  } catch (UnsupportedEncodingException e) {
			  e.printStackTrace();
			  // Returns null if ISO8859-1 is unavailable.
			  return null;
		  }
	  } else {
		  // The default charset decides the bytes, so a non-ASCII password can digest differently
		  // on another platform.
		  digest = encode(password.getBytes());
	  }
    
    StringBuffer hexString = new StringBuffer();
    for (int i=0; i<digest.length; i++) {
      hexString.append(Integer.toHexString(0xFF & digest[i]));
    }
    return hexString.toString();
  }
  
  
  public static void main( String[] args )
  {
    if (args.length >= 1) {
      try {
        System.out.print(args[0]+":");
        MD5Encoder md5 = new MD5Encoder();
        String hex = md5.encode(args[0]);
        System.out.println(hex);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    else {
      System.out.println("Usage: MD5Encoder <password>");
    }
  }
  
}
