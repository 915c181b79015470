package com.dorratra.apm.spec.tess.beans.bizevents;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Date;

/**
 * Service contract for reading incidents; both methods may throw ConnectionException when the
 * message service cannot be reached.
 */
public interface IBizEventsLibrary extends IMessageService
{

  /**
   * Get the open incidents.
   */
  public Incident[] getOpenIncidents(int count)
    throws ConnectionException;

  /**
   * Get the incidents modified after the given date.
   */
  public Incident[] getIncidentsModifiedAfter(Date modifiedAfter, int numberOfIncidents) throws ConnectionException;
}
