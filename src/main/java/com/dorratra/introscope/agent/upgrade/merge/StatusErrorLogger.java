/*
 * Collects info and error messages in memory and writes them to a file as tagged text when save is
 * called. The constructor makes sure the file exists, and info and error append to separate lists.
 * save rewrites the whole file and then empties both lists, so each save holds only the messages
 * since the previous one.
 */
package com.dorratra.introscope.agent.upgrade.merge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A specific logger made for storing the info relevant to the user such as
 * the status of the merge and the errors that may have occured.
 */
public class StatusErrorLogger {

	private String fLogPath;
	
	private List<String> fInfoList;
	private List<String> fErrorList;
	
	public StatusErrorLogger(String logPath) throws IOException {
		fLogPath = logPath;
		File logFile = new File(fLogPath);
		
		// Throws only if the file is absent and cannot be created; an existing file keeps its
		// contents until save.
		if(!(logFile.exists() || logFile.createNewFile()))
			throw new IOException("Failed to create status error log file");
		
		fInfoList = new ArrayList<String>();
		fErrorList = new ArrayList<String>();
	}
	
	public void info(String msg) {
		fInfoList.add(msg);
	}
	
	public void error(String msg) {
		fErrorList.add(msg);
	}

	public void save() {
		StringBuilder strBldr = new StringBuilder();
		String newLine = System.getProperty("line.separator");
		
		// Wrapper tags appear only for non-empty lists. For example, one info "done" gives
		// "<infos>", a newline, a tab, "<info>done</info>", a newline and "</infos>". No newline
		// follows a closing wrapper tag.
		if(fInfoList.size() > 0)
			strBldr.append("<infos>").append(newLine);
		
		for(String log: fInfoList)
			strBldr.append("\t")
					.append("<info>")
					.append(log)
					.append("</info>")
					.append(newLine);
		
		if(fInfoList.size() > 0)
			strBldr.append("</infos>");
		
		if(fErrorList.size() > 0)
			strBldr.append("<errors>").append(newLine);
		
		for(String log: fErrorList)
			strBldr.append("\t")
					.append("<error>")
					.append(log)
					.append("</error>")
					.append(newLine);
		
		if(fErrorList.size() > 0)
			strBldr.append("</errors>");
		
		FileWriter fw = null;
		BufferedWriter bw = null;
		
		try {
			// Not in append mode, so each save replaces the earlier file contents.
			fw = new FileWriter(fLogPath);
			bw = new BufferedWriter(fw);
			
			bw.write(strBldr.toString());
			bw.flush();
		} 
		catch (IOException e) 
		{
			// Write failures are only printed; the lists are still cleared afterwards, so those
			// messages are discarded.
			e.printStackTrace();
		} 
		finally 
		{
			if(bw != null)
				try {
					bw.close();
				} catch(IOException ex) { /* Do Nothing */ }
			
			if(fw != null)
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		fInfoList.clear();
		fErrorList.clear();
	}
	
}
