/*
 * Declares the directive operations used by dynamic instrumentation: collecting the dynamic
 * directives through a callback, supplying a named PBD to a listener, and adding a single
 * directive chosen by its id. Each method receives the instrumentation service, the schema policy
 * and the feedback channel as arguments.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

import java.io.IOException;

/**
 * Provides directive services for dynamic instrumentation directives.
 */
public interface IDynamicDirectivesService
{
    /**
     * Adds the dynamic directives to the collection of the callback.
     * @param instr
     * @param policy
     * @param dynamicCallback
     * @param feedbackChannel
     */
    public DynamicDirectivesResult addDynamicDirectiveCollection(
         IDynamicInstrumentationService instr, 
         IClassSchemaPolicy policy, 
         IDynamicDirectivesServiceCallback dynamicCallback,
         IModuleFeedbackChannel feedbackChannel) throws ALocalizableException, IOException;
    
    /**
     * Delivers its output to the listener instead of returning a value, like
     * IDynamicInstrumentationService.getDynamicInstrumentationPBD, which takes the same first
     * three arguments.
     */
    public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener caller, String name, boolean commentsOnly,
            IDynamicInstrumentationService instr, IClassSchemaPolicy schemaPolicy, IModuleFeedbackChannel feedbackChannel);
    
    /**
     * Single-directive counterpart of addDynamicDirectiveCollection: the directive is picked by
     * its integer id, and unlike the collection variant no checked exceptions are declared.
     */
    public DynamicDirectivesResult addDynamicInstrumentationDirective(int id, IDynamicInstrumentationService _instr,
            IClassSchemaPolicy _policy, 
            IDynamicDirectivesServiceCallback _dynamicCallback, 
            IModuleFeedbackChannel _feedback);
}
