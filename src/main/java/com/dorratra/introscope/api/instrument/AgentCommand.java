package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.api.instrument.Exception.AgentAttachException;
import com.dorratra.introscope.api.instrument.utils.AttachDetachUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Command Line executable used to Attach and Deactivate agents
 *
 */
public class AgentCommand {
	private boolean fDisplayVM;
	private boolean fAgentAttached;
	private boolean fAgentDeactivated;
	private boolean fRedefineClass;
	private String fVMDisplayName;
	private String fVMId;
	private String fAgentProperty;
	private String fAgentLocation;
	
	/**
	 * Constructor which initialize properties and command line streams
	 * 
	 * @throws Exception
	 */
	public AgentCommand() throws Exception {
		// This order makes any output from property parsing go to out.file when that property is
		// set.
		initializeCommandLineStream();	
		initializeProperties();   
	}
	
	/**
	 * Initialize command line streams by opening the streams to the out.file property
	 * 
	 * @throws Exception
	 */
	public void initializeCommandLineStream() throws Exception {
		String fileOut = System.getProperty("out.file");
		FileOutputStream fStream = null;
		if (fileOut != null) {
			// Both System.out and System.err are replaced by one stream that is never closed for
			// the life of the process.
			fStream = new FileOutputStream(fileOut);
			PrintStream printStream = new PrintStream(fStream);
			System.setErr(printStream);			
			System.setOut(printStream);			
		}
	}
	
	/**
	 * Initialize properties used for Agent Attach and Deactivate
	 */
	public void initializeProperties() {
		String agentAttached = System.getProperty("com.dorratra.introscope.agentAttach");
		// Only the value "true", in any case, turns attach on; a missing or other value turns it
		// off.
		if (agentAttached != null && agentAttached.toLowerCase().equals("true")) {
			fAgentAttached = true;
		} else {
			fAgentAttached = false;
		}
		
		String agentDeactivated = System.getProperty("com.dorratra.introscope.agentDeactivated");
		if (agentDeactivated != null && agentDeactivated.toLowerCase().equals("true")) {
			fAgentDeactivated = true;
		} else {
			fAgentDeactivated = false;
		}
		
		
		String shouldDisplay = System.getProperty("com.dorratra.introscope.displayVirtualMachines");
		if (shouldDisplay != null && shouldDisplay.toLowerCase().equals("true")) {
			fDisplayVM = true;
		} else {
			fDisplayVM = false;
		}
		
		String displayName = System.getProperty("com.dorratra.introscope.virtualMachineDisplayName");
		// Blank names count as unset, so attach() can reject them.
		if (displayName != null && ! displayName.trim().equals("")) {
			fVMDisplayName = displayName;
		} else {
			fVMDisplayName = null;
		}
		
		String displayId = System.getProperty("com.dorratra.introscope.virtualMachineId");
		if (displayId != null && ! displayId.trim().equals("")) {
			fVMId = displayId;
		} else {
			fVMId = null;
		}
		
		String agentProperty = System.getProperty("com.dorratra.introscope.agentProfile");
		if (agentProperty != null && ! agentProperty.trim().equals("")) {
			fAgentProperty = agentProperty;
		} else {
			// A relative default resolved against the working directory.
			fAgentProperty = "IntroscopeAgent.profile";
		}
		
		String agentLocation = System.getProperty("com.dorratra.introscope.agentLocation");
		if (agentLocation != null && ! agentLocation.trim().equals("")) {
			fAgentLocation = agentLocation;
		} else {
			fAgentLocation = "./Agent.jar";
		}
		
		String redefineClass = System.getProperty("com.dorratra.introscope.agentRedefineClasses");
		// This check is case-sensitive and unlike the others does not lower-case; only the exact
		// text "false" disables redefinition.
		if (redefineClass != null && redefineClass.trim().equals("false")) {
			fRedefineClass = false;			
		} else {
			fRedefineClass = true;
		}
	}
	
	/**
	 * Returns whether agent is set to be attached.  This value comes from a system property.
	 * @return boolean determines whether the agent is attached.
	 */
	public boolean isAgentAttachedOn() {
		return fAgentAttached;
	}
	
	/**
	 * Returns whether agent is set to be deactivated.  This value comes from a system property.
	 * @return boolean determines whether the agent is active.
	 */
	public boolean isAgentDeactivatedOn() {
		return fAgentDeactivated;
	}
	
