/*
 * Re-submits the current bytes of already loaded classes to Instrumentation.redefineClasses, which
 * runs the registered transformers again. It can target one named class, a class together with
 * every class assignable to it, or every redefinable class, either synchronously or on a
 * background thread. Each path takes its candidates from a repository that lazily snapshots the
 * loaded classes through the dynamic instrumentation filter. It then walks them with a counter
 * that hands out indexes and tallies successful redefinitions. For each class, redefineClass
 * consults the filter, and doClassRedefinition reads the bytes, saves them through the writer,
 * calls redefineClasses and notifies the callback.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.api.instrument.dynamic.ADynamicInstrumentationPropertyDelegate;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;

/**
 * Its only instance state is the instrumentation, agent, properties and writer; each call builds
 * its own repository and counter, so separate calls share nothing else.
 */
public class AClassRedefinitionDelegate implements IClassRedefinitionDelegate {
    /**
     * No-op callback used by the overloads that take none, so downstream code can call
     * executeOnRedefinition and executeOnUnsupportedOperation without null checks.
     */
    private final static IClassRedefinitionCallback kEmptyCallback = 
        new IClassRedefinitionCallback() {

            public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream stream) { }
            public void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream stream) {
            }
    };
    
    Instrumentation fInstrumentation;
    IAgent fAgent;
    /**
     * Supplies the class file size limit passed to ByteClassUtil when reading class bytes.
     */
    ADynamicInstrumentationPropertyDelegate fProperties;
    /**
     * Obtained once per agent at construction; it receives each class's bytes just before
     * redefineClasses is attempted on them.
     */
    private final ClassRedefinitionWriter fClassRedefinitionWriter;
    
    public AClassRedefinitionDelegate(Instrumentation instrumentation, IAgent agent) {
        fInstrumentation = instrumentation;
        fAgent = agent;
        fProperties = new ADynamicInstrumentationPropertyDelegate();
        fClassRedefinitionWriter = ClassRedefinitionWriter.getClassRedefinitionWriter(fAgent);
    }
   
    /**
     * A false here means redefineClasses would throw UnsupportedOperationException, which
     * doClassRedefinition wraps in UnsupportedDIOperationException.
     */
    public boolean isClassRedefinitionEnabled() {
        return fInstrumentation.isRedefineClassesSupported();
    }
    private static final Module kModule = new Module("AClassRedefinitionDelegate");
    private static final Module kPerformanceModule = new Module("DynamicInstrumentation.Performance");
    /**
     * Read once at class initialization; the mere presence of the system property, whatever its
     * value, turns on the timing lines sent to the performance module.
     */
    private static final boolean fIsPerformanceDebugEnabled = System.getProperty("introscope.agent.remoteagentdynamicinstrumentation.performancedata.enabled") != null;

    /**
     * A null repository makes the three-argument overload run a full pass over a fresh filtered
     * repository.
     */
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback) {
        return IClassRedefinitionDelegate_redefineAllAsynchronously(callback, null, kEmptyCallback);
    }
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback, IClassRedefinitionCallback classCallback) {
        return IClassRedefinitionDelegate_redefineAllAsynchronously(callback, null, classCallback);
    }
    /**
     * Starts a worker thread and returns true at once, so the result says nothing about success,
     * and executeOnComplete is always passed true once the pass ends. This delegate is bound to
     * ThreadLocalClassHelper only for the worker thread, and the binding is cleared after the
     * completion callback.
     */
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback, final IRedefinedClassRepository classes, final IClassRedefinitionCallback classCallback) {
        final IClassRedefinitionDelegate delegate = this;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                ThreadLocalClassHelper.setInstrumentationHelper(delegate);
                if (classes == null) {
                    IClassRedefinitionDelegate_redefineAll(classCallback);
                } else {
                    IClassRedefinitionDelegate_redefineAll(classes, classCallback);
                }
                if (callback != null) {
                   callback.executeOnComplete(true);
                }
                ThreadLocalClassHelper.setInstrumentationHelper(null);  
            }
        });
        thread.start();
        return true;        
    }
    /**
     * Batched variant: it repeats passes over one filtered repository, pausing batchInterval
     * milliseconds between passes, and each pass stops after batchAmount successful redefinitions.
     */
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final int batchInterval, final int batchAmount) {
        return IClassRedefinitionDelegate_redefineAllAsynchronously(batchInterval, batchAmount, kEmptyCallback);        
    }
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final int batchInterval, final int batchAmount, final IClassRedefinitionCallback callback) {
        final IClassRedefinitionDelegate delegate = this;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                ThreadLocalClassHelper.setInstrumentationHelper(delegate);
                // One repository serves every batch, so the class list is snapshotted once and
                // indexes keep pointing at the same classes across passes.
                final IRedefinedClassRepository repository = getRedefinableClassRepository();
                // index survives across passes while count is cleared between them, so a pass ends
                // at the end of the array or after batchAmount redefinitions. Example: with 120
                // classes, batchAmount 50 and every class redefined, the passes cover indexes
                // 0-49, 50-99 and 100-119. Classes the filter skips do not raise count, so a pass
                // can cover more than batchAmount indexes.
                IRedefinedClassCounter classCounter = new IRedefinedClassCounter() {
                    int count = 0;
                    int index = 0;
                    public void increaseCount() {
                        count++;
                    }

                    public boolean isLimitReached() {
                        return index >= repository.getAllClassInVM().length  || count >= batchAmount;
                    }

                    public int getIndex() {               
                        // Returns the current index and then advances it, so each slot is claimed
                        // exactly once and a failing class is not retried.
                        return index++;
                    }

                    public void resetCount() {
                        count = 0;
                    }
                    public boolean isCounterFinished() {
                        if (index >= repository.getAllClassInVM().length) {
                            return true;
                        }
                        return false;
                    }
                    public void debug_printStats() {
                        fAgent.IAgent_getModuleFeedback().debug(kModule, "Processed classes = " + index);
                        fAgent.IAgent_getModuleFeedback().debug(kModule, "Modified classes = " + count);                        
                    }
                    public void debug_printStats(long time) {
                        fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule, "Time: " + time + " ms; " + "Processed classes = " + index + "; Modified classes = " + count);
                    }
                    
                };
                
                
                // The private pass starts result at true and only ORs into it, so it always
                // returns true. The loop therefore ends only through isCounterFinished, once every
                // index is used, or through an interrupt.
                while (IClassRedefinitionDelegate_redefineAll(classCounter, repository, callback)) {
                    try {
                        Thread.sleep(batchInterval);
                        // The count is reset before the finished check, so the next pass begins a
                        // fresh batch from the index where this one stopped.
                        classCounter.resetCount();
                        if (classCounter.isCounterFinished()) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during the pause abandons the remaining indexes; classes
                        // already redefined stay redefined.
                        fAgent.IAgent_getModuleFeedback().error(kModule, "Unable to process classes in background: " + e.getMessage());
                        fAgent.IAgent_getModuleFeedback().debug(kModule, "Unable to process classes in background: " + e.getMessage());
                        break;
                    }
                }
                classCounter.debug_printStats();
                ThreadLocalClassHelper.setInstrumentationHelper(null);
            }
        });
        thread.start();
        return true;                        
    }
    
    
    public boolean IClassRedefinitionDelegate_redefineAll() {
        return IClassRedefinitionDelegate_redefineAll(kEmptyCallback);
    }
    
    /**
     * Each call builds a fresh filtered repository, whose class list is taken on first use and
     * then kept for the whole pass.
     */
    public boolean IClassRedefinitionDelegate_redefineAll(final IClassRedefinitionCallback callback) {
        return IClassRedefinitionDelegate_redefineAll(getRedefinableClassRepository(), callback);
    }
    
    public boolean IClassRedefinitionDelegate_redefineAll(final IRedefinedClassRepository repository) {
        return IClassRedefinitionDelegate_redefineAll(repository, kEmptyCallback);
    }
    
    public boolean IClassRedefinitionDelegate_redefineAll(final IRedefinedClassRepository repository, final IClassRedefinitionCallback callback) {
        // RedefineAllCounter never stops early, so this walks every index in a single pass.
        IRedefinedClassCounter counter = new RedefineAllCounter(repository);
        return IClassRedefinitionDelegate_redefineAll(counter, repository, callback);
    }
    
    /**
     * Shared pass loop: the counter decides the next index and when to stop, and it records
     * redefinitions, so the same code serves both the one-shot and the batched callers. An
     * IOException or UnsupportedDIOperationException for one class is logged as a warning and the
     * loop moves on to the next index.
     */
    private boolean IClassRedefinitionDelegate_redefineAll(final IRedefinedClassCounter counter, final IRedefinedClassRepository repository, final IClassRedefinitionCallback callback) {
        long start = 0;
        if (fIsPerformanceDebugEnabled) {
            start = System.currentTimeMillis();
        }
        boolean result = true;
        while (!counter.isLimitReached()) {
            int index = counter.getIndex();
            try {
                result |= redefineClass(fInstrumentation, fAgent, repository.getAllClassInVM()[index], counter, callback);
            } catch (IOException e) {
                fAgent.IAgent_getModuleFeedback().warn(kModule, "Unable to find bytecode for class " + repository.getAllClassInVM()[index].getName());
            } catch (UnsupportedDIOperationException e) {
                fAgent.IAgent_getModuleFeedback().warn(kModule, "Unable to redefine class " + repository.getAllClassInVM()[index].getName() + " at java instrument API level");
            }
        }
        // Counts are logged after every pass, while the timed line appears only when the
        // performance property is set.
        counter.debug_printStats();
        if (fIsPerformanceDebugEnabled) {
            long end = System.currentTimeMillis();
            counter.debug_printStats(end - start);
        }
        return result;
    }

    /**
     * Redefines each filtered class carrying the given name, expanding an interface through
     * redefineTree. The result is true only if at least one match was handled without
     * UnsupportedDIOperationException and every handled match returned true.
     */
    public boolean IClassRedefinitionDelegate_redefine(IClassName classInterfaceIdentifier, IClassRedefinitionCallback callback) {
        boolean result = true;
        boolean found = false;
        UnsupportedDIOperationException exception = null;
        Class exceptionCandidate = null;
        
        IRedefinedClassRepository repository = getRedefinableClassRepository();
        // The repository caches its array after the first call, so calling getAllClassInVM on each
        // iteration does not rescan the JVM.
        for (int i = 0; i < repository.getAllClassInVM().length; i++) {
            Class candidate = repository.getAllClassInVM()[i];
            // Several loaders can hold classes with the same name, so more than one candidate can
            // match; once one returns false, any later matches are skipped.
            if (result && candidate.getName().equals(classInterfaceIdentifier.getReflectionFriendlyQualifiedNameString())) {
                boolean tempResult = false;
                try {
                    tempResult = redefineClassInterface(repository.getAllClassInVM(), candidate,  callback);
                    found = true;
                    result &= tempResult;
                } catch (UnsupportedDIOperationException e) {
                    // Only the last unsupported-operation failure is kept, and the callback hears
                    // of it once, after the loop.
                    exception = e;
                    exceptionCandidate = candidate;
                }
            }
        }        
        if (exception != null) {
            callback.executeOnUnsupportedOperation(exception, exceptionCandidate, exception.getByteStream());
        }
        return (found && result);
    }
    
    public boolean IClassRedefinitionDelegate_redefineTree(IClassName classInterfaceIdentifier) {
        return IClassRedefinitionDelegate_redefineTree(classInterfaceIdentifier, kEmptyCallback) ;
    }
    /**
     * For each filtered class with the given name, this redefines that class and every repository
     * class assignable to it, ANDing the results. When no class has that name, the result stays
     * true.
     */
    public boolean IClassRedefinitionDelegate_redefineTree(IClassName classInterfaceIdentifier,
            IClassRedefinitionCallback callback) {
        boolean result = true;
        
        IRedefinedClassRepository repository = getRedefinableClassRepository();
        for (int i = 0; i < repository.getAllClassInVM().length; i++) {
            Class candidate = repository.getAllClassInVM()[i];
            if (candidate.getName().equals(classInterfaceIdentifier.getReflectionFriendlyQualifiedNameString())) {
                result &= IClassRedefinitionDelegate_redefineTree(repository.getAllClassInVM(), candidate, callback);
            }
        }
        return result;
    }

    /**
     * An interface is expanded into every repository class assignable to it, while any other class
     * is redefined alone and without a counter. A missing class file yields false, and
     * UnsupportedDIOperationException propagates so IClassRedefinitionDelegate_redefine can report
     * it through the callback.
     */
    private boolean redefineClassInterface(Class[] allClassesInVM, Class candidate, IClassRedefinitionCallback callback) throws UnsupportedDIOperationException {
        if (candidate.isInterface()) {
            return IClassRedefinitionDelegate_redefineTree(allClassesInVM,candidate, callback);
        } else {
            long start = 0;
            try {
                if (fIsPerformanceDebugEnabled) {
                    start = System.currentTimeMillis();
                }
                return redefineClass(fInstrumentation, fAgent, candidate, null, callback);
            } catch (IOException e) {
                fAgent.IAgent_getModuleFeedback().error("Unable to find bytecode for class " + candidate.getName());
                return false;
            } finally {
                if (fIsPerformanceDebugEnabled) {
                    long time = System.currentTimeMillis() - start;
                    // The counts in this timing line are fixed at one for this single-class path.
                    fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule, "Time: " + time + " ms; " + "Processed classes = " + 1 + "; Modified classes = " + 1);
                }
            }
        }
    }
    
    /**
     * Redefines every class in allClassesInVM that candidate.isAssignableFrom accepts, which
     * includes candidate itself when it is in the array and, for an interface, its implementing
     * classes. Read and unsupported-operation failures are logged and skipped. The result is true
     * only with at least one attempt that threw nothing and no attempt that returned false.
     */
    private boolean IClassRedefinitionDelegate_redefineTree(Class[] allClassesInVM, Class candidate, IClassRedefinitionCallback callback) {
        long start = 0;
        long count = 0;
        if (fIsPerformanceDebugEnabled) {
            start = System.currentTimeMillis();
        }

        boolean result = true;
        boolean found = false;
        for (int i = 0; i < allClassesInVM.length; i++) {
            Class candidateClass = allClassesInVM[i];
            if (candidate.isAssignableFrom(candidateClass)) {
                // count tallies the assignable classes attempted, whether or not their
                // redefinition succeeds.
                count++;
                try {
                    result &= redefineClass(fInstrumentation, fAgent, candidateClass, null, callback);
                    found = true;
                } catch (IOException e) {
                    fAgent.IAgent_getModuleFeedback().warn("Unable to find bytecode for class " + candidateClass.getName());
                } catch (UnsupportedDIOperationException e) {
                    fAgent.IAgent_getModuleFeedback().warn("Unable to redefine class " + candidateClass.getName() + " at java instrument API level");
                }
            }
        }
        
        if (fIsPerformanceDebugEnabled) {
            long time = System.currentTimeMillis() - start;
            fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule, "Time: " + time + " ms; " + "Processed classes = " + allClassesInVM.length + "; Modified classes = " + count);
        }
        
        return (result && found);
        
    }

    /**
     * Pulls the feedback channel, localizer and size limit from the agent and properties, so the
     * worker overload receives them as plain values.
     */
    private boolean redefineClass(Instrumentation instrumentation, IAgent agent, Class cls, IRedefinedClassCounter counter, IClassRedefinitionCallback callback)
            throws IOException, UnsupportedDIOperationException {
        return redefineClass(instrumentation, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(),
                fProperties.getClassFileSizeLimit(), cls, counter, callback);
    }

    /**
     * A class the filter rejects or judges unlikely to change yields true without being touched.
     * When doClassRedefinition returns normally, the counter is bumped and the result is true,
     * even if it found no bytes or bytes without the magic. A ClassNotFoundException,
     * UnmodifiableClassException or any other Throwable yields false, while IOException and
     * UnsupportedDIOperationException are rethrown.
     */
    private boolean redefineClass(Instrumentation instrumentation, IModuleFeedbackChannel feedback,
            IStringLocalizer localizer, int classFileSizeLimit, Class cls,
            IRedefinedClassCounter counter, IClassRedefinitionCallback callback)
            throws IOException, UnsupportedDIOperationException {
        boolean result = false;
        if(feedback.isDebugEnabled())
            feedback.debug("[Dynamic Instrumentation]Attempting to re-define Class " + cls.getName());
        
        //Check if we should try to re-define the class.
        
        boolean shouldRedefine = checkClass(cls);
        if(!shouldRedefine)
        {
              feedback.debug("[Dynamic Instrumentation]Class "+ cls.getName() + " is not going to be redefined");
              result = true;
        }
                    
        
        //TODO: Also check if the class is in the list to be changed. 
        //if not, return true. 
        
        boolean isExpectedToChange = probeChangeLikehood(cls);
        if (!result && !isExpectedToChange) {
        	feedback.debug("[Dynamic Instrumentation]Class "+ cls.getName() + " is not going to be redefined because it is likely not to have any change anyway");
            result = true;        	      	
        }
        
        if (! result) {
        	try {
        		doClassRedefinition(instrumentation, feedback, localizer,classFileSizeLimit, cls, callback);
                
                // counter is null on the single-class and tree paths, which track no batch.
                if(counter != null)
                    counter.increaseCount();
                
                                
                result = true;
            } catch (ClassNotFoundException e) {
                feedback.debug(localizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed", ""), e);
            } catch (UnmodifiableClassException e) {
                feedback.debug(localizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed", ""), e);
            } catch (IOException e) {
                // throw back to rethrow
                feedback.debug("Could not obtain class bytes for the class -"+ cls.getName(), e);
                // Rethrown so each caller can log the missing bytecode in its own way.
                throw e;
            } catch (UnsupportedDIOperationException e) {
                throw e;
            } catch (Throwable e) {
                // Any other failure, errors included, is logged at debug level and reported as
                // false instead of stopping the caller's loop.
                feedback.debug("Re-define failed for class-"+ cls.getName() , e);
            }
    }
        
        return result;
    }

    /**
     * Being protected and non-final, this can be overridden by subclasses. It reads the class
     * bytes within the size limit, and only when they start with the magic does it save them
     * through the writer and submit them unchanged to redefineClasses.
     */
    protected void doClassRedefinition(Instrumentation instrumentation, IModuleFeedbackChannel feedback,
            IStringLocalizer localizer, int classFileSizeLimit, Class cls, IClassRedefinitionCallback callback)
            throws IOException, ClassNotFoundException, UnmodifiableClassException, UnsupportedDIOperationException {
        byte[] classBytes = null;        
        classBytes = ByteClassUtil.getBytesForClass(cls, classFileSizeLimit, feedback);
        if (classBytes != null) {
            // class file magic number
            if (0xCAFEBABE == ByteClassUtil.byteArrayToInt(classBytes, 0)) {
                fClassRedefinitionWriter.saveRedefinedClass(cls, classBytes);
                // The stream wraps the same bytes and is handed both to the callback and to the
                // wrapped exception, so listeners see exactly what was submitted.
                ByteArrayInputStream stream = new ByteArrayInputStream(classBytes);
                ClassDefinition classDef = new ClassDefinition(cls, classBytes);
                try {
                    instrumentation.redefineClasses(classDef);
                } catch (UnsupportedOperationException e) {
                    // The JVM throws UnsupportedOperationException when redefinition is
                    // unsupported or not allowed for these bytes; wrapping it lets callers tell
                    // this case apart from other failures.
                    String errorMessage = localizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed_Unsupported_Operation", (Object) cls.getName());
                    feedback.info(errorMessage);
                    feedback.debug(errorMessage, e);
                    throw new UnsupportedDIOperationException(e, errorMessage, stream);
                } finally {
                    // Runs after success, after the wrapping above, and after any other exception
                    // from redefineClasses, such as UnmodifiableClassException.
                    callback.executeOnRedefinition(cls, stream);
                }
                feedback.debug(localizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class", cls.getName() ));
            } else {
            	feedback.debug(localizer.IStringLocalizer_getFormattedLocalizedString("Redefined_Class_Skipped", cls.getName()));
            }
        } else {
            feedback.debug("Could not obtain class bytes for the class -"+ cls.getName());
        }
    }

    private boolean probeChangeLikehood(Class cls) {
        // Each filter query goes through the agent's transformer administrator at call time, so it
        // uses whatever filter is current at that moment.
        return fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationFilter()
                    .isLikelyToChangeIfRedefined(cls);
    }
    
    private boolean checkClass(Class cls) {
        return fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationFilter()
                    .canRedefine(cls);
    }
    private boolean hasTracers(Class cls) {
    	return fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationFilter()
    	.hasTracers(cls);
    }

    public boolean IClassRedefinitionDelegate_deactivate() {
        // removeTransformer returns whether the transformer was registered and removed; activate
        // adds it back.
        return fInstrumentation.removeTransformer(JavaAgent.sTransformer);
    }
    
    public void IClassRedefinitionDelegate_activate() {
        fInstrumentation.addTransformer(JavaAgent.sTransformer);
    }
    
    /**
     * The class list is built on the first getAllClassInVM call from the loaded classes that pass
     * checkClass, then cached for the life of this repository object. A caller that needs a fresh
     * view must ask for a new repository.
     */
    public IRedefinedClassRepository getRedefinableClassRepository() {
        return new IRedefinedClassRepository() {
            Class [] fRedefinableClasses;
            public Class[] getAllClassInVM() {
                if (fRedefinableClasses == null) {
                    Class [] allClasses = getAllLoadedClasses();
                    List redefinableClasses = new ArrayList(allClasses.length);
                    for (int i=0; i< allClasses.length; i++) {    
                        if (checkClass(allClasses[i])) {
                            redefinableClasses.add(allClasses[i]);
                        }
                    }
                    fRedefinableClasses = (Class[])redefinableClasses.toArray(new Class[0]);
                    allClasses = null;
                    redefinableClasses = null;
                }
                return fRedefinableClasses;
            }
        };
    }
    
    /**
     * Uses the same lazy caching but no filtering, so the list holds every loaded class, including
     * ones checkClass would reject.
     */
    public IRedefinedClassRepository getFastRedefinableClassRepository() {
        return new IRedefinedClassRepository() {
            Class [] fRedefinableClasses;

            public Class[] getAllClassInVM() {
                if (fRedefinableClasses == null) {
                    Class [] allClasses = getAllLoadedClasses();
                    fRedefinableClasses = allClasses;
                    allClasses = null;
                }
                return fRedefinableClasses;
                
            }
            
        };
    }  
    
    /**
     * Narrows the filtered set further to the classes for which the filter reports tracers.
     */
    public IRedefinedClassRepository getRedefinableTracedClassRepository() {
        return new IRedefinedClassRepository() {
            Class [] fRedefinableClasses;
            public Class[] getAllClassInVM() {
                if (fRedefinableClasses == null) {
                    Class [] allClasses = getAllLoadedClasses();
                    List redefinableClasses = new ArrayList(allClasses.length);
                    for (int i=0; i< allClasses.length; i++) {    
                        if (checkClass(allClasses[i]) && hasTracers(allClasses[i])) {
                            redefinableClasses.add(allClasses[i]);
                        }
                    }
                    fRedefinableClasses = (Class[])redefinableClasses.toArray(new Class[0]);
                    allClasses = null;
                    redefinableClasses = null;
                }
                return fRedefinableClasses;
            }
        };
    }    

    
    /**
     * Counter for one uninterrupted pass: it stops only at the end of the repository array and
     * resetCount does nothing. count is therefore the total number of redefinitions for the run,
     * and isCounterFinished matches isLimitReached.
     */
    class RedefineAllCounter implements IRedefinedClassCounter {
        IRedefinedClassRepository repository;
        RedefineAllCounter(IRedefinedClassRepository input) {
            repository = input;
        }
        
        int index = 0;
        int count = 0;
        public void increaseCount() {
            count++;            
        }
        public boolean isLimitReached() {
            return index >= repository.getAllClassInVM().length;
        }
        public int getIndex() {
            return index++;
        }
        public void resetCount() {
        }
        public boolean isCounterFinished() {
            return isLimitReached();
        }
        public void debug_printStats() {
            fAgent.IAgent_getModuleFeedback().debug(kModule, "Processed classes = " + index);
            fAgent.IAgent_getModuleFeedback().debug(kModule, "Modified classes = " + count);                        
        }
        public void debug_printStats(long time) {
            fAgent.IAgent_getModuleFeedback().debug(kPerformanceModule, "Time: " + time + " ms; " + "Processed classes = " + index + "; Modified classes = " + count);
        }
    }

    /**
     * Does a linear scan by exact name over a fresh filtered repository and returns every match,
     * since classes with the same name can come from different loaders.
     */
    private List getInstrumentableClasses(String className) {
        List result = new ArrayList();
        
        Class[] allClasses = getRedefinableClassRepository().getAllClassInVM();
        for (int i = 0; i < allClasses.length; i++) {
            Class clazz = allClasses[i];
            String name = clazz.getName();
            if (name != null && name.equals(className)) {
                result.add(clazz);
            }
        }
        allClasses = null;
        return result;
    }

    /**
     * The same scan over the unfiltered repository, so classes that checkClass rejects can also be
     * returned.
     */
    private List fastGetInstrumentableClasses(String className) {
        List result = new ArrayList();
        
        Class[] allClasses = getFastRedefinableClassRepository().getAllClassInVM();
        for (int i = 0; i < allClasses.length; i++) {
            Class clazz = allClasses[i];
            String name = clazz.getName();
            if (name != null && name.equals(className)) {
                result.add(clazz);
            }
        }
        allClasses = null;
        return result;
    }    
 
    private Class[] getAllLoadedClasses() {
        return fInstrumentation.getAllLoadedClasses();
    }
    
    /**
     * Returns the first filtered match in the order getAllLoadedClasses gave, or null when no
     * class of that name passes the filter.
     */
    public Class getInstrumentableClass(String className) {
        List result = getInstrumentableClasses(className);
        if (result.size() > 0)  {
            return (Class) result.get(0);
        } else {
            return null;
        }
    }
    
    //Placeholder standing for the bootstrap class loader
    private static class BootstrapClassloaderPlaceholder extends ClassLoader {
        /**
         * equals returns true only for null, so this placeholder compares equal to the null that
         * stands for the bootstrap loader and unequal to any real loader.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return true;
            }
            return false;
        }
        
    }
    private static final ClassLoader bootstrapClassloader = new BootstrapClassloaderPlaceholder();
    
    /**
     * Looks for className among the classes each loader on the parent chain has initiated,
     * starting at loader. It returns null for a null name or when no loader in the walk has the
     * class.
     */
    public final Class getInstrumentableClass(String className, ClassLoader loader) {
        if (className == null) {
            return null; 
        }
        
        int candidateLength = className.length();
        int candidateLastCharIndex = candidateLength-1;
        
        ClassLoader pivot = loader;
        // Null and the system loader both set this flag, and once the parent chain runs out the
        // flag allows one more pass with getInitiatedClasses(null) before the break. Starting from
        // any other loader, the walk ends as soon as getParent returns null.
        boolean isSystemClassLoader = pivot == null || pivot == ClassLoader.getSystemClassLoader();
        
        // Walk up the loader hierarchy; a null pivot stands for the bootstrap loader
        while (pivot != null || isSystemClassLoader) {
            Class [] candidateArray = fInstrumentation.getInitiatedClasses(pivot);
            for (int i=0; i< candidateArray.length; i++) {
                Class candidate = candidateArray[i];
                String name = candidate.getName();
                // The length and last-character tests reject most names before the full equals.
                // For example, java.util.List and java.util.Date both have length 14 but end in t
                // and e.
                if ( name != null && candidateLength == name.length() && className.charAt(candidateLastCharIndex) == name.charAt(candidateLastCharIndex)  && className.equals(name)) {
                    return candidate;
                }
            }
            
            if (pivot != null) {
                pivot = pivot.getParent();
            } else if (isSystemClassLoader) {
                //Not check again
                break;
            }
        }
        return null;
        
    }


    /**
     * Contract the pass loop relies on: getIndex hands out and advances the next array index,
     * isLimitReached ends the current pass, resetCount starts a new batch, and isCounterFinished
     * reports that every index has been used.
     */
    public static interface IRedefinedClassCounter {
        public abstract void increaseCount();
        public abstract int getIndex();
        public abstract boolean isLimitReached();
        public abstract void resetCount();
        public abstract boolean isCounterFinished();
        public abstract void debug_printStats();
        public abstract void debug_printStats(long time);
        
    }

}
