package com.dorratra.util.finder;

import com.dorratra.util.text.IStringLocalizer;

/**
 * Told the progress of a resource search.
 */
public interface IResourceFinderFeedback
{
	public void IResourceFinderFeedback_feedbackStatus( String message );

	/**
	 * Under a CompoundResourceFinder, several failures may come before a later finder reports
	 * success.
	 */
	public void IResourceFinderFeedback_feedbackFailure( String message );

	public void IResourceFinderFeedback_feedbackSuccess( String message );

	/**
	 * The localizer the finders build their messages with.
	 */
	public IStringLocalizer IResourceFinderFeedback_getStringLocalizer();
}
