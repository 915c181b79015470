package com.dorratra.introscope.agent.upgrade.merge.util;

/**
 * Line tests shared by the profile, pbl and pbd readers.
 */
public class UpgradeUtil {

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(String text) {
		// trim() drops every character up to ' ', so control characters count as whitespace here.
		return text == null || text.trim().length() == 0;
	}

	/**
	 * True for a header delimiter line: at least kHeaderDelimitDeterminer characters, all of them
	 * '#' (surrounding whitespace ignored).
	 */
	public static boolean isCompleteHashedLine(String line) {
		if (line == null) {
			return false;
		}
		String trimmed = line.trim();
		// Too short to be a delimiter, even when every character is '#'.
		if (trimmed.length() < KMergeConstants.kHeaderDelimitDeterminer) {
			return false;
		}
		for (int i = 0; i < trimmed.length(); i++) {
			if (trimmed.charAt(i) != '#') {
				return false;
			}
		}
		return true;
	}
}
