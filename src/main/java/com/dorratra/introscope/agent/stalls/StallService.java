/*
 * Starts stall detection only when the enable property is true and the component tracer reports
 * old mode: it reads the threshold and resolution in seconds, starts the shared StallSweeper
 * heartbeat at the resolution, and registers a StallFeatureFactory built with the threshold. A
 * nested listener reacts to configuration changes, but only after a successful start. A changed
 * threshold swaps the registered factory for a new one, and a changed resolution resets the
 * sweeper's heartbeat period. The agent and factory sit in static fields so the static listener
 * class can reach them.
 */
package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Map;

public class StallService extends ASimpleService
{
    //Configurable settings
    public static final String StallThresholdKey = "introscope.agent.stalls.thresholdseconds";
    public static final int DefaultStallThresholdInSeconds = 30;
    public static final String StallResolutionKey = "introscope.agent.stalls.resolutionseconds";
    public static final int DefaultStallResolutionInSeconds = 10;
    public static final String StallEnableKey = "introscope.agent.stalls.enable";
    
    //private
    private static IAgent fAgent; //static
    private static StallFeatureFactory fStallFeatureFactory;
    private int fStallThreshold;
    private int fStallResolution;
    /**
     * Set only at the end of an enabled start, so the listener leaves a disabled service disabled.
     */
    private boolean fHasServiceStarted = false;
    private IConfigurationListener fListener;
    
    public StallService()
    {
        super("Stall Service");
    }
    
    protected void doStartService(IAgent agent, Map parameters) throws Exception
    {
        fAgent = agent;
        fListener = new StallConfigurationListener(this);
        // The listener is added even when the feature turns out disabled; its started check keeps
        // it inert then.
        agent.addConfigurationListener(fListener);
        
        boolean enableFeature = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(StallEnableKey, true, agent
            .IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        //only start up the stall service if enabled, and the agent is in old mode
        if (enableFeature && agent.IAgent_getComponentTracer().isAgentOldMode())
        {
            //get stall threshold
            fStallThreshold = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(StallThresholdKey,
                DefaultStallThresholdInSeconds, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
            
            //get stall resolution
            fStallResolution = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(StallResolutionKey,
                DefaultStallResolutionInSeconds, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
            
            // Resolution goes to the sweeper in milliseconds (10 seconds becomes 10000); a second
            // initialization only logs an error and keeps the first heartbeat.
            StallSweeper.initializeInstance(agent, fStallResolution * 1000);
            
            agent.IAgent_getModuleFeedback().info(
                "Stall event service: stall threshold of " + fStallThreshold + " seconds");
            agent.IAgent_getModuleFeedback().info("Stall event service: resolution of " + fStallResolution + " seconds");
            
            IBlameStackFeatureAdministrator admin = agent.getBlameStackFeatureAdministrator();
            // The factory takes seconds and does its own conversion to milliseconds.
            fStallFeatureFactory = new StallFeatureFactory(fStallThreshold);
            admin.addFeatureFactory(fStallFeatureFactory);
            
            agent.IAgent_getModuleFeedback().info("Started Stall Service");
            fHasServiceStarted = true;
        }
    }
    
    /**
     * Listens for changes in the dynamic config of the Stall Service
     */
    private static class StallConfigurationListener implements IConfigurationListener
    {
        StallService parent;
    
        public StallConfigurationListener(StallService parent)
        {
            this.parent = parent;
        }
        
        public void onChange(IndexedProperties props)
        {
            if (parent.fHasServiceStarted)
            {
                int stallThreshold = props.safeGetPositiveIntProperty(StallService.StallThresholdKey,
                    DefaultStallThresholdInSeconds, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
                
                // Features already built keep the threshold they were constructed with; only
                // features made by the new factory use the new value.
                if (stallThreshold != parent.fStallThreshold)
                {
                    //Replace factory....
                    IBlameStackFeatureAdministrator admin = fAgent.getBlameStackFeatureAdministrator();
                    // Removal must name the instance currently registered, so the static field is
                    // replaced only after this call.
                    admin.removeFeatureFactory(fStallFeatureFactory);
                    fStallFeatureFactory = new StallFeatureFactory(stallThreshold);        
                    admin.addFeatureFactory(fStallFeatureFactory); 
                    
                    fAgent.IAgent_getModuleFeedback().info(
                        "Stall event service has updated stall threshold to " + stallThreshold + " seconds");
                    
                    // Saving the value stops later onChange calls from swapping the factory again
                    // for the same setting.
                    parent.fStallThreshold = stallThreshold;
                }
                
                int stallResolution = props.safeGetPositiveIntProperty(StallService.StallResolutionKey,
                    DefaultStallResolutionInSeconds, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
                
                if (stallResolution != parent.fStallResolution)
                {
                    // Only updates the period of the existing heartbeat behavior; if none was
                    // registered, nothing changes.
                    StallSweeper.reInitializeInstance(fAgent, stallResolution * 1000);
                    fAgent.IAgent_getModuleFeedback().info(
                        "Stall event service has updated resolution to " + stallResolution + " seconds");
                    
                    parent.fStallResolution = stallResolution;
                }
            }
        }
    }
}
