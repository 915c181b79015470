/*
 * One check, run in module order by PreflightCaptain.
 */
package com.dorratra.util.preflight.modules;

import com.dorratra.util.preflight.PreflightMessage;

/**
 * One preflight check.
 */
public interface IPreflightModule
{
	/**
	 * Must return a non-null array, since the captain reads its length unchecked.
	 */
	public PreflightMessage[] IPreflightModule_doCheck();
}
