package com.dorratra.introscope.agent.trace.cas;

public interface IInstanceFactoryRepository extends IRepository
{
  //used for non primitive shared element data
	ISharedElement getSharedElementInstance();
}
