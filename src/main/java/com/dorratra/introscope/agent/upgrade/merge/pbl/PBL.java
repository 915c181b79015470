/*
 * Reads a PBL text into a header, a list of Description and Title entries and an ordered list of
 * PBLKey entries, and writes them back in that order. Blank and comment lines seen while reading
 * are collected and attached to the next description or key, so they stay with that entry through
 * a merge. Both merge methods build a new PBL from the argument's header and descriptions, then
 * this instance's keys, then keys only the argument has.
 */
package com.dorratra.introscope.agent.upgrade.merge.pbl;

import com.dorratra.introscope.agent.upgrade.merge.IMergeable;
import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.Line;
import com.dorratra.introscope.agent.upgrade.merge.util.KMergeConstants;
import com.dorratra.introscope.agent.upgrade.merge.util.UpgradeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class PBL implements IMergeable<PBL>{
	
	private List<Line>	  		fHeader = new ArrayList<Line>();
	
	private List<Description>	fDescriptionList = new ArrayList<Description>();
	
	private List<PBLKey> 		fKeyList = new ArrayList<PBLKey>();
	
	public List<Line> getHeader() {
		return Collections.unmodifiableList(fHeader);
	}
	
	public void setHeader(List<Line> header) {
		this.fHeader.clear();
		for(Line item : header){
			this.fHeader.add(item);
		}
	}
	
	public List<Description> getDescription() {
		return Collections.unmodifiableList(fDescriptionList);
	}
	
	public void setDescription(List<Description> description) {
		this.fDescriptionList.clear();
		for(Description dt : description) {
			this.fDescriptionList.add(dt);
		}
	}
	
	/**
	 * Matching goes through PBLKey.equals, so a commented and an uncommented key with the same
	 * text are different entries; -1 means no match.
	 */
	private int getKeyIndex(PBLKey aKey) {
		for (int i = 0; i < (this.fKeyList).size(); i++) {
			PBLKey currentKey = this.fKeyList.get(i);
			if (currentKey.equals(aKey)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * @param reader
	 * @return the PBL read from the reader
	 * @throws IOException
	 */
	public static PBL read(BufferedReader reader) throws IOException {
		PBL pbl = new PBL();
		
		// Counts complete hashed lines; only the second one closes the header, and later ones are
		// kept as ordinary comments.
		int header = 0;
		List<Line> comments = new ArrayList<Line>();
		String line = null;
		
		int count = 0;
		while(((line = reader.readLine()) != null)) {
			++count;
			if(UpgradeUtil.isBlank(line)) {
				comments.add(new Line("",count));
			} else if (UpgradeUtil.isCompleteHashedLine(line)) {
				
				comments.add(new Line(line,count));
				// On the second complete hashed line, everything gathered so far, both hashed
				// lines included, becomes the header.
				if(header == 1) {
					pbl.setHeader(comments);
					comments.clear();
				}
				header += 1;
				
				continue;
			}
			else if(line.trim().startsWith("#")) {
				// A commented-out entry such as "#foo.pbd" becomes a key; any other hash line
				// stays a pending comment for the next entry.
				boolean success = isCommentedKey(pbl, line, comments);
				if(success) {
					comments.clear();
					continue;
				}
				comments.add(new Line(line,count));
			}
			else if (line.toString().contains("Description:")) {
				Description dt = new Description(Description.DescriptionType.DESCRIPTION, line.toString());
				if(comments.size() != 0) {
					dt.setComment(comments);
				}
				pbl.fDescriptionList.add(dt);
				comments.clear();
				continue;
			}
			else if (line.toString().contains("Title:")) {
				Description dt = new Description(Description.DescriptionType.TITLE, line.toString());
				if(comments.size() != 0) {
					dt.setComment(comments);
				}
				pbl.fDescriptionList.add(dt);
				comments.clear();
				continue;
			}
			else {
				// Clearing afterwards is safe because the key copies the pending lines into its
				// own list.
				handleKey(pbl, line, comments, false);
				comments.clear();
			}
		}
		return pbl;
	}
	
	/**
	 * @param aWriter
	 * @throws IOException
	 */
	public void write(Writer aWriter) throws IOException {
		aWriter.write(getPbl());
		aWriter.flush();
	}

	private String getPbl() {
		StringBuilder strBldr = new StringBuilder();
		String newLine = System.getProperty("line.separator");
		
		for(Line line : this.fHeader) {
			strBldr.append(line).append(newLine);
		}
		
		for(Description dt : this.fDescriptionList) {
			List<Line> lines = dt.getComments();
			
			for(Line line : lines){
				strBldr.append(line.getContent()).append(newLine);
			}
			
			strBldr.append(dt.getContent()).append(newLine);
		}
		
		for(PBLKey key : this.fKeyList) {
			List<Line> commentList = key.getComments();
			for(Line l : commentList) {
				strBldr.append(l.getContent()); strBldr.append(KMergeConstants.kNewline);
			}
			// Commented keys are stored without their hashes, so one hash is written back:
			// "##foo.pbd" is read as "foo.pbd" and written as "#foo.pbd".
			if( key.isCommented()) {
				strBldr.append("#");
			}
			strBldr.append(key.getKey()).append(newLine);
		}
		
		return strBldr.toString();
	}
	
	private void addKey(PBLKey aKey) {
		this.fKeyList.add(aKey);
	}
	
	/**
	 * Adds the line, stripped of leading '#' characters, as a key.
	 *
	 * @param pbl
	 * @param line
	 * @param comments
	 * @param aIsCommented
	 * @return true
	 */
	private static boolean handleKey(PBL pbl, String line, List<Line> comments, boolean aIsCommented) {
		boolean success = false;
		line = line.trim();
		String modLine = "";
		// Skips the leading hashes of the trimmed line; if the line is only hashes, modLine stays
		// empty.
		for(int i = 0 ;i < line.length(); i++){
			if(line.charAt(i) != '#'){
				modLine = line.substring(i);
				break;	
			}
		}
		
		PBLKey key = new PBLKey(modLine, aIsCommented, comments);
		pbl.addKey(key);
		success = true;
		
		return success;
	}

	/**
	 * @param pbl
	 * @param line
	 * @param comments
	 * @return true if the line is a commented-out pbd entry and was added as a key
	 */
	private static boolean isCommentedKey(PBL pbl, String line, List<Line> comments)  {
		boolean success = false;
		
		StringTokenizer token = new StringTokenizer(line);
		// The untrimmed line must start with a hash and hold no whitespace, so "#foo.pbd"
		// qualifies while "# foo.pbd" or "  #foo.pbd" stays a comment.
		if(token.countTokens() == 1 && line.toString().contains("pbd") && line.toString().startsWith("#")) {
			success = handleKey(pbl, line, comments, true);
		}
		
		return success;
	}

	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class: Pbl\n");
		strBldr.append(getPbl());
		return strBldr.toString();
	}

	/**
	 * Keeps every key of this PBL in order, then appends the argument's keys that this PBL lacks.
	 */
	public PBL merge(PBL newPbl) {
		PBL mergedPbl = new PBL();
		
		//The latest version of the header, description and title should be preserved
		mergedPbl.setHeader(newPbl.fHeader);
		mergedPbl.setDescription(newPbl.fDescriptionList);
		
		//add all the keys in the current file
		for(PBLKey key : this.fKeyList) {
			mergedPbl.addKey(key);
		}
		
		//add all the other keys, ignoring the ones already present
		for(PBLKey key : newPbl.fKeyList) {
			// contains relies on PBLKey.equals, so "#a.pbd" here and "a.pbd" in the argument both
			// end up in the result.
			if(!this.fKeyList.contains(key)) {
				mergedPbl.addKey(key);
			}
		}
		
		return mergedPbl;
	}
	
	
	/**
	 * Keys the rules engine marks for deletion are left out. For a key in both files, CURRENT
	 * keeps this PBL's instance and UPGRADE the argument's equal instance with its comments; any
	 * other preference type adds neither.
	 */
	public PBL merge(PBL aCurrentPBL, IRulesEngine rulesEngine) {
		PBL mergedPbl = new PBL();
		
		//The latest version of the header, description and title should be preserved
		mergedPbl.setHeader(aCurrentPBL.fHeader);
		mergedPbl.setDescription(aCurrentPBL.fDescriptionList);
		
		For_Each_Key_Of_This_File:
		for(PBLKey aKey : fKeyList) {
			if (rulesEngine.isEntryDelete(IRulesEngine.MergeableType.PBL, aKey)) {
				continue For_Each_Key_Of_This_File;
			}
			
			if(aCurrentPBL.fKeyList.contains(aKey)) {
				IRulesEngine.PreferenceType prefType = rulesEngine.getPreferredType(IRulesEngine.MergeableType.PBL, aKey);
				if(prefType == IRulesEngine.PreferenceType.CURRENT) {
					mergedPbl.addKey(aKey);
				} else if(prefType == IRulesEngine.PreferenceType.UPGRADE) {
					mergedPbl.addKey(aCurrentPBL.fKeyList.get(aCurrentPBL.getKeyIndex(aKey)));
				}
			} else {
				mergedPbl.addKey(aKey);
			}
		}
		
		// Checks against the unfiltered key list of this PBL, so a key dropped above is not
		// brought back from the argument.
		for(PBLKey aKey : aCurrentPBL.fKeyList) {
			if(!this.fKeyList.contains(aKey)) {
				mergedPbl.addKey(aKey);
			}
		}
		
		return mergedPbl;
	}
}
