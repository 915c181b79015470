/*
 * Predicate over a class loader, registered through
 * IDynamicInstrumentationTransformer.addClassloaderVerifier.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

public interface IClassLoaderVerifier
{
    boolean verify(ClassLoader cl);
}
