/*
 * Serves file contents as text to callers of the resource service: getResource reads the named
 * file into memory and returns it as a string, while activate only stores the agent taken from the
 * bean descriptor's instance data.
 */
package com.dorratra.introscope.agent.beans.resource;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.resource.IAgentResourceService;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.util.io.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AgentResourceBean extends AIsengardBean implements IAgentResourceService {

	private IAgent fAgent;


	public void activate() throws IsengardException {
		fAgent = (IAgent) getBeanDescriptor().getInstanceData();
	}


	public String getResource(String path) throws IOException {
		File file = new File(path);
		// A missing path fails early with a FileNotFoundException that names the path.
		if (!file.exists())
			throw new FileNotFoundException("Unable to find file " + path);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		InputStream iStream = new FileInputStream(file);
		StreamCopier.copy(iStream, outStream);
		iStream.close();
		outStream.close();
		// ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
		return outStream.toString();
	}

}
