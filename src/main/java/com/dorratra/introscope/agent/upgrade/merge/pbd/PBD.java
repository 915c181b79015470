package com.dorratra.introscope.agent.upgrade.merge.pbd;

import com.dorratra.introscope.agent.upgrade.merge.IMergeable;
import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.Line;
import com.dorratra.introscope.agent.upgrade.merge.util.KMergeConstants;
import com.dorratra.introscope.agent.upgrade.merge.util.PBDParseHelper;
import com.dorratra.introscope.agent.upgrade.merge.util.UpgradeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds a PBD as an optional header, then keys in first-seen order, each with its distinct values
 * and the comments before them.
 */
public class PBD implements IMergeable<PBD> {

	private List<DirectiveKey>	fDirectiveList  = new ArrayList<DirectiveKey>();
	private List<Line>          fHeader         = new ArrayList<Line>();
	private List<String>        fOrderedKeys     = new ArrayList<String>();

	public List<Line> getHeader() {
		return Collections.unmodifiableList(fHeader);
	}

	/**
	 *
	 * @param header List<Line> : Contains the header for this pbd.
	 */
	public void setHeader(List<Line> header) {
		fHeader.clear();
		for(Line li : header) {
			fHeader.add(li);
		}
	}

	/**
	 * Read directives from given reader.
	 *
	 * @param reader
	 * @return PBD
	 * @throws IOException
	 */
	public static PBD read(BufferedReader reader) throws IOException {
		PBD pbd = new PBD();
		// Counts complete hash lines; the second one closes the header, so the header spans from
		// the first hash line to the second.
		int header = 0;
		List<Line> comments = new ArrayList<Line>();
		String line = null;
		int count = 0;

		while (((line = reader.readLine()) != null)) {
			++count;
			if (UpgradeUtil.isBlank(line)) {
				// Blank lines are kept as empty comments so spacing is preserved on write.
				comments.add(new Line("", count));
			} else if (UpgradeUtil.isCompleteHashedLine(line)) {

				comments.add(new Line(line,count));
				if (header == 1) {
					// setHeader copies the entries, which is why the shared comments list may be
					// cleared right after.
					pbd.setHeader(comments);
					comments.clear();
				}
				header += 1;

				continue;
			} else if (line.trim().startsWith("#")) {
				comments.add(new Line(line,count));

			} else {
				handleKey(pbd,line, comments);
				// Comments gathered so far belong to this directive; clearing starts a fresh group
				// for the next one.
				comments.clear();
			}

		}
		return pbd;
	}

	private void addOrderedKeys(String key) {
		fOrderedKeys.add(key);
	}

	/**
	 *
	 *
	 * @param pbd
	 * @param line
	 * @param comments
	 * @throws IOException
	 */
	private static void handleKey(PBD pbd,String line, List<Line> comments) throws IOException {
		/*
		 * extract key word from line and it should not be blank
		 */
		String keyWord = PBDParseHelper.getKeyword(line.toString());
		if (!UpgradeUtil.isBlank(keyWord)) {
			// The last character of the keyword is dropped before use as the key.
			pbd.addKey(keyWord.substring(0, keyWord.length() - 1), line.toString(), comments);
		}
	}

