/*
 * Holds the per-transaction state carried across process boundaries for transaction tracing. That
 * state is a correlation ID, a SequenceId, propagation flags, caller node details, and two
 * parameter maps: one for parameters received and one for parameters to send.
 * getOutgoingSerializableInstance and getOutgoingNonSerializedInstance first run every registered
 * ICrossProcessDataCallBack so it can add outgoing parameters. They then package the correlation
 * ID, the current outgoing sequence ID and a propagation flag taken from the component tracer. On
 * the receiving side, syncCache loads a SerializableSharedCrossProcessData and fires the
 * on-correlation callbacks, while writeStream and readStream give a compact byte encoding of the
 * core fields.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.UnimplementedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SharedCrossProcessData implements ISharedCrossProcessData {
	/**
	 * Shared by all instances and looked up by the constructor. The outgoing-instance methods
	 * dereference it, so some constructor call must have fetched the agent first.
	 */
	private static IAgent fAgent;

	private String fCorrelationId;

	/**
	 * Retries the agent lookup on each construction while the static field is still null.
	 * Instances created before the agent is available leave it null without failing.
	 */
	public SharedCrossProcessData() {
		if (fAgent == null) {
			try {
				fAgent = AgentShim.getAgent();
			} catch (AgentNotAvailableException e) {
				// agent not available yet; fAgent stays null
			}
		}
	}

	/**
	 * Sets the correlation ID, the sequence ID, the propagation flag and then an empty outgoing
	 * map. Because the instance is fresh, the correlation ID is stored and marked as remotely
	 * generated. The sequence ID is created from seqid without any comparison.
	 */
	public static SharedCrossProcessData createNewInstance(String corid, String seqid, int propFlag) {
		SharedCrossProcessData data = new SharedCrossProcessData();
		data.setCorrelationID(corid);
		data.createSeqID(seqid);
		data.setPropagationFlag(propFlag);
		data.fOptionalParamsOut = new HashMap();
		return data;
	}

	/**
	 * Set once an ID arrives through setCorrelationID or overrideCorrelationId. It decides whether
	 * a later differing ID is only logged, reaches the assertion, or overwrites the stored one.
	 */
	private boolean fCorrelationIdRemotelyGen = false;
	private boolean fFirstInProcessFlag = true;
	private int fPropagationFlag = 0;
	private int fIncomingPropagationFlag = 0;
	private int fDepPropagationFlag = 0;
	private String fOutgoingCallerNodeId = "";
	private String fIncomingCalledByNodeId = "";
	private String fOutgoingCallerNodeType = "";
	private String fIncomingCalledByNodeType = "";
	private int fCorrelationCount = 0;

	/**
	 * Parameters received from the caller. copyOptionalParamsIn and syncCache store the given map
	 * itself, so it can be shared with another object.
	 */
	private HashMap fOptionalParamsIn;
	/**
	 * Parameters to send. Values may be Strings, ArrayLists or provider objects, and providers are
	 * resolved on first read.
	 */
	private HashMap fOptionalParamsOut;

	public static final String kCrossProcessDataKey = "CorCrossProcessData";
	public static final String kCrossProcessSeqNoKey = "SeqNoCrossProcessData";
	public static final String kTransactionPropagationFlag = "TransactionPropagationFlag";
	public static final String kOutgoingSeqeunceId = "OutgoingSeqNo";

	public static final String kCallerName = "CallerName";
	public static final String kCallerNodeType = "CallerNodeType";

	public static final String kDependencyPropagationFlag = "DependencyPropagationFlag";
	public static final String kTxnTraceId = "TxnTraceId";

	public static final String kCallerTxnTraceTd = "CallerTxnTraceId";
	public static final String kNonBlockingThreadTxnKey = "NBThreadTxn";
	public static final String kCallerTimestampKey = "CallerTimestamp";

	public static final String kLogicalCaller = "LogicalCaller";
	public static final String kLogicalCallerNodeType = "LogicalCallerNodeType";

	/**
	 * Callback lists are replaced as a whole rather than changed in place once published. The
	 * iterating methods read the volatile reference without locking and see a complete list.
	 */
	private static volatile List fCrossProcessDataCallBacks = new ArrayList();

	private static volatile List kPostCrossProcessCallBacks = new ArrayList();

	private static volatile List fOnCorrelationCallBacks = new ArrayList();

	/**
	 * Copies the current list under its lock and appends the callback to the copy. The copy is
	 * swapped in only if the live list is still one shorter than it. Otherwise another
	 * registration landed in between, and the method recurses to start again from the newer list.
	 */
	public static void addCrossProcessDataCallback(ICrossProcessDataCallBack cbo, IAgent agent) {
		if (cbo != null) {
			// copy-on-write: build a new list and retry if the list changed meanwhile
			List shallowCopy = new ArrayList(fCrossProcessDataCallBacks.size() + 1);
			synchronized (fCrossProcessDataCallBacks) {
				shallowCopy.addAll(fCrossProcessDataCallBacks);
			}

			// Caps the list at five callbacks. With four present the copy grows to five; with five
			// present the add is refused and the assertion is reached.
			if (shallowCopy.size() < 5) {
				if (agent != null) {
					agent.IAgent_getModuleFeedback().debug(new StringBuffer().append("Adding callback to cross process cache: size is ").append(shallowCopy.size()).toString());
				}

				shallowCopy.add(cbo);
			} else {
				if (agent != null) {
					agent.IAgent_getModuleFeedback().debug(new StringBuffer().append("Cannot add callback to cross process cache: size is ").append(shallowCopy.size()).toString());
				}

				Assertion.wilyAssert(false);
				return;
			}

			synchronized (fCrossProcessDataCallBacks) {
				// For example, the copy of a 3-element list holds 4, so the swap happens only if
				// the live list still has 3.
				if (fCrossProcessDataCallBacks.size() == shallowCopy.size() - 1) {
					fCrossProcessDataCallBacks = shallowCopy;
					return;
				}
			}
			addCrossProcessDataCallback(cbo, agent);
		}
	}

	public static void addCrossProcessDataCallback(ICrossProcessDataCallBack cbo) {
		addCrossProcessDataCallback(cbo, null);
	}

	/**
	 * Uses the same copy-and-swap registration and five-entry cap as addCrossProcessDataCallback,
	 * for the callbacks run by markIncomingCorrelation.
	 */
	public static void addOnCorrelationIncomingCallback(IOnCorrelationIncomingCallBack cbo, IAgent agent) {
		if (cbo != null) {
			List shallowCopy = new ArrayList(fOnCorrelationCallBacks.size() + 1);
			synchronized (fOnCorrelationCallBacks) {
				shallowCopy.addAll(fOnCorrelationCallBacks);
			}

			if (shallowCopy.size() < 5) {
				if (agent != null) {
					agent.IAgent_getModuleFeedback().debug(new StringBuffer().append("Adding correlation incoming callback to cross process cache: size is ").append(shallowCopy.size()).toString());
				}

				shallowCopy.add(cbo);
			} else {
				if (agent != null) {
					agent.IAgent_getModuleFeedback().debug(new StringBuffer().append("Cannot add correlation incoming callback to cross process cache: size is ").append(shallowCopy.size()).toString());
				}

				Assertion.wilyAssert(false);
				return;
			}

			synchronized (fOnCorrelationCallBacks) {
				if (fOnCorrelationCallBacks.size() == shallowCopy.size() - 1) {
					fOnCorrelationCallBacks = shallowCopy;
					return;
				}
			}
			addOnCorrelationIncomingCallback(cbo, agent);
		}
	}

	/**
	 * Uses copy-and-swap registration without a size cap or logging. doPostCrossProcessCleanup
	 * runs these callbacks in registration order.
	 */
	public static void addPostCrossProcessCallback(IPostCrossProcessCallBack cb) {
		if (cb != null) {
			List shallowCopy = new ArrayList(kPostCrossProcessCallBacks.size() + 1);
			synchronized (kPostCrossProcessCallBacks) {
				shallowCopy.addAll(kPostCrossProcessCallBacks);
			}

			shallowCopy.add(cb);
			synchronized (kPostCrossProcessCallBacks) {
				if (kPostCrossProcessCallBacks.size() == shallowCopy.size() - 1) {
					kPostCrossProcessCallBacks = shallowCopy;
					return;
				}
			}
			addPostCrossProcessCallback(cb);
		}
	}

	/**
	 * Uses the same key as kNonBlockingThreadTxnKey, so the marker travels with the outgoing
	 * parameters.
	 */
	public void markNextCrossProcessCallAsNonBlocking() {
		addParamOut("NBThreadTxn", "true");
	}

	/**
	 * Returns the count before the increment, whereas decrementCorrelationCount returns it after.
	 * Starting at 0, increment returns 0 and leaves 1, and decrement then returns 0.
	 */
	public int incrementCorrelationCount() {
		return this.fCorrelationCount++;
	}

	public int decrementCorrelationCount() {
		return --this.fCorrelationCount;
	}

	/**
	 * A locally generated ID reaches the assertion and is then stored only when no ID exists yet,
	 * leaving the remote flag false. An existing ID is kept, and the attempt is only logged at
	 * debug level. Non-local IDs go through setCorrelationID.
	 */
	public void setCorrelationID(String corID, boolean locallyGen) {
		if (locallyGen) {
			Assertion.wilyAssert(false);

			if (this.fCorrelationId == null)
				this.fCorrelationId = corID;
			else if (fAgent.IAgent_getModuleFeedback().isDebugEnabled())
				fAgent.IAgent_getModuleFeedback().debug(
						"SharedCrossProcessData  setCorrelationID : attempt to override correlationID  locally generated one with another existing GUID ");
		} else {
			setCorrelationID(corID);
		}
	}

	/**
	 * The first ID is stored and marked remote. A repeat of the same remote ID is only logged, and
	 * a different remote ID reaches the assertion and is not stored. An ID stored without the
	 * remote flag is overwritten and then marked remote. corID must be non-null once a remote ID
	 * exists, because equals is called on it.
	 */
	public void setCorrelationID(String corID) {
		if (this.fCorrelationId == null) {
			this.fCorrelationId = corID;
			this.fCorrelationIdRemotelyGen = true;
		} else if (this.fCorrelationIdRemotelyGen) {
			if ((this.fCorrelationId != null) && (corID.equals(this.fCorrelationId))) {
				try {
					IAgent agent = AgentShim.getAgent();
					agent.IAgent_getModuleFeedback().debug("SharedCrossProcessData correlationId already set, but the same");
				} catch (AgentNotAvailableException e) {
					e.printStackTrace();
				}
			} else
				Assertion.wilyAssert(false);
		} else {
			this.fCorrelationIdRemotelyGen = true;
			this.fCorrelationId = corID;
		}
	}

	/**
	 * Unlike setCorrelationID, this always stores the ID and marks it remote. The result tells
	 * whether an earlier ID was replaced.
	 */
	public boolean overrideCorrelationId(String corId) {
		this.fCorrelationIdRemotelyGen = true;
		if (this.fCorrelationId == null) {
			this.fCorrelationId = corId;
			return false;
		}
		this.fCorrelationId = corId;
		return true;
	}

	public String getCorrelationID() {
		return this.fCorrelationId;
	}

	/**
	 * Each overload creates the outgoing map on first use and replaces any value under the same
	 * key.
	 */
	public void addParamOut(String key, String value) {
		if (this.fOptionalParamsOut == null) {
			this.fOptionalParamsOut = new HashMap();
		}
		this.fOptionalParamsOut.put(key, value);
	}

	public void addParamOut(String key, ArrayList value) {
		if (this.fOptionalParamsOut == null) {
			this.fOptionalParamsOut = new HashMap();
		}
		this.fOptionalParamsOut.put(key, value);
	}

	public void addParamOut(String key, CrossCorrelationStringParameterProvider value) {
		if (this.fOptionalParamsOut == null) {
			this.fOptionalParamsOut = new HashMap();
		}
		this.fOptionalParamsOut.put(key, value);
	}

	public void addParamOut(String key, CrossCorrelationListParameterProvider value) {
		if (this.fOptionalParamsOut == null) {
			this.fOptionalParamsOut = new HashMap();
		}
		this.fOptionalParamsOut.put(key, value);
	}

	/**
	 * A provider is resolved on the first read and its result written back under the key, so the
	 * provider is asked once and later reads return the stored String. A missing map is created
	 * and null returned, and values of other types also give null.
	 */
	public String getStringParamOut(String key) {
		if (this.fOptionalParamsOut == null) {
			this.fOptionalParamsOut = new HashMap();
			return null;
		}

		Object o = this.fOptionalParamsOut.get(key);

		if ((o instanceof String)) {
			return (String) o;
		}

		if ((o instanceof CrossCorrelationStringParameterProvider)) {
			String result = ((CrossCorrelationStringParameterProvider) o).getParam(key);
			this.fOptionalParamsOut.put(key, result);

			return result;
		}

		return null;
	}

	/**
	 * Resolves either kind of provider like the typed getters. Any other stored value, including
	 * Strings and ArrayLists, is returned as it is.
	 */
	public Object getObjectParamOut(String key) {
		if (this.fOptionalParamsOut == null) {
			this.fOptionalParamsOut = new HashMap();
			return null;
		}

		Object o = this.fOptionalParamsOut.get(key);

		if ((o instanceof CrossCorrelationStringParameterProvider)) {
			String result = ((CrossCorrelationStringParameterProvider) o).getParam(key);
			this.fOptionalParamsOut.put(key, result);

			return result;
		}

		if ((o instanceof CrossCorrelationListParameterProvider)) {
			List result = ((CrossCorrelationListParameterProvider) o).getParam(key);
			this.fOptionalParamsOut.put(key, result);

			return result;
		}

		return o;
	}

	/**
	 * Only an ArrayList or a list provider counts; a String stored under the key gives null.
	 */
	public List getListParamOut(String key) {
		if (this.fOptionalParamsOut == null) {
			this.fOptionalParamsOut = new HashMap();
			return null;
		}

		Object o = this.fOptionalParamsOut.get(key);

		if ((o instanceof ArrayList)) {
			return (List) o;
		}

		if ((o instanceof CrossCorrelationListParameterProvider)) {
			List result = ((CrossCorrelationListParameterProvider) o).getParam(key);
			this.fOptionalParamsOut.put(key, result);

			return result;
		}

		return null;
	}

	/**
	 * Reads the received map without resolving providers. Only a String value is returned, and
	 * anything else gives null.
	 */
	public String getStringParamIn(String key) {
		if (this.fOptionalParamsIn == null) {
			this.fOptionalParamsIn = new HashMap();
		}

		Object o = this.fOptionalParamsIn.get(key);
		if ((o instanceof String)) {
			return (String) o;
		}

		return null;
	}

	/**
	 * Only ArrayList values count; getCorrelationBlameKey relies on this and falls back to the
	 * String getter.
	 */
	public List getListParamIn(String key) {
		if (this.fOptionalParamsIn == null) {
			this.fOptionalParamsIn = new HashMap();
		}

		Object o = this.fOptionalParamsIn.get(key);

		if ((o instanceof ArrayList)) {
			return (List) o;
		}

		return null;
	}

	public void removeParamOut(String key) {
		if (this.fOptionalParamsOut != null)
			this.fOptionalParamsOut.remove(key);
	}

	/**
	 * Stores the other instance's received map itself rather than a copy. Later changes or a
	 * clear() on either object therefore affect both.
	 */
	public void copyOptionalParamsIn(SharedCrossProcessData data) {
		copyOptionalParamsIn(data.fOptionalParamsIn);
	}

	public void copyOptionalParamsIn(HashMap map) {
		this.fOptionalParamsIn = map;
	}

	public int getDependencyPropagationFlag() {
		return this.fDepPropagationFlag;
	}

	/**
	 * Only the value 1 is accepted, so once set the flag stays 1 until clear(); 0 and other values
	 * are ignored.
	 */
	public void setDependencyPropagationFlag(int depFlag) {
		if (depFlag == 1)
			this.fDepPropagationFlag = depFlag;
	}

	public String getOutgoingCallerNodeId() {
		return this.fOutgoingCallerNodeId;
	}

	public void setOutgoingCallerNodeId(String callerNodeId) {
		this.fOutgoingCallerNodeId = callerNodeId;
	}

	public String getOutgoingCallerNodeType() {
		return this.fOutgoingCallerNodeType;
	}

	public void setOutgoingCallerNodeType(String callerNodeType) {
		this.fOutgoingCallerNodeType = callerNodeType;
	}

	public String getIncomingCalledByNodeId() {
		return this.fIncomingCalledByNodeId;
	}

	public void setIncomingCalledByNodeId(String nodeId) {
		this.fIncomingCalledByNodeId = nodeId;
	}

	public String getIncomingCalledByNodeType() {
		return this.fIncomingCalledByNodeType;
	}

	public void setIncomingCalledByNodeType(String nodeType) {
		this.fIncomingCalledByNodeType = nodeType;
	}

	public int getPropagationFlag() {
		return this.fPropagationFlag;
	}

	/**
	 * Lowering the flag from 1 to 0 reaches the assertion, but the new value is still stored
	 * afterwards.
	 */
	public void setPropagationFlag(int flag) {
		if ((this.fPropagationFlag == 1) && (flag == 0)) {
			Assertion.wilyAssert(false);
		}

		this.fPropagationFlag = flag;
	}

	/**
	 * As with the dependency flag, only 1 is kept. isMarkedForSympatheticCrossJVMTracing reads
	 * this incoming flag, not fPropagationFlag.
	 */
	public void setIncomingPropagationFlag(int flag) {
		if (flag == 1)
			this.fIncomingPropagationFlag = flag;
	}

	public boolean isMarkedForSympatheticCrossJVMTracing() {
		if (this.fIncomingPropagationFlag == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Always throws; the flag is set through setPropagationFlag instead.
	 */
	public void markForSympatheticCrossJVMTracing(ISharedCrossProcessData currentData, IModuleFeedbackChannel feedback) {
		throw new UnimplementedException("Please use setPropagationFlag API");
	}

	private SequenceId fInternalSequenceID;

	public void createSeqID() {
		this.fInternalSequenceID = new SequenceId();
	}

	/**
	 * With no current sequence ID, the given value is used directly. Otherwise it replaces the
	 * current one only when SequenceId.compareTo ranks it equal or higher, so a lower value cannot
	 * move the sequence back.
	 */
	public void createSeqID(String initialValue) {
		SequenceId currentSeqId = getSeqID();
		if (currentSeqId == null)
			this.fInternalSequenceID = new SequenceId(initialValue);
		else {
			SequenceId newSeqID = new SequenceId(initialValue);

			if (newSeqID.compareTo(currentSeqId) >= 0)
				this.fInternalSequenceID = newSeqID;
		}
	}

	public SequenceId getSeqID() {
		return this.fInternalSequenceID;
	}

	public void incrementSequenceId() {
		if (this.fInternalSequenceID != null)
			this.fInternalSequenceID.incrementOutgoingLevel();
	}

	/**
	 * Creates a SequenceId if none exists, raises its outgoing level, and returns the stored
	 * object itself, so callers see later changes to it. The feedback channel is used only when a
	 * new one is created.
	 */
	private SequenceId safeUpdateSeqIDforOutgoingProcess(IModuleFeedbackChannel feedback) {
		if (this.fInternalSequenceID != null) {
			this.fInternalSequenceID.incrementOutgoingLevel();
		} else {
			createSeqID();
			this.fInternalSequenceID.incrementOutgoingLevel();
			feedback.debug("SharedCrossProcessData: updateSeqIDforOutgoingProcess there was no pre-existing SequenceId, creating a new one");
		}

		return this.fInternalSequenceID;
	}

	public SequenceId retrieveSeqIDforOutgoingProcess(IModuleFeedbackChannel feedback) {
		return safeUpdateSeqIDforOutgoingProcess(feedback);
	}

	/**
	 * Each length and flag goes through write(int), which keeps only the low eight bits of the
	 * value. The correlation ID length and bytes come first. If a sequence ID with an outgoing
	 * format exists, they are followed by its length, the propagation flag, its length again and
	 * its bytes, and the propagation flag always ends the stream. A non-null correlation ID is
	 * required.
	 */
	public static void writeStream(ByteArrayOutputStream stream, SharedCrossProcessData data)
			throws IOException {
		stream.write(data.getCorrelationID().length());
		stream.write(data.getCorrelationID().getBytes());

		SequenceId seq = data.getSeqID();
		if (seq != null) {
			String seqId = seq.getSequenceIdOutgoingFormat();
			if (seqId != null) {
				stream.write(seqId.length());
				stream.write(data.getPropagationFlag());
				stream.write(seqId.length());
				stream.write(seqId.getBytes());
			}
		}

		stream.write(data.getPropagationFlag());
	}

	/**
	 * Returns null on an empty stream. After the correlation ID it skips two bytes, then reads a
	 * length, the sequence bytes and a trailing flag. If that length read hits end of stream, the
	 * instance gets sequence "1" and flag 0, and a missing trailing flag also becomes 0. A short
	 * read of either string throws IOException.
	 */
	public static SharedCrossProcessData readStream(ByteArrayInputStream stream) throws IOException {
		int stringLen = stream.read();
		if (stringLen < 0) {
			return null;
		}

		byte[] coridBytes = new byte[stringLen];
		if (stream.read(coridBytes, 0, stringLen) != stringLen) {
			throw new IOException("Corrupted correlation ID in trace data");
		}

		// skip the leading sequence id length and propagation flag written by writeStream
		stream.read();

		stream.read();

		stringLen = stream.read();
		if (stringLen < 0) {
			return createNewInstance(new String(coridBytes), "1", 0);
		}

		byte[] seqidBytes = new byte[stringLen];
		if (stream.read(seqidBytes, 0, stringLen) != stringLen) {
			throw new IOException("Corrupted correlation ID in trace data");
		}

		int propFlag = stream.read();
		if (propFlag < 0) {
			propFlag = 0;
		}
		return createNewInstance(new String(coridBytes), new String(seqidBytes), propFlag);
	}

	/**
	 * Serializable form of the outgoing data: correlation ID, outgoing sequence ID string,
	 * propagation flag and outgoing parameters with providers already resolved. syncCache loads it
	 * on the receiving side.
	 */
	public static class SerializableSharedCrossProcessData implements Serializable {
		String corid;
		String seqId;
		int propFlag;
		HashMap optionalParams;

		private static final long serialVersionUID = 77692763496594148L;

		SerializableSharedCrossProcessData(String corrID, String sequenceId, int pFlag, HashMap params) {
			this.corid = corrID;
			this.seqId = sequenceId;
			this.propFlag = pFlag;
			this.optionalParams = prepareForSerialization(params);
		}

		// replaces parameter providers by the values they provide
		private HashMap prepareForSerialization(HashMap params) {
			// Changes values in the given map in place. Replacing the value of an existing key
			// during keySet iteration is not a structural change, so the iterator stays valid.
			// Null keys and null values are left as they are.
			if (params != null) {
				Iterator i = params.keySet().iterator();

				while (i.hasNext()) {
					Object key = i.next();

					if (key != null) {
						Object value = params.get(key);

						if (value != null) {
							if ((value instanceof CrossCorrelationStringParameterProvider)) {
								params.put(key, ((CrossCorrelationStringParameterProvider) value).getParam(key.toString()));
							} else if ((value instanceof CrossCorrelationListParameterProvider)) {
								params.put(key, ((CrossCorrelationListParameterProvider) value).getParam(key.toString()));
							}
						}
					}
				}
			}

			return params;
		}
	}

	public static abstract interface IPostCrossProcessCallBack {
		public abstract void postCrossProcessCleanup(SharedCrossProcessData data);
	}

	public static abstract interface IOnCorrelationIncomingCallBack {
		public abstract void doOnCorrelation(SharedCrossProcessData data);
	}

	public static abstract interface ICrossProcessDataCallBack {
		public abstract void prepareOptionalParameters(SharedCrossProcessData data);
	}

	/**
	 * Assigns fields directly, bypassing the setter checks, and sets both the outgoing and
	 * incoming propagation flags from the received flag. The received map is stored itself. The
	 * on-correlation callbacks run last, so they see the fully loaded state.
	 */
	public void syncCache(SerializableSharedCrossProcessData data) {
		this.fCorrelationId = data.corid;
		this.fInternalSequenceID = new SequenceId(data.seqId);
		this.fPropagationFlag = data.propFlag;
		this.fIncomingPropagationFlag = data.propFlag;

		copyOptionalParamsIn(data.optionalParams);

		markIncomingCorrelation();
	}

	public void doPostCrossProcessCleanup() {
		Iterator j = kPostCrossProcessCallBacks.iterator();

		while (j.hasNext()) {
			IPostCrossProcessCallBack cbo = (IPostCrossProcessCallBack) j.next();
			cbo.postCrossProcessCleanup(this);
		}
	}

	/**
	 * Callbacks run first so that parameters they add are in the copy. This needs a non-null
	 * outgoing map, sequence ID and agent. The propagation flag comes from the component tracer,
	 * not from fPropagationFlag. Only the copy gets provider resolution, so this instance keeps
	 * its providers.
	 */
	public SerializableSharedCrossProcessData getOutgoingSerializableInstance() {
		Iterator i = fCrossProcessDataCallBacks.iterator();

		while (i.hasNext()) {
			ICrossProcessDataCallBack cbo = (ICrossProcessDataCallBack) i.next();
			cbo.prepareOptionalParameters(this);
		}

		HashMap paramsout = new HashMap(this.fOptionalParamsOut);

		SerializableSharedCrossProcessData serObj = new SerializableSharedCrossProcessData(this.fCorrelationId,
				this.fInternalSequenceID.getCurrentOutgoingSequenceId(), fAgent
						.IAgent_getComponentTracer().shouldCurrentTraceBePropagated() ? 1 : 0, paramsout);

		return serObj;
	}

	public void markIncomingCorrelation() {
		Iterator i = fOnCorrelationCallBacks.iterator();

		while (i.hasNext()) {
			IOnCorrelationIncomingCallBack cbo = (IOnCorrelationIncomingCallBack) i.next();
			cbo.doOnCorrelation(this);
		}
	}

	/**
	 * In-process counterpart of getOutgoingSerializableInstance. The new instance receives a copy
	 * of this instance's outgoing parameters as its received parameters, with providers left
	 * unresolved.
	 */
	public SharedCrossProcessData getOutgoingNonSerializedInstance() {
		Iterator i = fCrossProcessDataCallBacks.iterator();

		while (i.hasNext()) {
			ICrossProcessDataCallBack cbo = (ICrossProcessDataCallBack) i.next();
			cbo.prepareOptionalParameters(this);
		}

		SharedCrossProcessData obj = createNewInstance(this.fCorrelationId,
				this.fInternalSequenceID.getCurrentOutgoingSequenceId(),
				fAgent.IAgent_getComponentTracer().shouldCurrentTraceBePropagated() ? 1 : 0);

		obj.fOptionalParamsIn = new HashMap(this.fOptionalParamsOut);

		return obj;
	}

	public boolean isFirstInProcessFlag() {
		return this.fFirstInProcessFlag;
	}

	public void setFirstInProcessFlag(boolean firstInProcessFlag) {
		this.fFirstInProcessFlag = firstInProcessFlag;
	}

	/**
	 * Resets each field to its initializer value and nulls both IDs. The maps are emptied in place
	 * rather than replaced, which also empties a map shared through copyOptionalParamsIn or
	 * syncCache.
	 */
	public void clear() {
		this.fInternalSequenceID = null;
		this.fCorrelationId = null;
		this.fCorrelationIdRemotelyGen = false;
		this.fFirstInProcessFlag = true;
		this.fPropagationFlag = 0;
		this.fIncomingPropagationFlag = 0;
		this.fDepPropagationFlag = 0;
		this.fOutgoingCallerNodeId = "";
		this.fIncomingCalledByNodeId = "";
		this.fOutgoingCallerNodeType = "";
		this.fIncomingCalledByNodeType = "";
		this.fCorrelationCount = 0;

		if (this.fOptionalParamsIn != null) {
			this.fOptionalParamsIn.clear();
		}

		if (this.fOptionalParamsOut != null)
			this.fOptionalParamsOut.clear();
	}

	/**
	 * Builds a key from received parameters in this order: app names, BTC ID, caller agent and
	 * caller method. The app names may be a list, or a single String wrapped into a one-element
	 * list; for example, the String A becomes [A] through List.toString before the other values
	 * are appended. Returns null only when all four are absent.
	 */
	public String getCorrelationBlameKey() {
		List appNamesIn = getListParamIn("AppMapAppNames");
		if (appNamesIn == null) {
			String appNameIn = getStringParamIn("AppMapAppNames");
			if (appNameIn != null) {
				appNamesIn = new ArrayList(1);
				appNamesIn.add(appNameIn);
			}
		}

		String appNamesKey = appNamesIn == null ? null : appNamesIn.toString();
		String btcIn = getStringParamIn("AppMapBtcId");
		String classIn = getStringParamIn("AppMapCallerMethodName");
		String agentIn = getStringParamIn("AppMapCallerAgent");

		if ((appNamesKey == null) && (btcIn == null) && (classIn == null) && (agentIn == null)) {
			return null;
		}

		return new WilyStringBuilder(128).append(appNamesKey).append(btcIn).append(agentIn).append(classIn)
				.toString();
	}
}
