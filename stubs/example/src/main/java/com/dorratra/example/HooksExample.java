package com.dorratra.example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Example that plays the application servers' part (not part of the product): it creates each of
 * the agent's class pre-processor hooks by name, through the host interface it implements (the
 * stand-ins in stubs/api; the two interfaces the product defines itself are called by name), hands
 * it the bytes of SampleApp and tells whether they come back instrumented. Run it with the agent jar
 * on the class path and -Dcom.dorratra.introscope.agentProfile naming a profile whose directives
 * probe SampleApp.
 */
public class HooksExample {

    private static final String kApi = "com.dorratra.introscope.api.";

    public static void main(String[] args) throws Exception {
        String name = SampleApp.class.getName();
        byte[] bytes = readClass(name);
        ClassLoader loader = HooksExample.class.getClassLoader();

        weblogic.utils.classloaders.ClassPreProcessor weblogic = (weblogic.utils.classloaders.ClassPreProcessor) create("weblogic.PreProcessor");
        weblogic.initialize(new Hashtable());
        report("weblogic", bytes, weblogic.preProcess(name, bytes));

        COM.jrockit.config.ClassPreProcessor jrockit = (COM.jrockit.config.ClassPreProcessor) create("weblogic.PreProcessor");
        report("jrockit (weblogic hook)", bytes, jrockit.preProcess(true, loader, name, bytes));

        // the JRockit loader registers its pre-processor with the JVM's class library
        create("jrockit.AutoProbeLoader");
        com.bea.jvm.ClassPreProcessor library = com.bea.jvm.JVMFactory.getJVM().getClassLibrary().getClassPreProcessor();
        report("jrockit", bytes, library.preProcess(loader, name, bytes));

        oracle.dms.classes.ClassPreprocessor oracle = (oracle.dms.classes.ClassPreprocessor) create("oracle.OracleAutoProbe");
        report("oracle", bytes, oracle.processClass(name, bytes, 0, bytes.length));

        com.sun.appserv.BytecodePreprocessor sun = (com.sun.appserv.BytecodePreprocessor) create("sun.appserver.SunONEAutoProbe");
        sun.initialize(new Hashtable());
        report("sun.appserver", bytes, sun.preprocess(name, bytes));

        com.ibm.websphere.classloader.ClassLoaderPlugin websphere = (com.ibm.websphere.classloader.ClassLoaderPlugin) create("websphere.WASAutoProbe");
        report("websphere", bytes, websphere.preDefineApplicationClass(name, bytes));

        hp.javatools.bytecode.Preprocessor hp = (hp.javatools.bytecode.Preprocessor) Class.forName(kApi + "hp.HPAutoProbeFactory")
            .getMethod("createPreprocessor", new Class[] { String.class }).invoke(null, new Object[] { "" });
        report("hp", bytes, hp.instrument(name, bytes));

        Object iplanet = create("iplanet.appserver.IASAutoProbe");
        Class iplanetInterface = Class.forName(kApi + "iplanet.appserver.IASPreprocessor");
        iplanetInterface.getMethod("initialize", new Class[] { Hashtable.class }).invoke(iplanet, new Object[] { new Hashtable() });
        report("iplanet.appserver", bytes, (byte[]) iplanetInterface.getMethod("preprocess", new Class[] { String.class, byte[].class }).invoke(iplanet, new Object[] { name, bytes }));

        Object autoProbe = Class.forName(kApi + "autoprobe.IntroscopeAutoProbeFactory")
            .getMethod("createIntroscopeAutoProbe", new Class[] { Hashtable.class }).invoke(null, new Object[] { new Hashtable() });
        Class autoProbeInterface = Class.forName(kApi + "autoprobe.IntroscopeAutoProbe");
        report("autoprobe", bytes, (byte[]) autoProbeInterface.getMethod("addProbes", new Class[] { ClassLoader.class, String.class, Class.class, byte[].class })
            .invoke(autoProbe, new Object[] { loader, name.replace('.', '/'), null, bytes }));
        System.exit(0);
    }

    private static Object create(String hook) throws Exception {
        return Class.forName(kApi + hook).newInstance();
    }

    /** Instrumented bytes call the agent shim's probe entry point. */
    private static void report(String host, byte[] original, byte[] result) {
        boolean instrumented = result != null && result != original && new String(result, java.nio.charset.StandardCharsets.ISO_8859_1).contains("ProbeBuilderEntryPoint_loadTracer");
        System.out.println(host + ": " + (instrumented ? "instrumented" : "unchanged") + " (" + original.length + " -> " + (result == null ? original.length : result.length) + " bytes)");
    }

    private static byte[] readClass(String name) throws Exception {
        InputStream in = HooksExample.class.getResourceAsStream("/" + name.replace('.', '/') + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
