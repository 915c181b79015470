package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Collection;

/**
 * A set of builtin capabilities to get the class structure of some named class.
 * @see ClassMethodName
 */
public interface ICodeIntrospectionService
{
    /**
     * A qualified class and method name.
     */
    public static class ClassMethodName
    {
        /**
         * Status
         */
        public boolean isError()
        {
            // The error state is derived only from the stored exception, so setting an exception
            // is what marks the result as failed.
            return this.getException() != null;
        }
        
        /**
         * Package naming
         */
        private IClassName className;
        /**
         * Set by the introspection service together with the class name; may stay null if
         * resolution failed.
         */
        private IMethodName methodName;
        /**
         * Free-form text describing how the name was resolved or corrected.
         */
        private String verbose;
        
        /**
         * If there was an error, then check here...
         */
        private Throwable exception;

        public IClassName getClassName()
        {
            return className;
        }
        
        public IMethodName getMethodName()
        {
            return methodName;
        }

        public void setException(Throwable exception)
        {
            this.exception = exception;
        }

        public Throwable getException()
        {
            return exception;
        }

        public void setVerbose(String verbose)
        {
            this.verbose = verbose;
        }

        public String getVerbose()
        {
            return verbose;
        }

        public void setMethodName(IMethodName methodName)
        {
            this.methodName = methodName;
        }

        public void setClassName(IClassName className)
        {
            this.className = className;
        }
        
        /**
         * True when the resolved class is an interface, so there is no concrete body to
         * instrument.
         */
        private boolean fIsInterface;
        
        public boolean isInterface()
        {
            return fIsInterface;
        }

        public void setInterface(boolean value)
        {
            fIsInterface = value;
        }

        /**
         * True when the resolved method is abstract and has no code of its own.
         */
        private boolean fIsAbstractMethod;
        
        public boolean isAbstractMethod()
        {
            return fIsAbstractMethod;
        }

        public void setAbstractMethod(boolean value)
        {
            fIsAbstractMethod = value;
        }
    }
    
    
    /**
     * Collects the method calls matching the search string for instrumentation.
     * @param search
     * @param c
     */
    void filterMethodCallsForInstrumentation(String search, Collection c);
    
    /**
     * Find a class that has a specific method.
     * @param walker
     * @param referenceName
     */
    String findClassWithMethod(String walker, String referenceName);
    
    /**
     * Get the methods of a class into the collection.
     * @param referenceName
     * @param c
     */
    void getMethods(String referenceName, Collection c);
    
    /**
     * Get classes qualified by package.
     * @param packageName
     * @param c
     */
    void getClasses(String packageName, Collection c);

    /**
     * Get packages or assemblies.
     * @param c
     */
    void getPackagesOrAssemblies(Collection c);
    
    /**
     * Correct or qualify a classMethod name.
     * @param repository
     * @param dotSepClassmethod
     * @param message
     */
    public ClassMethodName getClassMethodName(IClassRedefinitionDelegate.IRedefinedClassRepository repository, String dotSepClassmethod, String message);
}
