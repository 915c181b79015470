/*
 * Builds java.lang.reflect.Proxy implementations of the feedback channel and localizer interfaces,
 * so tests can capture warnings and compare localized messages as plain key-and-parameter text.
 */
package com.dorratra.util;

import com.dorratra.util.feedback.IApplicationFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * Test doubles: a feedback channel that records its warnings, and a localizer that returns the
 * key followed by its parameters ("Key[a, b]").
 */
public final class RecordingChannels {

    private RecordingChannels() {
    }

    public static IApplicationFeedbackChannel feedback(final List warnings) {
        return (IApplicationFeedbackChannel) proxy(IApplicationFeedbackChannel.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Only calls named warn are recorded, and only their last argument; every other
                // method is accepted and ignored.
                if (method.getName().equals("warn")) {
                    warnings.add(args[args.length - 1]);
                }
                // Boolean methods get false because returning null for a primitive return type
                // makes the proxy call throw; every other method gets null.
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    public static IStringLocalizer localizer() {
        return (IStringLocalizer) proxy(IStringLocalizer.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // The first argument is the key and the rest are parameters, so ("Msg", "a", 1)
                // gives "Msg[a, 1]" and ("Msg") gives "Msg".
                List rest = Arrays.asList(args).subList(1, args.length);
                return rest.isEmpty() ? args[0] : args[0] + rest.toString();
            }
        });
    }

    private static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, handler);
    }
}
