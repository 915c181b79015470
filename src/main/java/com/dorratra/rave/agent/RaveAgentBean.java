/*
 * Exposes a RAVE agent as a message service: activate pulls the agent from the bean's instance
 * data and registers the service under a name built from the agent's name. Once active, callers
 * can read the agent's data-source profile file as raw bytes, replace it by writing a temporary
 * sibling file and renaming it over the original, and stop the agent's name-mapping notification.
 * Both file methods are synchronized, so a read never overlaps a replace through this bean, and
 * each turns an I/O failure into a logged RuntimeException.
 */
package com.dorratra.rave.agent;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.rave.agent.api.IRaveAgentService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RaveAgentBean 
	extends AIsengardBean 
	implements IRaveAgentService {

	/**
	 * Set only in activate, and every other method dereferences it, so activate must run first.
	 */
	private RaveAgent fRaveAgent;
	/**
	 * Taken from the agent during activation and returned by getFeedback for all file-error
	 * reporting.
	 */
	private IModuleFeedbackChannel fFeedback;

	public void activate() throws IsengardException {
		try {
			AgentBeanParamContainer params = (AgentBeanParamContainer)getBeanDescriptor().getInstanceData();
			fRaveAgent = params.rageAgent;
			fFeedback = fRaveAgent.getFeedback();

			getFeedback().info(getModule(), "Initializing ChangeDetector Agent Service");
			// The service name is the shared prefix plus the agent's name, so two agents with the
			// same name collide here; the catch below reports that case.
			createMessageService(IRaveAgentService.class,
					             IRaveAgentService.SERVICE_PREFIX + fRaveAgent.getName(),
					             null); 
			getFeedback().info(getModule(), "Finished Initializing ChangeDetector Agent Service");
		} catch(ConnectionException ex) {
			// Connection failures pass through unchanged instead of being wrapped in
			// BeanActivationException.
			throw ex;
		} catch(EntryAlreadyExistsException ex) {
			getFeedback().error(getModule(), "Error activating ChangeDetector Service.  This was caused by another ChangeDetector Agent having the same ChangeDetector ID.", ex);		
			throw ex;
		}
		catch(Exception e) {
			getFeedbackChannel().error(getModule(), "Error initializing ChangeDetector Agent Service!", e);
			// Any other failure, including a wrong instance-data type at the cast above, is
			// wrapped together with the bean descriptor.
			throw new BeanActivationException(getBeanDescriptor(), e);
		}
	}


	public synchronized byte[] getRaveConfig() {
	    File config = new File(fRaveAgent.getDataSourceProfileFileName());
	    InputStream inputStream = null;
	    byte[] buffer = new byte[1024];
    

		try {
		    
		    inputStream = new BufferedInputStream(new FileInputStream(config)) ;
		    int size = inputStream.read(buffer);
		    ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		    
		    // Only a full 1024-byte read keeps the loop going, and the first shorter read ends it.
		    // A 2500-byte file reads 1024, 1024, then 452, and those last 452 bytes are written
		    // below.
		    while(size == 1024) {
		        outputBuffer.write(buffer,0,size);
		        size = inputStream.read(buffer);
		    }
		    
		    // If the file length is an exact multiple of 1024, or the file is empty, the last read
		    // returns -1 and there is nothing left to write.
		    if (size > 0) {
		        outputBuffer.write(buffer,0,size);
		    }
		    System.out.println(new String(outputBuffer.toByteArray(),"UTF8") );
		    return outputBuffer.toByteArray();
		    
		} catch (FileNotFoundException e) {
		    getFeedback().error("Failed loading file!", e);
		    throw new RuntimeException("Failed loading file." + e.getMessage());
		} catch (IOException e) {
		    getFeedback().error("Failed loading file!", e);
		    throw new RuntimeException("Failed loading file." + e.getMessage());

		} finally {
		    if (inputStream !=null) {
		        try {
		            inputStream.close();
		        }
		        catch(IOException e) {
		            getFeedback().error("Failed closing file!", e);
		            throw new RuntimeException("Failed closing file." + e.getMessage());
		        }
		    }
		}
		
	    
	}
	
	
	public synchronized void setRaveConfig( byte[] newContent){
	    File config = new File(fRaveAgent.getDataSourceProfileFileName());
	    // The new content goes to a sibling '.tmp' file first, so the profile is replaced only
	    // after all bytes are written.
	    File tmpFile = new File(config.getAbsolutePath() + ".tmp");
	    
	    OutputStream outputStream = null;
	    
	    try {
	        outputStream = new BufferedOutputStream(new FileOutputStream(tmpFile)) ;
	        outputStream.write(newContent);
	        outputStream.close();

	        // A failed rename leaves the old profile and a stray .tmp file, and is reported as an
	        // error.
	        if (!tmpFile.renameTo(config)) {
	            throw new IOException("Could not rename " + tmpFile + " to " + config);
	        }
	        
	    }
	    catch(FileNotFoundException e) {
	        getFeedback().error("Failed loading file!", e);
            throw new RuntimeException("Failed loading file." + e.getMessage());	        
	    }
	    catch(IOException e) {
	        getFeedback().error("Failed while generating new file!", e);
            throw new RuntimeException("Failed while generating new file." + e.getMessage());
	    }
	    finally {
		    if (outputStream !=null) {
		        try {
		            outputStream.close();
		        }
		        catch(IOException e) {
		            getFeedback().error("Failed closing file!", e);
		            throw new RuntimeException("Failed closing file." + e.getMessage());
		        }
		    }
	        
	    }
	}


    public void stopAgentNameMappingNotification(int reqId) {
        // Delegates to the agent, which requires activate to have set fRaveAgent.
        fRaveAgent.stopAgentNameMappingNotification(reqId);
    }


	private final IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

}
