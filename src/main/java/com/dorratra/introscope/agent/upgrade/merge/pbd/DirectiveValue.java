package com.dorratra.introscope.agent.upgrade.merge.pbd;

import com.dorratra.introscope.agent.upgrade.merge.Line;
import com.dorratra.introscope.agent.upgrade.merge.util.PBDParseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <code>DirectiveValue</code> represents an appropriate value for given key in a PBD.
 *
 * @see DirectiveKey
 */
public class DirectiveValue {

	/**
	 * The directive, trimmed and with consecutive spaces collapsed. Used by <code>equals</code> and <code>hashCode</code>. Should not be null.
	 */
	private String fDirectiveLine;

	/**
	 * Any comment line associated with this directive. Not null but some "" could be present.
	 */
	private List<Line> fComments = new ArrayList<Line>();

	/**
	 * Cached hash code of fDirectiveLine, computed lazily the first time it is required.
	 */

	private volatile int hashCode = 0;

	/**
	 * Constructs directive object with given line. Consecutive spaces in the middle are collapsed, so that
	 * directives differing only in spacing are treated as the same value.
	 *
	 * @param line
	 */
	public DirectiveValue(String line) {
		// loose formatting
		line = PBDParseHelper.removeMiddleSpacesFrom(line);
		// Stored value is trimmed and space-collapsed; "a  b " and "a b" become equal.
		fDirectiveLine = line.trim();
	}

	/**
	 * Set the directive line. The directive line which is used for the purpose of <code>hash</code> and <code>equals</code>. Should not be null.
	 *
	 * @param directive
	 */
	public void setDirectiveLine(String directive) {
		fDirectiveLine = directive;
	}

	/**
	 * Get the directive line. The directive line which is used for the purpose of <code>hash</code> and <code>equals</code>. Should not be null.
	 *
	 * @return String
	 */
	public String getDirectiveLine() {
		return fDirectiveLine;
	}

	/**
	 * Set the comment lines associated with this directive.
	 *
	 * @param comments
	 */
	public void setComments(List<Line> comments) {
		fComments = comments;
	}

	/**
	 * Get the comment lines associated with this directive.
	 *
	 * @return List<Line>
	 */
	public List<Line> getComments() {
		return fComments;
	}

	/* Adds copies of the non-null lines of the given list to the comments of this directive
	 *
	 * @param otherCommentList
	 */
	public void addComment(List<Line> otherCommentList) {
		// Null entries are skipped; each kept line is copied, so later clearing of the caller's
		// list leaves these comments intact.
		for (Line l : otherCommentList) {
			if(l != null) {
				Line tempL = new Line(l.getContent(), l.getIndex());
				fComments.add(tempL);
			}
		}

	}

	public boolean equals(Object otherObject) {
		if (this == otherObject) {
			return true;
		}

		if (!(otherObject instanceof DirectiveValue)) {
			return false;
		}

		DirectiveValue otherDirectiveValue = (DirectiveValue) otherObject;
		// Comparison ignores case, so values differing only in case collapse into one entry of a
		// set.
		return this.fDirectiveLine.equalsIgnoreCase(otherDirectiveValue.getDirectiveLine());
	}

	/*
	 * Case-insensitive, to be consistent with equals.
	 */
	@Override
	public int hashCode() {
		// Zero marks "not yet computed"; changing fDirectiveLine after hashing leaves a stale
		// cached hash.
		if (hashCode == 0) {
			int code = 133;
			// Locale.ROOT keeps lowercasing stable whatever the default locale is, matching the
			// case-insensitive equals.
			code = 23 * code + fDirectiveLine.toLowerCase(Locale.ROOT).hashCode();
			hashCode = code;
		}
		return hashCode;
	}

}
