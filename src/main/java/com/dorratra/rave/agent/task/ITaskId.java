package com.dorratra.rave.agent.task;

// Tag interface used to mark task classes.

public interface ITaskId
{

}
