/*
 * Works out, once at agent start, which class redefinition and retransformation modes the running
 * JVM supports and which ones were requested. The factory method reads the Java version and
 * vendor, parses the comma-separated agent arguments, and lets two system properties override
 * them. It then probes the Instrumentation capabilities by reflection and clears any requested
 * mode that conflicts with another or that the JVM cannot honour. The caller reads the returned
 * bean's public flags, and the static log helpers prefix each message with a timestamp, a level
 * and the thread name.
 */
package com.dorratra.introscope.api.instrument;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * This class will encapsulate the capabilities of a specific JVM to redefine and retransform.
 * It takes into account the special system properties introscope.autoprobe.dynamicinstrument.forceRedefinition and 
 * introscope.autoprobe.dynamicinstrument.forceRetransformation.
 */
class JavaRedefineRetransformBean {
  /**
   * Set from enableRetransformForTransformer; cleared on Java 5 or when retransformation is
   * unsupported, so after the factory it is true only together with fCanRetransform.
   */
  public boolean fSuggestRetransform;
  /** Enable more verbose output */
  public boolean fVerbose;
  /**
   * Set from forceRedefineDelegate and then from the forceRedefinition system property; wins when
   * forced retransformation is also requested, and is cleared if the JVM cannot redefine.
   */
  public boolean fPropertyForceRedefinition;
  /**
   * Set from forceRetransformDelegate and then from the forceRetransformation system property;
   * cleared when redefinition is also forced, on Java 5, or when the JVM cannot retransform.
   */
  public boolean fPropertyForceRetransformation;
  /**
   * True when java.specification.version starts with 1.5; on such JVMs retransformation is never
   * probed.
   */
  public boolean fisJava15;
  public boolean fIsIBM;
  public boolean fForceIBM;
  /**
   * Filled by the reflective probe in the factory; stays false on Java 5 or if the probe throws.
   */
  public boolean fCanRetransform;
  public boolean fCanRedefine;
  /**
   * Set from the usenull argument; selects the transformer that returns null instead of a copy of
   * the class bytes.
   */
  public boolean fUseNullTransformer;
  
  private boolean isIBM1_5(){
    return fIsIBM && fisJava15;
  }
  
  /**
   * This is only a warning, nothing else is enforced
   */
  public void checkIBM(){
    // Runs before the flag normalisation and uses the probed fCanRedefine.
    if( isIBM1_5() && fCanRedefine ){
      System.err.println( "Warning: Introscope agent has been configured to support class redefinition.  1.5 IBM JVMs are known to incur significant overhead with redefinition enabled.  To avoid this overhead please use AgentNoRedef.jar instead of Agent.jar.");
    }
  }

  public String toString(){
    return
    "fVerbose" + " = " + fVerbose + "\n" +
    "fCanRetransform" + " = " + fCanRetransform + "\n" +
    "fCanRedefine" + " = " + fCanRedefine + "\n" +
    "fIsIBM" + " = " + fIsIBM + "\n" +
    "fForceIBM" + " = " + fForceIBM + "\n" + 
    "fisJava15" + " = " + fisJava15+ "\n" + 
    "fSuggestRetransform" + " = " + fSuggestRetransform + "\n" + 
    "fPropertyForceRedefinition" + " = " + fPropertyForceRedefinition+ "\n" + 
    "fPropertyForceRetransformation" + " = " + fPropertyForceRetransformation+ "\n" + 
    "fUseNullTransformer" + " = " + fUseNullTransformer+ "\n"  ; 
  }

  /**
   * Error, warning and info lines all go to both stdout and stderr, with the same timestamp, level
   * tag and current thread name.
   */
  private static void error( JavaRedefineRetransformBean result, String message) {
    Date d = new Date();
    System.out.println(d+" [ERROR] [JavaAgent] "+" <"+Thread.currentThread().getName()+"> "+message);
    System.err.println(d+" [ERROR] [JavaAgent] "+" <"+Thread.currentThread().getName()+"> "+message);
  }
  static void warn( JavaRedefineRetransformBean result, String message) {
    //always print warnings even if log level is not set to verbose
    Date d = new Date();
    System.out.println(d+" [WARN] [JavaAgent] "+" <"+Thread.currentThread().getName()+"> "+message);
    System.err.println(d+" [WARN] [JavaAgent] "+" <"+Thread.currentThread().getName()+"> "+message);
  }

