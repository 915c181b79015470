package com.dorratra.util.texthelp;

import com.dorratra.util.StringUtils;

import java.io.PrintWriter;

/**
 * Utility class used to help with automating loading and printing
 * the command line help blurbs.
 * 
 */
public class TextualHelpProvider {

	/**
	 * This string counts toward the name column width. Its length is added to the length that
	 * printCommands returns.
	 */
	private static final String kIndentationString = "  ";
	
	private static final int kDefaultNameLength = 25;
	/**
	 * The wrapped help text width is fLineLength minus fNameLength. With the defaults that is 79 -
	 * 25 = 54.
	 */
	private static final int kDefaultLineLength = 79;
	
	private final IHelpProviderListSupplier fListSupplier;
	private final int fNameLength;
	private final int fLineLength;
	
	/**
	 * Main constructor.
	 * 
	 * @param listSupplier The list of the command suppliers
	 * @param nameColumnWidth The width of the column to leave for the 
	 * identifiers of the commands.
	 */
	public TextualHelpProvider(IHelpProviderListSupplier listSupplier,
				int nameColumnWidth) {
		
		fListSupplier = listSupplier;
		fNameLength = nameColumnWidth;
		fLineLength = kDefaultLineLength;
	}
	
	/**
	 * Uses default column width.
	 * 
	 * @param listSupplier The list of the command suppliers
	 */
	public TextualHelpProvider(IHelpProviderListSupplier listSupplier) {
		
		this(listSupplier, kDefaultNameLength);
	}
	
	/**
	 * Main iterator - prints the help of every provider supplied.
	 * 
	 * @param outputChannel The channel to print the help to.
	 */
	public void printHelp(PrintWriter outputChannel) {
		
		ISingleCommandHelpProvider[] providers = 
			fListSupplier.ICommandListSupplier_getHelpProviders();
		
		for (int i = 0; i < providers.length; i++) {
			
			printSingleHelp(outputChannel, providers[i]);
		}
	}
	
	private void printSingleHelp(PrintWriter outputChannel,
					ISingleCommandHelpProvider provider) {
		
		if (!provider.ISingleCommandHelpProvider_shouldSuppress()) {
			
			int length = printCommands(outputChannel, provider);
			// When the commands are narrower than the name column, the text is padded so help
			// starts in the same column. Otherwise the help text starts on a new line, indented by
			// the full column width.
			if (length < fNameLength) {
				
				outputChannel.print(padString("", fNameLength - length));
			} else {
				
				outputChannel.println();
				outputChannel.print(padString("", fNameLength));
			}
			
			printHelpText(outputChannel, provider);
			outputChannel.println();
		}
	}
	
	private int printCommands(PrintWriter outputChannel, 
					ISingleCommandHelpProvider provider) {
		
		String[] names = provider.ISingleCommandHelpProvider_getCommands();
		String argHelp = provider.ISingleCommandHelpProvider_getArgumentPrompt();

		outputChannel.print(kIndentationString);
		// Each name is printed with a leading space. For example, names {"-h","--help"} give 2 + 3
		// + 7 = 12 columns.
		int length = kIndentationString.length();
		length += printList(outputChannel, names);
		
		if (argHelp != null) {
			
			outputChannel.print(" ");
			length++;
			outputChannel.print(argHelp);
			length += argHelp.length();
		}		
		
		return length;
	}

	/**
	 * This is the main accessor method. It will wordwrap the string to 
	 * the given width and insert newlines when appropriate.
	 * 
	 * @param outputChannel The channel to print the help to.
	 * @param provider The provider to get the blurb from.
	 */
	public void printHelpText(PrintWriter outputChannel, 
					ISingleCommandHelpProvider provider) {
		
		// The suppress check is repeated here because this method is public and can be called
		// without printSingleHelp.
		if (!provider.ISingleCommandHelpProvider_shouldSuppress()) {
		
			String helpText = provider.ISingleCommandHelpProvider_getHelpText();
			if (helpText == null)
				return;
			String[] wrappedText = 
				StringUtils.wordWrap(helpText, fLineLength - fNameLength);
			for (int i = 0; i < wrappedText.length; i++) {
				
				// Continuation lines are indented by the name column width. The first line follows
				// whatever printSingleHelp already printed.
				if (i > 0) {
					
					outputChannel.println();
					outputChannel.print(padString("", fNameLength));
				}
				outputChannel.print(wrappedText[i]);
			}
		}
	}
	
	private String padString(String source, int length) {
		
		StringBuffer buffer = new StringBuffer(length);
		buffer.append(source);
		// If length is less than or equal to the source length, the source is returned unpadded
		// and is never truncated.
		int start = (source == null) ? 0 : source.length();
		for (int i = start; i < length; i++) {
			
			buffer.append(" ");
		}
		
		return buffer.toString();
	}
	
	private int printList(PrintWriter output, String[] list) {
		
		int length = 0;
		if (list != null) {
			
			for (int i = 0; i < list.length; i++) {
				
				// Null entries are skipped and add nothing to the returned width.
				if (list[i] != null) {
					output.print(" ");
					length++;
					output.print(list[i]);
					length += list[i].length();
				}
			}
			
			return length;
		} else 
			return length;
	}
}
