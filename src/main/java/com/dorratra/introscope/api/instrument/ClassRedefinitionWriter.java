/*
 * Writes the bytes of redefined or retransformed classes to disk as .class files while a debug
 * switch is on. Three hot configuration properties are registered the first time the writer is
 * built with an agent. They push the switch, the output directory and an optional class-name
 * filter into static volatile fields. saveClass reads those fields on each call, so property
 * changes apply without rebuilding the writer. The two public save methods differ only in the
 * message key logged after a successful write.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class ClassRedefinitionWriter
{
    private static final String kSaveTransformedClasses="com.dorratra.debug.saveRedefinedClasses";
    private static final String kSaveTransformedClassesDir="com.dorratra.debug.saveRedefinedClasses.dir";
    private static final String kSaveTransformedClassesNames="com.dorratra.debug.saveRedefinedClasses.names";
    
    /**
     * Volatile because the property setters below write these fields while saveClass reads them
     * without locking; a null name set means there is no filter.
     */
    private static volatile boolean sSaveTransformedClasses=false;
    private static volatile String sSaveTransformedClassesDir=null;
    private static volatile Set sSaveTransformedClassesNames=null;
    private static ClassRedefinitionWriter instance;
    
    private final IModuleFeedbackChannel fFeedback;
    private final Module fModule;
    private final IStringLocalizer fLocalizer;
    
    /**
     * Returns one shared writer built with the agent, and later calls with an agent return it
     * unchanged without registering the properties again. A null agent always replaces the
     * instance with a writer that has no feedback channel and switches saving off.
     */
    static synchronized ClassRedefinitionWriter getClassRedefinitionWriter(IAgent agent)
    {
        if ( (instance==null) && (agent != null) )
        {
            ConfigurationManager cm = agent.IAgent_getConfigurationManager();
            cm.add(new BooleanConfigurationProperty(kSaveTransformedClasses,Boolean.FALSE,null,agent.IAgent_getModule(),agent.IAgent_getStringLocalizer()) {
                public final void set (Object value) {sSaveTransformedClasses=((Boolean)value).booleanValue();}});
            cm.add(new ConfigurationProperty(kSaveTransformedClassesDir,
                                             System.getProperty("java.io.tmpdir")+File.separator+"wilyRedefinedClasses",
                                             null,agent.IAgent_getModule(),agent.IAgent_getStringLocalizer()) {
                public final void set (Object value) {sSaveTransformedClassesDir=(String)value;}});
            cm.add(new StringSetConfigurationProperty(kSaveTransformedClassesNames,null,null,agent.IAgent_getModule(),agent.IAgent_getStringLocalizer()) {
                public final void set (Object value)
                {
                    Set cv = (Set)value;
                    // An empty set is stored as null, so saveClass treats it the same as having no
                    // filter and saves every class.
                    sSaveTransformedClassesNames=(cv!=null && cv.size()!=0) ? cv : null;
                }});
            instance = new ClassRedefinitionWriter(agent);
        }
        else if (agent == null)
        {
            instance = new ClassRedefinitionWriter();
        }
        return instance;
    }
    
    private ClassRedefinitionWriter(IAgent agent)
    {
        fFeedback = agent.IAgent_getModuleFeedback();
        fModule   = agent.IAgent_getModule();
        fLocalizer = agent.IAgent_getStringLocalizer();
    }
    
    private ClassRedefinitionWriter()
    {
        fFeedback = null;
        fModule   = null;
        fLocalizer = null;
        // The flag is static, so this switches saving off for every writer, not only this
        // instance.
        sSaveTransformedClasses = false;
    }
    
    public void saveRedefinedClass(Class cls, byte[] classBytes)
    {
        saveClass(cls, classBytes, "Saved_Redefined_Class");
    }
    
    public void saveRetransformedClass(Class cls, byte[] classBytes)
    {
        saveClass(cls, classBytes, "Saved_Retransformed_Class");
    }
    
    private void saveClass(Class cls, byte[] classBytes, String message)
    {
        if (!sSaveTransformedClasses) return;
        // With a filter set, a class is saved only if the set contains its exact binary name.
        if (sSaveTransformedClassesNames!=null && !sSaveTransformedClassesNames.contains(cls.getName())) return;
        // Package dots become directory separators: with directory /tmp/out, class a.b.C maps to
        // /tmp/out/a/b/C, and .class is appended just below.
        File saveClass = new File(sSaveTransformedClassesDir+File.separator+cls.getName().replace(".",File.separator));
        // Creates the package directories; if that fails, opening the stream throws and the catch
        // below logs the failure.
        saveClass.getParentFile().mkdirs();
        String saveClassFileName = saveClass.toString()+".class";
        try
        {
            FileOutputStream fos = new FileOutputStream(saveClassFileName);
            fos.write(classBytes);
            fos.close();
            fFeedback.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(message,saveClassFileName));
        }
        catch (IOException e)
        {
            fFeedback.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Save_Redefined_Class_Failed",saveClassFileName,e.toString()),e);
        }
    }
}
