/*
 * Part of the stand-in for the EMS server's admin API (no registry serves it): the values of one record
 * that the stand-in server (com.dorratra.stubs.ems.EmsStandIn) sent, read by the info classes' getters.
 */
package com.tibco.tibjms.admin;

import java.util.Map;

class AdminRecord {
    private final Map<String, String> fValues;

    AdminRecord(Map<String, String> values) {
        fValues = values;
    }

    /** The text of a value; an empty or absent value is null. */
    String text(String key) {
        String value = fValues.get(key);
        return value == null || value.length() == 0 ? null : value;
    }

    long number(String key) {
        return Long.parseLong(fValues.get(key));
    }

    boolean flag(String key) {
        return Boolean.parseBoolean(fValues.get(key));
    }

    /** The bridge targets listed under key as "queue:NAME;topic:NAME". */
    BridgeTarget[] targets(String key) {
        String list = text(key);
        String[] names = list == null ? new String[0] : list.split(";");
        BridgeTarget[] targets = new BridgeTarget[names.length];
        for (int i = 0; i < names.length; i++) {
            targets[i] = new BridgeTarget(names[i]);
        }
        return targets;
    }

    StatData statistics(String prefix) {
        return new StatData(number(prefix + "ByteRate"), number(prefix + "MessageRate"));
    }
}
