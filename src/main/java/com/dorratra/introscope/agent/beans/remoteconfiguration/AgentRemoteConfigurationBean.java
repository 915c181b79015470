package com.dorratra.introscope.agent.beans.remoteconfiguration;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.remoteconfiguration.DisabledException;
import com.dorratra.introscope.spec.agent.beans.remoteconfiguration.DisallowedException;
import com.dorratra.introscope.spec.agent.beans.remoteconfiguration.IAgentRemoteConfigurationService;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Exposes a remote service that can write to a config file on the
 * same host on which the Agent is running.
 *
 *
 * Extending com.dorratra.isengard.container.beans.AIsengardBean ensures that
 * the lifecycle methods of activate and passivate are called.
 * 
 * All this does is write the byte array you sent it, unchanged, to the
 * file you named, below the Agent's config directory.
 */
public class AgentRemoteConfigurationBean extends AIsengardBean implements IAgentRemoteConfigurationService
{

    private IAgent fAgent;
    private String fAgentHost;
    private String fAgentProcess;
    private String fQualifiedAgentName;
    private INameChangeListener fChangeListener;

    // Used to specify whether the flag to enable remote config is on or off
    private static final String kRemoteAgentConfigurationEnabledKey = "introscope.agent.remoteagentconfiguration.enabled";
    /**
     * With no enabled property, remote configuration is on.
     */
    private static final boolean kDefaultRemoteAgentConfigurationEnabled = true;

    // Used to specify a comma-separated list of files that can be remotely configured
    private static final String kRemoteAgentConfigurationAllowedFilesKey = "introscope.agent.remoteagentconfiguration.allowedFiles";
    /**
     * With no allowedFiles property, the list is empty and every file is refused.
     */
    private static final String[] kDefaultRemoteAgentConfigurationAllowedFiles = new String[0];

    private String[] fAllowedFiles;
    /**
     * Volatile because the configuration listener changes this while service calls read it through
     * isActive.
     */
    private volatile boolean fActive;
    private static AgentRemoteConfigurationListener sConfigListener;
    private static boolean sAgentRemoteConfigurationInitialized = false;

    /**
     *
     * @throws com.dorratra.isengard.IsengardException
     */
    public void activate() throws IsengardException
    {
        // the instance data is the agent -- we need to interact with it
        fAgent = (IAgent) getBeanDescriptor().getInstanceData();

        // read in property value from properties file
        IndexedProperties indexedProps = fAgent.IAgent_getIndexedProperties();
        boolean isEnabledByDefault = indexedProps.safeGetBooleanProperty(kRemoteAgentConfigurationEnabledKey,
                                                                         kDefaultRemoteAgentConfigurationEnabled,
                                                                         fAgent.IAgent_getModuleFeedback(),
                                                                         fAgent.IAgent_getStringLocalizer());
        // read in the comma separated list of files that can be remotely configured
        fAllowedFiles = indexedProps.safeGetSeparatedProperty(kRemoteAgentConfigurationAllowedFilesKey,
                                                              ",",
                                                              kDefaultRemoteAgentConfigurationAllowedFiles);
        // host and process parts of the qualified agent name
        String[] strings = fAgent.IAgent_getHostProcessAgentTriplet();
        // Index 0 of the triplet is the host and index 1 is the process.
        fAgentHost = strings[0];
        fAgentProcess = strings[1];

        // The active state follows the enabled property that was read above.
        fActive = true;

        // Do not let it become active if it is not enabled
        if(!isEnabledByDefault) {
            fActive = false;
        }

        // set up a listener on agent name changes
        fChangeListener = new INameChangeListener()
        {
            public void INameChangeListener_nameChanged( String newName )
            {
                try {
                    // The service registered under the old name is removed first, so only one
                    // registration exists at a time.
                    if ( fQualifiedAgentName != null )
                        destroyMessageService( IAgentRemoteConfigurationService.class,
                                fQualifiedAgentName );
                    // The service name has the form host|process|agentName, for example
                    // "h1|java|Agent1".
                    fQualifiedAgentName = (new StringBuffer()).append( fAgentHost ).append( "|" ).
                        append( fAgentProcess ).append( "|" ).
                        append( newName ).toString();
                    if ( fAgent.IAgent_getModuleFeedback().isVerboseEnabled() )
                        fAgent.IAgent_getModuleFeedback().verbose(
                            (new StringBuffer()).append(
                                "Registering RemoteConfigurationService for new agent name : " ).
                                append( fQualifiedAgentName ).
                                toString() );
                    // Registered for the "Workstation" and "Server" names given here.
                    createMessageService( IAgentRemoteConfigurationService.class,
                            fQualifiedAgentName,
                            new String[]{"Workstation", "Server"});
                }
                catch ( Exception ez ) {
                    fAgent.IAgent_getModuleFeedback().error(
                        "Failed to re-register IAgentRemoteConfigurationService on Agent name change event." );
                    // Reset to null on failure so the next name change does not try to destroy a
                    // service that may not be registered.
                    fQualifiedAgentName = null;
                }
            }
        };
        // The first registration happens only when the agent reports a negotiated name through
        // this listener.
        fAgent.IAgent_addNegotiatedNameChangeListener( fChangeListener );
        // register the configuration listener, if not done yet
        addRemoteAgentListener();
        // the shared listener updates the bean that is currently active
        sConfigListener.parent = this;
    }


