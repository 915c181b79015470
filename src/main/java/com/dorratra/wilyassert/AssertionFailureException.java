/*
 * Runtime exception for failed assertions that tags each instance with a process-wide serial
 * number and adds that number to toString.
 */
package com.dorratra.wilyassert;

import com.dorratra.util.exception.AChainingRuntimeException;

public class AssertionFailureException extends AChainingRuntimeException {

    private static final long serialVersionUID = 1L;

    private static long sNextID = 0L;
    /**
     * Initialized after the superclass constructor in every constructor, so each instance draws
     * exactly one ID, starting from 0.
     */
    private final long fID = generateID();

    /**
     * Synchronized on the class so two concurrent constructions never get the same number.
     */
    private synchronized static long generateID() {
        final long result = sNextID;
        sNextID++;
        return result;
    }

    public AssertionFailureException() {
        super();
    }

    public AssertionFailureException(String message) {
        super(message);
    }

    public AssertionFailureException(String message, Throwable chainedThrowable) {
        super(message,chainedThrowable);
    }

    public long getID() {
        return fID;
    }

    /**
     * Example: the fourth exception created prints the inherited text followed by " [3]".
     */
    public String toString() {
        return new StringBuffer()
            .append(super.toString())
            .append(" [")
            .append(getID())
            .append("]")
            .toString();
    }

}
