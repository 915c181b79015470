/*
 * Queues property-change notifications on an executor so listeners hear about changes off the
 * caller's thread. Each change becomes a one-event array sent to a copy of the listener list.
 * Listener additions and removals go through the same executor, so they are ordered with the
 * queued notifications. A new listener first gets a rewind of all current keys and values from the
 * handler. Keys and values must be Strings, or the casts throw.
 */
package com.dorratra.util.properties;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.util.event.AListenerClosureRunnable;
import com.dorratra.util.event.AddToCollectionRunnable;
import com.dorratra.util.event.IListenerClosure;
import com.dorratra.util.event.RemoveFromCollectionRunnable;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;
import java.util.Vector;

/**
 * Helper class for broadcasting and notifying property changes.
 */
public class PropertyChangeNotifier
{
//	 ---------------------- private instance
    private final Executor              fExecutor;
	/**
	 * Registered listeners; only tasks run on the executor change this list.
	 */
	private final Vector              fListeners;
	private final IPropertiesHandler        fHandler;
	
//	 ---------------------- constructors
	public PropertyChangeNotifier( IModuleFeedbackChannel moduleFeedbackService, Executor eventPump, IPropertiesHandler handler )
	{
		super();
		this.fExecutor       = eventPump;
		this.fListeners      = new Vector();
		this.fHandler        = handler;
	}
	
//	 ---------------------- public contract
	public synchronized void noticePropertyChange( Object key, Object originalValue, Object value )
	{
		broadcastNotifyNewPropertyValue( (String)key, (String)originalValue, (String)value, false );
	}
	
	public synchronized void noticeIndexedPropertyChange( Object key, Object originalValue, Object value )
	{
		broadcastNotifyNewPropertyValue( (String)key, (String)originalValue, (String)value, true );
	}
	
	/**
	 * Request to be notified of all new properties asynchronously.  In addition, the client will be given
	 * notification of all of the current properties within the properties (rewind).
	 */
	public synchronized void addBroadcastListenerWithRewind( IPropertyEventListener listener )
	{
		// Rewind is queued before the add, so with an executor that runs tasks in order the
		// listener sees the current values before any change broadcast.
		this.propertiesRewind( listener );
		this.execute( new AddToCollectionRunnable( this.fListeners, listener ) );
	}

	public synchronized void removeBroadcastListener( IPropertyEventListener listener )
	{
		this.execute( new RemoveFromCollectionRunnable( this.fListeners, listener ) );
	}
	
//	 ---------------------- helpers
	private void execute( Runnable runnable )
	{
		try
		{
			this.fExecutor.execute( runnable );
		}
		catch( InterruptedException e )
		{
			// An InterruptedException from the executor is rethrown as an unchecked error, so
			// callers need not declare it.
			throw new UnexpectedExceptionError( e );
		}
	}
	
	private IListenerClosure getNotifyNewPropertyValueClosure( String key, String originalValue, String value, boolean indexed )
	{
		final PropertyEvent newValueEvent = this.getNewPropertyValueEvent( key, originalValue, value, indexed );
		return new IListenerClosure()
		{
			public void execute( EventListener listener )
			{
				((IPropertyEventListener)listener).preferenceValuesChanged( new PropertyEvent[]{ newValueEvent } );
			}
		};
	}
	
	private IPropertyEventListener[] getListenerSnapshot()
	{
		// Vector.toArray copies under the vector's own lock, so notifying can go on while
		// listeners are added or removed.
		return (IPropertyEventListener[]) this.fListeners.toArray( new IPropertyEventListener[0] );
	}
	
	private void broadcastNotifyNewPropertyValue( String key, String originalValue, String value, boolean indexed )
	{
		// The event is created now, while the listener array comes from getEventListeners, which
		// copies the vector whenever the runnable calls it.
		execute( new AListenerClosureRunnable( this.getNotifyNewPropertyValueClosure( key, originalValue, value, indexed ) )
		{
			protected EventListener[] getEventListeners()
			{
				return PropertyChangeNotifier.this.getListenerSnapshot();
			}
		} );
	}
	
	private PropertyEvent getNewPropertyValueEvent( String key, String originalValue, String value, boolean indexed )
	{
		final PropertyEvent newValueEvent = new PropertyEvent( 110001, key, originalValue, value, indexed );
		return newValueEvent;
	}
	
	private void propertiesRewind( final IPropertyEventListener listener )
	{
		// A handler without rewind support gives a new listener no initial values.
		if ( !this.fHandler.IPropertiesHandler_supportsRewind() )
		{
			return;
		}
		
		final List events = new ArrayList();
		final Enumeration keys = this.fHandler.IPropertiesHandler_getKeys();
		
		while ( keys.hasMoreElements() )
		{
			final String currentKey = (String)keys.nextElement();
			// Each current entry becomes an event with a null original value and is not marked
			// indexed.
			events.add( this.getNewPropertyValueEvent( currentKey, null, this.fHandler.IPropertiesHandler_getValue( currentKey ), false ) );
		}
		
		this.execute
		(
			new Runnable()		
			{
				public void run()
				{
					// All current values arrive together in one array, unlike change broadcasts,
					// which carry one event each; with no keys the listener gets an empty array.
					listener.preferenceValuesChanged( (PropertyEvent[])events.toArray( new PropertyEvent[]{} ) );
				}
			}
		);
	}
}
