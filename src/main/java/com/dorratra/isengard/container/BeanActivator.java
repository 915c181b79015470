/*
 * Creates one bean instance from its descriptor and owns the messaging resources opened through
 * this activator: message services, sinks, pipes, stream subscriptions and a stream publisher. The
 * constructor picks the post office, builds the bean and calls its init with this activator. The
 * public create and add methods register a resource and record it in one of the collections kept
 * here. activateBean validates and starts the bean, then registers the services listed in the
 * descriptor. passivateBean stops the bean and closes everything recorded, via
 * stopServicesAndSubscriptions. Stream handling is reached through the inner StreamManager, and
 * service handles through MessageServiceReference.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.container.beans.IStreamNotification;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.pipe.IMessagePipeData;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.messageprimitives.sink.ISinkNotification;
import com.dorratra.isengard.messageprimitives.sink.RegisteredMessageSink;
import com.dorratra.isengard.messageprimitives.stream.IMessageStream;
import com.dorratra.isengard.messageprimitives.stream.MessageStreamSubscriber;
import com.dorratra.isengard.messageprimitives.stream.RegisteredMessageStreamSubscriber;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates the activation of a single Bean instance.
 * <p>
 */
public class BeanActivator {
	/**
	 * Module tag used for all trace and debug output of this class.
	 */
	private static Module sModule = new Module("BeanActivator");

	//////////////////////////////////////////////////////////////////
	//
	// ivars
	//
	//////////////////////////////////////////////////////////////////
    private PostOffice fPostOffice;
    private AIsengardBean fBean;
    private final IsengardBeanDescriptor fDescriptor;

    private final BeanContainerCore fCore;

    private final BeanPublisher fPublisher;

	/**
	 * Keyed by query string; each value follows every stream matching that query.
	 */
	private final Map fDynamicSubscriptions;
	/**
	 * Holds two kinds of entries: String keys map to RegisteredMessageStreamSubscriber (named
	 * subscriptions), StreamSpecifier keys map to MessageStreamSubscriber (direct stream
	 * subscriptions).
	 */
	private final Map fStaticSubscriptions;

	/**
	 * Every service registered through this activator, closed on passivation or on a failed
	 * activation.
	 */
	private final Set fMessageServices;
	private final Set fMessageSinks;
    private final Set fRegistrySubscriptions;
    /**
     * Keyed by the caller's key so destroyMessagePipe can find and close a single pipe.
     */
    private final HashMap fMessagePipes;

    int fStartupOrder;
	//////////////////////////////////////////////////////////////////
	//
	// Ctroes
	//
	//////////////////////////////////////////////////////////////////
    /**
     * Construct a BeanActivator, this will create the bean instance.
     * @param core the BeanContainerCore
     * @param startupOrder hint for the activation / passification order
     * @param descriptor a IsengardBeanDescriptor instance describing the bean.
     * @throws BeanActivationException if the bean instance could not be created
     */
    BeanActivator(final BeanContainerCore core, final int startupOrder, final IsengardBeanDescriptor descriptor) throws BeanActivationException  {
        fDescriptor = descriptor;
        fCore = core;
		fStartupOrder = startupOrder;
		final String postOfficeName = fDescriptor.getPostOfficeName();

		// With no post office name the bean shares the container's post office; otherwise it gets
		// the named one from the hub, which creates it if absent.
		if (postOfficeName == null)	{
			fPostOffice = fCore.getPostOffice();
		} else {
			fPostOffice = fCore.getPostOffice().getPostOfficeHub().getOrCreatePostOffice(postOfficeName);
		}
        fDynamicSubscriptions = new HashMap();
		fStaticSubscriptions = new HashMap();
        fMessageServices = new HashSet();
        fMessageSinks = new HashSet();
        fRegistrySubscriptions = new HashSet();
        fMessagePipes = new HashMap();
		// The publisher is bound to the post office chosen above, so streams the bean creates live
		// there.
		fPublisher = new BeanPublisher(fPostOffice);
        // Runs last so that every collection and the publisher already exist when the bean's init
        // receives this activator.
        createBean();
    }

