/*
 * Stand-in for the SSL settings of the EMS client library (no registry serves it): the process-wide
 * static settings that the EMS monitor makes before an ssl:// connection. It keeps them and checks that
 * the named certificate and identity files exist; the stand-in server (com.dorratra.stubs.ems.EmsStandIn) speaks
 * plain TCP only, so the admin stand-in refuses ssl:// URLs whatever is set here.
 */
package com.tibco.tibjms;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSSecurityException;

public final class TibjmsSSL {
    private static PrintStream sTracer;
    private static boolean sDebugTrace;
    private static String sCipherSuites;
    private static String sIdentity;
    private static String sPrivateKey;
    private static char[] sPassword;
    private static boolean sVerifyHost = true;
    private static boolean sVerifyHostName = true;
    private static String sExpectedHostName;
    private static final List<String> sTrustedCerts = new ArrayList<String>();

    private TibjmsSSL() {
    }

    public static synchronized void setClientTracer(PrintStream tracer) {
        sTracer = tracer;
    }

    public static synchronized void setDebugTraceEnabled(boolean enabled) {
        sDebugTrace = enabled;
    }

    public static synchronized void setCipherSuites(String cipherSuites) {
        sCipherSuites = cipherSuites;
    }

    public static synchronized void setIdentity(String identity, String privateKey, char[] password)
            throws JMSSecurityException {
        checkFile(identity);
        sIdentity = identity;
        sPrivateKey = privateKey;
        sPassword = password;
    }

    public static synchronized void setVerifyHost(boolean verify) {
        sVerifyHost = verify;
    }

    public static synchronized void addTrustedCerts(String certificate) throws JMSSecurityException {
        checkFile(certificate);
        sTrustedCerts.add(certificate);
    }

    public static synchronized void setVerifyHostName(boolean verify) {
        sVerifyHostName = verify;
    }

    public static synchronized void setExpectedHostName(String hostName) {
        sExpectedHostName = hostName;
    }

    private static void checkFile(String name) throws JMSSecurityException {
        if (name == null || !new File(name).isFile()) {
            throw new JMSSecurityException("no such file: " + name);
        }
    }
}
