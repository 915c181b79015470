/*
 * Exposes, per blame stack, a default backend's name, host and port plus whether the newest blame
 * frame set one.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;

public interface IDefaultBackendFeature extends IBlameStackFeature {

  void setDefaultBackend(String defaultBackendMetricName, String hostName, int port);

  boolean backendWasTouchedInMostRecentBlameFrame();

  String getHost();

  int getPort();
}
