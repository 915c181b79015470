package com.dorratra.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of observers and applies an ObserverAction to each, in the order they were added.
 * An observer that throws is reported and the others are still told.
 */
public class ObserverTracker
{
    private final IModuleFeedbackChannel fFeedback;
    private final List fObservers = new ArrayList();

    public ObserverTracker(IModuleFeedbackChannel feedback)
    {
        fFeedback = feedback;
    }

    public synchronized void addObserver(Object observer)
    {
        fObservers.add(observer);
    }

    public void forEachObserverDo(ObserverAction action, Object actionArg)
    {
        Object[] observers;
        synchronized (this)
        {
            // Observers are copied under the lock and called outside it, so an action may add
            // observers. Observers added meanwhile are not told in this round, and one added twice
            // is told twice.
            observers = fObservers.toArray();
        }
        for (int i = 0; i < observers.length; i++)
        {
            try
            {
                action.doAction(observers[i], actionArg);
            }
            catch (RuntimeException e)
            {
                // With no feedback channel the failure is dropped. Errors are not caught and end
                // the round.
                if (fFeedback != null)
                {
                    fFeedback.error(e);
                }
            }
        }
    }
}
