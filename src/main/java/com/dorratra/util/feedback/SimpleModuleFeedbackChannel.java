package com.dorratra.util.feedback;

/**
 * A plain implementation of IModuleFeedbackChannel on top of ADefaultModuleFeedbackChannel.
 * 
 * @see com.dorratra.util.feedback.IModuleFeedbackChannel
 *
 */
public class SimpleModuleFeedbackChannel extends ADefaultModuleFeedbackChannel
    {

    /**
     * Both constructors hand the work to ADefaultModuleFeedbackChannel; this class adds no
     * behaviour of its own.
     */
    public SimpleModuleFeedbackChannel( IModuleFeedbackChannel original, String moduleName )
        {
        super( original, moduleName );
    }

    public SimpleModuleFeedbackChannel( String moduleName )
        {
        super( moduleName );
    }
    }
