/*
 * Registers a bean's message service through a BeanContainerCore on the main post office of a
 * listening hub, then calls that service through MessageServiceFactory. Closing the container must
 * make the same lookup fail. The bean's answer is built from the instance data carried by its
 * descriptor, which ties the registration to the answer the call returns.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.thread.DefaultThreadFactory;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class BeanContainerCoreTest {
    /**
     * Looked up by this type together with the name here.
     */
    public interface IGreeting extends IMessageService {
        String greet(String name) throws ConnectionException;
    }

    public static class GreetingBean extends AIsengardBean implements IGreeting {
        /**
         * No setup is needed on activation.
         */
        public void activate() {
        }

        public String greet(String name) {
            // Prefixes the descriptor's instance data: with Hello set, greet("you") gives Hello
            // you.
            return getBeanDescriptor().getInstanceData() + " " + name;
        }
    }

    @Test
    public void beanServicesAreServedWhileTheBeanIsActive() throws Exception {
        PostOfficeHub hub = new PostOfficeHub("Server", new SystemOutFeedbackChannel("test", SeverityLevel.WARN),
                new DefaultThreadFactory(true));
        // Port 0 lets the system pick a free port.
        hub.listen(0);
        PostOffice po = hub.getOrCreatePostOffice(PostOffice.kMainPostOfficeName);
        GreetingBean bean = new GreetingBean();
        IsengardBeanDescriptor descriptor = new IsengardBeanDescriptor(bean);
        descriptor.setInstanceData("Hello");
        descriptor.setMessageServices(new MessageServiceRegistration[] {
            new MessageServiceRegistration(bean, IGreeting.class, "here", null)});
        BeanContainerCore container = new BeanContainerCore(po);
        container.addBean(descriptor);
        // Adding the bean is enough to make the service reachable through the post office.
        assertEquals("Hello you", ((IGreeting)MessageServiceFactory.getService(po, IGreeting.class, "here")).greet("you"));
        container.close();
        try {
            MessageServiceFactory.getService(po, IGreeting.class, "here");
            fail();
        } catch (ServiceNotFoundException e) {
            // unregistered on passivation
        } finally {
            // Only the steps from the second lookup on are covered here, so the hub is closed
            // whether that lookup fails or not.
            hub.close();
        }
    }
}
