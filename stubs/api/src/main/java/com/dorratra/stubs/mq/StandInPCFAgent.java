/*
 * Stand-in for a queue manager, for tests: a PCF agent of the MQ client that is never connected and
 * answers the commands the monitor and its setup tool send from an in-memory model, with responses
 * built by the client's own PCFMessage. No network, no queue manager process.
 */
package com.dorratra.stubs.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.pcf.MQCFH;
import com.ibm.mq.pcf.MQCFIF;
import com.ibm.mq.pcf.MQCFIL;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.ibm.mq.pcf.PCFParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The model: the queue manager's attributes, its queues and channels by name (attribute id to
 * Integer, String, String[] or int[] value), and for the commands that list other objects (queue
 * manager and channel status, namelists, cluster queue managers, channel initiator, usage, log)
 * the entries they list. Queue status and queue statistics are read from the queues' attributes;
 * resetting the statistics sets the counts back to 0. Changes and creations are applied to the
 * model.
 */
public class StandInPCFAgent extends PCFMessageAgent {

	/** The attributes a queue status inquiry reports, when a queue has them. */
	private static final int[] QUEUE_STATUS_IDS = { CMQC.MQIA_CURRENT_Q_DEPTH, CMQC.MQIA_OPEN_INPUT_COUNT,
			CMQC.MQIA_OPEN_OUTPUT_COUNT, CMQCFC.MQIACF_UNCOMMITTED_MSGS, CMQCFC.MQIACF_OLDEST_MSG_AGE,
			CMQCFC.MQIACF_Q_TIME_INDICATOR, CMQCFC.MQCACF_LAST_GET_DATE, CMQCFC.MQCACF_LAST_GET_TIME,
			CMQCFC.MQCACF_LAST_PUT_DATE, CMQCFC.MQCACF_LAST_PUT_TIME };
	private static final int[] QUEUE_STATISTICS_IDS = { CMQC.MQIA_HIGH_Q_DEPTH, CMQC.MQIA_MSG_ENQ_COUNT,
			CMQC.MQIA_MSG_DEQ_COUNT };

	/** Attribute id and value pairs a new local queue starts with. */
	private static final int[] LOCAL_QUEUE_DEFAULTS = { CMQC.MQIA_USAGE, CMQC.MQUS_NORMAL, CMQC.MQIA_DEFINITION_TYPE,
			CMQC.MQQDT_PREDEFINED, CMQC.MQIA_CURRENT_Q_DEPTH, 0, CMQC.MQIA_MAX_Q_DEPTH, 5000, CMQC.MQIA_SHAREABILITY,
			CMQC.MQQA_SHAREABLE, CMQC.MQIA_INHIBIT_GET, CMQC.MQQA_GET_ALLOWED, CMQC.MQIA_INHIBIT_PUT,
			CMQC.MQQA_PUT_ALLOWED, CMQC.MQIA_DEF_INPUT_OPEN_OPTION, CMQC.MQOO_INPUT_SHARED };

	private final Map queueManager = new LinkedHashMap();
	private final Map queues = new LinkedHashMap();
	private final Map channels = new LinkedHashMap();
	private final Map listings = new LinkedHashMap();
	private final List commands = new ArrayList();
	private long lastReset = System.currentTimeMillis();

	public StandInPCFAgent(String qmName, int platform) {
		queueManager.put(new Integer(CMQC.MQCA_Q_MGR_NAME), qmName);
		queueManager.put(new Integer(CMQC.MQIA_PLATFORM), new Integer(platform));
	}

	/** The queue manager's attributes, to read or fill. */
	public Map queueManager() {
		return queueManager;
	}

	/** The attributes of the queue, created with its name and type when new. */
	public Map queue(String name, int type) {
		return object(queues, CMQC.MQCA_Q_NAME, name, CMQC.MQIA_Q_TYPE, type);
	}

	/** The queue, or null. */
	public Map queue(String name) {
		return (Map) queues.get(name);
	}

	/** The attributes of the channel definition, created with its name and type when new. */
	public Map channel(String name, int type) {
		return object(channels, CMQCFC.MQCACH_CHANNEL_NAME, name, CMQCFC.MQIACH_CHANNEL_TYPE, type);
	}

	/** Adds an entry that the listing command answers with, and returns it to fill. */
	public Map listed(int command) {
		List entries = (List) listings.get(new Integer(command));
		if (entries == null) {
			entries = new ArrayList();
			listings.put(new Integer(command), entries);
		}
		Map entry = new LinkedHashMap();
		entries.add(entry);
		return entry;
	}

	/** The commands received, in order. */
	public List commands() {
		return commands;
	}

	public String getQManagerName() {
		return (String) queueManager.get(new Integer(CMQC.MQCA_Q_MGR_NAME));
	}

