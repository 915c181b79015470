/*
 * Installs Introscope AutoProbe as the JRockit class preprocessor when an instance is constructed.
 * A nested adapter forwards each class load to the WebLogic PreProcessor, and the constructor
 * registers that adapter with the JVM class library.
 */
package com.dorratra.introscope.api.jrockit;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.ClassPreProcessor;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.api.weblogic.PreProcessor;

/**
 * This code shows how Introscope AutoProbe can be invoked from a JRockit 
 * JVM.
 */
public final class AutoProbeLoader {

    /* Adapts the WebLogic preprocessor to the JRockit class preprocessor API */
    private static final class AutoProbeAdapter implements ClassPreProcessor {

        private final PreProcessor fAutoProbe;

        public AutoProbeAdapter() {
            super();
            fAutoProbe = new PreProcessor();
        }

        public byte[] preProcess(ClassLoader classLoader, String className, byte[] data) {
            // Passes true as the first argument, along with the loader, class name and bytes, and
            // returns the result to JRockit unchanged.
            return fAutoProbe.preProcess(true, classLoader, className, data);
        }
    }
    
    /**
     * Simple constructor.
     */
    public AutoProbeLoader() {
        super();
        try {
        	final AutoProbeAdapter autoprobe = new AutoProbeAdapter();
        	final JVM jvm = JVMFactory.getJVM();
        	final ClassLibrary library = jvm.getClassLibrary();
        	library.setClassPreProcessor(autoprobe);
        } catch (Throwable t) {
            try {
                AgentShim.handleError("A problem occurred while initializing AutoProbe: " + t.toString(), t);
            } catch (Throwable t2) {
                /* ignore */
            }
        }
    }
}
