/*
 * Reads and writes well-known entries of a raw annotation map through static accessors, one key
 * constant per entry, so callers never spell the keys themselves. Every getter tolerates a null
 * map and returns null, or false for isBackend, while every setter writes straight into the map
 * and so needs a non-null one. Values are cast on read: most entries hold Strings, IsBackend holds
 * a Boolean and CalledPaths holds a Set of Strings. A value of another type stored under one of
 * these keys makes the matching getter throw ClassCastException.
 */
package com.dorratra.introscope.spec.server.beans.metricannotation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MetricTreeAnnotationHelper {

    public static final String kApplicationType = "Application";
    public static final String kDatabaseType = "Database";
    public static final String kType = "Type";
    public static final String kIsBackend = "IsBackend";
    public static final String kDBVendor = "DBVendor";
    public static final String kDBHost = "DBHost";
    /**
     * The port is stored and returned as a String, not a number.
     */
    public static final String kDBPort = "DBPort";
    public static final String kOracleSID = "OracleSID";
    public static final String kApplicationName = "ApplicationName";
    public static final String kApplicationRootPath = "AppRootPath";
    public static final String kDeploymentDescriptor = "DeploymentDescriptor";
    public static final String kStrutsServlet = "StrutsServlet";
    public static final String kStrutsConfig = "StrutsConfig";
    public static final String kCalledPaths = "CalledPaths";  // set of strings

    public static String getApplicationName(Map annotation) {
        if (annotation == null) {
            return null;
        }
        // A missing key and a key mapped to null both return null here.
        return (String)annotation.get(kApplicationName);
    }

    public static void setApplicationName(Map annotation, String appName) {
        annotation.put(kApplicationName, appName);
    }

    public static String getDeploymentDescriptor(Map annotation) {
        if (annotation == null) {
            return null;
        }
        return (String)annotation.get(kDeploymentDescriptor);
    }

    public static void setDeploymentDescriptor(Map annotation, String deploymentDescriptor) {
        annotation.put(kDeploymentDescriptor, deploymentDescriptor);
    }

    public static String getApplicationRootPath(Map annotation) {
        if (annotation == null) {
            return null;
        }
        return (String)annotation.get(kApplicationRootPath);
    }

    public static void setApplicationRootPath(Map annotation, String rootPath) {
        annotation.put(kApplicationRootPath, rootPath);
    }

    public static String getType(Map annotation) {
        if (annotation == null) {
            return null;
        }
        return (String)annotation.get(kType);
    }

    public static void setType(Map annotation, String type) {
        annotation.put(kType, type);
    }

    /**
     * A missing entry and an explicit FALSE both give false, so a caller cannot tell an unset flag
     * from a false one.
     */
    public static boolean isBackend(Map annotation) {
        if (annotation == null) {
            return false;
        }
        Boolean isBackend = (Boolean)annotation.get(kIsBackend);
        return isBackend != null && isBackend.booleanValue();
    }

    public static void setIsBackend(Map annotation, boolean isBackend) {
        annotation.put(kIsBackend, isBackend ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Returns a new HashMap whose only entry is Type, for example {Type=Database} when passed
     * kDatabaseType; the caller owns it and can add entries with the setters below.
     */
    public static Map getAnnotationMapForType(String type) {
        Map result = new HashMap();
        setType(result, type);
        return result;
    }

    public static void setDatabaseHost(Map annotation, String host) {
        annotation.put(kDBHost, host);
    }

    public static String getDatabaseHost(Map annotation) {
        if (annotation == null) {
            return null;
        }
        return (String)annotation.get(kDBHost);
    }

    public static void setDatabasePort(Map annotation, String port) {
        annotation.put(kDBPort, port);
    }

    public static String getDatabasePort(Map annotation) {
        if (annotation == null) {
            return null;
        }
        return (String)annotation.get(kDBPort);
    }

    public static void setDatabaseVendor(Map annotation, String vendor) {
        annotation.put(kDBVendor, vendor);
    }

    public static String getDatabaseVendor(Map annotation) {
        if (annotation == null) {
            return null;
        }
        return (String)annotation.get(kDBVendor);
    }

    public static String getOracleSID(Map annotation) {
        if (annotation == null) {
            return null;
        }
        return (String)annotation.get(kOracleSID);
    }

    public static void setOracleSID(Map annotation, String oracleSID) {
        annotation.put(kOracleSID, oracleSID);
    }

    public static String getStrutsServlet(Map annotation) {
        if (annotation == null) {
            return null;
        }
        return (String)annotation.get(kStrutsServlet);
    }

    public static void setStrutsServlet(Map annotation, String theServlet) {
        annotation.put(kStrutsServlet, theServlet);
    }

    public static String getStrutsConfig(Map annotation) {
        if (annotation == null) {
            return null;
        }
        return (String)annotation.get(kStrutsConfig);
    }

    public static void setStrutsConfig(Map annotation, String theConfig) {
        annotation.put(kStrutsConfig, theConfig);
    }

    public static Set getCalledPaths(Map annotation) {
        if (annotation == null) {
            return null;
        }
        // The Set comes back as stored, not copied, and setCalledPath relies on this to add into
        // it in place.
        return (Set)annotation.get(kCalledPaths);
    }

    /**
     * Replaces any set already under CalledPaths instead of merging with it.
     */
    public static void setCalledPaths(Map annotation, Set theCalledPaths) {
        annotation.put(kCalledPaths, theCalledPaths);
    }

    /**
     * Adds one path to the CalledPaths set, creating that set on first use; needs a non-null map,
     * since a null one reaches setCalledPaths.
     */
    public static void setCalledPath(Map annotation, String theCalledPath) {
        Set calledPaths = getCalledPaths(annotation);

        if (calledPaths == null) {
            calledPaths = new HashSet();
            // The new set is stored before the add, so the add below lands in the map's own set.
            setCalledPaths(annotation, calledPaths);
        }

        // Duplicates collapse: adding "a", "b", "a" leaves a set of two paths.
        calledPaths.add(theCalledPath);
    }

}
