/*
 * Gathers the agent's host identity and primary network interface details. The constructor
 * registers hot configuration properties in a fixed order, resolves the fully qualified name,
 * short host name and IP address once, and builds a NetworkInterfaceDescriptorFactory from a
 * sub-networks definition stream. calculateNetInterfaceProperties later picks one interface,
 * either the one matched by the configured specifier or the first in the factory's list, and
 * reports its address, MAC, host and domain as a map. Changing the interface-name property stores
 * a new specifier and notifies the registered change listeners. A single registered app-server
 * callback supplies the generated agent name.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EnvironmentAdministrator 
{

	private static final String UNKNOWN_HOST = "Unknown Host";
	private static final String UNKNOWN_IP_ADDRESS = "Unknown IP Address";
	
	private final Module module;
	private final IModuleFeedbackChannel feedback;
	
	private final String fHostname;
	private final String fFullyQualifiedHostName;
	private final String fIPAddress;
	
	/**
	 * Set at most once, by setAppserverEnvironmentInfoCallback; it is read and written only under
	 * fAppserverEnvironmentInfoLock.
	 */
	private IAppserverEnvironmentInfoCallback fAppserverEnvironmentInfo = null;
	private final Object fAppserverEnvironmentInfoLock = new Object();
	
	
	private final boolean lookupCanonicalHostname;
	
	/**
	 * Null until the interface-name property sets it, and null means "use the first interface from
	 * the factory". Access goes through the synchronized accessors.
	 */
	private NetworkInterfaceSpecifier networkInterfaceSpecifier = null;
	
	private final NetworkInterfaceDescriptorFactory nidFactory; 
	
	private final List fEnvironmentChangeListeners = new ArrayList();
	
	/**
	 * Passed to the factory to order interfaces by IP family; the configured default is 1.
	 */
	private final int ipFamilyOrder;
	
	private final String subNetworksPath; 
	/**
	 * May be null. Used twice: appended to a dotless FQDN in the constructor, and used as
	 * DomainName when the chosen interface reports none.
	 */
	private final String fallbackDomainName;

	public EnvironmentAdministrator(IResource profileResource, ConfigurationManager configManager
			, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) 
	{
		this.module = module;
		this.feedback = feedback;
		
		BooleanConfigurationProperty lookupCanonicalHostnameParam = createLookupCanonicalHostname(module, feedback, localizer);
		configManager.add(lookupCanonicalHostnameParam);
		this.lookupCanonicalHostname = (Boolean) lookupCanonicalHostnameParam.getValue();

		ConfigurationProperty fallbackDomainNameParam = createFallbackDomainNameConfigProperty(module, feedback, localizer);
		configManager.add(fallbackDomainNameParam);
		this.fallbackDomainName = (String) fallbackDomainNameParam.getValue();
		// The fallback domain must be read before this step. A bare name such as "web01" with
		// fallback "lan" becomes "web01.lan"; a name that already contains a dot is left
		// unchanged.
		String fqdn = calculateFullyQualifiedDomainName();
		if(fqdn.indexOf('.') < 0 && !StringUtils.isEmpty(this.fallbackDomainName))
			fqdn = fqdn + "." + this.fallbackDomainName;
		this.fFullyQualifiedHostName = fqdn;
		
		ConfigurationProperty hostNameProperty = new ConfigurationProperty(
				"introscope.agent.hostName", null, null , null, false, true, feedback, module, localizer);
		configManager.add(hostNameProperty);
		String overridenHostName = (String) hostNameProperty.getValue();
		// A configured introscope.agent.hostName wins. Otherwise, with display-as-FQDN on, the
		// FQDN computed above is reused; else the short name is looked up and its domain trimmed.
		if(overridenHostName != null)
			fHostname = overridenHostName;
		else
			fHostname = lookupCanonicalHostname ? this.fFullyQualifiedHostName : calculateHostname();
		this.fIPAddress = calculateIPAddress();
		
		// This anonymous subclass reacts to value changes. convert wraps the raw name in a
		// NetworkInterfaceSpecifier, and set stores it before notifying listeners, so listeners
		// already see the new specifier when they run.
		ConfigurationProperty netInterfaceNameProperty = new ConfigurationProperty( 
				"introscope.agent.primary.net.interface.name", null, null , null, true, true, feedback, module, localizer) {
			
			public Object convert(String interfaceName) 
			{
				return new NetworkInterfaceSpecifier(interfaceName);
			}
			
			public void set(Object value) 
			{
				setNetworkInterfaceSpecifier((NetworkInterfaceSpecifier) value);
				notifyEnvironmentChangeListeners();
			}				
		};
		configManager.add(netInterfaceNameProperty);
		
		IntegerConfigurationProperty ipFamilyOrderParam = createIPFamilyOrderConfigProperty(module, feedback, localizer);
		configManager.add(ipFamilyOrderParam);
		this.ipFamilyOrder = (Integer) ipFamilyOrderParam.getValue();
		
		ConfigurationProperty subNetworksPathParam =  createSubNetworksPathConfigProperty(module, feedback, localizer); 
		configManager.add(subNetworksPathParam);
		this.subNetworksPath = (String) subNetworksPathParam.getValue();
		
		// Chooses the sub-networks definitions: the bundled SubNetworks.txt resource when no path
		// is configured, otherwise the configured file. A relative path is resolved against the
		// directory of the profile's location.
		InputStream subNetworksStream = null;
		if(subNetworksPath == null)
			subNetworksStream = SubNetworks.class.getResourceAsStream("SubNetworks.txt");
		else
		{
			File snFile = new File(subNetworksPath);
			if(!snFile.isAbsolute())
				snFile = new File(new File(profileResource.IResource_getLocation()).getParent() + File.separator + subNetworksPath);
			
			// The file is opened only when the profile is itself a file resource. Otherwise, or if
			// the file is missing, the stream stays null and the factory receives null.
			if(profileResource.IResource_isFileResource())
			{
				try {
					subNetworksStream = new FileInputStream(snFile);
				}
				catch (FileNotFoundException e) {
					if (feedback.isDebugEnabled(module)) 
						feedback.debug(module, localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SubNetworks_File_Not_Found", snFile.getName()));
				}
			}
		}
		
		if(subNetworksStream == null && feedback.isDebugEnabled(module)) 
			feedback.debug(module, "Sub networks definitions not found");
		
		nidFactory = new NetworkInterfaceDescriptorFactory(
				module, feedback, localizer, subNetworksStream);
		
		// The stream is closed right after the factory is constructed, so anything the factory
		// needs from it has to be read inside its constructor.
		if(subNetworksStream != null) {
			try {
				subNetworksStream.close();
			}
			catch (IOException ignored) {}
		}
		
	}

	/**
	 * Calculates the fully qualified domain name (a.k.a the canonical host name).
	 * This might be an expensive operation and take a substantial amount of time
	 * as it results in some number of round-trips to the DNS server(s). 
	 */
	private String calculateFullyQualifiedDomainName() 
	{
		try 
		{
			// If the reverse lookup fails, getCanonicalHostName returns the textual IP address
			// instead. Only a failed local-host lookup yields UNKNOWN_HOST.
			InetAddress local = InetAddress.getLocalHost();
			return local.getCanonicalHostName();
		}
		catch (UnknownHostException ex) 
		{
			return UNKNOWN_HOST;
		}		
	}
	
	/**
	 * Calculates the simple host name. This might be an expensive operation and take a 
	 * substantial amount of time as it results in some number of round-trips to the DNS 
	 * server(s). 
	 */
	private String calculateHostname() 
	{
		try{
			InetAddress local = InetAddress.getLocalHost();
			return trimDomain(local.getHostName());
		}
		catch (UnknownHostException ex) 
		{
			return UNKNOWN_HOST;		
		}
	}
	
	/**
	 * Calculates the agent IP address. This might be an expensive operation and take a 
	 * substantial amount of time as it results in some number of round-trips to the DNS 
	 * server(s). 
	 */
	private String calculateIPAddress() 
	{
		try{
			InetAddress local = InetAddress.getLocalHost();
			return local.getHostAddress();
		}
		catch (UnknownHostException ex) 
		{
			return UNKNOWN_IP_ADDRESS;		
		}
	}
	
	private BooleanConfigurationProperty createLookupCanonicalHostname(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) 
	{
		// Read once in the constructor. The default false means the short host name is shown
		// instead of the FQDN.
		return new BooleanConfigurationProperty(
				"introscope.agent.display.hostName.as.fqdn", Boolean.FALSE, "Agent_HostName_As_FQDN", false, false, feedback, module, localizer) {};
	}

	private IntegerConfigurationProperty createIPFamilyOrderConfigProperty(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) 
	{
		return new IntegerConfigurationProperty(
				"introscope.agent.ip.family.order", new Integer(1), null , null, false, false, feedback, module, localizer) {};
	}

	private ConfigurationProperty createSubNetworksPathConfigProperty(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) 
	{
		return new ConfigurationProperty(
				"introscope.agent.subnetworks.path", null, null , null, false, true, feedback, module, localizer) {};
	}

	private ConfigurationProperty createFallbackDomainNameConfigProperty(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) 
	{
		return new ConfigurationProperty(
				"introscope.agent.fallback.domain.name", null, null , null, false, true, feedback, module, localizer) {};
	}

	/**
	 * Keeps the text before the first dot, so "web01.lan" gives "web01". A name with no dot, or
	 * one starting with a dot, is returned unchanged.
	 */
	private String trimDomain(String hostname) 
	{
		int dotIndex = hostname.indexOf('.');
		if (dotIndex > 0) 
			hostname = hostname.substring(0,dotIndex);
		return hostname;
	}
	
	public String getHostname() 
	{
		return fHostname;
	}
	
	public String getFullyQualifiedHostname() 
	{
		return fFullyQualifiedHostName;
	}
	
	public String getIPAddress() 
	{
		return fIPAddress;
	}
	
	/**
	 * Only the first non-null registration succeeds; any later call throws, even with the same
	 * callback. Passing null leaves the slot empty, so a later call can still set it.
	 */
	public void setAppserverEnvironmentInfoCallback(IAppserverEnvironmentInfoCallback appInfo) throws CallbackAlreadySetException
	{
		synchronized(fAppserverEnvironmentInfoLock)
		{
			if(fAppserverEnvironmentInfo != null)
				throw new CallbackAlreadySetException();
			fAppserverEnvironmentInfo = appInfo;
		}
	}

	/**
	 * The callback runs while the lock is held, so concurrent callers and registrations wait for
	 * it. A missing callback is reported as a temporary failure, so callers may retry, and the
	 * callback's own failures pass through unchanged.
	 */
	public String getAppserverGeneratedAgentName() throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException
	{
		String agentName = null;
		synchronized(fAppserverEnvironmentInfoLock)
		{
			if (fAppserverEnvironmentInfo == null)
			{
				throw new CallbackFailedTemporarilyException(new SimpleLocalizableMessage("Agent_Appserver_Agent_Naming_Callback_Not_Set_Message"));
			}
			else
			{
				try
				{
					agentName = fAppserverEnvironmentInfo.IAppserverEnvironmentInfoCallback_getAgentName();
				}
				catch(CallbackFailedTemporarilyException cfte)
				{
					throw cfte;
				}
				catch(CallbackFailedPermanentlyException cfpe)
				{
					throw cfpe;
				}
			}
		}
		return agentName;
	}
	
	/**
	 * Builds a map with the key "IPv4" or "IPv6", plus "MacAddress", "HostName" and "DomainName",
	 * each added only when its value is known. The specifier is read once at the start, so a
	 * concurrent change applies only to the next call.
	 */
	public Map calculateNetInterfaceProperties() 
	{
		NetworkInterfaceSpecifier requiredInterface = getNetworkInterfaceSpecifier();

		NetworkInterfaceDescriptor netInterface = null;
		if(requiredInterface == null) {
			// With no specifier, the first descriptor in the factory's list for ipFamilyOrder is
			// used; a null list leaves netInterface null and produces the warning below.
			NetworkInterfaceDescriptor[] nids = nidFactory.getAllNetworkInterfaces(ipFamilyOrder);
			if(nids != null)
				netInterface = nids[0];
		}
		else
			netInterface = nidFactory.findNetworkInterface(requiredInterface);
		
		Map result = new HashMap();
		if(netInterface != null) 
		{
			if(netInterface.getIpAddressFamily() != null && netInterface.getIpAddressAsString() != null) 
				result.put(netInterface.getIpAddressFamily(), netInterface.getIpAddressAsString());
			if(netInterface.getMacAddress() != null)
				result.put("MacAddress", netInterface.getMacAddress());
			if(netInterface.getHostName() != null)
				result.put("HostName", netInterface.getHostName());
			
			// A null or blank domain falls back to fallbackDomainName. For example, host "db1"
			// with no reverse-lookup domain and fallback "lan" yields DomainName "lan".
			String domainName = netInterface.getDomainName();
			if(StringUtils.isEmpty(domainName))
				domainName = fallbackDomainName;
			if(domainName != null)
				result.put("DomainName", domainName);
		}
		else
			feedback.warn(module, "No network interfaces found, no primary network interface will be configured");
		
		if (feedback.isDebugEnabled()) 
		{
			if(result.size() == 0) 
				feedback.debug(module, "Environment empty");
			else {
				Set keys = result.keySet();
				Iterator i = keys.iterator();
				while (i.hasNext()) 
				{
					String key = (String) i.next();
					String value = (String) result.get(key);
					feedback.debug(module, "Environment: '" + key + "'='" + value + "'");
				}
			}
		}
		
		return result;
	}

	/**
	 * Called from the interface-name property's set. It is synchronized together with the getter,
	 * so calculateNetInterfaceProperties on another thread sees the latest value.
	 */
	public synchronized void setNetworkInterfaceSpecifier(NetworkInterfaceSpecifier netInterfaceName) {
		this.networkInterfaceSpecifier = netInterfaceName;
	}
	
	public synchronized NetworkInterfaceSpecifier getNetworkInterfaceSpecifier() {
		return this.networkInterfaceSpecifier;
	}
	
	public void addEnvironmentChangeListener(IEnvironmentChangeListener listener) 
	{
		synchronized(fEnvironmentChangeListeners)
		{
			fEnvironmentChangeListeners.add(listener);
		}
	}

	/**
	 * Listeners are called in registration order while the list's lock is held. Other threads that
	 * add or remove listeners wait until every listener has run.
	 */
	public void notifyEnvironmentChangeListeners() 
	{
		synchronized(fEnvironmentChangeListeners)
		{
			Iterator it = fEnvironmentChangeListeners.iterator();
			while (it.hasNext())
			{
				IEnvironmentChangeListener l = (IEnvironmentChangeListener) it.next();
				l.environmentChanged();
			}
		}
	}

	public void removeEnvironmentChangeListener(IEnvironmentChangeListener listener) 
	{
		synchronized(fEnvironmentChangeListeners)
		{
			fEnvironmentChangeListeners.remove(listener);
		}
	}
	
	/**
	 * The notification carries no arguments, so a listener has to query the administrator for the
	 * new state.
	 */
	public interface IEnvironmentChangeListener 
	{
		public void environmentChanged();
	}

}
