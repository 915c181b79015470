package com.dorratra.introscope.agent.transformer.dynamic;

import java.util.Map;

/**
 * Provides the static instrumentation groups.
 */
public interface IGroupInstrumentationService
{
    /**
     * Map of static group names to their definitions.
     */
    Map getStaticGroups();
}
