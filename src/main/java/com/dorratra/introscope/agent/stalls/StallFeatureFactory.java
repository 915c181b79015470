/*
 * Builds one StallFeature per blame stack, converting the threshold from seconds to milliseconds
 * once (30 becomes 30000) so every feature it creates shares it.
 */
package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

public class StallFeatureFactory implements IBlameStackFeatureFactory
{
    private long stallThresholdInMillis;

    public StallFeatureFactory(long stallThresholdInSecs)
    {
        this.stallThresholdInMillis = (stallThresholdInSecs * 1000);
    }
    
    public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack)
    {
        StallFeature stallFeature = new StallFeature(stallThresholdInMillis, stack);
        return stallFeature;
    }
}
