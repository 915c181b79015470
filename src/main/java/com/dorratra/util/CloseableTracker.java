package com.dorratra.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Keeps track of ICloseable objects and closes all of them
 *  when teardown is called
 */
public class CloseableTracker {

    /**
     * A HashSet, so a closeable equal to one already tracked is kept only once and is closed once.
     */
    private final Collection/*<ICloseable>*/ fCloseables = new HashSet/*<ICloseable>*/();
    private boolean fTorndown;

    /**
     * The feedback channel is accepted but not stored.
     */
    public CloseableTracker(IModuleFeedbackChannel feedbackChannel) {
    }
    

    /**
     * Adds the <code>closeable</code>.
     * 
     * @param closeable Closable to track
     * @return <code>true</code> if the closeable was added, <code>false</code> if the closeable
     * was closed during this method call as this tracker has been
     * torn down.
     */
    public synchronized boolean addCloseable(ICloseable closeable) {
        // After teardown, a new closeable is closed at once instead of being tracked, so nothing
        // escapes cleanup.
        if (fTorndown) {
            closeable.close();
            return false;
        }
        fCloseables.add(closeable);
        return true;
    }

    /**
     * Closes all of the tracked {@link ICloseable}s.
     */
    public synchronized void closeAll() {
        // If a close() throws, the remaining closeables stay tracked and are not cleared.
        for (Iterator iter = fCloseables.iterator(); iter.hasNext();) {
            ICloseable closeable = (ICloseable) iter.next();
            closeable.close();
        }
        fCloseables.clear();
    }

    /**
     * Closes all of the tracked {@link ICloseable}s and if {@link #addCloseable(ICloseable)} is subsequently called
     * the {@link ICloseable} is closed immediately via {@link ICloseable#close()}.
     */
    public synchronized void teardown() {
        // The flag is set after closeAll(), so if a close throws, the tracker is not marked torn
        // down. A later closeAll() can be called again and tracking resumes.
        closeAll();
        fTorndown = true;
    }
    
    /**
     * Returns true if {@link #teardown()} was called, otherwise false.
     * @return true if {@link #teardown()} was called, otherwise false.
     */
    public synchronized boolean isTorndown()
    {
        return fTorndown;
    }
    
    /**
     * Returns the object used for synchronization.
     * @return the object used for synchronization.
     */
    public Object getSynchronizationLock() {
        // The same monitor as the synchronized methods, so callers holding it exclude add,
        // closeAll and teardown.
        return this;
    }
}
