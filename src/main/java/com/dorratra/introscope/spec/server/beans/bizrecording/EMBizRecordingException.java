/*
 * Carries a localization key and optional parameters for recording errors, passing both to the
 * localizable base message and keeping them readable through the getters.
 */
package com.dorratra.introscope.spec.server.beans.bizrecording;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.FormattedLocalizableMessage;

public class EMBizRecordingException extends ALocalizableException
{
	
	private static final long serialVersionUID = 4501369200373978778L;

	private String[] params = null;

	private String key = null;

	/**
	 * Returned as is by getDefaultMessage; no constructor changes it.
	 */
	private String defaultMessage = "Error occurred during Recording";

	public EMBizRecordingException(String key, String[] params)
	{
		super(new FormattedLocalizableMessage(key, params));
		this.key = key;
		this.params = params;
	}

	/**
	 * params stays null here, so hasParams reports false even though the base message was built
	 * with an empty array.
	 */
	public EMBizRecordingException(String key)
	{
		super(new FormattedLocalizableMessage(key, new String[0] ));
		this.key = key;
	}

	/**
	 * internalMessage goes only to the base class, while the key and an empty parameter list build
	 * the localized message.
	 */
	public EMBizRecordingException(String internalMessage, String key)
	{
		super(internalMessage, new FormattedLocalizableMessage(key, new String[0]));
		this.key = key;

	}
	public boolean hasParams()
	{
		return (params != null);
	}

	public String[] getParams()
	{
		return params;
	}

	public String getKey()
	{
		return this.key;
	}
	
	public String getDefaultMessage()
	{
		return defaultMessage;
	}

}
