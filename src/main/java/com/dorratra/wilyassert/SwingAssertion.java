/*
 * Adds Swing-named checks that call wilyAssert with a false condition unless a system property
 * turns them off. Whether that call throws still depends on gEnabled in Assertion.
 */
package com.dorratra.wilyassert;

import java.awt.Component;

public class SwingAssertion extends Assertion {
    
    public static final String kSwingAssertionsDisabledSystemPropertyKey = 
        "com.dorratra.wilyassert.disableSwingAssertions";
    
    /**
     * Read once when the class loads. Boolean.getBoolean is true only when the property equals
     * "true", ignoring case, so later changes to the property have no effect.
     */
    private static final boolean sSwingAssertionsDisabled =
        Boolean.getBoolean(kSwingAssertionsDisabledSystemPropertyKey);



    public static void assertSwingSafe(Component comp) {
        assertSwingSafe(comp, "");
    }
    
    /**
     * The result depends only on the property flag and on wilyAssert.
     */
    public static void assertSwingSafe(Component comp, String message) {
         if (!sSwingAssertionsDisabled) {
             
                wilyAssert(false,message);
        }
    }
    
    
    
    

   public static void assertSwingSafe() {
        assertSwingSafe("");
   }

   public static void assertSwingSafe(String message) {
        if (!sSwingAssertionsDisabled) {
            
                wilyAssert(false,message);
        }
        
   }
    
    
    
    
      
}
