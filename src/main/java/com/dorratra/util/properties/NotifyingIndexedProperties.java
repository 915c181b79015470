package com.dorratra.util.properties;

import com.dorratra.util.event.EventPump;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Enumeration;

/**
 * A class that extends the regular IndexedProperties (order retaining properties) object by adding broadcast listener
 * support.  Listeners can register to be notified asynchronously of changes to the properties values.
 * 
 */
public class NotifyingIndexedProperties extends IndexedProperties
{
//	 ---------------------- private instance
	private final PropertyChangeNotifier fNotifier;
	
//	 ---------------------- constructors
	public NotifyingIndexedProperties( IModuleFeedbackChannel moduleFeedbackService, EventPump eventPump )
	{
		super();
		// The handler is an inner class, so rewinds read this same properties object.
		this.fNotifier = new PropertyChangeNotifier( moduleFeedbackService, eventPump, new PropertiesHandler() );
	}

//	 ---------------------- public contract
	public synchronized Object put( Object key, Object value )
	{
		// The notification runs after the value is stored, so a rewind or listener reading the
		// properties sees the new value.
		Object originalValue = super.put( key, value );
		
		// Notified on every put, even when the value is unchanged; the notifier casts key and
		// values to String, so non-String entries fail here after they are stored.
		fNotifier.noticePropertyChange( key, originalValue, value );
		
		return originalValue;
	}
	
	/**
	 * Request to be notified of all new properties asynchronously.  In addition, the client will be given
	 * notification of all of the current properties within the properties (rewind).
	 */
	public synchronized void addBroadcastListenerWithRewind( IPropertyEventListener listener )
	{
		// Synchronizing on this object keeps puts from running while the current keys are
		// enumerated for the rewind.
		fNotifier.addBroadcastListenerWithRewind( listener );
	}

	public synchronized void removeBroadcastListener( IPropertyEventListener listener )
	{
		fNotifier.removeBroadcastListener( listener );
	}
	
	private class PropertiesHandler implements IPropertiesHandler
	{
		@Override public boolean IPropertiesHandler_supportsRewind()
		{
			return true;
		}
		
		@Override public Enumeration IPropertiesHandler_getKeys()
		{
			return propertyNames();
		}
		
		@Override public String IPropertiesHandler_getValue( String key )
		{
			return getProperty( key );
		}
	}

	/**
	 * For serialization.
	 */
	private static final long	serialVersionUID	= 5863825489016378438L;
}
