package com.dorratra.util.string;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StringUtils {

	/* Insert a new line after the last line found that matches the RegEx.
	 *
	 * @param textblock text to search
	 * @param textToInsert text to insert after the above text
	 * @param locatorRegEx RegEx to use to search for the line where insertion will occur
	 * @return Text in textblock with textToInsert added after the line that matched the RegEx
	 *
	 */

	public static String insertLineAfterLine (String textblock, String textToInsert, String locatorRegEx) throws IOException {
		String lineSep = System.getProperty("line.separator");
		Pattern                   p;
		Matcher                   m;
		int lineCtr, lineLoc;
		String 	line;


		/* Compile the regular expression for matching.  If
			 * locatorRegEx is malformed, the original text is
			 * returned unchanged.
			 */
		p = Pattern.compile("");
		try {
			// A malformed pattern prints a message and returns the text unchanged.
			p = Pattern.compile (locatorRegEx);
		} catch (PatternSyntaxException pse) {
			System.out.println ("Invalid regular expression: " + locatorRegEx);
			pse.printStackTrace();
			return textblock;
		}

		/* First scan for the line where we'll insert the text */
		lineCtr = 0;
		lineLoc = 0;

		StringReader sr = new StringReader (textblock);
		BufferedReader in = new BufferedReader (sr);

		line = in.readLine();
		while (line != null) {

			lineCtr++;

			m = p.matcher (line);
			if (m.find()) {
				// Keeps overwriting, so the last matching line wins; with no match lineLoc stays 0
				// and nothing is inserted.
				lineLoc = lineCtr;
				System.out.println ("	Match at line #" + lineCtr);
			}

			line = in.readLine();

		}

		/* Now scan for the insertion point. */
		lineCtr = 0;
		line = null;

		// Rewinds the reader to the start of the text for the second pass.
		sr.reset();
		in = new BufferedReader (sr);
		line = in.readLine();

		StringBuffer buf = new StringBuffer("");
		while (line != null) {

			lineCtr++;
			// Every line, the last one included, ends with the platform separator, so a line
			// ending the input is also added.
			buf.append (line).append (lineSep);

			if (lineCtr == lineLoc) {
				buf.append (textToInsert).append (lineSep);
				System.out.println ("	Insert after line #" + lineCtr);
			}

			line = in.readLine();
		}

		return buf.toString();

	} // insertLineAfterLine ()



	/* Insert a new line after the first blank line at or after the
	 * last line found that matches the RegEx, or at the end of the text.
	 *
	 * @param textblock text to search
	 * @param textToInsert text to insert after the above text
	 * @param locatorRegEx RegEx to use to search for the line where insertion will occur
	 * @return Text in textblock with textToInsert added after the
	 * first blank line following the line that matched the RegEx
	 *
	 */

	public static String insertLineAfterParagraph (String textblock, String textToInsert, String locatorRegEx) throws IOException {
		String lineSep = System.getProperty("line.separator");
		Pattern                   insPattern, locPattern;
		Matcher                   m;
		int lineCtr, lineCt, lineLoc, lineBit;
		String 	line;


		/* Compile the regular expressions for matching.  If
			 * locatorRegEx is malformed, the original text is
			 * returned unchanged.
			 */
		insPattern = Pattern.compile("");
		locPattern = Pattern.compile("");
		try {
			// Matches lines that are empty or contain only spaces and tabs.
			insPattern = Pattern.compile ("^( |\\t)*?$");
			locPattern = Pattern.compile (locatorRegEx);
		} catch (PatternSyntaxException pse) {
			System.out.println ("Invalid regular expression: " + locatorRegEx);
			pse.printStackTrace();
			return textblock;
		}

		/* First scan for the line where we'll insert the text */
		lineCtr = 0;
		lineCt = 0;
		lineLoc = 0;
		lineBit = 0;

		StringReader sr = new StringReader (textblock);
		BufferedReader in = new BufferedReader (sr);

		line = in.readLine();
		while (line != null) {

			lineCtr++;

			m = locPattern.matcher (line);
			if (m.find()) {
				// With no match lineLoc stays 0, so the search for a blank line starts at the
				// first line.
				lineLoc = lineCtr;
				System.out.println ("	Match at line #" + lineCtr);
			}

			line = in.readLine();

		}

		lineCt = lineCtr;



		/* Now scan for the insertion point. */
		lineCtr = 0;
		line = null;

		sr.reset();
		in = new BufferedReader (sr);
		line = in.readLine();

		StringBuffer buf = new StringBuffer("");
		while (line != null) {

			lineCtr++;

			m = insPattern.matcher	 (line);

			buf.append (line).append (lineSep);

			// Searching starts at the matched line itself, so a blank matching line takes the
			// insertion; lineBit makes it happen only once.
			if ( (lineCtr >= lineLoc) && (lineBit == 0) )
				{
				// If no blank line follows, the text goes after the last line; for example with 5
				// lines, a match at line 3 and no blank line, it goes after line 5.
				if ( m.find() || (lineCtr >= lineCt ) ) {
					// An extra separator follows the inserted text so it stays a paragraph of its
					// own.
					buf.append (textToInsert).append (lineSep).append(lineSep);
					lineBit = 1;
					System.out.println ("	Blank line or EOD at line #" + lineCtr);
					System.out.println ("	Insert after line #" + lineCtr);
				}
			}

			line = in.readLine();
		}

		return buf.toString();

	} // insertLineAfterParagraph ()



	public static int getPropLength (String prop) {
		// Counts dot-separated parts; split drops trailing empty parts, so "a.b." gives 2.
		String [] splitProp = prop.split("\\.");
		return splitProp.length;

	}

	public static String shortenProp (String prop) {
		StringBuffer buf = new StringBuffer("");
		String [] splitProp = prop.split("\\.");
		int len = splitProp.length;
		// Keeps the first three parts with a trailing dot, so "a.b.c.d" becomes "a.b.c."; shorter
		// names are returned unchanged.
		if (len >= 3) {
			for (int x=0; x <=2; x++)
				buf.append (splitProp[x]).append (".");
			return buf.toString();
		} else
			return prop;
	}


} // StringUtils ()
