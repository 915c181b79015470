/*
 * Writes each sustainability report as a comma-separated file into a directory taken from agent
 * configuration. onChange turns the directory property into filePath whenever configuration
 * changes. log is called with a sorted list of entries and creates a new timestamp-named file per
 * report under that directory. When the property is absent filePath is null and log writes
 * nothing.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class SustainabilityReportLogger implements IConfigurationListener, ISustainabilityReportLogger {

	/**
	 * Property naming the directory that report files are written into; without it no reports are
	 * written.
	 */
	static final String kSustainabiliyMetricsPropertyReportsBasename = "com.dorratra.introscope.agent.sustainabilitymetrics.report.basedir";
	
    private static final String baseFileName = "MetricReport.cvs";
    
    private final IResource fResource;
    private final IAgent fAgent;
	/**
	 * Volatile so a value written by onChange is visible to whichever thread later calls log; null
	 * turns writing off.
	 */
	private volatile String filePath;
	
    SustainabilityReportLogger( IAgent agent, IResource resource ) {
        fAgent = agent;
        fResource = resource;
        
        // Applies the current properties right away so filePath is set before the first report,
        // without waiting for a configuration change.
        if ( fAgent != null) {
        	onChange( agent.IAgent_getIndexedProperties() );
        }
    }

    public void onChange(IndexedProperties newProps) {
        // Without an agent or a configuration resource there is nowhere to send feedback or
        // resolve paths against, so filePath keeps its previous value.
        if (fAgent == null || fResource == null) {
            return;
        }
    
	        final String appenderFilePath
	            = newProps.getTrimmedProperty( kSustainabiliyMetricsPropertyReportsBasename );
        
        if (appenderFilePath == null) {
            fAgent.IAgent_getModuleFeedback().debug( SustainabilityService.kModule,
				      "The property " + kSustainabiliyMetricsPropertyReportsBasename  + " is not specified. Reports will not be written for sustainability metrics");
			
            // Clearing the path stops writing if the property is removed after having been set.
            filePath = null;

           
            return;
        }
        
        
        File testAbsolutePath = new File(appenderFilePath);
        
        boolean isAbsolute = testAbsolutePath.isAbsolute();
        
       
        String relativeProperty = appenderFilePath;
        
        // relative paths are resolved against the agent configuration resource
        if (!isAbsolute) {
            final IResource logResource = FileBasedResource.getRelativeResource( appenderFilePath, fResource );
            relativeProperty = logResource.IResource_getLocation();
        }
        
        fAgent.IAgent_getModuleFeedback().warn( SustainabilityService.kModule,
		      "The metric reports will be written to " + relativeProperty);
		
        filePath = relativeProperty;
       
    }

    public void log(List result) {
        if (filePath == null) {
            return;
        }

        try {
        // Prefixing System.currentTimeMillis() names each file <millis>.MetricReport.cvs, so
        // successive reports normally go to separate files.
        final String fileName = new StringBuffer().append( System.currentTimeMillis() ).append(".").append( baseFileName ).toString();

        File file = new File(filePath, fileName);

        FileOutputStream fos = new FileOutputStream(file);
        
        PrintWriter writer = new PrintWriter(fos);
        // The header has seven columns, and each row below prints them in the same order, ending
        // with the rounded-down percentage.
        writer.println("Runtime Class Name,Class Name,Method Name, Number of Tracers, Total time traced (ns), Total time in tracers (ns), percentage overhead");

        Iterator iterator = result.iterator();
        while (iterator.hasNext()) {
			SustainabilityReportEntry entry = (SustainabilityReportEntry)iterator.next();
			writer.print( entry.getInfo().getProbeIdentification().getRuntimePackageAndClassName() );
			writer.print(",");
			writer.print( entry.getInfo().getProbeIdentification().getProbeClassName() );
			writer.print(",");
			writer.print( entry.getInfo().getProbeIdentification().getProbeMethodName() );
			writer.print(",");
			writer.print( entry.getInfo().getTracerCount() );
			writer.print(",");
			writer.print( entry.getTotal() );
			writer.print(",");
			writer.print( entry.getInTracers() );
			writer.print(",");
			writer.println( entry.getPercentage() );
		}

        writer.flush();
        fos.flush();        
        fos.close();

		} catch (ThreadDeath td) {
		    throw td;
		} catch (Throwable t) {
		    fAgent.IAgent_getModuleFeedback().debug( SustainabilityService.kModule, "error while writing sustainability report", t );
		}
    }
}