	/**
	 * Returns whether or not to display the VMs
	 * @return boolean determines whether or not to display the VM
	 */
	public boolean isVMDisplayOn() {
		return fDisplayVM;
	}
	
	/**
	 * Returns the display name of the virtual machine we want to attach to.
	 * @return String display name of the virtual machine to attach
	 */
	public String getVMDisplayName() {
		return fVMDisplayName;
	}
	
	/**
	 * Returns the id of the virtual machine
	 * @return String id of the virtual machine to attach
	 */
	public String getVMId() {
		return fVMId;
	}
	
	/**
	 * Returns the agent location
	 * @return String agent location
	 */
	public String getAgentLocation() {
		return fAgentLocation;
	}	
	
	/**
	 * Returns the agent property profile file location
	 * @return String agent property file location
	 */
	public String getAgentProfileLocation() {
		return fAgentProperty;
	}
	
	/**
	 * Returns whether or not to redefine the classes on the Agent Attaching.
	 * @return boolean redefine classes
	 */
	public boolean getRedefineClass() {
		return fRedefineClass;
	}

	/**
	 * Display the virtual machines with their displayed name and virtual machine id
	 */
	public void displayVMs() {
		// This reads the property again instead of using fDisplayVM, but the result is the same.
		String shouldDisplay = System.getProperty("com.dorratra.introscope.displayVirtualMachines");
		if (shouldDisplay != null && shouldDisplay.toLowerCase().equals("true")) {
			AttachDetachUtilities.printVMList();
		} 
	}
	
	/**
	 * Attach the agent to the virtual machine specified in property
	 * 
	 * @throws AgentAttachException throws if error occurs during agent attach
	 */
	public void attach() throws AgentAttachException {		
		// At least one of the VM name or the id must be set. The location check never fails,
		// because initializeProperties always supplies a default.
		if (getVMDisplayName() == null && getVMId() == null) {
			throw new AgentAttachException("Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");
		}
		
		if (getAgentLocation() == null) {
			throw new AgentAttachException("Agent Attach Needs a valid Agent location to Attach");
		} 
		
		AttachDetachUtilities.attach(getVMDisplayName(), getVMId(), getAgentLocation(), getAgentProfileLocation(), getRedefineClass(), null); 
	}
	
	/**
	 * Deactivate the agent
	 */
	public void deactivate() {
		// This only prints a banner and does not act on any agent.
		System.out.println("********Deactivate*************");
	}
	
	/**
	 * Displays the usage 
	 */
	public void displayUsage() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nPlease Specify the Paticular Property in order to Execute Agent Attach:\n");
		buffer.append("************************************************************************");
		
