/*
 * Finds running Java virtual machines through the JDK attach API and loads an agent jar into one
 * of them. attach picks the target by id, or else by display name through getVMDescriptorByName.
 * It then calls attachVMSynch, which attaches, builds the agent option string from the profile
 * path, the redefine flag and any extra options, loads the agent and detaches. Checked attach API
 * exceptions reach the caller wrapped in AgentAttachException. The class keeps no state; its
 * constants name the property keys and default values used in the option string.
 */
package com.dorratra.introscope.api.instrument.utils;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.dorratra.introscope.api.instrument.Exception.AgentAttachException;

import java.util.Iterator;
import java.util.List;

public final class AttachDetachUtilities {		
	/* Property keys and default values used when attaching the agent */
	public static final String kAgentTurnOn = "com.dorratra.introscope.agentTurnOn";
	public static final String kAgentProfilePathKey = "com.dorratra.introscope.agentProfile";
	public static final String kDefaultAgentProfileFileName = "IntroscopeAgent.profile";
	/**
	 * Resolves to ./IntroscopeAgent.profile, a path relative to the working directory.
	 */
	public static final String kDefaultAgentProfilePathKey = "./"+kDefaultAgentProfileFileName;
	public static final String kAgentProfileResourceLocationKey = "com.dorratra.introscope.agentResource";
	public static final String kAgentPathKey = "com.dorratra.introscope.agentLocation";
	public static final String kAgentName = "Agent.jar";
	public static final String kDefaultAgentPathKey = "./"+kAgentName;
	public static final String kDisplayVirtualMachines = "com.dorratra.introscope.displayVirtualMachines";
	public static final String kVirtualMachineDisplayName = "com.dorratra.introscope.virtualMachineDisplayName";
	public static final String kVirtualMachineId = "com.dorratra.introscope.virtualMachineId";
	public static final String kAgentDeactivated = "com.dorratra.introscope.agentDeactivated";
	public static final String kAgentAttach = "com.dorratra.introscope.agentAttach";
	public static final String kAgentRedefineClasses = "com.dorratra.introscope.agentRedefineClasses";	
	public static final String kToolsJarPath = "com.dorratra.introscope.toolsLocation";
	public static final String kToolsName = "tools.jar";
	/**
	 * Ends each key=value pair in the option string built by attachVMSynch; that method writes its
	 * own literal "=" rather than using kArgumentPropertySeparator.
	 */
	public static final String kArgumentPropertySplitter = ",";
	public static final String kArgumentPropertySeparator = "=";

	/* Class names of the attach API types */
	public static final String kVirtualMachineClassName = "com.sun.tools.attach.VirtualMachine";
	public static final String kVirtualMachineDescriptorClassName  = "com.sun.tools.attach.VirtualMachineDescriptor";

	/* Return the list of all available virtual machines */
	public static List getVMList() {
		// Each element is a VirtualMachineDescriptor; the lookup methods cast the raw List's
		// elements one at a time.
		return VirtualMachine.list();
	}

	/* Find a VM Descriptor based on the display name */	
	public static VirtualMachineDescriptor getVMDescriptorByName(String vmDisplayName){
		List list = getVMList();
		
		if(list!=null && !list.isEmpty()){
			VirtualMachineDescriptor vmDescp;
			for(Iterator iter = list.iterator();iter.hasNext();){
				vmDescp = (VirtualMachineDescriptor) iter.next();
				// The first descriptor whose display name matches exactly wins. A null argument
				// matches nothing, because equals(null) is false, and if nothing matches the
				// method returns null.
				if(vmDescp != null && vmDescp.displayName().equals(vmDisplayName))
					return vmDescp;
			}
		}
		
		return null;
  	}
  	
  	/* Find a VM Descriptor based on the id */
  	public static VirtualMachineDescriptor getVMDescriptorById(String vmId){
  		List list = getVMList();
  		
  		if(list!=null && !list.isEmpty()){
			VirtualMachineDescriptor vmDescp;
			for(Iterator iter = list.iterator();iter.hasNext();){
				vmDescp = (VirtualMachineDescriptor) iter.next();
				// Same first-match scan as the display-name lookup, but it compares descriptor
				// ids; it returns null when no id matches.
				if(vmDescp != null && vmDescp.id().equals(vmId))
					return vmDescp;
			}
		}
		
		return null;
  	}

	/* Print the list of all available virtual machines */
	public static void printVMList() {
		List list = getVMList();
		printVMList(list);
	}	
	
