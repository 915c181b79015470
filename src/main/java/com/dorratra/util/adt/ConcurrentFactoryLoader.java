/*
 * Creates the concurrent map and linked-queue factories by loading a class by name at runtime and
 * calling either its no-argument constructor or its (feedback channel, indexed properties)
 * constructor. The four public getters differ only in the class name, the messages and whether
 * properties are passed, and all of them go through getConcurrentFactory. Any failure there is
 * reported to the feedback channel as an error plus a debug message carrying the exception, and
 * null is returned. The feedback channel must therefore be non-null whenever loading can fail. The
 * two constructor parameter types are resolved on first use and kept in static fields.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Loads the concurrent ADT factories reflectively, by class name.
 */
public final class ConcurrentFactoryLoader {

	private static final String kConcurrentMapFactoryClassName  = "com.dorratra.util.adt.ConcurrentMapFactory";
	private static final String kConcurrentLinkedQueueFactoryClassName = "com.dorratra.util.adt.ConcurrentLinkedQueueFactory";
	
	
	
	
	/**
	 * Returns A concurrent map factory with a default constructor (aka. No properties)
	 * @param feedback
	 * @return
	 */
	public static final IConcurrentMapFactory getConcurrentMapFactory(IModuleFeedbackChannel feedback)
	{
    	// Passing null properties selects the no-argument constructor, so the feedback channel is
    	// used only for reporting failures.
    	Object result = getConcurrentFactory(feedback, null, 
    			kConcurrentMapFactoryClassName, 
    			"Error while loading ConcurrentMapFactory.", "getConcurrentMapFactory()");
    	// A null result means the failure was already reported. A loaded class that does not
    	// implement the interface would fail the cast with ClassCastException.
    	if(result != null)
    	{
    		return (IConcurrentMapFactory) result;
    	}
    	return null;
	}
	
	/**
	 * Returns A concurrent map factory with properties
	 * @param feedback
	 * @param properties
	 * @return
	 */
	public static final IConcurrentMapFactory getConcurrentMapFactory(IModuleFeedbackChannel feedback, IndexedProperties properties)
	{
    	Object result = getConcurrentFactory(feedback, properties, 
    			kConcurrentMapFactoryClassName, 
    			"Error while loading ConcurrentMapFactory.", "getConcurrentMapFactory()");
    	if(result != null)
    	{
    		return (IConcurrentMapFactory) result;
    	}
    	return null;
	}
	
	
	
	/**
	 * Returns a Linked Queue Factory with properties
	 * @param feedback
	 * @param properties
	 * @return
	 */
	public static final IConcurrentLinkedQueueFactory getConcurrentLinkedQueueFactory(IModuleFeedbackChannel feedback, IndexedProperties properties)
	{
    	Object result = getConcurrentFactory(feedback, properties, 
    			kConcurrentLinkedQueueFactoryClassName, 
    			"Error while loading ConcurrentLinkedQueueFactory.", "getConcurrentLinkedQueueFactory()");
    	if(result != null)
    	{
    		return (IConcurrentLinkedQueueFactory) result;
    	}
    	return null;
	}
	
	/**
	 * Returns a Linked Queue Factory with a default constructor(aka. no properties
	 * @param feedback
	 * @return
	 */
	public static final IConcurrentLinkedQueueFactory getConcurrentLinkedQueueFactory(IModuleFeedbackChannel feedback)
	{
    	Object result = getConcurrentFactory(feedback, null, 
    			kConcurrentLinkedQueueFactoryClassName, 
    			"Error while loading ConcurrentLinkedQueueFactory.", "getConcurrentLinkedQueueFactory()");
    	if(result != null)
    	{
    		return (IConcurrentLinkedQueueFactory) result;
    	}
    	return null;
	}
	
	/**
	 * Private helper method to create the factory
	 * @param feedback
	 * @param properties
	 * @param className
	 * @param errorString
	 * @param debugString
	 * @return
	 */
	private static final Object getConcurrentFactory(IModuleFeedbackChannel feedback, IndexedProperties properties, String className, String errorString, String debugString) {
        Class clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            feedback.error(errorString);
            feedback.debug(debugString, e);
            return null;
        }
		Constructor ctor = null;
        try {
        	// The properties argument alone decides which constructor is looked up and later
        	// invoked, so both steps must keep the same test.
        	if(properties == null)
        	{
        		ctor = clazz.getConstructor(new Class[] {});
        	}
        	else
        	{
	            // Each parameter type is resolved once and cached by the assignment inside the
	            // conditional. The lookup goes through getClassSafe, whose NoClassDefFoundError is
	            // not caught here and reaches the caller.
	            ctor = clazz.getConstructor(new Class[] { (feedbackChannelClass != null) ? feedbackChannelClass : (feedbackChannelClass = getClassSafe("com.dorratra.util.feedback.IModuleFeedbackChannel")),
	            		(indexedPropertiesClass != null) ? indexedPropertiesClass : (indexedPropertiesClass = getClassSafe("com.dorratra.util.properties.IndexedProperties"))
	            		});
        	}
        } catch (SecurityException e) {
            feedback.error(errorString);
            feedback.debug(debugString, e);
            return null;
        } catch (NoSuchMethodException e) {
            feedback.error(errorString);
            feedback.debug(debugString, e);
            return null;
        }

        if (ctor == null) {
            return null;
        }
        
        try {
        	if(properties == null)
        	{
        		Object factory = ctor.newInstance(new Object[]{});
        		return factory;
        	}
        	else
        	{
	            // The argument order must match the parameter types looked up above: feedback
	            // first, then properties.
	            Object factory = ctor.newInstance(new Object[] { feedback, properties });
	            return factory;
        	}
        } catch (IllegalArgumentException e) {
            feedback.error(errorString);
            feedback.debug(debugString, e);
        } catch (InstantiationException e) {
            feedback.error(errorString);
            feedback.debug(debugString, e);
        } catch (IllegalAccessException e) {
            feedback.error(errorString);
            feedback.debug(debugString, e);
        } catch (InvocationTargetException e) {
            feedback.error(errorString);
            feedback.debug(debugString, e);
        } 
        return null;
    }
	
	/**
	 * Static caches for the two-argument constructor's parameter types, shared by every call and
	 * every factory class.
	 */
	static Class feedbackChannelClass;
	static Class indexedPropertiesClass;
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked error, so the call can sit inside
	 * the array initializer above.
	 */
	private static Class getClassSafe(String className)
	{
		Class result;
		try {
            result = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
		return result;
	}
}
