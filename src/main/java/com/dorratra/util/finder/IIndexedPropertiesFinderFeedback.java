package com.dorratra.util.finder;

/**
 * Told the progress of a properties search.
 */
public interface IIndexedPropertiesFinderFeedback
{
	/**
	 * Status reports a step of the search; the outcome goes to failure or success.
	 */
	public void IIndexedPropertiesFinderFeedback_feedbackStatus( String message );

	public void IIndexedPropertiesFinderFeedback_feedbackFailure( String message );

	public void IIndexedPropertiesFinderFeedback_feedbackSuccess( String message );
}
