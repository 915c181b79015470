/*
 * Holds a listener and an event fixed at construction; each run() call passes that same event to
 * the listener's rewound method.
 */
package com.dorratra.util.event;

/**
 * Runnable for rewinding a rewindable listener.
 */
class RewindRunnable implements Runnable
{
	private final IRewindableListener fTrackableListener;
	private final AListenerEvent fRewindEvent;

	public RewindRunnable(IRewindableListener trackableListener, AListenerEvent rewindEvent)
	{
		fTrackableListener = trackableListener;
		fRewindEvent = rewindEvent;
	}

	public void run()
	{
		fTrackableListener.rewound(fRewindEvent);
	}
}
