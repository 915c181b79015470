/*
 * Repository whose counter is raised or lowered by a blame stack size.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface ICounterRepository extends IInstanceFactoryRepository
{

  void increase(long blameStackSize);
  void decrease(long blameStackSize);
}
