package com.dorratra.isengard.api;

/**
 * Settings of a client's transport. The serialization mode is kept as the client sets it; the
 * links always write Java object streams.
 */
public class TransportConfiguration {
    private int fSerializationMode;

    public static TransportConfiguration getDefaultClientConfiguration() {
        // Each call returns a new instance, so one client's settings never reach another.
        return new TransportConfiguration();
    }

    public void setSerializationMode(int mode) {
        fSerializationMode = mode;
    }
}