  static void info( JavaRedefineRetransformBean result, String message) {
    //always print info even if log level is not set to verbose
    Date d = new Date();
    System.out.println(d+" [INFO] [JavaAgent] "+" <"+Thread.currentThread().getName()+"> "+message);
    System.err.println(d+" [INFO] [JavaAgent] "+" <"+Thread.currentThread().getName()+"> "+message);
  }

  /**
   * Prints to stdout only, and only when the bean's fVerbose is set, so result must not be null.
   */
  static void debug( JavaRedefineRetransformBean result, String message) {
    if (result.fVerbose) {
      System.out.println(new Date()+" [DEBUG] [JavaAgent] "+" <"+Thread.currentThread().getName()+"> "+message);
    }
  }

  /**
   * agentArgs may be null, in which case only the system properties and the capability probes
   * decide the flags.
   */
  static  JavaRedefineRetransformBean getJavaRedefineRetransformBeanInfo(String agentArgs, Instrumentation instrumentation) {

    JavaRedefineRetransformBean result = new JavaRedefineRetransformBean();
    String property = null;

    property = System.getProperty("java.specification.version" );
    debug(result, "java.specification.version=" + property );
    // A value such as 1.5 or 1.5.0 marks Java 5, while 1.6 or 11 do not.
    if (property != null && property.startsWith("1.5")) result.fisJava15=true;
    property = System.getProperty("java.vendor" );
    debug(result, "java.vendor=" + property );
    if (property != null && property.startsWith("IBM")) result.fIsIBM=true;
    if( agentArgs != null ) {
      // Each comma-separated entry must be exactly key=value, and keys match case-insensitively.
      // For "verbose=true,usenull=yes,addTransformer", verbose becomes true and usenull false,
      // since parseBoolean accepts only true. addTransformer has no '=' and is skipped. An entry
      // like a=b=c splits into three parts and is also skipped, and a repeated key keeps its last
      // value.
      String[] args = agentArgs.split(",");
      for(int i=0;i<args.length;i++){
        String[] pair = args[i].split("=");
        if(pair.length == 2){
          if (pair[0].equalsIgnoreCase("forceRedefineDelegate") ) {
            result.fPropertyForceRedefinition = Boolean.parseBoolean(pair[1]);
          }
          if (pair[0].equalsIgnoreCase("forceRetransformDelegate") ) {
            result.fPropertyForceRetransformation = Boolean.parseBoolean(pair[1]);
          }
          if (pair[0].equalsIgnoreCase("enableRetransformForTransformer") ) {
            result.fSuggestRetransform = Boolean.parseBoolean(pair[1]);
          }
          if (pair[0].equalsIgnoreCase("verbose") ) {
            result.fVerbose = Boolean.parseBoolean(pair[1]);
          }
          if (pair[0].equalsIgnoreCase("usenull") ) {
            result.fUseNullTransformer = Boolean.parseBoolean(pair[1]);
          }
        }          
      }
    }
    debug(result, agentArgs);

    // The system properties are read after the arguments, so a set property overrides them:
    // forceRedefineDelegate=true with the property set to false ends as false. An absent property
    // leaves the argument's value.
    property = System.getProperty("introscope.autoprobe.dynamicinstrument.forceRedefinition" );
    debug(result, "introscope.autoprobe.dynamicinstrument.forceRedefinition=" + property );
    if (property != null) {
      result.fPropertyForceRedefinition = Boolean.parseBoolean(property);
    }

    property = System.getProperty("introscope.autoprobe.dynamicinstrument.forceRetransformation" );
    debug(result, "introscope.autoprobe.dynamicinstrument.forceRetransformation=" + property );
    if (property != null) {
      result.fPropertyForceRetransformation = Boolean.parseBoolean(property);
    }

    if( !result.fisJava15 ){
      try{

        // Looked up reflectively because isRetransformClassesSupported is not part of the Java 5
        // Instrumentation API; the whole block is skipped on Java 5.
        Method supportedMethod = Instrumentation.class.getMethod("isRetransformClassesSupported", (Class[]) null);
        Boolean isRetransformedEnabled = (Boolean) supportedMethod.invoke(instrumentation, (Object[]) null);
        result.fCanRetransform = isRetransformedEnabled.booleanValue();  
      }
      catch (ThreadDeath td){
        // ThreadDeath is passed on so a stopped thread still dies; any other failure is only
        // logged at debug level and leaves the flag false.
        throw td; //rethrow
      }
      catch (Throwable t) {
        //unable to reflect, ignore
        debug(result,t.getMessage());
      }
    }

    try{

      // Redefinition is probed on every JVM, Java 5 included.
      Method supportedMethod = Instrumentation.class.getMethod("isRedefineClassesSupported", (Class[]) null);
      Boolean isRedefineEnabled = (Boolean) supportedMethod.invoke(instrumentation, (Object[]) null);
      result.fCanRedefine = isRedefineEnabled.booleanValue();  
    }
    catch (ThreadDeath td){
      throw td; //rethrow
    }
    catch (Throwable t) {
       //unable to reflect, ignore
      debug(result,t.getMessage());

    }

    //check for non ideal configurations
    result.checkIBM();

    //check invalid configuration and override property states for later checks
    if( result.fPropertyForceRedefinition && result.fPropertyForceRetransformation) {
      // When both force flags are true, redefinition is kept and retransformation is dropped.
      debug(result,"Argument forceRetransformDelegate and forceRedefineDelegate, and System properties introscope.autoprobe.dynamicinstrument.forceRedefinition and introscope.autoprobe.dynamicinstrument.forceRetransformation are set to be defined both true. The agent will act as force redefinition is true");
      result.fPropertyForceRetransformation = false;
    }
    // The checks run in this order so each later one sees the flags already cleared. Afterwards
    // the two force flags are never both true, the retransform flags are true only when
    // fCanRetransform is, and forced redefinition is true only when fCanRedefine is.
    if( result.fisJava15 ) {
      if(  result.fPropertyForceRetransformation ) {
        warn(result, "System property introscope.autoprobe.dynamicinstrument.forceRetransformation is set to true even if the agent is running in Java 5. The value will be set to false");
        result.fPropertyForceRetransformation = false;
      }
      if( result.fSuggestRetransform ) {
        warn(result, "Argument enableRetransformForTransformer is set to true even if the agent is running in Java 5. The value will be set to false");
        result.fSuggestRetransform = false;
      }
    }
    if( !result.fCanRedefine ) {
      if( result.fPropertyForceRedefinition ) {
        warn(result, "Argument forceRedefineDelegate or System property introscope.autoprobe.dynamicinstrument.forceRedefition are  set to true even if the agent is not able to redefine. The value will be set to false");
        result.fPropertyForceRedefinition = false;
      }
    }
    if( !result.fCanRetransform ) {
      if(  result.fPropertyForceRetransformation ) {
        warn(result, "Argument forceRetransformDelegate or System property introscope.autoprobe.dynamicinstrument.forceRetransformation are  set to true even if the agent is not able to retransform. The value will be set to false");
        result.fPropertyForceRetransformation = false;
      }
      if( result.fSuggestRetransform ) {
        warn(result, "Argument enableRetransformForTransformer is set to true even if the agent is not able to retransform. The value will not be set as false");
        result.fSuggestRetransform = false;
      }
    }


    // In verbose mode the final flags are dumped to stdout, one name = value pair per line.
    if( result.fVerbose ){
      System.out.print(result.toString());
    }
    return result;

  }

  
}