	/**
	 * Does nothing here; the client's agent opens its PCF connection through the given queue
	 * manager.
	 */
	public void connect(MQQueueManager qmgr) {
	}

	public void disconnect() {
	}

	/**
	 * The CCSID is ignored here, since requests are answered from the in-memory model.
	 */
	public void setCharacterSet(int ccsid) {
	}

	public synchronized MQMessage[] send(int command, PCFParameter[] parameters) throws MQException, IOException {
		PCFMessage request = new PCFMessage(command);
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			request.addParameter(parameters[i]);
		}
		return answer(request);
	}

	/**
	 * As the client's agent does, a failed response is thrown as PCFException.
	 */
	public synchronized PCFMessage[] send(PCFMessage request) throws MQException, IOException {
		MQMessage[] messages = answer(request);
		PCFMessage[] responses = new PCFMessage[messages.length];
		for (int i = 0; i < messages.length; i++) {
			responses[i] = new PCFMessage(messages[i]);
			if (responses[i].getCompCode() != CMQC.MQCC_OK) {
				throw new PCFException(responses[i].getCompCode(), responses[i].getReason(), responses);
			}
		}
		return responses;
	}

	private MQMessage[] answer(PCFMessage request) throws IOException {
		int command = request.getCommand();
		commands.add(new Integer(command));
		List entries;
		switch (command) {
		case CMQCFC.MQCMD_INQUIRE_Q_MGR:
			entries = new ArrayList();
			entries.add(select(queueManager, request.getParameterValue(CMQCFC.MQIACF_Q_MGR_ATTRS), CMQC.MQCA_Q_MGR_NAME));
			break;
		case CMQCFC.MQCMD_CHANGE_Q_MGR:
			apply(queueManager, request);
			entries = new ArrayList();
			break;
		case CMQCFC.MQCMD_INQUIRE_Q:
			entries = new ArrayList();
			for (Iterator it = matching(queues, request, CMQC.MQCA_Q_NAME).iterator(); it.hasNext();) {
				entries.add(select((Map) it.next(), request.getParameterValue(CMQCFC.MQIACF_Q_ATTRS), CMQC.MQCA_Q_NAME,
						CMQC.MQIA_Q_TYPE));
			}
			break;
		case CMQCFC.MQCMD_INQUIRE_Q_NAMES:
			entries = new ArrayList();
			Map names = new LinkedHashMap();
			List found = new ArrayList();
			for (Iterator it = matching(queues, request, CMQC.MQCA_Q_NAME).iterator(); it.hasNext();) {
				found.add(((Map) it.next()).get(new Integer(CMQC.MQCA_Q_NAME)));
			}
			names.put(new Integer(CMQCFC.MQCACF_Q_NAMES), found.toArray(new String[found.size()]));
			entries.add(names);
			break;
		case CMQCFC.MQCMD_CREATE_Q:
			Map created = queue((String) request.getParameterValue(CMQC.MQCA_Q_NAME),
					((Integer) request.getParameterValue(CMQC.MQIA_Q_TYPE)).intValue());
			if (new Integer(CMQC.MQQT_LOCAL).equals(created.get(new Integer(CMQC.MQIA_Q_TYPE)))) {
				// the defaults of a new local queue
				for (int i = 0; i < LOCAL_QUEUE_DEFAULTS.length; i += 2) {
					created.put(new Integer(LOCAL_QUEUE_DEFAULTS[i]), new Integer(LOCAL_QUEUE_DEFAULTS[i + 1]));
				}
			}
			// fall through to set the other attributes given
		case CMQCFC.MQCMD_CHANGE_Q:
			Map queue = queue((String) request.getParameterValue(CMQC.MQCA_Q_NAME));
			if (queue == null) {
				return failure(command, CMQC.MQRC_UNKNOWN_OBJECT_NAME);
			}
			apply(queue, request);
			entries = new ArrayList();
			break;
		case CMQCFC.MQCMD_INQUIRE_Q_STATUS:
			entries = local(request, QUEUE_STATUS_IDS);
			break;
		case CMQCFC.MQCMD_RESET_Q_STATS:
			entries = local(request, QUEUE_STATISTICS_IDS);
			long now = System.currentTimeMillis();
			for (Iterator it = entries.iterator(); it.hasNext();) {
				Map entry = (Map) it.next();
				entry.put(new Integer(CMQC.MQIA_TIME_SINCE_RESET), new Integer((int) ((now - lastReset) / 1000)));
				Map reset = queue((String) entry.get(new Integer(CMQC.MQCA_Q_NAME)));
				for (int i = 0; i < QUEUE_STATISTICS_IDS.length; i++) {
					if (reset.containsKey(new Integer(QUEUE_STATISTICS_IDS[i]))) {
						reset.put(new Integer(QUEUE_STATISTICS_IDS[i]), new Integer(0));
					}
				}
			}
			// One reset time is kept for all queues, so resetting one queue shortens the next
			// time-since-reset of every other; a queue manager keeps it per queue.
			lastReset = now;
			break;
		case CMQCFC.MQCMD_INQUIRE_CHANNEL:
			entries = new ArrayList();
			for (Iterator it = matching(channels, request, CMQCFC.MQCACH_CHANNEL_NAME).iterator(); it.hasNext();) {
				entries.add(select((Map) it.next(), request.getParameterValue(CMQCFC.MQIACF_CHANNEL_ATTRS),
						CMQCFC.MQCACH_CHANNEL_NAME, CMQCFC.MQIACH_CHANNEL_TYPE));
			}
			break;
		case CMQCFC.MQCMD_INQUIRE_Q_MGR_STATUS:
		case CMQCFC.MQCMD_INQUIRE_CHANNEL_STATUS:
		case CMQCFC.MQCMD_INQUIRE_NAMELIST:
		case CMQCFC.MQCMD_INQUIRE_CLUSTER_Q_MGR:
		case CMQCFC.MQCMD_INQUIRE_CHANNEL_INIT:
		case CMQCFC.MQCMD_INQUIRE_USAGE:
		case CMQCFC.MQCMD_INQUIRE_LOG:
			List listed = (List) listings.get(new Integer(command));
			entries = listed == null ? new ArrayList() : listed;
			if (entries.isEmpty()) {
				return failure(command, command == CMQCFC.MQCMD_INQUIRE_CHANNEL_STATUS ? CMQCFC.MQRCCF_CHL_STATUS_NOT_FOUND
						: CMQC.MQRC_UNKNOWN_OBJECT_NAME);
			}
			break;
		default:
			// Commands the model does not know fail with MQRCCF_COMMAND_FAILED, whatever a queue
			// manager would answer.
			return failure(command, CMQCFC.MQRCCF_COMMAND_FAILED);
		}
		if (entries.isEmpty() && command != CMQCFC.MQCMD_CHANGE_Q_MGR && command != CMQCFC.MQCMD_CHANGE_Q
				&& command != CMQCFC.MQCMD_CREATE_Q) {
			return failure(command, CMQC.MQRC_UNKNOWN_OBJECT_NAME);
		}
		return responses(command, entries);
	}

	/** Responses of one command: one message for each entry, or one empty message. */
	private static MQMessage[] responses(int command, List entries) throws IOException {
		int count = Math.max(entries.size(), 1);
		MQMessage[] result = new MQMessage[count];
		for (int i = 0; i < count; i++) {
			PCFMessage response = new PCFMessage(CMQCFC.MQCFT_RESPONSE, command, i + 1, i == count - 1);
			if (i < entries.size()) {
				for (Iterator it = ((Map) entries.get(i)).entrySet().iterator(); it.hasNext();) {
					Map.Entry attribute = (Map.Entry) it.next();
					add(response, ((Integer) attribute.getKey()).intValue(), attribute.getValue());
				}
			}
			result[i] = new MQMessage();
			response.write(result[i]);
			result[i].seek(0);
		}
		return result;
	}

	/** A response with completion code failed and the reason, and no parameters. */
	private static MQMessage[] failure(int command, int reason) throws IOException {
		MQCFH header = new MQCFH();
		header.type = CMQCFC.MQCFT_RESPONSE;
		header.command = command;
		header.msgSeqNumber = 1;
		header.control = CMQCFC.MQCFC_LAST;
		header.compCode = CMQC.MQCC_FAILED;
		header.reason = reason;
		header.parameterCount = 0;
		MQMessage message = new MQMessage();
		header.write(message);
		message.seek(0);
		return new MQMessage[] { message };
	}

	private static void add(PCFMessage message, int id, Object value) {
		if (value instanceof Integer) {
			message.addParameter(id, ((Integer) value).intValue());
		} else if (value instanceof int[]) {
			message.addParameter(id, (int[]) value);
		} else if (value instanceof String[]) {
			message.addParameter(id, (String[]) value);
		} else {
			message.addParameter(id, String.valueOf(value));
		}
	}

	private static Map object(Map objects, int nameId, String name, int typeId, int type) {
		Map object = (Map) objects.get(name);
		if (object == null) {
			object = new LinkedHashMap();
			object.put(new Integer(nameId), name);
			object.put(new Integer(typeId), new Integer(type));
			objects.put(name, object);
		}
		return object;
	}

	/**
	 * The objects whose name matches the request's name (a trailing '*' matches any rest), whose
	 * queue type is the one asked for, if any, and that pass the request's integer filter, if any.
	 */
	private static List matching(Map objects, PCFMessage request, int nameId) {
		String pattern = (String) request.getParameterValue(nameId);
		Object type = request.getParameterValue(CMQC.MQIA_Q_TYPE);
		List result = new ArrayList();
		for (Iterator it = objects.values().iterator(); it.hasNext();) {
			Map object = (Map) it.next();
			String name = (String) object.get(new Integer(nameId));
			if (pattern != null && !(pattern.endsWith("*") ? name.startsWith(pattern.substring(0, pattern.length() - 1))
					: name.equals(pattern))) {
				continue;
			}
			if (type != null && ((Integer) type).intValue() != CMQC.MQQT_ALL && !type.equals(object.get(new Integer(CMQC.MQIA_Q_TYPE)))) {
				continue;
			}
			if (!passes(object, request)) {
				continue;
			}
			result.add(object);
		}
		return result;
	}

	private static boolean passes(Map object, PCFMessage request) {
		for (Enumeration e = request.getParameters(); e.hasMoreElements();) {
			Object parameter = e.nextElement();
			// String filters are not applied here, so every object passes them, unlike on a queue
			// manager.
			if (parameter instanceof MQCFIF) {
				MQCFIF filter = (MQCFIF) parameter;
				Object value = object.get(new Integer(filter.getParameter()));
				if (!(value instanceof Integer)) {
					return false;
				}
				int v = ((Integer) value).intValue();
				int f = filter.getFilterValue();
				switch (filter.getOperator()) {
				case CMQCFC.MQCFOP_EQUAL:
					if (v != f) {
						return false;
					}
					break;
				case CMQCFC.MQCFOP_NOT_EQUAL:
					if (v == f) {
						return false;
					}
					break;
				case CMQCFC.MQCFOP_GREATER:
					if (v <= f) {
						return false;
					}
					break;
				case CMQCFC.MQCFOP_LESS:
					if (v >= f) {
						return false;
					}
					break;
				// Other operators, such as MQCFOP_NOT_LESS and MQCFOP_NOT_GREATER, which a queue
				// manager accepts, exclude every object here.
				default:
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The named attributes of the object, after the key ones; all of them when the list holds
	 * MQIACF_ALL or is absent.
	 */
	private static Map select(Map object, Object attributeList, int nameId) {
		return select(object, attributeList, nameId, nameId);
	}

	private static Map select(Map object, Object attributeList, int nameId, int typeId) {
		Map result = new LinkedHashMap();
		result.put(new Integer(nameId), object.get(new Integer(nameId)));
		if (object.containsKey(new Integer(typeId))) {
			result.put(new Integer(typeId), object.get(new Integer(typeId)));
		}
		int[] wanted = attributeList instanceof int[] ? (int[]) attributeList : null;
		boolean all = wanted == null || Arrays.binarySearch(sorted(wanted), CMQCFC.MQIACF_ALL) >= 0;
		for (Iterator it = object.entrySet().iterator(); it.hasNext();) {
			Map.Entry attribute = (Map.Entry) it.next();
			int id = ((Integer) attribute.getKey()).intValue();
			if (all || Arrays.binarySearch(sorted(wanted), id) >= 0) {
				result.put(attribute.getKey(), attribute.getValue());
			}
		}
		return result;
	}

	/** The local queues the request names, with the given attributes when they have them. */
	private List local(PCFMessage request, int[] ids) {
		List result = new ArrayList();
		for (Iterator it = matching(queues, request, CMQC.MQCA_Q_NAME).iterator(); it.hasNext();) {
			Map queue = (Map) it.next();
			if (!new Integer(CMQC.MQQT_LOCAL).equals(queue.get(new Integer(CMQC.MQIA_Q_TYPE)))) {
				continue;
			}
			Map entry = new LinkedHashMap();
			entry.put(new Integer(CMQC.MQCA_Q_NAME), queue.get(new Integer(CMQC.MQCA_Q_NAME)));
			for (int i = 0; i < ids.length; i++) {
				Object value = queue.get(new Integer(ids[i]));
				if (value != null) {
					entry.put(new Integer(ids[i]), value);
				}
			}
			result.add(entry);
		}
		return result;
	}

	/** Sets the attributes the request carries, other than the key ones and filters. */
	private static void apply(Map object, PCFMessage request) {
		for (Enumeration e = request.getParameters(); e.hasMoreElements();) {
			PCFParameter parameter = (PCFParameter) e.nextElement();
			if (!(parameter instanceof MQCFIF) && !(parameter instanceof MQCFIL)) {
				object.put(new Integer(parameter.getParameter()), parameter.getValue());
			}
		}
	}

	private static int[] sorted(int[] values) {
		int[] copy = (int[]) values.clone();
		Arrays.sort(copy);
		return copy;
	}
}