    /**
     * Stops listening for agent name changes and deactivates the service.
     */
    public void passivate()
    {
        if ( fChangeListener != null )
        {
            // The null check covers passivate being called without a matching activate.
            fAgent.IAgent_removeNegotiatedNameChangeListener(fChangeListener);
        }
        fActive = false;
        super.passivate();
        // register the configuration listener, if not done yet
        addRemoteAgentListener();
    }


    /**
     * Goes through all the allowed files in fAllowedFiles and returns true if
     * fileName is one of them. Trims extra white spaces out, if any. Comparison between
     * allowed strings and fileName is case-insensitive.
     *
     * @param fileName name of the file to check if it is allowed to be written to.
     * @return true if fileName is one of fAllowedFiles, false otherwise
     */
    private boolean isAllowed(String fileName) {
        String[] allowed;
        int i;

        synchronized(this) {
            // The loop works on a copy, so if the listener replaces fAllowedFiles during the loop,
            // this call still sees one consistent list.
            allowed = fAllowedFiles.clone();
            i = 0;
        }

        for (; i < allowed.length; i++) {
            // Both sides are trimmed and compared ignoring case, so " A.pbd" matches "a.pbd". An
            // empty list allows nothing, and a null fileName throws NullPointerException here.
            if (fileName.trim().equalsIgnoreCase(allowed[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins up the allowed files into one string with a ", " delimiter.  Handy
     * for displaying and reporting.
     *
     *
     * @return  The allowed files, joined with ", "
     */
    private String getAllowedList() {
        String[] allowed;
        String result;
        int i;

        synchronized(this) {
            allowed = fAllowedFiles.clone();
            result = "";
            i = 0;
        }

        for (; i < allowed.length; i++) {
            // Names are trimmed and joined with ", ", for example {"a.pbd", " b.pbd"} gives
            // "a.pbd, b.pbd". An empty list gives "".
            if (i > 0) result = result + ", ";
            result += allowed[i].trim();
        }
        return result;
    }

    /**
     * Ensure that the destination file lies within the Agent's root config
     * folder or one of its subfolders.
     *
     * @param agentRootDirStr The path to the Agent's root configuration folder.
     * @param destinationFileStr The desired absolute path of the file being written to.
     *
     * @return true if the path of destinationFile is contained within agentRootDirStr.
     *
     * @throws IOException - if a path cannot be resolved to its canonical form
     */
    private boolean checkForAllowedRelativeDestinationDir(String agentRootDirStr, String destinationFileStr)
            throws IOException
    {
        // Canonical forms are needed because File.equals compares path strings, so an unresolved
        // "config/./x" would never match "config".
        File agentRootDir = new File(agentRootDirStr).getCanonicalFile();
        File destinationFile = new File(destinationFileStr).getCanonicalFile();
        File parentDir = destinationFile.getParentFile();
        // Walks up from the destination's parent until it reaches the agent root or runs out of
        // ancestors. Both paths are canonical, so ".." and symbolic links are resolved first. For
        // example, with root /opt/agent, the path /opt/agent/sub/../../etc/f becomes /opt/etc/f,
        // whose ancestors /opt/etc, /opt and / never equal the root, so the loop ends at null and
        // the call returns false.
        while (parentDir != null && !parentDir.equals(agentRootDir)) {
            parentDir = parentDir.getParentFile();
        }

        return (parentDir != null);
    }

    /**
     * Return whether this module is set to be enabled
     *
     * @return true if the remoteagentconfiguration.enabled is set to true, false otherwise
     */
    private boolean isActive() {
        return fActive;
    }

    /**
     * Checks that remote configuration is enabled and that the file
     * may be written remotely.
     *
     * @param filename The name of the file to be written to.
     * @throws IOException
     * @return true if enabled
     *         throw DisabledException if not enabled
     *         throw DisallowedException if not an allowed file
     */
    private boolean isAllowedAndActive(String filename) throws IOException
    {
        if (!isActive()) {
            fAgent.IAgent_getModuleFeedback().info("Failed to write to configuration file ... " +
                                                   "property " + kRemoteAgentConfigurationEnabledKey + " not enabled");                                                   
            // The enabled check comes before the allowlist check, so a disabled agent reports
            // DisabledException even for a file on the list.
            throw new DisabledException("Failed to write to configuration file ... " +
                                        "property " + kRemoteAgentConfigurationEnabledKey + " not enabled");
        }

        if (!isAllowed(filename)) {
            // The refusal message lists the allowed names so the caller can see what is accepted.
            throw new DisallowedException("This agent only allows remote transfer of following files: " +
                                          getAllowedList());
        }
        return true;
    }

    /**
     * Writes out a configuration file to a particular location on the same host
     * that the Introscope Agent's running on.
     *
     * @param fileName File name of the configuration file.
     * @param relativeDestinationDir Directory relative to the Introscope Agent's root config dir to write the file to.
     * @param fileData Contents of the file in the form of a byte array.
     *
     * @throws IOException
     *
     */
    public void sendConfigurationFile(String fileName, String relativeDestinationDir, byte[] fileData) throws IOException {

        // Make sure this is an allowed file and that it's active
        isAllowedAndActive( fileName );

        // The root config dir is the parent of the configuration resource's location. For example,
        // /opt/agent/core/config/IntroscopeAgent.profile gives /opt/agent/core/config.
        String agentConfigRootDir = new File(fAgent.IAgent_getConfigurationResource().IResource_getLocation()).getParent();
        // With a null relativeDestinationDir the file goes directly into the root. For example,
        // the root plus "sub" plus "a.pbd" gives root/sub/a.pbd.
        String destinationFileName = agentConfigRootDir +
                ((relativeDestinationDir != null) ? (File.separator + relativeDestinationDir) : "") +
                File.separator + fileName;

        // Make sure directory is valid
        if(!checkForAllowedRelativeDestinationDir(agentConfigRootDir, destinationFileName)) {
            // The path is checked before the data, so a bad path is reported even when fileData is
            // also null.
            throw new IOException("You can write a file only to the Introscope Agent's root directory or its subdirectories.");
        }

        // if fileData is missing, don't write to the file
        if(fileData == null) {
            fAgent.IAgent_getModuleFeedback().info("Configuration file " + destinationFileName + " cannot be written. Data is corrupt or missing");
            throw new IOException("Configuration file " + destinationFileName + " cannot be written. Data is corrupt or missing");
        }
        // write the file
        try {
            // announce that the file is being written
            fAgent.IAgent_getModuleFeedback().info("Writing configuration file " + destinationFileName + " ...");

            // make directory if it doesn't exist
            if ( !(new File(new File(destinationFileName).getParent()).exists())) {
                // mkdir creates only the last directory level. If a higher level is also missing,
                // the FileOutputStream below throws, and that error is logged and rethrown.
                new File(new File(destinationFileName).getParent()).mkdir();
            }

            // write the file
            FileOutputStream fileOut = new FileOutputStream(destinationFileName);
            // The bytes are written unchanged, and any existing file at this path is replaced.
            fileOut.write(fileData);
            fileOut.flush();
            fileOut.close();
        } catch (IOException ioe) {
            fAgent.IAgent_getModuleFeedback().error("Error while writing configuration file " + destinationFileName, ioe);
            // Rethrown after logging so the remote caller sees the failure.
            throw ioe;
        }
        fAgent.IAgent_getModuleFeedback().info("Configuration file " + destinationFileName + " written successfully.");
    }

    /**
     * Falls back to the same default as activate (enabled) when the property is absent.
     */
    public boolean isRemoteAgentConfigurationEnabled( IndexedProperties newProps )
    {

        //get the enabled setting from the given properties
        boolean isEnabled = newProps.getBooleanProperty(kRemoteAgentConfigurationEnabledKey,
                kDefaultRemoteAgentConfigurationEnabled);
        return isEnabled;
    }

    public void addRemoteAgentListener() {

        //skip if this has already been done
        if (sAgentRemoteConfigurationInitialized) return;

        //set up a listener for agent configuration changes
        sAgentRemoteConfigurationInitialized = true;
        // The listener is given the feedback channel and this bean; activate points it at the bean
        // that is currently active, whose fields it updates on every configuration change.
        sConfigListener = new AgentRemoteConfigurationListener(fAgent.IAgent_getModuleFeedback(), this);
        fAgent.addConfigurationListener( sConfigListener );
    }

    private static class AgentRemoteConfigurationListener implements IConfigurationListener
        {

            private IModuleFeedbackChannel feedback;
            private AgentRemoteConfigurationBean parent;

            private AgentRemoteConfigurationListener(IModuleFeedbackChannel feedback, AgentRemoteConfigurationBean parent){
                this.feedback = feedback;
                this.parent = parent;
            }
            
            public void onChange(IndexedProperties newProps) {

                // If the allowed files list has changed, update the allowed files
                String[] newAllowedFiles = newProps.safeGetSeparatedProperty(kRemoteAgentConfigurationAllowedFilesKey,
                                                                             ",", kDefaultRemoteAgentConfigurationAllowedFiles);
                // The list is replaced and a message logged only when the new list differs in
                // contents, not merely in identity.
                if (!Arrays.equals(parent.fAllowedFiles, newAllowedFiles)) {
                    synchronized(this) {
                        parent.fAllowedFiles = newAllowedFiles;
                        parent.fAgent.IAgent_getModuleFeedback().info("AgentRemoteConfiguration: allowed files list has been updated");
                    }
                }

                // If enabling/disabling status changed, update the status
                if((parent.fActive != parent.isRemoteAgentConfigurationEnabled(newProps))) {
                    // Disabling here makes sendConfigurationFile throw DisabledException from the
                    // next call on, without passivating the bean.
                    parent.fActive = parent.isRemoteAgentConfigurationEnabled(newProps);
                    if(parent.fActive) {
                        parent.fAgent.IAgent_getModuleFeedback().info("AgentRemoteConfiguration has been enabled");
                    } else {
                        parent.fAgent.IAgent_getModuleFeedback().info("AgentRemoteConfiguration has been disabled");
                    }
                }
            }
        }

}
