package com.dorratra.introscope.spec.server.appmap;

/**
 * The owner, local or remote, of a node or edge of the application map.
 */
public interface IAppMapOwner {
}