    //////////////////////////////////////////////////////////////////
	//
	// utils
	//
	//////////////////////////////////////////////////////////////////
	public AIsengardBean getBean() {
		return fBean;
	}

    private String getBeanClass() {
        return fDescriptor.getBeanClassName();
    }

    public PostOffice getPostOffice() {
		return fPostOffice;
	}

	public IModuleFeedbackChannel getFeedbackChannel() {
        return fCore.getFeedbackChannel();
    }

    private ClassLoader getClassLoader() {
    	// Bean classes are loaded through the hub's default class loader of the bean's own post
    	// office.
    	return getPostOffice().getPostOfficeHub().getDefaultClassloader();
    }

    BeanContainerCore getCore() {
        return fCore;
    }

    IsengardBeanDescriptor getBeanDescriptor() {
    	return fDescriptor;
    }

    private void createBean() throws BeanActivationException {
        try {
            getFeedbackChannel().trace(sModule, new StringBuffer("Activating bean:").append(
                    fDescriptor.getInstanceName()).toString());
            // The descriptor instantiates the class; the result is checked below rather than cast
            // blindly.
            final Object preBean = fDescriptor.createBean(getClassLoader());
            if (!(preBean instanceof AIsengardBean)) {
                // Raised inside the try so it reaches the generic catch and is wrapped in a
                // BeanActivationException.
                throw new InstantiationException("Bean class not implementation of IsengardBean");
            }
            fBean = (AIsengardBean) preBean;
            fBean.init(this, fDescriptor);
        } catch (final RuntimeException e) {
            // Unchecked exceptions pass through unwrapped; only checked ones such as
            // InstantiationException are wrapped with the descriptor.
            throw e;
        } catch (final Exception e) {
            throw new BeanActivationException(fDescriptor, e);
        }
    }

	//////////////////////////////////////////////////////////////////
	//
	// Proxy code:
	//
	//////////////////////////////////////////////////////////////////
    public IBeanStreamManager getStreamManager() {
    	// Each call returns a new lightweight view; every instance delegates to this activator, so
    	// they all see the same subscriptions and publisher.
    	return new StreamManager();
    }

    public AAsyncMessagePipeEndpoint createMessagePipe(final Object key, final Class interfaceClass) throws InvalidIsengardInterface {
    	// The bean itself must implement IMessagePipeData, or the cast throws ClassCastException
    	// before anything is recorded.
    	AAsyncMessagePipeEndpoint pipe = new AAsyncMessagePipeEndpoint(fPostOffice, interfaceClass, (IMessagePipeData)fBean);
    	// Reusing a key replaces the map entry for that key.
    	fMessagePipes.put(key, pipe);
    	return pipe;
    }

    public void destroyMessagePipe(final Object key) {
    	AAsyncMessagePipeEndpoint pipe = (AAsyncMessagePipeEndpoint)fMessagePipes.remove(key);
    	if (pipe != null) {
    		pipe.close();
    	}
    }

