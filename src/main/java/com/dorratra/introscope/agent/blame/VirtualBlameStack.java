package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;

/**
 * VirtualBlameStack is a dummy BlameStack subclass.
 */
public class VirtualBlameStack extends VirtualStack implements IBoundaryBlameStack
{
    /**
     * Create a stack with a registered agent.
     */
    public VirtualBlameStack(IAgent agent)
    {
        // This class overrides nothing except the boundary propagation call below.
        super(agent);
    }
    /**
     * Static to define stack type
     */
    public static IStackType kStackType = new IStackType(){};

    /**
     * virtual stacks do nothing
     */
    public void setComponentMetricPropagateFlag(String componentName, int mask){};
}
