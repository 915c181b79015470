/*
 * Provides a minimal premain agent that records the JVM's redefine and retransform capabilities in
 * a shared status bean and, when asked, registers a class transformer. One transformer returns an
 * identical copy of each class's bytes; the other returns null so the class stays unchanged, and
 * fUseNullTransformer picks between them. Registration first tries the retransform-capable
 * addTransformer overload by reflection and otherwise falls back to the single-argument Java 5
 * form.
 */
package com.dorratra.introscope.api.instrument;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

public class MiniJavaAgent{

  /**
   * Volatile because premain writes it on the startup thread while the transformers read it on
   * whichever thread loads a class; the transformers are registered only after it is set.
   */
  static volatile JavaRedefineRetransformBean status;
  
  static final ClassFileTransformer sTransformer = new ClassFileTransformer() {

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
      try {
        if (classfileBuffer != null) {
          JavaRedefineRetransformBean.debug(status, "copying the bytes of class "+className);
          // Returning a fresh array with the same bytes makes the JVM treat the class as
          // transformed without changing its content.
          byte[] newArray = new byte[classfileBuffer.length];
          System.arraycopy(classfileBuffer, 0, newArray, 0, newArray.length);
          
          return newArray;
          
        } else {
          JavaRedefineRetransformBean.debug(status, "Class " + className + " is null");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Null tells the JVM to keep the bytes it passed in, both for a null buffer and after an
      // exception.
      return null;
    }
  };
  
  static final ClassFileTransformer nullTransformer = new ClassFileTransformer() {
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException {
      try {
        JavaRedefineRetransformBean.debug(status, "Doing nothing with " + className);
      } catch (Exception e) {
      }
      return null;
    }
  };
  
  public static void premain(String agentArgs, Instrumentation instrumentation) {  
    System.out.println("Just called the agent. Parameters = " + agentArgs);
    status = JavaRedefineRetransformBean.getJavaRedefineRetransformBeanInfo(agentArgs, instrumentation);
    // A plain substring test, so addTransformer anywhere in the argument string, with or without a
    // value, triggers registration.
    if (agentArgs != null && agentArgs.indexOf("addTransformer") >= 0) {
      addTransformer(instrumentation, status);            
    }
  }
  
  
  private static boolean addTransformer(Instrumentation instrumentation, JavaRedefineRetransformBean status){
    try{
      // The two-argument overload is reached by reflection so the class still links on Java 5; it
      // is tried only when the JVM can retransform and enableRetransformForTransformer was true.
      if(status.fCanRetransform && status.fSuggestRetransform )
      {
        JavaRedefineRetransformBean.info(status, "Try and add transformer that can retransform classes");
        Method addTransformerMethod = Instrumentation.class.getMethod("addTransformer",ClassFileTransformer.class,boolean.class);
        ClassFileTransformer t = status.fUseNullTransformer ? nullTransformer : sTransformer;
        addTransformerMethod.invoke(instrumentation,t,Boolean.TRUE);
        return true;
      }//endif
    }//end try  
    catch (SecurityException s) {
      JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " +s.getMessage());  
    }
    catch (NoSuchMethodException n) {
      JavaRedefineRetransformBean.debug(status, "Class retransformation not supported by JVM");
    }
    catch (IllegalArgumentException r) {
      JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " +r.getMessage());
    }
    catch (IllegalAccessException r) {
      JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " +r.getMessage());
    }
    catch (InvocationTargetException in ) {
      JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " +in.getMessage());
    }
    catch( ClassCastException ex ) {
      JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " +ex.getMessage());  
    }
    // Reached when the condition above is false or one of the listed exceptions was caught; the
    // transformer then sees class loads and redefinitions but not retransformations, and false is
    // returned.
    JavaRedefineRetransformBean.info(status, "Try and add transformer using java5 API");
    ClassFileTransformer t = status.fUseNullTransformer ? nullTransformer : sTransformer;
    instrumentation.addTransformer(t);
    return false;
  }
  

}
