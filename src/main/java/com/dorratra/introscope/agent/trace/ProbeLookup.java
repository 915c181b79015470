package com.dorratra.introscope.agent.trace;

/**
 * Hash table serving as keyed storage for ProbeInformation instances. A
 * ProbeInformation is created only if it is not already in the table, and the
 * creation happens inside a single synchronized block.
 */
final class ProbeLookup {

    /**
     * Capacity grows as 2n+1 on rehash, so with this odd start every table length stays odd: 95,
     * 191, 383, and so on.
     */
    private static final int kDefaultInitialCapacity = 95;
    private static final float kLoadFactor = 0.75f;

    private final IProbeInformationCreator fCreator;

    private Entry[] fTable;
    private int fCount;

    public ProbeLookup(IProbeInformationCreator creator) {
        fCreator = creator;
        fTable = new Entry[kDefaultInitialCapacity];
        fCount = 0;
    }

    public ProbeInformation getProbeInformation(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, String runtimeFullClassName,
            Object tracedObject, String tracerEncoding) {
        // mix the runtime class name into the hash code to spread the entries
        probeHashCode = 37 * probeHashCode + runtimeFullClassName.hashCode();

        ProbeInformation probeInformation = get(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, runtimeFullClassName, tracerEncoding);
        if (probeInformation == null) {
            // double-checked locking...
            synchronized (this) {
                probeInformation = get(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, runtimeFullClassName, tracerEncoding);
                if (probeInformation == null) {
                    probeInformation = fCreator.IProbeInformationCreator_createProbeInformation(probeClassName, probeMethodName, probeMethodDescriptor, runtimeFullClassName,
                            tracedObject, tracerEncoding);
                    put(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, runtimeFullClassName, tracerEncoding, probeInformation);
                }
            }
        }
        return probeInformation;
    }

    /**
     * This put is private because we only want to put things in this table through
     * the getProbeInformation method. This helps to avoid bugs where concurrent
     * put can occur
     * 
     * @requires synchronized on critical section
     */
    private void put(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, String runtimeFullClassName,
            String tracerEncoding, ProbeInformation value) {
        // Clearing the sign bit keeps the index non-negative for negative hash codes.
        int index = (probeHashCode & 0x7FFFFFFF) % fTable.length;
        Entry e = fTable[index];
        // New entries go at the head of the bucket's chain.
        Entry newEntry = new Entry(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, runtimeFullClassName, tracerEncoding, value, e);
        fTable[index] = newEntry;
        fCount++;

        // With 95 slots the table rehashes once the count passes 71.25, i.e. on the 72nd entry.
        if (fCount > fTable.length * kLoadFactor) {
            // rehash the table if the threshold is exceeded
            rehash();
        }
    }

    /**
     * @return the value stored under the key, or null if there is none
     */
    private ProbeInformation get(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, String runtimeFullClassName,
            String tracerEncoding) {
        // Reads the table into a local once, so a concurrent rehash swapping fTable cannot change
        // the length used mid-lookup.
        Entry tab[] = fTable;
        int index = (probeHashCode & 0x7FFFFFFF) % tab.length;
        for (Entry e = tab[index]; e != null; e = e.fNext) {
            if (e.keyEquals(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, runtimeFullClassName, tracerEncoding)) {
                return e.fValue;
            }
        }
        return null;
    }

    /**
     * @requires synchronized
     */
    private void rehash() {
        Entry[] oldTable = fTable;
        // Entries are moved rather than copied, so their fNext links are rewritten and chain order
        // within a bucket may reverse.
        Entry[] newTable = new Entry[oldTable.length * 2 + 1];

        for (int i = 0; i < oldTable.length; i++) {
            Entry e = oldTable[i];
            Entry nextE = null;
            while (e != null) {
                nextE = e.fNext;
                int index = (e.fProbeHashCode & 0x7FFFFFFF) % newTable.length;
                Entry newNext = newTable[index];
                e.fNext = newNext;
                newTable[index] = e;
                // set up for the next iteration
                e = nextE;
            }
        }
        // The new table is published only after every entry has been moved into it.
        fTable = newTable;
    }

    /**
     * Internal class used for storing the key and value of this hashtable.
     */
    private static final class Entry {
        public final int fProbeHashCode;
        public final String fProbeClassName;
        public final String fProbeMethodName;
        public final String fProbeMethodDescriptor;
        public final String fRuntimeFullClassName;
        public final String fTracerEncoding;
        public final ProbeInformation fValue;
        public Entry fNext;

        private Entry(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, String runtimeFullClassName,
                String tracerEncoding, ProbeInformation value, Entry next) {
            fProbeHashCode = probeHashCode;
            fProbeClassName = probeClassName;
            fProbeMethodName = probeMethodName;
            fProbeMethodDescriptor = probeMethodDescriptor;
            fRuntimeFullClassName = runtimeFullClassName;
            fTracerEncoding = tracerEncoding;
            fValue = value;
            fNext = next;
        }

        public boolean keyEquals(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, String runtimeFullClassName,
                String tracerEncoding) {
            // Every key string except the runtime class name is compared by reference, so callers
            // must pass identical instances for a hit; the runtime name uses equals.
            return fProbeHashCode == probeHashCode && fProbeClassName == probeClassName && fProbeMethodName == probeMethodName
                    && fProbeMethodDescriptor == probeMethodDescriptor // compare
                                                                        // with
                                                                        // ==
                                                                        // because
                                                                        // all
                                                                        // strings
                                                                        // are
                                                                        // assumed
                                                                        // to be
                                                                        // interned
                    && fTracerEncoding == tracerEncoding && fRuntimeFullClassName.equals(runtimeFullClassName);
        }
    }
}
