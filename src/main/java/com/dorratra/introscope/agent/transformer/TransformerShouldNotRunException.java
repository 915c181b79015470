package com.dorratra.introscope.agent.transformer;

/**
 * This class is used to allow TransformerPlugins to signal to TransformerAdministrator
 * that they shouldn't be loaded, without it being considered a problem.
 */
public class TransformerShouldNotRunException extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible. This class has no message constructor.
	 */
	private static final long serialVersionUID = -8131376927989640819L;
}