  	private static void printVMList(List list) {		
		
  		if (list == null || list.isEmpty())
  			System.out.println("*****No Java Virtual Machines are available to be attached*****");
  			
		System.out.println("*****Virtual Machine List*****");
		VirtualMachineDescriptor vmd;
		for (Iterator iter = list.iterator(); iter.hasNext(); ) {
			vmd = (VirtualMachineDescriptor) iter.next();
			if(vmd!=null){
				System.out.println("**********");
				// Blank or whitespace-only names get the placeholder line, and the id is printed
				// in either case.
				if (vmd.displayName() != null && !vmd.displayName().trim().equals(""))
					System.out.println("VirtualMachine DisplayName = "+vmd.displayName());
				else			
					System.out.println("*****VirtualMachine DisplayName is not available*****");
						
				System.out.println("VirtualMachine Process ID = "+ vmd.id());	
				System.out.println("**********");
			}				
		}
	}

	/* Method to startup an agent programatically */
	public static void attach(String vmDisplayName,String vmId, String agentLocation, String agentProperty, boolean redefineClass,String agentOptions) throws AgentAttachException {
		try {					
			// A non-null vmId takes precedence even when a display name is also given; the name
			// lookup runs only when vmId is null.
			if(vmId!=null){
				attachVMSynch(vmId,agentLocation,agentProperty,redefineClass,agentOptions);
			} else if(vmDisplayName!=null){
				// If no VM has that display name, the lookup returns null and the descriptor
				// overload throws AgentAttachException. None of the catch clauses below intercept
				// that type, so it propagates unwrapped.
				attachVMSynch(getVMDescriptorByName(vmDisplayName),agentLocation,agentProperty,redefineClass,agentOptions);
			} else {
				throw new AgentAttachException("Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");
			}
		} catch (java.io.IOException ioe) {
			// Each attach API failure is wrapped with its exception type name as the message and
			// the original exception as the cause.
			throw new AgentAttachException("IOException",ioe);		
		} catch (com.sun.tools.attach.AttachNotSupportedException anse) {
			throw new AgentAttachException("AttachNotSupportedException",anse);
		} catch (com.sun.tools.attach.AgentInitializationException aie) {
			throw new AgentAttachException("AgentInitializationException",aie);
		} catch (com.sun.tools.attach.AgentLoadException ale) {
			throw new AgentAttachException("AgentLoadException",ale);
		}			

		// Reached only when no exception left the try block.
		System.out.println("*****Agent Attaching Completed Successfully*****");
	}
	
	/* Synch method to attach to a virtual machine */
  	static public void attachVMSynch(VirtualMachineDescriptor vmd,String agentLocation,String agentProperty,boolean redefineClass,String agentOptions) throws java.io.IOException,com.sun.tools.attach.AttachNotSupportedException,com.sun.tools.attach.AgentInitializationException,com.sun.tools.attach.AgentLoadException,AgentAttachException{
  		if(vmd!=null){
  			// Forwards the descriptor's id, so both entry points end in the string overload.
  			attachVMSynch(vmd.id(),agentLocation,agentProperty,redefineClass,agentOptions);
  		} else {
  			throw new AgentAttachException("Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");	
  		}	
  	}
  	
  	public static void attachVMSynch(String id,String agentLocation,String agentProperty,boolean redefineClass,String agentOptions) throws java.io.IOException,com.sun.tools.attach.AttachNotSupportedException,com.sun.tools.attach.AgentInitializationException,com.sun.tools.attach.AgentLoadException{
  		// Opens a connection to the target JVM; if it cannot attach to that id, the attach API
  		// throws before any options are built.
  		VirtualMachine vm = VirtualMachine.attach(id);
		
		StringBuffer options = new StringBuffer();
		if(agentProperty!=null){
			// For example, profile /opt/a.profile with redefineClass true gives
			// com.dorratra.introscope.agentProfile=/opt/a.profile,com.dorratra.introscope.agentRedefineClasses=true,
			// followed by agentOptions.
			options.append(kAgentProfilePathKey+"="+agentProperty+kArgumentPropertySplitter);
		}
		// This pair is always written. Each appended pair ends with the splitter, so when
		// agentOptions is null the string ends in a trailing comma.
		options.append(kAgentRedefineClasses+"="+redefineClass+kArgumentPropertySplitter);
		if(agentOptions!=null){
			// agentOptions is appended as given, with no separator added after it.
			options.append(agentOptions);
		}
		
		/* Load the agent into the target JVM */
		vm.loadAgent(agentLocation,options.toString());
		/* Detach from the target JVM */
		vm.detach();
  	}
  	
  	/* Synch method to deactivate the agent from the selected virtual machine */
  	static public void deactivateVMSynch(VirtualMachineDescriptor vmd,String agentLocation,String agentOptions){
  		// Resolves the descriptor to its id and forwards the call to the string overload.
  		deactivateVMSynch(vmd.id(),agentLocation,agentOptions);
  	}
  	
  	/* Currently does nothing */
  	public static void deactivateVMSynch(String id,String agentLocation,String agentOptions){
  	}
}
