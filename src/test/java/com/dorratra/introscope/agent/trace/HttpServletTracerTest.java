/*
 * Calls HttpServletTracer's private static URL-group setup twice by reflection, first with
 * properties holding one group key and then with an empty property set. After each call it reads
 * the static rule container.
 */
package com.dorratra.introscope.agent.trace;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.urlgroup.URLGroupRuleContainer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class HttpServletTracerTest {

    /** A hot change that removes every URL group key drops the rules read before it. */
    @Test
    public void removingAllUrlGroupKeysDropsTheirRules() throws Exception {
        // The private method is found by its exact parameter types, so changing its signature
        // breaks this lookup.
        Method init = HttpServletTracer.class.getDeclaredMethod("initializeURLGroups", IndexedProperties.class, IModuleFeedbackChannel.class, boolean.class);
        init.setAccessible(true);
        // sRuleContainer is static, so it keeps the rules between the two calls and is read with a
        // null receiver.
        Field rules = HttpServletTracer.class.getDeclaredField("sRuleContainer");
        rules.setAccessible(true);
        IndexedProperties props = new IndexedProperties();
        props.setProperty("introscope.agent.urlgroup.keys", "cart");
        props.setProperty("introscope.agent.urlgroup.group.cart.pathprefix", "/shop/cart");
        props.setProperty("introscope.agent.urlgroup.group.cart.format", "cart");
        // The receiver is null because the method is static, and the feedback channel is passed as
        // null as well.
        init.invoke(null, props, null, true);
        assertEquals(1, ((URLGroupRuleContainer) rules.get(null)).size());

        // A fresh IndexedProperties holds no urlgroup keys, so this call must leave a container
        // with no rules from the first call.
        init.invoke(null, new IndexedProperties(), null, true);
        assertEquals(0, ((URLGroupRuleContainer) rules.get(null)).size());
    }
}
