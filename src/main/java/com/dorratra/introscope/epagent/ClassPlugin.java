/*
 * Runs a configured Java class as an EPAgent plugin through reflection. The constructor splits the
 * configuration string into a class name and arguments, loads the class, and picks main(String[],
 * PrintStream) if present, else main(String[]). It records the whole configuration string as a
 * ":Class" string-event metric. doRunPlugin either invokes main directly, or, for the PrintStream
 * form, runs it on its own thread writing into a pipe. In that case the calling thread reads lines
 * from the pipe and passes each non-blank line to EPAgent.parseResults. Configuration problems
 * surface as IllegalConfigurationException.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.StringEventDataRecorder;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ClassPlugin extends EPAPlugin
{
  private Method fMainEntryPoint;
  private boolean fUsesPrintStream = false;
  private String  fClassName;
  private String[] fClassArgs;
  private StringEventDataRecorder fClassRecorder;
  
  ClassPlugin( IndexedProperties configProps, String myKey, String myName, String classAndArgs ) throws IllegalConfigurationException
  {
      super( configProps, myKey,myName );
      // separate the class name from the plugin arguments
      
      String []classAndArgArray = QuotedStringToStringArray(classAndArgs);
      // The first token is the class name and the rest are arguments. For tokens ["Foo","-x","5"],
      // className is Foo and classArgs is ["-x","5"].
      String className = classAndArgArray[0];
      String[] classArgs = null;
      if( classAndArgArray.length > 1 )
      {
        int argCount = classAndArgArray.length -1;
        classArgs = new String[argCount];
        System.arraycopy(classAndArgArray, 1, classArgs, 0, argCount);
      }
           
      Class theClass = null;
      try
      {
          theClass = Class.forName(className);
      }
      catch (ClassNotFoundException error)
      {
          String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("class_not_found_for_plugin_2P",className,getName());
          throw new IllegalConfigurationException(s);
      }
      fClassName = className;
      // Never null afterwards, so main receives an empty array when no arguments were configured.
      fClassArgs = classArgs != null ? classArgs: new String[0];

      try
      {
          // The two-argument form is tried first; finding it switches doRunPlugin to the piped,
          // threaded path.
          fMainEntryPoint = theClass.getMethod("main",new Class[] { String[].class, PrintStream.class } );
          fUsesPrintStream = true;
      }
      catch (NoSuchMethodException error)
      {
          try
          {
              // main must be public, to be found by getMethod, and static, because it is invoked
              // with a null target.
              fMainEntryPoint = theClass.getMethod("main",new Class[] { String[].class } );
          }
          catch (NoSuchMethodException nested)
          {
              String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("no_entry_point_1P",getName());
              throw new IllegalConfigurationException(s);
          }
      }
      try
      {
          // this will report the configured class plugin as the value in the ClassPlugin:Class metric
          fClassRecorder = DataRecorderFactory.createStringEventDataRecorder(
              fThisPluginMetricPath + ":Class");
          // Recorded once at construction, not on each run.
          fClassRecorder.recordDataPoint(classAndArgs);
      }
      catch (IllegalMetricNameException e)
      {
          throw new IllegalConfigurationException(e);
      } 
  }

  protected void doRunPlugin()
  {
      if( fUsesPrintStream )
      {
          runClassWithPrintStream();
      }
      else
      {
          runClass();
      }
  }
  
  private void runClass()
  {            
      try
      {   
          // The String[] is wrapped in an Object[] so it is passed as the single main argument
          // rather than spread as separate reflective arguments.
          fMainEntryPoint.invoke(null, new Object[] { fClassArgs } );
      }
      catch (InvocationTargetException t)
      {
          // An InterruptedException thrown by the plugin is treated as a timeout and logged only
          // at debug level; all other failures are logged as errors.
          if (t.getTargetException() instanceof InterruptedException)
          {
              EPAgent.GetFeedback().debug(fModule,"Plugin: " + getName() + " got: " + t + " due to timeout");
              return;
          }
          String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("class_plugin_error_1P",getName());
          EPAgent.GetFeedback().error(fModule,s,t);
      }
      catch (Throwable t)
      {
          String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("class_plugin_error_1P",getName());
          EPAgent.GetFeedback().error(fModule,s,t);
      }
      finally
      {
          EPAgent.GetFeedback().debug("Class plugin finished: " + fClassName);
 
      }
  }
  
  private void runClassWithPrintStream()
  {         
      // Joins the pipe so that whatever the plugin prints on its PrintStream can be read back from
      // pis.
      PipedOutputStream pos = new PipedOutputStream();
      PipedInputStream pis = new PipedInputStream();
      try
      {
          pos.connect(pis);
          pis.connect(pos);
      }
      catch (IOException error)
      {
          
      }

      // kick off a thread here to run the plugin
      Thread plugin = new Thread( new ClassRunner( fClassArgs,new PrintStream(pos)) );
      // The writer must run on its own thread: the pipe buffer is bounded, so a writer on this
      // thread would block once it filled, with no one reading.
      plugin.start();
      
      BufferedReader inBuffer = new BufferedReader(new InputStreamReader(pis));
      String inString;
      try
      {
          // readLine returns null once ClassRunner closes its PrintStream in its finally block, so
          // the loop ends when main returns.
          while( (inString = inBuffer.readLine()) != null )
          {  
              inString = inString.trim();
              if( inString.length() == 0 )
              {
                  continue;
              }
              EPAgent.GetFeedback().debug("Class plugin parsing line: " + inString + " from: " + fClassName);
              // Each line is parsed with the source label "Plugin <name>".
              EPAgent.GetInstance().parseResults("Plugin " + getName(),inString);
          }
          // done reading out the input
          inBuffer.close();
          pis.close();
      }
      catch (IOException error)
      {
         EPAgent.GetFeedback().debug("Class plugin got IO error: " + error.getMessage());
      }
      
      // Interrupting matters when reading stopped on an IOException while main may still be
      // running.
      plugin.interrupt();
      EPAgent.GetFeedback().debug("Class plugin finished: " + fClassName);
  }
  
  /**
   * Inner class so it can reach the outer fMainEntryPoint, fModule and getName.
   */
  private class ClassRunner implements Runnable
  {
      PrintStream fPS;
      Object[] fMethodArgs;
    
      ClassRunner(String[] args,PrintStream ps)
      {
          // Two arguments, in the order main(String[], PrintStream) declares them.
          fMethodArgs = new Object[2];
          fPS = ps;
          fMethodArgs[0]=args;
          fMethodArgs[1]=ps;
      }
    
      public void run()
      {
          try
          {    
              // kick off the printstream based plugin
              fMainEntryPoint.invoke(null, fMethodArgs );
          }
          catch (InvocationTargetException t)
          {
              if (t.getTargetException() instanceof InterruptedException)
              {
                  EPAgent.GetFeedback().debug(fModule,"Plugin: " + getName() + " got: " + t + " due to timeout");
              }
              else
              {
                  String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("class_plugin_error_1P",getName());
                  EPAgent.GetFeedback().error(fModule,s,t);
              }
          }
          catch (Throwable t)
          {
              String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("class_plugin_error_1P",getName());
              EPAgent.GetFeedback().error(fModule,s,t);
          }
          finally
          {
              // Closing the stream signals end of data to the reader loop in
              // runClassWithPrintStream; this sits in finally so that it happens even when main
              // throws.
              fPS.close();
              EPAgent.GetFeedback().debug("Class plugin finished: " + fClassName);
          }
      }    
  }
}