		buffer.append("\nDisplay VMs for Attach: com.dorratra.introscope.displayVirtualMachines\n");			
		buffer.append("\nTurn on agent attach: com.dorratra.introscope.agentAttach\n");	
		buffer.append("\nAttach agent to specific VM by id: com.dorratra.introscope.virtualMachineId\n");	
		buffer.append("\nAttach agent to specific VM by name: com.dorratra.introscope.virtualMachineDisplayName\n");	
		buffer.append("\nSpecify agent property: com.dorratra.introscope.agentProfile\n");	
		buffer.append("\nSpecify agent location: com.dorratra.introscope.agentLocation\n");	
		buffer.append("\nSpecify tools.jar location: com.dorratra.introscope.toolsLocation or add it in the wily tools directory\n");
		buffer.append("\nTo not execute class reinstrumentation then set com.dorratra.introscope.agentRedefineClasses to false\n");
		System.out.println(buffer);
		
		
	}
	
	/*
	 * Tests the tools.jar by verifying that both com.sun.tools.attach.VirtualMachine and
	 * com.sun.tools.attach.VirtualMachineDescriptor can be found.
	 */
	private void loadClassTest() throws ClassNotFoundException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		
		classLoader.loadClass("com.sun.tools.attach.VirtualMachine");
		classLoader.loadClass("com.sun.tools.attach.VirtualMachineDescriptor");		
		
	}
	
	
	/**
	 * Loads up the tools.jar in order to access the com.sun.tools.attach.VirtualMachine and 
	 * com.sun.tools.attach.VirtualMachineDescriptor.  
	 * 
	 * If com.dorratra.introscope.toolsLocation is set, that tools.jar is appended to the system
	 * class loader; otherwise tools.jar is expected to be loadable already, e.g. from the
	 * wily tools directory.
	 * 
	 * @throws AgentAttachException
	 */
	public void loadTools() throws AgentAttachException {
		String toolsFilePath = System.getProperty("com.dorratra.introscope.toolsLocation");
		
		if (toolsFilePath != null) {
			try {				
				File file = new File(toolsFilePath);
				// The file name only has to contain "tools.jar", so a name like "mytools.jar.bak"
				// also passes.
				if (! file.isFile() || file.getName().indexOf("tools.jar") < 0) {
					throw new AgentAttachException("Please specify file name tools.jar for property com.dorratra.introscope.toolsLocation");
				}
				
				// addURL is protected on URLClassLoader, so it is called through reflection with
				// setAccessible. From Java 9 on the system loader is no URLClassLoader and the attach
				// API comes with the jdk.attach module, so the jar is then not added.
				URL url = file.toURL();
				
				//Find the declared Method "addURL" of class "java.net.URLClassLoader"
		        Class sysClazz = urlClassLoaderClass == null ? (urlClassLoaderClass = classForName("java.net.URLClassLoader") ) : urlClassLoaderClass ;
		        Method method = sysClazz.getDeclaredMethod("addURL", urlClass == null ? (urlClass = classForName("java.net.URL")) : urlClass);
		        method.setAccessible(true);
		        
		        //Add the url to tools.jar to the system classloader
		        ClassLoader sysLoader = ClassLoader.getSystemClassLoader();
		        if (sysLoader instanceof URLClassLoader) {
		        	method.invoke(sysLoader, new Object[] {url});
		        }
			}
			catch (MalformedURLException mue) {
				throw new AgentAttachException(mue.getMessage(), mue);
			}
			catch (NoSuchMethodException nsme) {
				throw new AgentAttachException(nsme.getMessage(), nsme);
			}
			catch (InvocationTargetException ite) {
				throw new AgentAttachException(ite.getMessage(), ite);
			}
			catch (IllegalAccessException iae) {
				throw new AgentAttachException(iae.getMessage(), iae);
			}
			
			//Test for tools.jar
			try {
				// When an explicit path was given, a failure names that jar as unsuitable; the
				// return skips the generic check below.
				loadClassTest();
				return;
			}
			catch (ClassNotFoundException cnfe) {
				throw new AgentAttachException("Jar tools.jar version does not support agent attach.  Please specify a valid tools.jar");
			}
		}		
		
		//Test to determine if tools.jar really does exist
		try {
			loadClassTest();
		}
		catch (ClassNotFoundException cnfe) {
			throw new AgentAttachException("Jar tools.jar version does not support agent attach.  Please specify the path of the tools.jarlocation with property: com.dorratra.introscope.toolsLocation or add it in the wily tools directory");
		}
	}	

	/**
	 * Listing VMs counts as success. Attach and deactivate are mutually exclusive, and with
	 * neither set the usage text is shown unless the listing ran. Passing both flags prints an
	 * error and then usage, because success is reset to false.
	 */
	public static void main(String[] args) throws Exception {		
		AgentCommand agentCommand = new AgentCommand();  	
		boolean success;
		
		try {
			agentCommand.loadTools();
			success = false;
			if (agentCommand.isVMDisplayOn()) {
				agentCommand.displayVMs();
				success = true;
			}
			
			if (agentCommand.isAgentAttachedOn() && agentCommand.isAgentDeactivatedOn()) {
				success = false;
				System.out.println("Please specify attach or detach agent and not both\n");
			} else if (agentCommand.isAgentAttachedOn()) {
				agentCommand.attach();
				success = true;
			} else if (agentCommand.isAgentDeactivatedOn()) {
				agentCommand.deactivate();
				success = true;
			}
			
			if (! success) {
				agentCommand.displayUsage();
			}
		} 
		catch (AgentAttachException aae) {
			System.out.println("Agent Attaching Failed.");
			System.out.println(aae.getMessage());
			aae.printStackTrace();
			System.out.println();
			agentCommand.displayUsage();
		}		
	}

	 /**
	  * Turns a checked ClassNotFoundException into a NoClassDefFoundError and keeps the cause.
	  */
	 static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
		}
	}
	 
	/**
	 * Reference to class "java.net.URLClassLoader".
	 */
	static Class urlClassLoaderClass ;

	/**
	 * Reference to class "java.net.URL".
	 */	
	static Class urlClass ;
}
