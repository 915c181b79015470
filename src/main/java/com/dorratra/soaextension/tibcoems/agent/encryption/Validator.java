package com.dorratra.soaextension.tibcoems.agent.encryption;

import java.io.File;

public class Validator {

	public Validator(){
		//do nothing
	}
	/**
	 * Reads a certificate file path, allowing up to three attempts.
	 * @return the normalized path, or null if no valid file was given
	 */
	public String getValidPath(JLineConsoleReader reader, String key){
		int count =1;
		String path = null;
		boolean validInput;
		// At most three reads. Count is 4 only when all three fail, which triggers the message and
		// null below.
		while (count<=3) {
			path= reader.readString();
			if(path == null || path.equalsIgnoreCase("")){
				validInput =false;
			}else{
				path = path.replace('\\', '/');
				// After backslashes become "/", repeated slashes collapse, so "a\\\\b" becomes
				// "a/b".
				path = replaceAll(path, "//", "/");
				File file = new File(path);
				//asssuming valid otherwise
				validInput =true;
				if (!file.exists() || !file.isFile()) {
					validInput = false;
				}
			}

			if(validInput){
				break;
			}else{
				// No retry prompt after the third failure; the final message follows instead.
				System.err.print(count < 3 ? "Incorrect certificate file is given, enter valid certificate again : " : "");
			}
			count++;
		}
		if(count >3){
			System.err.println("Incorrect certificate file is given, "+ key +" will not be updated in "+ Constants.PROP_FILE +" file.");
			path =null;
		}
		return path;
	}
	
	public String getReaderString(JLineConsoleReader reader){
		return reader.readString();
	}
	
	// Repeatedly replaces occurrences of target until none remain
	private String replaceAll(String source, String target, String replacement) {
		// Loops until none remain, so "///" shrinks to "/" rather than "//".
		while (source.indexOf(target) != -1) {
			int startIdx = source.indexOf(target);
			int endIdx = startIdx + target.length();
			source = source.substring(0, startIdx) + replacement + source.substring(endIdx);
		}
		return source;
	}
}