	public int getKeyIndex(String key) {
		for (int i = 0; i < fDirectiveList.size(); i++) {
			// Key lookup ignores case, unlike DirectiveKey.equals, which is case-sensitive.
			if ((fDirectiveList.get(i)).getKey().equalsIgnoreCase(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds the directive to the {@link DirectiveKey} of the given keyword, creating the key if it is not part of fDirectiveList.
	 *
	 * @param keyWord
	 * @param directiveLine
	 * @param comments
	 */
	public void addKey(String keyWord, String directiveLine, List<Line> comments) {
		// The text after the key and one more character becomes the value, e.g. key "foo" in "foo:
		// bar" gives " bar", trimmed to "bar".
		DirectiveValue dValue = new DirectiveValue(directiveLine.substring(keyWord.length() + 1));
		dValue.addComment(comments);

		int keyPos = getKeyIndex(keyWord);
		if (keyPos >= 0) {
			// The Key is already in the list of keys, but need to check
			// for the directive update
			if (!(fDirectiveList.get(keyPos)).hasValue(dValue)) {
				(fDirectiveList.get(keyPos)).getValueSet().add(dValue);
			}
		} else {
			// The Key entry is not in the list of keys, need to create
			// a new key entry in the fDirectiveList
			DirectiveKey dKey = new DirectiveKey(keyWord);
			dKey.getValueSet().add(dValue);
			fDirectiveList.add(dKey);
		}
		// Records every occurrence, so a repeated key appears here more than once.
		addOrderedKeys(keyWord);
	}


	/**
	 *
	 * Merge this PBD with the currentPBD without considering the alternate directives.
	 *
	 * @param currentPBD
	 */
	public PBD merge(PBD currentPBD) {
		PBD mergedPbd = new PBD();
		/*
		 * create a new PBD where first you set the updated header
		 */
		mergedPbd.setHeader(currentPBD.getHeader());

		/*
		 * for each key of this PBD check whether it also exists in the current PBD;
		 * if so, add a new key holding the values of both (duplicates removed),
		 * otherwise add the key as is. Keys found only in the current PBD are added afterwards.
		 */

		for (DirectiveKey aPreferredPBDKey : fDirectiveList) {
			int keyIndex = currentPBD.getKeyIndex(aPreferredPBDKey.getKey());
			/*
			 * the key exists in both files: merge the values
			 */
			if (keyIndex >= 0) {
				DirectiveKey anUpgradedDirectiveKey = currentPBD.fDirectiveList.get(keyIndex);
				DirectiveKey tempKey = new DirectiveKey(aPreferredPBDKey.getKey());

				/*
				 * add the values of this key first, removing them from the other key
				 * so that they are not repeated
				 */
				for (DirectiveValue aPreferredDirectiveValue : aPreferredPBDKey.getValueSet()) {
					if (anUpgradedDirectiveKey.getValueSet().contains(aPreferredDirectiveValue)) {
						tempKey.add(aPreferredDirectiveValue);
						// This changes currentPBD: shared values leave its key so they are not
						// added twice below.
						anUpgradedDirectiveKey.getValueSet().remove(aPreferredDirectiveValue);

					} else {
						tempKey.add(aPreferredDirectiveValue);
					}

				}

				/* remove the processed key from the other PBD */

				currentPBD.fDirectiveList.remove(anUpgradedDirectiveKey);
				// Only values not already in tempKey are left here, since shared ones were removed
				// above.
				for (DirectiveValue anUpgradedDirectiveValue : anUpgradedDirectiveKey.getValueSet()) {
					/*
					 * Added all the directives not processed before, in the new directive key which will be added in new PBD
					 */
					tempKey.add(anUpgradedDirectiveValue);
				}

				/*
				 * add whatever you have processed, which originally came from both PBD's(which may have dublicates removed),
				 * and add it in new PBD key
				 */
				mergedPbd.fDirectiveList.add(tempKey);
			} else {
				/* if the key is not there in upgraded file we should add the key directly */
				mergedPbd.addKey(aPreferredPBDKey);
			}

		}

		/*
		 * add all the not processed keys in new PBD
		 */

		for (DirectiveKey anUpgradedDirectiveKey:currentPBD.fDirectiveList) {
			mergedPbd.addKey(anUpgradedDirectiveKey);
		}
		return mergedPbd;
	}

	/**
	 *
	 *
	 * Merge this PBD with the current PBD. Keys the rules engine marks for deletion are dropped.
	 * For keys present in both, preference type CURRENT keeps the values of this PBD followed by
	 * the remaining values of the current PBD; any other preference keeps the values of the current PBD.
	 *
	 * @param currentPBD
	 * @param rulesEngine
	 * @return the merged PBD
	 */
	public PBD merge(PBD currentPBD, IRulesEngine rulesEngine) {
		PBD mergedPbd = new PBD();
		/*
		 * create a new PBD where first you set the updated header
		 */
		mergedPbd.setHeader(currentPBD.getHeader());

		// Keys seen in both files; unlike the one-argument merge, currentPBD's key list is left
		// intact, so this set filters the final loop.
		Set<DirectiveKey> processedKeySet = new HashSet<DirectiveKey>();

		For_Each_This_Directive_In_Your_PBD:
		for (DirectiveKey aDirectiveKey: fDirectiveList) {
			// Deleted keys are left out of the merge and also not put in processedKeySet, so the
			// current PBD's version is still added by the final loop.
			if (rulesEngine.isEntryDelete(IRulesEngine.MergeableType.PBD, aDirectiveKey)) {
				continue For_Each_This_Directive_In_Your_PBD;
			}

			int keyIndex = currentPBD.getKeyIndex(aDirectiveKey.getKey());
			/*
			 * the key exists in both files: merge the values according to the preference
			 */
			if (keyIndex >= 0) {
				processedKeySet.add(aDirectiveKey);
				DirectiveKey anUpgradedDirectiveKey = currentPBD.fDirectiveList.get(keyIndex);
				DirectiveKey tempKey = new DirectiveKey(aDirectiveKey.getKey());

				//get the preference type for the directive key
				IRulesEngine.PreferenceType preferenceType = rulesEngine.getPreferredType(IRulesEngine.MergeableType.PBD, aDirectiveKey);

				// Any preference other than CURRENT or UPGRADE adds no values here, leaving only
				// the current PBD's values from the loop below.
				if(preferenceType == IRulesEngine.PreferenceType.CURRENT) {
					/*
					 * add the values of this key first, removing them from the other key
					 * so that they are not repeated
					 */
					for (DirectiveValue aPreferredDirectiveValue : aDirectiveKey.getValueSet()) {
						if (anUpgradedDirectiveKey.getValueSet().contains(aPreferredDirectiveValue)) {
							tempKey.add(aPreferredDirectiveValue);
							anUpgradedDirectiveKey.getValueSet().remove(aPreferredDirectiveValue);

						} else {
							tempKey.add(aPreferredDirectiveValue);
						}

					}
				} else if(preferenceType == IRulesEngine.PreferenceType.UPGRADE) {

					for (DirectiveValue anUpgradedDirectiveValue : anUpgradedDirectiveKey.getValueSet()) {
						if (aDirectiveKey.getValueSet().contains(anUpgradedDirectiveValue)) {
							tempKey.add(anUpgradedDirectiveValue);
							// This changes this PBD's value set while filling tempKey from the
							// current key.
							aDirectiveKey.getValueSet().remove(anUpgradedDirectiveValue);

						} else {
							tempKey.add(anUpgradedDirectiveValue);
						}

					}
				}

				// For UPGRADE every value is already in tempKey, so the set adds nothing new.
				for (DirectiveValue anUpgradedDirectiveValue : anUpgradedDirectiveKey.getValueSet()) {
					/*
					 * Added all the directives not processed before, in the new directive key which will be added in new PBD
					 */
					tempKey.add(anUpgradedDirectiveValue);
				}

				/*
				 * add whatever you have processed, which originally came from both PBD's(which may have dublicates removed),
				 * and add it in new PBD key
				 */
				mergedPbd.fDirectiveList.add(tempKey);
			} else {
				/* if the key is not there in upgraded file we should add the key directly */
				mergedPbd.addKey(aDirectiveKey);
			}

		}

		/*
		 * add all the not processed keys in new PBD
		 */

		for (DirectiveKey anUpgradedDirectiveKey : currentPBD.fDirectiveList) {
			if(!processedKeySet.contains(anUpgradedDirectiveKey)) {
				mergedPbd.addKey(anUpgradedDirectiveKey);
			}

		}
		return mergedPbd;
	}


	private void addKey(DirectiveKey aKey) {
		fDirectiveList.add(aKey);
	}

	public void write(Writer aWriter) throws IOException {
	    aWriter.write(getPbd());
	    aWriter.flush();
	}

	private String getPbd() {
		// Each value is written as "key: value" after its own comments, so a key with three values
		// gives three lines.
		StringBuffer output = new StringBuffer();

		for(Line line : getHeader()) {
			output.append(line.getContent()); output.append(KMergeConstants.kNewline);
		}

		for(DirectiveKey aKey : fDirectiveList) {
			for(DirectiveValue aValue : aKey.getValueSet()) {
				List<Line> commentList = aValue.getComments();
				for(Line l : commentList) {
					output.append(l.getContent()); output.append(KMergeConstants.kNewline);
				}

				output.append(aKey.getKey());
				output.append(":");
				output.append(" ");
				output.append(aValue.getDirectiveLine());
				output.append(KMergeConstants.kNewline);
			}
		}
		return output.toString();
	}

	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class: PBD\n");
		strBldr.append(getPbd());
		return strBldr.toString();
	}

}
