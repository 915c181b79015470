package com.dorratra.introscope.spec.agent.beans.appmap;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.List;
import java.util.Map;

/**
 * Defines the interface of the Application Map Decision Support Bean.
 */
public interface IAppMapDecisionSupportBean extends IMessageService {

	/**
	 * Candidate handed to the uniqueness checks; each evaluate method has a matching revert method
	 * taking the same candidate.
	 */
	public static interface IUniqueCandidate {
		/**
		 * Returns a candidate derived from this one for the given path, for checks that need the
		 * metric-enabled form.
		 */
		public IUniqueCandidate getMetricEnabledCandidateFromCandidate(String path);

		public String getMetric();
	}

	/**
	 * Delivery notice for the report methods, so a caller can learn the outcome after a report
	 * call returns.
	 */
	public static interface ICallBackOnSent {
		/**
		 * Called on transmission.
		 * 
		 * @param success If true, the send was successful. If false, there was an error encountered during processing of
		 * the metrics.
		 */
		public void onSent(boolean success);
	}

	/**
	 * Returns a tree collect data structure representing given node.
	 * 
	 * @param appmapType
	 *            to be used for the application map.
	 * @param mapId
	 *            id to be used for the application map.
	 * @param nodeName
	 * @param method
	 * @param internalName
	 * @param metricName
	 * @param isAgent
	 * @param connectionParameters
	 * @param owner
	 *            used by the application map.
	 * @return The tree collect data structure.
	 */
	public IAppMapStackCollectDataStructure getNode(String appmapType, String mapId, String nodeName, String method,
			String internalName, String metricName, boolean isAgent, Map connectionParameters, IAppMapOwner owner);

	/**
	 * Returns a tree collect data structure representing the edge between the given nodes.
	 * 
	 * @param appmapOwner
	 *            to be used for the application map owner.
	 * @param leftNode
	 *            to be used for the left node.
	 * @param rightNode
	 *            to be used for the right node.
	 * @param leftNodeOwner
	 *            to be used for the left node owner.
	 * @param rightNodeOwner
	 *            to be used for the right node owner.
	 * @return The tree collect data structure.
	 */
	public IAppMapStackCollectDataStructure getEdge(IAppMapOwner appmapOwner, IAppMapStackCollectDataStructure leftNode,
			IAppMapStackCollectDataStructure rightNode, IAppMapOwner leftNodeOwner, IAppMapOwner rightNodeOwner);

	/**
	 * Checks this transaction map node type for validity based on the information present in the application map directives file.
	 *
	 * @param transactionMapNodeType
	 *               Node type to check.
	 *
	 * @return <b>true</b> if the argument is a valid transaction map node type.
	 */
	public boolean isNodeTypeValid(String transactionMapNodeType);

	/**
	 * Determines whether a given object is a parent level object.
	 * 
	 * @param parent the level of the parent object.
	 * @return whether the given object is a parent level object.
	 */
	public boolean isParentLevel(String parent);
	
	/**
	 * Finds the current owners (local and remote) for the given consolidation key. This method will create new lists
	 * if an entry for the given key does not already exist.
	 * 
	 * @param consolidationKey The consolidation key.
	 * @return The repository holding the current owners for the given consolidation key.
	 */
	public IOwnerRepository getCurrentOwnerList(String consolidationKey);

	/**
	 * Evaluates app map uniqueness for Parent/Child objects.
	 * 
	 * @param candidate
	 *            The leaf candidate.
	 * @return Whether uniqueness check passed or failed.
	 */
	public boolean evaluateParentChildUniqueness(IUniqueCandidate candidate);

	/**
	 * Undoes what evaluateParentChildUniqueness recorded for the same candidate, for use when the
	 * data does not end up reported.
	 */
	public void revertParentChildUniqueness(IUniqueCandidate candidate);

	/**
	 * Evaluates app map uniqueness for Node/Metric objects.
	 * 
	 * @param candidate
	 *            The leaf candidate.
	 * @return Whether uniqueness check passed or failed.
	 */
	public boolean evaluateNodeMetricUniquenes(IUniqueCandidate candidate);

	/**
	 * Counterpart of evaluateNodeMetricUniquenes; pass the same candidate that was evaluated.
	 */
	public void revertNodeMetricUniquenes(IUniqueCandidate candidate);

	/**
	 * Evaluates app map uniqueness for Dependency objects.
	 * 
	 * @param candidate
	 *            The leaf candidate.
	 * @return Whether uniqueness check passed or failed.
	 */
	public boolean evaluateDependencyUniqueness(IUniqueCandidate candidate);

	/**
	 * Counterpart of evaluateDependencyUniqueness; pass the same candidate that was evaluated.
	 */
	public void revertDependencyUniqueness(IUniqueCandidate candidate);

	/**
	 * Evaluates app map uniqueness for CrossProcess objects.
	 * 
	 * @param candidate
	 *            The leaf candidate.
	 * @return Whether uniqueness check passed or failed.
	 */
	public boolean evaluateCrossProcessUniqueness(IUniqueCandidate candidate);

	/**
	 * Counterpart of evaluateCrossProcessUniqueness; pass the same candidate that was evaluated.
	 */
	public void revertCrossProcessUniqueness(IUniqueCandidate candidate);
	
	/**
	 * Create and send appmap node data to the Enterprise Manager. Note that this call will get blocked if the
	 * number of messages to be sent to the EM exceeds a certain threshold.
	 *
	 * @param callback
	 *            for determining success/failure of delivery
	 * @param metrics
	 *            the metric data to be sent.
	 * @return true if the message send is success else false.
	 */
	public boolean reportMetrics(ICallBackOnSent callback, Map metrics);

	/**
	 * Create and send appmap edge data to the Enterprise Manager. Note that this call will get blocked if the
	 * number of messages to be sent to the EM exceeds a certain threshold.
	 * 
	 * @param edgeMap
	 *            used for edge data map.
	 * @param callback
	 *            used for callback
	 * @return true if success else false.
	 */
	public boolean reportEdge(ICallBackOnSent callback, List edgeMap);

	/**
	 * Create and send appmap parent/child data to the Enterprise Manager. Note that this call will get blocked if the
	 * number of messages to be sent to the EM exceeds a certain threshold.
	 * 
	 * @param callback
	 *            for determining success/failure of delivery
	 * @param parent
	 *            to be used for parent node.
	 * @param toParent
	 *            to be used for to parent node.
	 * @return true if success else false.
	 */
	public boolean reportParentChildRelation(ICallBackOnSent callback, IAppMapStackCollectDataStructure parent,
			IAppMapStackCollectDataStructure toParent);
	
	/**
	 * Start the aging of data structures with the given period.
	 * 
	 * @param agingPeriod
	 *            Expiration time for unused entities in the data structures.
	 */
	public void startDataStructureAging(long agingPeriod);
	
	/**
	 * Supply environment information to be reported to the EM.
	 *
	 * @param reportClr Should we report the CLR version.
	 */
	public void reportEnvironmentInformation(boolean reportClr);
}
