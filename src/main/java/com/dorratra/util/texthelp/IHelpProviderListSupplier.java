package com.dorratra.util.texthelp;

/**
 * Supplies the commands whose help a TextualHelpProvider prints.
 */
public interface IHelpProviderListSupplier {

	/**
	 * Providers whose shouldSuppress returns true are left out of the printed help.
	 */
	public ISingleCommandHelpProvider[] ICommandListSupplier_getHelpProviders();
}
