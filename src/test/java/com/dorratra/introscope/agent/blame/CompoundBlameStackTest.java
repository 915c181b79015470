/*
 * Adds four null-stack delegates so the delegate array grows, calls reinitialize, and expects
 * toString to give a single space once every delegate is gone.
 */
package com.dorratra.introscope.agent.blame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CompoundBlameStackTest {

    /** Reinitializing after the delegate array has grown drops every delegate. */
    @Test
    public void reinitializeAfterGrowingDropsAllDelegates() {
        CompoundBlameStack stack = new CompoundBlameStack();
        for (int i = 0; i < 4; i++) {
            stack.addDelegate(NullBlameStack.getInstance());
        }
        stack.reinitialize();
        assertEquals(" ", stack.toString());
    }
}
