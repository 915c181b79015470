package com.dorratra.isengard.registry;

/**
 * The calls the hub that holds the registry makes on it directly.
 */
public interface IRegistryServiceLocal {
    /** Drops the entries of the post offices of a hub whose link is lost. */
    void deleteEntriesOfHub(String hubName);
}
