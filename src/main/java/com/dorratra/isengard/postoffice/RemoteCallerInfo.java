package com.dorratra.isengard.postoffice;

/**
 * The post office and host a delivered message came from.
 */
public final class RemoteCallerInfo {
    /**
     * Only the sending post office is kept, not its mailbox.
     */
    private final PostOfficeSpecifier fPostOffice;
    private final String fHost;

    public RemoteCallerInfo(PostOfficeSpecifier postOffice, String host) {
        fPostOffice = postOffice;
        fHost = host;
    }

    public PostOfficeSpecifier getPostOffice() {
        return fPostOffice;
    }

    public String getHost() {
        return fHost;
    }
}
