/*
 * Carries one method call to an endpoint: a call id, a text key naming the method, the arguments
 * and a one-way flag. The static getMethodKey builds the key here, and the receiving endpoint
 * builds keys for its own methods with it to find the match.
 */
package com.dorratra.isengard.message;

import com.dorratra.isengard.postoffice.Address;

import java.lang.reflect.Method;

/**
 * A call of an interface method: the method's name and parameter types, and the arguments.
 * A one-way call gets no reply.
 */
public class InvocationMessage extends AMessage {
    private static final long serialVersionUID = 1L;

    /**
     * The endpoint copies it into the ReplyMessage, so the caller can pair each reply with its
     * call.
     */
    private final int fCallId;
    private final String fMethodKey;
    private final Object[] fArguments;
    private final boolean fOneWay;

    public InvocationMessage(Address source, int callId, Method method, Object[] arguments, boolean oneWay) {
        super(source);
        fCallId = callId;
        fMethodKey = getMethodKey(method);
        fArguments = arguments;
        fOneWay = oneWay;
    }

    public int getCallId() {
        return fCallId;
    }

    public String getMethodKey() {
        return fMethodKey;
    }

    public Object[] getArguments() {
        return fArguments;
    }

    public boolean isOneWay() {
        return fOneWay;
    }

    /** Gives for example "getEntry(com.x.DirectoryPath)". */
    public static String getMethodKey(Method method) {
        StringBuffer key = new StringBuffer(method.getName()).append('(');
        Class[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            // No comma goes before the first type, so a method m taking an int and a String gives
            // "m(int,java.lang.String)", and one with no parameters gives "m()".
            key.append(i == 0 ? "" : ",").append(types[i].getName());
        }
        return key.append(')').toString();
    }

    public String toString(Address destination) {
        return super.toString(destination) + ' ' + fMethodKey;
    }
}
