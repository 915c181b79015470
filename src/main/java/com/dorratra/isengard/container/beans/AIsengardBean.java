/*
 * Abstract base for container beans: the constructor builds a feedback Module named after the
 * concrete class, and init hands the bean its BeanActivator and descriptor. Nearly every other
 * method forwards to that activator, its stream manager or its post office, so init must run
 * before shared state, services, sinks, streams, pipes or executors are used; until then
 * fBeanActivator is null and those calls throw NullPointerException. Subclasses supply activate,
 * which doStart runs, and may override passivate, checkDependencies, destroy and
 * instanceDataChanged. Service lookups go to MessageServiceFactory with the bean's post office.
 */
package com.dorratra.isengard.container.beans;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.BeanActivator;
import com.dorratra.isengard.container.IBeanStreamManager;
import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.container.UnresolvedDependenciesException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.messageprimitives.sink.ISinkNotification;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.isengard.postoffice.RemoteCallerInfo;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.ALifeCycle;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Map;

/*
 * General lifecycle of a bean:
 * 
 * 1) Creation
 * 2) Initialization
 * 3) checkDependencies
 * 4) Activation
 * 5) Operation
 * 6) Passivation
 * 7) destroy
 */
public abstract class AIsengardBean extends ALifeCycle
        implements IPostOfficeNotification {

    /**
     * Set by init; holds the bean's names and instance data, read and rewritten by
     * updateInstanceData.
     */
    private IsengardBeanDescriptor fBeanDescriptor;

    /**
     * Set by init; the target of almost all delegation below.
     */
    private BeanActivator fBeanActivator;

    /**
     * Created once in the constructor and returned unchanged by getModule.
     */
    private Module fModule;

    public AIsengardBean() {
        super();

        // createModule and createModuleName are overridable and run here, before a subclass's
        // field initializers and constructor body, so an override must not depend on subclass
        // fields.
        fModule = createModule(createModuleName());
    }

    // LifeCycle specifics
    public abstract void activate() throws Exception;

    public void passivate() {
    }

    public void checkDependencies() throws UnresolvedDependenciesException {
    }

    /**
     * Final, so a subclass changes start behavior only through activate.
     */
    final protected void doStart() throws Exception {
        activate();
    }

    /**
     * Final like doStart; stopping always comes down to passivate, which does nothing unless
     * overridden.
     */
    final protected void doStop() throws Exception {
        passivate();
    }

    /**
     * The default answers false for every object; a subclass that holds references overrides it.
     */
    public boolean isReferencingObject(Object o) {
        return false;
    }

    public void destroy() {
    }

    // End LifeCycle specifics

    public final Object getSharedState(Object path) {
        // The activator stores and looks up shared state under the given path; the bean keeps none
        // of it itself.
        return fBeanActivator.getSharedState(path);
    }

    public final void setSharedState(Object path, Object state) {
        fBeanActivator.setSharedState(path, state);
    }

    /**
     * Only assigns the two fields with no validation, so passing null leaves the later delegating
     * calls to fail with NullPointerException.
     */
    public final void init(BeanActivator activator,
            IsengardBeanDescriptor descriptor) {

        fBeanDescriptor = descriptor;
        fBeanActivator = activator;

    }

    /**
     * Swaps the descriptor's instance data and returns the previous value: with old data "a",
     * updateInstanceData("b") leaves "b" in the descriptor, passes "a" to the hook and returns
     * "a".
     */
    public final Object updateInstanceData(Object data) throws IsengardException {
        Object oldData = getBeanDescriptor().getInstanceData();
        getBeanDescriptor().setInstanceData(data);
        // The hook runs after the new data is stored; if it throws, the descriptor keeps the new
        // value and the exception reaches the caller with nothing restored.
        instanceDataChanged(oldData);
        return oldData;
    }

    protected final PostOffice getPostOffice() {
        return fBeanActivator.getPostOffice();
    }

    public void receivePostOfficeNotification() {
        fBeanActivator.receivePostOfficeNotification();
    }

    protected Executor getOrderedAsyncExecutor() {
        return getPostOffice().getOrderedAsyncExecutor();
    }

    protected Executor getUnorderedAsyncExecutor() {
        return getPostOffice().getUnorderedAsyncExecutor();
    }

    protected final IModuleFeedbackChannel getFeedbackChannel() {
        return fBeanActivator.getFeedbackChannel();
    }

    protected Module createModule(String moduleName) {
        CheckParameter.notNull("Module Name", moduleName);
        return new Module(moduleName);
    }

    protected void instanceDataChanged(Object oldData) throws IsengardException {
    }

    /*
     * Message service methods dealing with message sending and receiving
     * objects
     */
    protected final IMessageServiceReference createMessageService2(
            Class serviceInterface, String serviceIdentifier,
            String[] securityGroups) throws EntryAlreadyExistsException,
            InvalidPathException, InvalidIsengardInterface, ConnectionException {

        // Registers the bean itself as the service implementation; the bean must implement
        // IMessageService or this cast throws ClassCastException.
        return createMessageService(new MessageServiceRegistration(
                (IMessageService) this, serviceInterface, serviceIdentifier,
                securityGroups));

    }

    /**
     * Void form of the overload above; the returned reference is dropped.
     */
    protected final void createMessageService(Class serviceInterface,
            String serviceIdentifier, String[] securityGroups)
            throws EntryAlreadyExistsException, InvalidPathException,
            InvalidIsengardInterface, ConnectionException {
        createMessageService2(serviceInterface, serviceIdentifier,
                securityGroups);
    }

    protected final IMessageServiceReference createMessageService2(
            Class serviceInterface, String[] securityGroups)
            throws EntryAlreadyExistsException, InvalidPathException,
            InvalidIsengardInterface, ConnectionException {

        // Same as the first overload but with a null service identifier, matching
        // destroyMessageService(Class), which also passes null.
        return createMessageService(new MessageServiceRegistration(
                (IMessageService) this, serviceInterface, null, securityGroups));

    }

    protected final void createMessageService(Class serviceInterface,
            String[] securityGroups) throws EntryAlreadyExistsException,
            InvalidPathException, InvalidIsengardInterface, ConnectionException {
        createMessageService2(serviceInterface, securityGroups);
    }

    protected final IMessageServiceReference createMessageService2(
            IMessageService serviceInstance, Class serviceInterface,
            String[] securityGroups) throws EntryAlreadyExistsException,
            InvalidPathException, InvalidIsengardInterface, ConnectionException {

        // Here the implementation is the given object, so unlike the two overloads above the bean
        // need not implement IMessageService.
        return createMessageService(new MessageServiceRegistration(
                serviceInstance, serviceInterface, null, securityGroups));

    }

    protected final void createMessageService(IMessageService serviceInstance,
            Class serviceInterface, String[] securityGroups)
            throws EntryAlreadyExistsException, InvalidPathException,
            InvalidIsengardInterface, ConnectionException {

        createMessageService2(serviceInstance, serviceInterface, securityGroups);
    }

    protected final IMessageServiceReference createMessageService(
            MessageServiceRegistration serviceRegistration)
            throws EntryAlreadyExistsException, InvalidPathException,
            InvalidIsengardInterface, ConnectionException {

        // Every registration overload ends here; the activator creates the service and returns its
        // reference.
        return fBeanActivator.createMessageService(serviceRegistration);

    }

    protected final void destroyMessageService(Class serviceInterface,
            String serviceIdentifier) throws InvalidPathException,
            InvalidIsengardInterface, ConnectionException {

        fBeanActivator.destroyMessageService(serviceInterface, serviceIdentifier);
    }

    protected final void destroyMessageService(Class serviceInterface)
            throws InvalidPathException, InvalidIsengardInterface,
            ConnectionException {

        fBeanActivator.destroyMessageService(serviceInterface, null);
    }

    protected final void createGroupedMessageService(Class serviceInterface,
            String service, String[] securityGroups)
            throws EntryAlreadyExistsException, InvalidPathException,
            InvalidIsengardInterface, ConnectionException {

        // Uses the activator's four-argument createMessageService with true as the last argument
        // instead of building a MessageServiceRegistration, and returns no reference.
        fBeanActivator.createMessageService(serviceInterface, service,
                securityGroups, true);

    }

    protected final void createMessageSink(String sinkName, Class sinkInterface,
            String[] sinkTags, ISinkNotification notification)
            throws EntryAlreadyExistsException, InvalidPathException,
            InvalidIsengardInterface, ConnectionException {

        fBeanActivator.createMessageSink(sinkName, sinkInterface, sinkTags,
                notification);

    }

    protected final void createMessageSink(Class sinkInterface, String[] sinkTags)
            throws EntryAlreadyExistsException, InvalidPathException,
            InvalidIsengardInterface, ConnectionException {

        fBeanActivator.createMessageSink(sinkInterface, sinkTags);

    }

    protected final void createRegistrySubscription(String subscriptionName)
            throws QuerySyntaxException, ConnectionException {

        fBeanActivator.createRegistrySubscription(subscriptionName);
    }

    // Module
    protected Module getModule() {
        return fModule;
    }

    // end module

    protected final RemoteCallerInfo getRemoteCallerInfo() {
        // Static lookup on PostOffice, so it does not go through this bean's activator or post
        // office.
        return PostOffice.getRemoteCallerInfo();
    }

    protected final IsengardBeanDescriptor getBeanDescriptor() {
        return fBeanDescriptor;
    }

    /*
     * Stream methods dealing with sending and receiving streams
     */

    protected final IBeanStreamManager getBeanPublisher() {

        // Returns the activator's stream manager, the same object the stream methods below call
        // directly.
        return fBeanActivator.getStreamManager();

    }

    protected final int getSubscriptionCount() {

        return getBeanPublisher().getSubscriptionCount();
    }

    protected final AAsyncMessagePipeEndpoint createMessagePipe(
            Object streamName, Class eventInterface)
            throws InvalidIsengardInterface {
        return fBeanActivator.createMessagePipe(streamName, eventInterface);
    }

    protected final void destroyMessagePipe(Object streamName) {

        fBeanActivator.destroyMessagePipe(streamName);
    }

    protected final void publishToStream(String streamName, Class eventInterface)
            throws EntryAlreadyExistsException, InvalidIsengardInterface,
            ConnectionException {

        fBeanActivator.getStreamManager().createStream(streamName,
                eventInterface);
    }

    protected final void subscribeToStream(String streamName)
            throws EntryNotFoundException, ConnectionException {
        try {
            // Passes false where subscribeToMatchingStreams passes true; the QuerySyntaxException
            // this call declares becomes an unchecked UnexpectedExceptionError, so callers only
            // handle EntryNotFoundException and ConnectionException.
            fBeanActivator.getStreamManager().addSubscription(streamName, false);
        } catch (QuerySyntaxException e) {

            // should never occur
            throw new UnexpectedExceptionError(e);
        }
    }

    protected final void subscribeToMatchingStreams(String rExpression)
            throws QuerySyntaxException, EntryNotFoundException,
            ConnectionException {
        // Unlike subscribeToStream, a QuerySyntaxException from the expression reaches the caller.
        fBeanActivator.getStreamManager().addSubscription(rExpression, true);
    }

    protected final void addSubscription(StreamSpecifier subscription)
            throws ConnectionException {
        fBeanActivator.getStreamManager().addSubscription(subscription);
    }

    protected final void createStream(String streamName, Class streamInterface,
            Map eventProperties)
            throws EntryAlreadyExistsException, ClassNotFoundException,
            InvalidIsengardInterface, ConnectionException {
        fBeanActivator.getStreamManager().createStream(streamName,
                streamInterface, eventProperties);
    }

    protected final void removeSubscription(String stream) {
        fBeanActivator.getStreamManager().removeSubscription(stream);
    }

    protected final void removeStream(String stream) {
        fBeanActivator.getStreamManager().removeStream(stream);
    }

    protected final Object getService(Class serviceInterface,
            MessageServiceInfo serviceInfo) {

        // Each service lookup resolves against this bean's post office; this one is keyed by a
        // MessageServiceInfo, the String overload below by a location.
        return MessageServiceFactory.getService(getPostOffice(),
                serviceInterface, serviceInfo);
    }

    protected final Object getMessageServiceSafe(Class serviceInterface) {

        try {
            // Any Exception, checked or runtime, is rethrown as UnexpectedExceptionError, so
            // callers face no checked exceptions.
            return getMessageService(serviceInterface);
        } catch (Exception e) {
            // We should always find the local service!
            throw new UnexpectedExceptionError(e);
        }
    }

    protected final Object getMessageService(Class serviceInterface)
            throws ConnectionException, ServiceException {

        return MessageServiceFactory.getService(getPostOffice(),
                serviceInterface);
    }

    protected final Object getServiceSafe(Class serviceInterface,
            String serviceLocation) {

        try {
            // Same wrapping as getMessageServiceSafe, for the location-based lookup.
            return getService(serviceInterface, serviceLocation);

        } catch (Exception x) {
            throw new UnexpectedExceptionError(x);
        }
    }

    protected final Object getServiceSafe(Class serviceInterface) {

        // Unlike the other Safe methods, failure handling is left to
        // MessageServiceFactory.getServiceSafe.
        return MessageServiceFactory.getServiceSafe(getPostOffice(),
                serviceInterface);
    }

    protected final Object getService(Class serviceInterface,
            String serviceLocation) throws ConnectionException,
            ServiceException {
        return MessageServiceFactory.getService(getPostOffice(),
                serviceInterface, serviceLocation);
    }

    protected final Object getPublisher() {

        return fBeanActivator.getStreamManager().getPublisher();

    }

    protected final Object getPublisher(String streamName) {

        // Both publisher forms come from the stream manager; this one asks for a single named
        // stream.
        return fBeanActivator.getStreamManager().getPublisher(streamName);

    }

    protected String createModuleName() {
        String moduleName = getClass().getName();
        // Keeps the text after the last dot: "com.x.MyBean" gives "MyBean"; with no package
        // lastIndexOf returns -1, so substring(0) keeps the whole name, and a nested class keeps
        // its "Outer$Inner" form.
        return moduleName.substring(moduleName.lastIndexOf('.') + 1);
    }

    /**
     * Both post office callbacks do nothing here; subclasses override them to react.
     */
    public void postOfficeAdded(PostOfficeSpecifier specifier) {
    }// nothing by default

    public void postOfficeRemoved(PostOfficeSpecifier specifier) {
    }// nothing by default

}
