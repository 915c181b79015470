/*
 * Message service contract returning DependencyCount arrays split into critical and dependent,
 * each direct and indirect, plus a refresh delay in milliseconds; any call may throw
 * ConnectionException.
 */
package com.dorratra.introscope.spec.server.graph;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IDeviationMetric extends IMessageService {
    
    public DependencyCount[] getCriticalDirect() throws ConnectionException;
    
    public DependencyCount[] getCriticalIndirect() throws ConnectionException;
    
    public DependencyCount[] getDependentDirect() throws ConnectionException;
    
    public DependencyCount[] getDependentIndirect() throws ConnectionException;
    
    public long millisecondsBeforeRefresh() throws ConnectionException;
}
