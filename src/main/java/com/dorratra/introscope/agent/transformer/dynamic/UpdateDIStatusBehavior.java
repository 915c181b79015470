/*
 * Command that tracks the dynamic instrumentation status code from the transformer and reports it
 * to the agent bridge service. checkExecuteCondition decides whether to act, executeOnAgent and
 * executeOnAgentWhenRegistered refresh the stored code fCode, and brodcastToAgentBridgeService
 * sends that stored code. A broadcast therefore carries whatever value the last execute step
 * saved. Registration and unregistration reset fCode to its no-status marker.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.AbstractTimestampedCommand;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.Module;

public class UpdateDIStatusBehavior extends AbstractTimestampedCommand
{
    private IDynamicInstrumentationTransformer fTransformer;
    
    
    /**
     * Integer.MAX_VALUE marks that no status has been taken yet.
     */
    private int fCode = Integer.MAX_VALUE;
    
    /**
     * Serves as both the feedback module name and the value of getName, so log output and the
     * command name share one string.
     */
    private static final String kDIStatusCheckedBehaviorName = "DIStatusCheckBehavior";
    private static final Module kModule = 
        new Module(kDIStatusCheckedBehaviorName);
    
    public UpdateDIStatusBehavior(IAgent container, IDynamicInstrumentationTransformer _fTransformer)
    {
        super(container);
        this.fTransformer = _fTransformer;
    }

    protected void brodcastToAgentBridgeService(IAgentBridgeService service)throws ConnectionException
    {
        // Sends the stored fCode rather than a fresh status, so it reports the value saved by the
        // preceding execute step.
        service.handleClientDynamicStatusChanged(fCode);
        if (this.getFeedback().isDebugEnabled(kModule))
        this.getFeedback().debug(kModule, "Success in broadcasting DI status: " + fCode);
    }

    protected boolean checkExecuteCondition()
    {
        try 
        {
            boolean forceBroadcast = fTransformer.getDynamicInstrumentationService().isForcedBroadcast();
            // Passes false here, while both execute methods pass true; a negative status or a
            // pending forced broadcast makes the condition hold.
            int newStatus = fTransformer.getDynamicInstrumentationStatusCode(false);
            boolean result = newStatus < 0 || forceBroadcast;
            if (this.getFeedback().isTraceEnabled(kModule))
                this.getFeedback().trace(kModule, "check if checking status: " + result 
                    + "; new status = " + newStatus + "; forceBroadcast = " + forceBroadcast); 
            if (forceBroadcast)
            {
                fTransformer.getDynamicInstrumentationService().forceBroadcast();
            }
            return result;
        } 
        catch (Exception e)
        {
            if (this.getFeedback().isTraceEnabled(kModule))
            this.getFeedback().trace(kModule, "Exception when checking the DI status", e);
            // Any exception during the check counts as no reason to execute, so a failure never
            // propagates out of checkExecuteCondition.
            return false;
        }         
    }

    protected boolean executeOnAgent(IAgent agent)
    {
        int newCode = fTransformer.getDynamicInstrumentationStatusCode(true);
        boolean forceBroadcast = fTransformer.getDynamicInstrumentationService().isForcedBroadcast();
        if (this.getFeedback().isTraceEnabled(kModule))
            this.getFeedback().trace(kModule, "new status: " + newCode + "; old status: " + fCode 
            + "; Force broadcasting: " + forceBroadcast); 
        
        // Example: after registration fCode is Integer.MAX_VALUE, so a new code of 3 differs;
        // fCode becomes 3 and true is returned. A second call that again reads 3 with no forced
        // broadcast returns false and leaves fCode alone.
        if (newCode != fCode || forceBroadcast)
        {
            fCode = newCode;
            return true;
        }
        else
        {
            return false;
        }
    }   

    protected boolean executeOnAgentWhenRegistered(IAgent agent)
    {
        int newStatus = fTransformer.getDynamicInstrumentationStatusCode(true);
        // Only a non-negative status is stored on registration; a negative one leaves fCode
        // unchanged and returns false.
        if (newStatus >= 0)
        {
            fCode = newStatus;
            return true;
        }
        else
        {
            return false;
        }
    }   

    protected void onBroadcastSuccess()  
    {
        if (this.getFeedback().isDebugEnabled(kModule))
            this.getFeedback().debug(kModule, "Success in broadcasting DI status");
    }

    protected void onRegister()  
    {
        // Resetting to Integer.MAX_VALUE makes the next executeOnAgent treat any status code other
        // than that marker as a change.
        fCode = Integer.MAX_VALUE;
        if (this.getFeedback().isDebugEnabled(kModule))
            this.getFeedback().debug(kModule, "Registered DI status update behavior");
    }

    protected void onUnregister()  
    {
        fCode = Integer.MAX_VALUE;
        if (this.getFeedback().isDebugEnabled(kModule))
            this.getFeedback().debug(kModule, "Uunregistered DI status update behavior");
    }

    protected String getName()
    {
        return kDIStatusCheckedBehaviorName;
    }

    protected void onBroadcastFailure()
    {
        if (this.getFeedback().isDebugEnabled(kModule))
            this.getFeedback().debug(kModule, "Unsuccess in broadcasting DI status");
    }

    protected boolean forceRetry()
    {
        return true;
    }
}
