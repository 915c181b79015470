package com.dorratra.isengard.postoffice;

/**
 * Told when a post office is added to or removed from the hub.
 */
public interface IPostOfficeNotification {
    /**
     * Also called on the post office that was just added.
     */
    void postOfficeAdded(PostOfficeSpecifier specifier);

    void postOfficeRemoved(PostOfficeSpecifier specifier);
}