	public IMessageServiceReference createMessageService(final Class interfaceClass, final String serviceName, final String[] securityGroups, final boolean isGrouped) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
		RegisteredMessageService bms;
		bms = new RegisteredMessageService(fPostOffice);
		// A null group array opens the service to every group; an array, even an empty one, is
		// applied as given.
		if (securityGroups == null) {
			bms.allowAllGroupsToAccess();
		} else {
			bms.setGroupAccess(securityGroups);
		}
		bms.setGrouped(isGrouped);
		// The bean itself is the handler, so it must implement IMessageService.
		bms.registerService(interfaceClass, serviceName, (IMessageService)fBean);
		fMessageServices.add(bms);
		return new MessageServiceReference(bms);
	}
    public IMessageServiceReference createMessageService(final Class interfaceClass, final String[] securityGroups, final boolean isGrouped) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
        // Uses the bean as handler and delegates to the handler overload, which registers with a
        // null location.
        return createMessageService((IMessageService)fBean, interfaceClass, securityGroups, isGrouped);
    }

    public IMessageServiceReference createMessageService(final MessageServiceRegistration registration) throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException {
        RegisteredMessageService bms;
        bms = new RegisteredMessageService(fPostOffice);
        // Registration happens before the service is recorded, so a service whose registration
        // throws is never tracked or closed here.
        bms.registerMessageService(registration);
        fMessageServices.add(bms);
        return new MessageServiceReference(bms);
    }

	public IMessageServiceReference createMessageService(final IMessageService handler, final Class interfaceClass, final String[] securityGroups, final boolean isGrouped) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
        return createMessageService(new MessageServiceRegistration(handler, interfaceClass, null, securityGroups, isGrouped));
	}

    public void destroyMessageService(final Class interfaceClass, final String location) throws InvalidPathException, InvalidIsengardInterface, ConnectionException {
        // The name is derived the same way registration derives it, so a service matches only if
        // it was registered with the same interface and location.
        final String serviceName = RegisteredMessageService.getServiceName(interfaceClass, location);
        RegisteredMessageService service = null;
        for (final Iterator it = fMessageServices.iterator(); it.hasNext();) {
            final RegisteredMessageService s = (RegisteredMessageService) it.next();
            if (s.getServiceInfo().getServiceName().equals(serviceName)) {
                service = s;
                break;
            }
        }
        // No match is a no-op; otherwise only the first matching service is removed and closed.
        if (service != null) {
            fMessageServices.remove(service);
            service.close();
        }
    }

    public void createMessageSink(final String sinkName, final Class interfaceClass, final String[] securityGroups, final ISinkNotification notification) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
        RegisteredMessageSink bms;
        // The caller supplies the notification target instead of the bean.
        bms = new RegisteredMessageSink(fPostOffice, interfaceClass, sinkName, notification);
        if (securityGroups == null) {
            bms.allowAllGroupsToAccess();
        } else {
            bms.setGroupAccess(securityGroups);
        }
        fMessageSinks.add(bms);
    }

    public void createMessageSink(final Class interfaceClass, final String[] securityGroups) throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
        RegisteredMessageSink bms;
        // Here the bean itself receives sink notifications, so it must implement
        // ISinkNotification.
        bms = new RegisteredMessageSink(fPostOffice, interfaceClass, (ISinkNotification)fBean);
        if (securityGroups == null) {
            bms.allowAllGroupsToAccess();
        } else {
            bms.setGroupAccess(securityGroups);
        }
        fMessageSinks.add(bms);
    }

    public void createRegistrySubscription(final String subscriptionName) throws QuerySyntaxException, ConnectionException {
        fRegistrySubscriptions.add(new BeanStreamSubscription(fPostOffice, subscriptionName, this));
    }

    void activateBean() throws BeanActivationException {
        // Dependencies are checked before anything is started or registered.
        fBean.checkDependencies();
        final MessageServiceRegistration[] messageServices = getBeanDescriptor().getMessageServices();
        for (int i = 0; i < messageServices.length; i++) {
            // Every service listed in the descriptor must be implemented by the bean; a single
            // mismatch aborts activation before start, with a ClassCastException naming both
            // classes as cause.
            if (!messageServices[i].getInterfaceClass().isInstance(fBean)) {

                throw new BeanActivationException(fDescriptor, new ClassCastException(new StringBuffer()
                        .append(fBean.getClass().getName()).append(" does not implement ").append(
                                messageServices[i].getInterfaceClass().getName()).toString()));
            }
        }

    	try {
            // With no registrations listed, the loops do nothing and activation reduces to start
            // plus publisher activation.
            fBean.start();
            try {
                for (int i = 0; i < messageServices.length; i++) {
                    createMessageService(messageServices[i]);
                }
    		} catch (final Exception e) {
    			try {
    				// If service registration fails after a successful start, the bean is stopped;
    				// a failure while stopping is only logged so the original exception still
    				// propagates.
    				fBean.stop();
    			} catch (final Throwable t) {
    				getFeedbackChannel().error(t.toString());
    			}
    			throw e;
    		}
    	} catch (final Exception t) {
    		// Closes any services already registered before the failure, whether start or a later
    		// registration threw, then wraps the cause.
    		stopServicesAndSubscriptions();
    		throw new BeanActivationException(fDescriptor, t);
    	}
    	// Reached only when start and all registrations succeeded.
    	fPublisher.activate();
    }

    private void addSubscription(final String subName, final boolean dynamic) throws QuerySyntaxException, EntryNotFoundException, ConnectionException {
    	if (dynamic) {
			if (getFeedbackChannel().isTraceEnabled(sModule)) {
				getFeedbackChannel().trace(sModule, new StringBuffer("Registering:").append(getInstanceName()).append(" for ").append(subName).toString());
			}
			DynamicBeanSubscription sub = null;
			// The same bean object serves as stream handler and as bean, so it must implement
			// IMessageStream.
			sub = new DynamicBeanSubscription(getPostOffice(), (IMessageStream)this.fBean, this.fBean, subName);
			fDynamicSubscriptions.put(subName, sub);
    	} else {
    		// Static subscriptions bind once to the named stream and are stored under the same
    		// name removeSubscription(String) looks up.
    		final RegisteredMessageStreamSubscriber sub = new RegisteredMessageStreamSubscriber(fPostOffice);
    		sub.subscribeTo(subName, (IMessageStream)this.fBean);
    		fStaticSubscriptions.put(subName, sub);
    	}
    }

    public void addSubscription(final StreamSpecifier stream) throws ConnectionException {
		MessageStreamSubscriber minimalsub = new MessageStreamSubscriber(fPostOffice);
		minimalsub.subscribeTo(stream.getStreamAddress(), (IMessageStream)this.fBean);
		// Keyed by the specifier itself, separate from the name-keyed entries added above.
		fStaticSubscriptions.put(stream, minimalsub);
    }

	public void removeSubscription(final StreamSpecifier stream) {
		MessageStreamSubscriber sub = (MessageStreamSubscriber)fStaticSubscriptions.remove(stream);
		if (sub != null) {
			sub.close();
		}
	}

    private void removeSubscription(final String subName) {
    	// Static entries are checked first; only if none exists under that name is a dynamic
    	// subscription closed.
    	final RegisteredMessageStreamSubscriber sub = (RegisteredMessageStreamSubscriber)fStaticSubscriptions.remove(subName);
    	if (sub != null) {
    		sub.close();
    	} else {
    		final DynamicBeanSubscription dyn = (DynamicBeanSubscription)fDynamicSubscriptions.remove(subName);
    		if (dyn != null) {
    			dyn.close();
    		}
    	}
    }

	/** @return the bean's instance name */
	String getInstanceName() {
        return fDescriptor.getInstanceName();
    }

	public void newStreamAvailable(final StreamSpecifier stream, final RegistryEntry properties) {
		// Beans not implementing IStreamNotification silently ignore stream changes.
		if (fBean instanceof IStreamNotification) {
			((IStreamNotification)fBean).streamAvailable(stream, properties);
		}
	}

	public void streamWentAway(final StreamSpecifier stream, final RegistryEntry properties) {
		if (fBean instanceof IStreamNotification) {
			((IStreamNotification)fBean).streamWentAway(stream, properties);
		}
	}

    void passivateBean() {
        final boolean debug = getFeedbackChannel().isDebugEnabled(sModule);
        if (debug) {
            getFeedbackChannel().debug(sModule, new StringBuffer("passivating bean:").append(getInstanceName()).toString());
        }
        try {
            // A failing stop is logged and does not prevent the cleanup below.
            fBean.stop();
        } catch (final Throwable t) {
            getFeedbackChannel().error(new StringBuffer().append(
                            "Caught Exception while passivating bean ").append(fBean).toString());
            getFeedbackChannel().verbose(t);
        }
        stopServicesAndSubscriptions();
        // After passivation getBean returns null.
        fBean = null;
    }

	private void stopServicesAndSubscriptions() {
		Iterator it;
        final boolean debug = getFeedbackChannel().isDebugEnabled(sModule);
		// stop all subscriptions
		for (it = fDynamicSubscriptions.values().iterator(); it.hasNext();) {
			final DynamicBeanSubscription sub = (DynamicBeanSubscription)it.next();
			sub.close();
		}
		fDynamicSubscriptions.clear();
		for (it = fStaticSubscriptions.values().iterator(); it.hasNext();) {
			final MessageStreamSubscriber sub = (MessageStreamSubscriber)it.next();
			sub.close();
		}
		fStaticSubscriptions.clear();
        for (it = fRegistrySubscriptions.iterator(); it.hasNext();) {
            final BeanStreamSubscription sub = (BeanStreamSubscription) it.next();
            sub.close();
        }
        fRegistrySubscriptions.clear();

        // shutdown/close all services.
        for (it = fMessageServices.iterator(); it.hasNext();) {
            final RegisteredMessageService service = (RegisteredMessageService) it.next();

            if (debug) {
                getFeedbackChannel().debug(sModule,
                        new StringBuffer("closing service: ").append(service.toString()).toString());
            }
            service.close();
        }
        fMessageServices.clear();

        //Shutdown all message sinks
        for (it = fMessageSinks.iterator(); it.hasNext();) {
            final RegisteredMessageSink sink= (RegisteredMessageSink) it.next();

            if (debug) {
                getFeedbackChannel().debug(sModule,
                        new StringBuffer("closing sink: ").append(sink.toString()).toString());
            }
            sink.close();
        }
        fMessageSinks.clear();

        //Shutdown all message pipes
        for (it = fMessagePipes.values().iterator(); it.hasNext();) {
            final AAsyncMessagePipeEndpoint pipe = (AAsyncMessagePipeEndpoint) it.next();

            if (debug) {
                getFeedbackChannel().debug(sModule,
                        new StringBuffer("closing pipe: ").append(pipe.toString()).toString());
            }
            pipe.close();
        }
        fMessagePipes.clear();

        fPublisher.deactivate();
	}

	public Object getSharedState(final Object key) {
		// The state lives in the container core rather than in this activator.
		return fCore.getSharedState(key);
	}

	public void setSharedState(final Object key, final Object value) {
		fCore.setSharedState(key, value);
	}

	public void receivePostOfficeNotification() {
		// Registers the bean itself, not this activator, for post office notifications.
		fPostOffice.addPostOfficeNotification(fBean);
	}

	/**
	 * Thin adapter exposing this activator's stream operations through IBeanStreamManager.
	 */
	private class StreamManager implements IBeanStreamManager {
		public StreamManager() {
		}
		public int getSubscriptionCount() {
			return fPublisher.getSubscriptionCount();
		}
		public void addSubscription(final String stream, final boolean dynamic) throws QuerySyntaxException, EntryNotFoundException, ConnectionException {
			BeanActivator.this.addSubscription(stream, dynamic);
		}
		public void removeSubscription(final String stream) {
			BeanActivator.this.removeSubscription(stream);
		}

		public void createStream(final String stream, final Class clazz) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {
			fPublisher.createStream(stream, clazz);
		}
		public void createStream(final String stream, final Class clazz, final Map properties) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {
			fPublisher.createStream(stream, clazz, properties);
		}
		public void removeStream(final String stream) {
			fPublisher.removeStream(stream);
		}

		public Object getPublisher() {
			return fPublisher.getPublisher();
		}

		public Object getPublisher(final String name) {
			return fPublisher.getPublisher(name);
		}

		public void addSubscription(final StreamSpecifier stream) throws ConnectionException {
			BeanActivator.this.addSubscription(stream);
		}
		public void removeSubscription(final StreamSpecifier stream) {
			BeanActivator.this.removeSubscription(stream);
		}
	}

	/**
	 * Handle returned to callers so they can unregister one service on their own.
	 */
	private class MessageServiceReference implements IMessageServiceReference {
		private RegisteredMessageService fRegisteredMessageService;
		public MessageServiceReference(final RegisteredMessageService bms) {
			this.fRegisteredMessageService = bms;
		}
		public void unregister() {
			// Removal from the set first keeps passivation from closing the same service again.
			fMessageServices.remove(fRegisteredMessageService);
			fRegisteredMessageService.close();
		}
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
    	return new StringBuffer("BeanActivator[").append(fDescriptor).append("]").toString();
    }
}
