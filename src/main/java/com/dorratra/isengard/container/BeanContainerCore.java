package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs beans in a post office: {@link #addBean} creates, starts and publishes a bean, and
 * {@link #close()} stops them all in reverse order. The beans share a map of state.
 */
public class BeanContainerCore {
    private final PostOffice fPostOffice;
    /**
     * Guarded by its own lock rather than the container's, so beans can read and write shared
     * state while addBean or close runs.
     */
    private final Map fSharedState = new HashMap();
    private final List fActivators = new ArrayList();

    public BeanContainerCore(PostOffice po) {
        fPostOffice = po;
    }

    public PostOffice getPostOffice() {
        return fPostOffice;
    }

    public IModuleFeedbackChannel getFeedbackChannel() {
        return fPostOffice.getFeedbackChannel();
    }

    public Object getSharedState(Object key) {
        synchronized (fSharedState) {
            return fSharedState.get(key);
        }
    }

    public void setSharedState(Object key, Object value) {
        synchronized (fSharedState) {
            fSharedState.put(key, value);
        }
    }

    /**
     * Creates the bean the descriptor names (or takes the instance it wraps), starts it and
     * registers the message services the descriptor lists.
     */
    public synchronized void addBean(IsengardBeanDescriptor descriptor) throws BeanActivationException {
        // The activator gets its index before it is listed. If activation throws, it is never
        // listed and close does not passivate it.
        BeanActivator activator = new BeanActivator(this, fActivators.size(), descriptor);
        activator.activateBean();
        fActivators.add(activator);
    }

    /** Stops the beans, the last added first, and closes their services and streams. */
    public synchronized void close() {
        // Reverse order stops each bean before the beans that were started ahead of it.
        for (int i = fActivators.size() - 1; i >= 0; i--) {
            ((BeanActivator)fActivators.get(i)).passivateBean();
        }
        // Clearing the list makes a second close do nothing.
        fActivators.clear();
    }
}
