/*
 * String constants naming event types. As compile-time constants they are inlined by javac into
 * each class that uses them, so a changed value only reaches classes that are recompiled.
 */
package com.dorratra.introscope.spec.server.beans.event;

/**
 * A collection of event type name constants.
 */
public class KEventTypes {
    public static final String kTransactionTraceType = "Normal";
    public static final String kSampledTransactionTraceType = "Sampled";
    public static final String kErrorSnapshotEventType = "ErrorSnapshot";
    public static final String kLeakHunterSnapshotEventType = "LeakHunterSnapshot";
    public static final String kLeakHunterStackSnapshotEventType = "LeakHunterStackSnapshot";
    public static final String kStalledTransactionEventType = "Stall";
    public static final String kWhatsInterestingEventType = "WhatsInteresting";
    public static final String kBundledTransactionsMapEventType = "BundledTrace";

}
