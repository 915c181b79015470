package com.dorratra.util.texthelp;

/**
 * The help of one command for a TextualHelpProvider.
 */
public interface ISingleCommandHelpProvider {

	/**
	 * The names the command is given by, such as {"-h", "-help"}.
	 */
	public String[] ISingleCommandHelpProvider_getCommands();

	/**
	 * The prompt for the command's argument, or null if it takes none.
	 */
	public String ISingleCommandHelpProvider_getArgumentPrompt();

	/**
	 * The description shown for the command in the help.
	 */
	public String ISingleCommandHelpProvider_getHelpText();

	/**
	 * True if the command is left out of the help.
	 */
	public boolean ISingleCommandHelpProvider_shouldSuppress();
}
