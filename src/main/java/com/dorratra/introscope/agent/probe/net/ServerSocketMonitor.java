/*
 * Meters a listening server socket by counting accepted connections per interval, under a resource
 * name built from a port. It turns off the backend, blame-stack and map behaviour that
 * SocketMonitor offers. The accumulator is created once in the constructor from the factory that
 * SocketMonitor provides.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

public final class ServerSocketMonitor extends SocketMonitor
{
   private final ILongIntervalCounterDataAccumulator fAcceptsPerInterval;
   
   public ServerSocketMonitor(int localPort)
   {
      super( null, localPort );
      DataAccumulatorFactory aFactory = getDataAccumulatorFactory();
      //If we cannot construct our accumulators let the framework catch the null accumulators
      fAcceptsPerInterval = createAcceptsPerIntervalAccumulator(aFactory);
   }
   
   /**
    * For example, port 8080 gives "Sockets|Server|Port 8080"; the remote address is ignored.
    */
   protected String calculateResourceName(String remoteAddress, int remotePort)
   {
      return "Sockets|Server|Port " + remotePort;
   }
   
   /**
    * Names the accumulator after the resource, for example "Sockets|Server|Port 8080:Accepts Per
    * Interval". It returns null when no factory is available.
    */
   private final ILongIntervalCounterDataAccumulator createAcceptsPerIntervalAccumulator(DataAccumulatorFactory aFactory)
   {
      if (aFactory != null)
      {
         return aFactory.safeGetLongIntervalCounterDataAccumulator(getResourceName() + ":" + "Accepts Per Interval");
      }
      else
      {
         return null;
      }
   }
   
   protected void delegateAnnotateBlameStack(Object key, LazyMetricNameProvider metricNameProvider) {
      /* no-op */
   }

   /**
    * Adds one incident per accepted connection, but only when shouldMeter allows it for this
    * accumulator.
    */
   public void eventAccept()
   {
      if (shouldMeter(fAcceptsPerInterval))
      {
         fAcceptsPerInterval.ILongIntervalCounterDataAccumulator_addSingleIncident();
      }
   }
   
   @Override 
   protected String getBackendResource()
   {
      return null;
   }
   
   /**
    * Returning false keeps server socket monitors out of the map.
    */
   protected boolean shouldAddToMap()
   {
      return false;
   }
}
