/*
 * Static factories build the property-type agent events that ASimpleDataSource sends. Addition and
 * modification events use the property name as key and its value as value, wrapping a
 * PropertyContent for the data source instance. Deletion events carry only the name. Each one
 * pairs the agent event with a spec event from AContentChangeEvent stamped with the given
 * detection time. The concrete classes are private, so callers see only IAgentContentChangeEvent.
 */
package com.dorratra.rave.agent.ds;

import com.dorratra.rave.spec.AContentChangeEvent;
import com.dorratra.rave.spec.IDataSourceInstance;
import com.dorratra.rave.spec.PropertyContent;

/**
 * Event associated with resources of type property.
 */
public abstract class AgentPropertyChangeEvent implements IAgentContentChangeEvent {

    public static IAgentContentChangeEvent getAgentPropertyAdditionEvent(String propName, String propValue, IDataSourceInstance dsInstance, long detectionTime) {
        return new AgentPropertyAddEvent(propName, propValue, dsInstance, detectionTime);
    }

    public static IAgentContentChangeEvent getAgentPropertyModificationEvent(String propName, String propValue, IDataSourceInstance dsInstance, long detectionTime) {
        return new AgentPropertyModifyEvent(propName, propValue, dsInstance, detectionTime);
    }

    public static IAgentContentChangeEvent getAgentPropertyDeletionEvent(String propName, IDataSourceInstance dsInstance, long detectionTime) {
        return new AgentPropertyDeleteEvent(propName, dsInstance, detectionTime);
    }

    private static class AgentPropertyAddEvent
            extends AAgentBasicEvent {

        public AgentPropertyAddEvent(String propName, String propValue, IDataSourceInstance dsInstance, long detectionTime) {
            // The spec event gets a new PropertyContent built from the instance, name and value,
            // so it carries the full new state.
            super(propName, propValue, AContentChangeEvent.getAdditionChangeEvent(detectionTime, new PropertyContent(dsInstance, propName, propValue)));
        }
    }

    private static class AgentPropertyModifyEvent
            extends AAgentBasicEvent {

        public AgentPropertyModifyEvent(String propName, String propValue, IDataSourceInstance dsInstance, long detectionTime) {
            super(propName, propValue, AContentChangeEvent.getModificationChangeEvent(detectionTime, new PropertyContent(dsInstance, propName, propValue)));
        }
    }

    private static class AgentPropertyDeleteEvent
            extends AAgentBasicDeletionEvent {

        public AgentPropertyDeleteEvent(String propName, IDataSourceInstance dsInstance, long detectionTime) {
            // No PropertyContent is built because a deletion has no value. Instead the instance,
            // the name, null and PropertyContent.class are passed to the spec deletion event.
            super(propName, AContentChangeEvent.getDeletionChangeEvent(detectionTime, dsInstance, propName, null, PropertyContent.class));
        }
    }
}
