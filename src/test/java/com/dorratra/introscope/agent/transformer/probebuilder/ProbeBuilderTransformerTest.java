/*
 * Checks that ProbeBuilderTransformer instruments only the classes its probe directives name,
 * reports bad directive lines as warnings, and that instrumented code records into the tracer's
 * metric. The agent helper writes the directives to a temporary file and returns a proxy IAgent
 * whose properties point at that file and whose feedback proxy collects warnings into fWarnings;
 * transform reads a class's bytes from the class path and passes them through the transformer. The
 * third test instead uses the agent from AgentShim with a test profile and loads the instrumented
 * bytes through a child class loader. The last two tests check a counter repository and a trace
 * filter directly.
 */
package com.dorratra.introscope.agent.transformer.probebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.MethodTimer;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure5;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTypesTraceFilter;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ProbeBuilderTransformerTest {

    /**
     * Target class of the directives; work returns x + 1, so calls with 0, 1 and 2 return 1, 2 and
     * 3.
     */
    public static class Traced {
        public int work(int x) {
            return x + 1;
        }
    }

    /**
     * Filled by the feedback proxy built in agent; JUnit makes a new test instance per test
     * method, so each test starts with an empty list.
     */
    private final List<String> fWarnings = new ArrayList<String>();

    @Test
    public void instrumentsTheClassesTheDirectivesNameOnly() throws Exception {
        // A single directive: probe Traced.work with MethodTimer under the metric name Test:Work.
        ProbeBuilderTransformer transformer = new ProbeBuilderTransformer(agent("Probe: " + Traced.class.getName() + " work " + MethodTimer.class.getName() + " name=Test:Work\n"));

        byte[] instrumented = transform(transformer, Traced.class);
        assertNotNull(instrumented);
        // ISO-8859-1 maps each byte to one char, so the entry point's name in the constant pool
        // can be searched for as plain text.
        assertTrue(new String(instrumented, StandardCharsets.ISO_8859_1).contains("ProbeBuilderEntryPoint_loadTracer"));
        // No directive names the test class itself, so the transformer is expected to return null
        // for it.
        assertNull(transform(transformer, getClass()));
        assertTrue(fWarnings.isEmpty());
    }

    @Test
    public void reportsAndSkipsUnknownTracersAndBadLines() throws Exception {
        // Two faulty probe lines follow a comment and a blank line: an unknown tracer class and a
        // line with no method or name; exactly two warnings are expected, so the comment and blank
        // line raise none.
        ProbeBuilderTransformer transformer = new ProbeBuilderTransformer(agent("# comment\n\nProbe: " + Traced.class.getName() + " work no.such.Tracer name=Test:Work\n"
            + "Probe: " + Traced.class.getName() + " " + MethodTimer.class.getName() + "\n"));

        assertEquals(2, fWarnings.size());
        // Both probe lines were skipped, so no directive remains for Traced and no bytes come
        // back.
        assertNull(transform(transformer, Traced.class));
    }

    @Test
    public void instrumentedCallsReachTheTracersMetric() throws Exception {
        // The profile path is set as a system property before AgentShim.getAgent is called; the
        // property stays set for the rest of the JVM.
        System.setProperty("com.dorratra.introscope.agentProfile", new File(getClass().getResource("/probebuilder/test.profile").toURI()).getPath());
        IAgent agent = AgentShim.getAgent();
        ((ACommonAgent) agent).debug_setRetrievingValues(true);
        final byte[] instrumented = transform(new ProbeBuilderTransformer(agent), Traced.class);
        // A child loader that defines Traced from the instrumented bytes, while every other class,
        // including the tracer and agent classes, comes from the test's own loader.
        Class<?> traced = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> findClass(String name) {
                return defineClass(name, instrumented, 0, instrumented.length);
            }
            // loadClass is overridden, not only findClass, because the parent loader already has
            // Traced and would otherwise answer first with the uninstrumented class.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals(Traced.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
            }
        }.loadClass(Traced.class.getName());

        Object instance = traced.newInstance();
        for (int i = 0; i < 3; i++) {
            // Each call goes through the probe; results 1, 2 and 3 also show the instrumented
            // method still computes x + 1.
            assertEquals(i + 1, traced.getMethod("work", int.class).invoke(instance, i));
        }
        // Three invocations are expected to give three data points in the current value of this
        // metric.
        ATimeslicedValue[] values = ((ACommonAgent) agent).debug_retrieveCurrentValues(AgentMetric.lookupUniqueNameAgentMetric("Test|Probe:Average Response Time (ms)"));
        assertEquals(3, values[0].getDataPointCount());
    }

    @Test
    public void harvestedCountersKeepTheEarliestStartTime() {
        // Two increases with start times 2000 then 1000; the read element is expected to hold
        // count 2 and start time 1000, the earlier one, not the last one given.
        SharedDataStructure5 repository = new SharedDataStructure5(true);
        repository.increase(2000L);
        repository.increase(1000L);
        ISharedElement read = repository.read();
        assertEquals(2, read.getCount());
        assertEquals(1000L, read.getStartTimestamp());
    }

    @Test
    public void tracesWithoutTypeAreCollectedAsNormal() {
        // An empty map stands for a trace with no type; a filter allowing only "Normal" is
        // expected to collect it.
        assertTrue(new TransactionTypesTraceFilter(new String[] { "Normal" }).shouldCollect(new HashMap()));
    }

    private static byte[] transform(ProbeBuilderTransformer transformer, Class<?> type) throws Exception {
        // E.g. the nested class gives
        // "/com/dorratra/introscope/agent/transformer/probebuilder/ProbeBuilderTransformerTest$Traced.class".
        InputStream in = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies byte by byte until read returns -1 at end of stream.
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        in.close();
        // The class name is passed in slash-separated internal form together with the raw class
        // bytes.
        return transformer.transform(true, type.getClassLoader(), type.getName().replace('.', '/'), null, null, out.toByteArray());
    }

    /** An agent whose profile names one directives file with the given text; it records the warnings. */
    private IAgent agent(String directives) throws Exception {
        // The file is removed when the JVM exits, not at the end of the test.
        File file = File.createTempFile("probes", ".pbd");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(directives);
        writer.close();
        final IndexedProperties properties = new IndexedProperties();
        // The only property of the fake profile: the directives key pointing at the temporary
        // file.
        properties.setProperty(ProbeDirectives.kDirectivesFilesKey, file.getAbsolutePath());
        // Only warn calls are recorded; every method returning boolean answers false and all
        // others return null.
        final Object feedback = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IModuleFeedbackChannel.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("warn")) {
                    fWarnings.add((String) args[0]);
                }
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
        // The fake agent answers only its properties and the feedback proxy; every other method
        // returns null.
        return (IAgent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IAgent.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("IAgent_getIndexedProperties")) {
                    return properties;
                }
                return method.getName().equals("IAgent_getModuleFeedback") ? feedback : null;
            }
        });
    }
}
