/*
 * Loads an XML merge rules file once, in the constructor, into three lookup tables keyed by type
 * and name, and answers the merge questions from them afterwards. File rules fill the file-action
 * map. Entry rules go to the deleted set when their action is delete and to the preference map
 * otherwise. Any invalid type, file action or preference stops the whole load with a
 * MergeException.
 */
package com.dorratra.introscope.agent.upgrade.merge.rules;

import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;
import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.MergeException;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers the merge questions from an XML rules file of this form:
 * <pre>
 * &lt;merge-rules&gt;
 *   &lt;file type="profile|pbl|pbd" name="file name" action="delete|overwrite|merge|keep"/&gt;
 *   &lt;entry type="profile|pbl|pbd" key="entry key" action="delete"/&gt;
 *   &lt;entry type="profile|pbl|pbd" key="entry key" prefer="C|U"/&gt;
 * &lt;/merge-rules&gt;
 * </pre>
 * File names are matched ignoring case, entry keys exactly (the property key, the pbd directive
 * keyword or the pbl line). Without a rule, a file found in both directories is merged and an entry
 * found in both keeps the current (customer) side; a null rules path means no rules at all.
 */
public class RulesEngine implements IRulesEngine {

	/**
	 * File actions are stored lowercased, so plain equals against these constants works.
	 */
	private static final String kDelete = "delete";
	private static final String kOverwrite = "overwrite";
	private static final String kMerge = "merge";
	private static final String kKeep = "keep";

	/**
	 * Keyed by getId of the type and the lowercased file name.
	 */
	private Map<String, String> fFileActions = new HashMap<String, String>();
	private Set<String> fDeletedEntries = new HashSet<String>();
	/**
	 * Holds only entries whose action is not delete; such an entry must carry a valid prefer
	 * value.
	 */
	private Map<String, PreferenceType> fPreferences = new HashMap<String, PreferenceType>();

	public RulesEngine(String rulesPath) throws MergeException {
		if (rulesPath != null) {
			read(rulesPath);
		}
	}

	private void read(String rulesPath) throws MergeException {
		Document document;
		try {
			// Any parse or I/O failure, including a missing file, becomes a MergeException
			// carrying the parser's message.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(rulesPath));
		} catch (Exception e) {
			throw new MergeException("ERROR: Cannot read the merge rule file \"" + rulesPath + "\": " + e.getMessage());
		}

		NodeList files = document.getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			Element rule = (Element) files.item(i);
			// A missing action attribute reads as an empty string under DOM, which is rejected
			// below.
			String action = rule.getAttribute("action").toLowerCase();
			if (!(kDelete.equals(action) || kOverwrite.equals(action) || kMerge.equals(action) || kKeep.equals(action))) {
				throw new MergeException("ERROR: Invalid action \"" + action + "\" in merge rule file " + rulesPath);
			}
			// A later rule for the same type and name replaces an earlier one. Example: type
			// profile with name "Agent.Profile " is stored as the type, a colon and agent.profile.
			fFileActions.put(getId(getType(rule, rulesPath), rule.getAttribute("name").toLowerCase()), action);
		}

		NodeList entries = document.getElementsByTagName("entry");
		for (int i = 0; i < entries.getLength(); i++) {
			Element rule = (Element) entries.item(i);
			String id = getId(getType(rule, rulesPath), rule.getAttribute("key"));
			// The delete action is matched ignoring case, while the entry key stays case
			// sensitive.
			if (kDelete.equalsIgnoreCase(rule.getAttribute("action"))) {
				fDeletedEntries.add(id);
			} else {
				PreferenceType preference = PreferenceType.getType(rule.getAttribute("prefer"));
				if (preference == PreferenceType.INVALID) {
					throw new MergeException("ERROR: Invalid preference \"" + rule.getAttribute("prefer") + "\" in merge rule file " + rulesPath);
				}
				fPreferences.put(id, preference);
			}
		}
	}

	private static MergeableType getType(Element rule, String rulesPath) throws MergeException {
		MergeableType type = MergeableType.getType(rule.getAttribute("type"));
		if (type == MergeableType.INVALID) {
			throw new MergeException("ERROR: Invalid type \"" + rule.getAttribute("type") + "\" in merge rule file " + rulesPath);
		}
		return type;
	}

	private static String getId(MergeableType type, String name) {
		// Trims but does not lowercase; file names are lowercased by the callers, while entry keys
		// keep their case.
		return type + ":" + name.trim();
	}

	private String getFileAction(MergeableType type, String filename) {
		String action = fFileActions.get(getId(type, filename.toLowerCase()));
		// A file with no rule is merged.
		return action == null ? kMerge : action;
	}

	public boolean isDelete(MergeableType type, String filename) {
		return kDelete.equals(getFileAction(type, filename));
	}

	public boolean isOverwrite(MergeableType type, String filename) {
		return kOverwrite.equals(getFileAction(type, filename));
	}

	public boolean isMerge(MergeableType type, String filename) {
		return kMerge.equals(getFileAction(type, filename));
	}

	public boolean isEntryDelete(MergeableType type, IMetadataEntry entry) {
		// Both the rule key and the entry key pass through getId, so surrounding spaces on either
		// side do not matter.
		return fDeletedEntries.contains(getId(type, entry.getKey()));
	}

	public PreferenceType getPreferredType(MergeableType type, IMetadataEntry entry) {
		PreferenceType preference = fPreferences.get(getId(type, entry.getKey()));
		// Answers independently of isEntryDelete, so an entry marked for deletion still gets a
		// preference here.
		return preference == null ? PreferenceType.CURRENT : preference;
	}
}
