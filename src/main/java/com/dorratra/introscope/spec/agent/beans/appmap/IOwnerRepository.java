package com.dorratra.introscope.spec.agent.beans.appmap;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;

/**
 * Owner state kept per consolidation key and returned by getCurrentOwnerList. Local and remote
 * owners are held in separate lists, and the last remote owner is held on its own, so each has its
 * own has-check.
 */
public interface IOwnerRepository {
	/**
	 * Returns the current local owners for the (consolidation key of this) parent trace.
	 * 
	 * @return List of local owners
	 */
	public List getCurrentLocalOwners();

	/**
	 * Sets the current local owners for the (consolidation key of this) parent trace.
	 * 
	 * @param localOwners A list of local owners.
	 */
	public void setCurrentLocalOwners(List localOwners);

	/**
	 * Returns the current remote owners for the (consolidation key of this) parent trace.
	 * 
	 * @return List of current remote owners
	 */
	public List getCurrentRemoteOwners();

	/**
	 * Sets the current remote owners for the (consolidation key of this) parent trace.
	 * 
	 * @param remoteOwners A list of current remote owners.
	 */
	public void setCurrentRemoteOwners(List remoteOwners);

	/**
	 * Returns the last remote owner of this application map.
	 * 
	 * @return The last remote owner.
	 */
	public IAppMapOwner getLastRemoteOwner();

	/**
	 * Sets the last remote owner of this application map e.g the parent of the metric/dependency.
	 * 
	 * @param lastRemoteOwner The last remote owner of this application map.
	 */
	public void setLastRemoteOwner(IAppMapOwner lastRemoteOwner);

	/**
	 * Checks if the owner list is empty.
	 * 
	 * @return true is the owner list is empty.
	 */
	public boolean isEmpty();

	/**
	 * Checks if there are any local owners.
	 * 
	 * @return true if local owners are available.
	 */
	public boolean hasLocalOwners();

	/**
	 * Checks if there are any remote owners.
	 * 
	 * @return true if remote owners is available.
	 */
	public boolean hasRemoteOwners();

	/**
	 * Checks if there is any last remote owner
	 * 
	 * @return true if there is any last remote owner, false otherwise.
	 */
	public boolean hasLastRemoteOwner();
}
