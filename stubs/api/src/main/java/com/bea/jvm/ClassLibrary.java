/*
 * Stand-in for the JRockit management API's class library, which no registry serves.
 * It only keeps the pre-processor it is given, so that a host stand-in can hand it class bytes.
 */
package com.bea.jvm;

public class ClassLibrary {
    private ClassPreProcessor fClassPreProcessor;

    public void setClassPreProcessor(ClassPreProcessor preProcessor) {
        fClassPreProcessor = preProcessor;
    }

    public ClassPreProcessor getClassPreProcessor() {
        return fClassPreProcessor;
    }
}
