/*
 * Polls a class transformer for the classes it has gathered and sends each class that is new or
 * changed to a data source listener, using the listener's cache keyed by class spec. The config
 * builds it with exclude patterns and limits; init must supply the listener before collect runs,
 * and stop disables the transformer. Each collect pass drains classes until the transformer
 * returns null or the per-run limit is hit. A pass that runs out of classes signals end of scan if
 * an event was sent since the last signal. Changes are found by comparing byte length and MD5
 * digest with the cached entry.
 */
package com.dorratra.rave.agent.ds.classmonitor;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.ClassFileTransformerShouldNotRunException;
import com.dorratra.rave.agent.cache.IRaveContentCache;
import com.dorratra.rave.agent.ds.IDataSourceListener;
import com.dorratra.rave.agent.ds.IPolledDataSource;
import com.dorratra.rave.agent.ds.exception.RestartCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartScanException;
import com.dorratra.rave.spec.ds.classmonitor.ClassContent;
import com.dorratra.rave.spec.ds.classmonitor.ClassContentValue;
import com.dorratra.rave.utils.FastMD5Encoder;
import com.dorratra.util.ExcludePattern;

import java.util.Arrays;
import java.util.Date;

public class RuntimeClassMonitor implements IPolledDataSource
{
	private IDataSourceListener			listener;
	private ClassTransformerWrapper		transformer;
	private ExcludePattern[]			excludePatterns;
	private ClassMonitorDataSourceProps configProps;
	private FastMD5Encoder 				encoder;
	/**
	 * Set whenever an event is sent and cleared when a pass runs out of classes; it starts true so
	 * the first complete pass reports end of scan.
	 */
	private boolean 					needEndOfScan;
	
	public RuntimeClassMonitor( 
		IAgent 						agent, 
		ExcludePattern[] 			excludePatterns,
		ClassMonitorDataSourceProps props )
		throws ClassFileTransformerShouldNotRunException
	{
		// An empty array is folded to null so collect needs only a null check before matching.
		this.excludePatterns = 
			((excludePatterns == null) || (excludePatterns.length == 0))
				? null
				: excludePatterns;
		this.transformer = new ClassTransformerWrapper( agent );
		this.configProps = props;
		this.needEndOfScan = true;
		
		this.encoder = FastMD5Encoder.getInstance();
	}

	public void init(IDataSourceListener dataSourceListener) throws RestartCollectionException, RestartScanException
	{
		this.listener = dataSourceListener;
	}

	public void collect() throws RestartCollectionException, RestartScanException
	{
		ClassInfoContainerDecorator	classInfoContainer = null;
		// Counts only classes that pass the exclude filter, so excluded classes do not use up the
		// per-run limit.
		int 						classesProcessedCount = 0;

		IRaveContentCache cache = listener.getCache();
		// Classes are pulled one at a time; null means none are waiting now.
		ClassInfoContainer classInfoContainerRaw = transformer.getNextClass(false);
		while ( classInfoContainerRaw != null )
		{
			classInfoContainer = new ClassInfoContainerDecorator(classInfoContainerRaw);
			
			// Should class be ignored? If not handle the class 
			if ( !(this.excludePatterns != null &&
				   ExcludePattern.matches(excludePatterns, classInfoContainer.getClassName())) ) 
			{ 
				// A null entry means this class spec has not been reported before.
				ClassCacheEntry cacheEntry = 
					(ClassCacheEntry) cache.get(classInfoContainer.getClassSpec());
				
				// Upload class if not in cache 
				if (cacheEntry == null) { // Class is new
					
					listener.contentChangeEvent( 
						new AgentClassAdditionEvent(
							(new Date()).getTime(),
							classInfoContainer.getClassSpec(),
							getContent(classInfoContainer),
							createEntry(classInfoContainer) ));
					needEndOfScan = true;
				
				} else if (cacheEntry != null) { // Class is in cache
					
					// Upload class if different size or different md5 digest
					if ( cacheEntry.getSize() != classInfoContainer.getClassBytes().length || 
						   !Arrays.equals(
							   cacheEntry.getDigest(), 
							   classInfoContainer.getDigest(encoder) ) )
					{
						// Reached when the length differs or, with equal length, the digest
						// differs; the length test short-circuits, so the digest is compared only
						// for same-size classes.
						listener.contentChangeEvent( 
							new AgentClassModificationEvent(
								(new Date()).getTime(),
								classInfoContainer.getClassSpec(),
								getContent(classInfoContainer),
								createEntry(classInfoContainer) ));
						needEndOfScan = true;
					}
				}
				classesProcessedCount++;
			}
			// Hitting the limit returns before endOfScan and leaves needEndOfScan as it is, and
			// the next collect resumes with the next class. E.g. with a limit of 50 and 120
			// classes pending, passes handle 50, 50 and then 20, and only the third pass reports
			// end of scan.
			if (classesProcessedCount >= configProps.maxClassesPerRun) 
			{
				return;
			}
			classInfoContainerRaw = transformer.getNextClass(false);
		}

		if ( needEndOfScan ) {
			listener.endOfScan();
		}
		// Cleared even when nothing was sent, so passes that find no classes stay quiet until a
		// class is reported again.
		needEndOfScan = false;
		
		return;
	}

	/**
	 * Length and digest stored here are what later passes compare against.
	 */
	private final ClassCacheEntry createEntry(ClassInfoContainerDecorator classInfoContainer) {
		
		return new ClassCacheEntry(
			classInfoContainer.getDigest(encoder), 
			classInfoContainer.getClassBytes().length, 
			classInfoContainer.getClassloader());
	}

	/**
	 * Classes up to maxFileSizeToUpload bytes carry their bytes; larger ones send only name, size,
	 * digest and instance. E.g. with a limit of 1000, a 1000-byte class includes its bytes and a
	 * 1001-byte class does not.
	 */
	private final ClassContent getContent(ClassInfoContainerDecorator classInfoContainer) {

		if ( configProps.maxFileSizeToUpload >= classInfoContainer.getClassBytes().length ) {
			return new ClassContent(
				classInfoContainer.getClassSpec().getFullName(),
				new ClassContentValue(classInfoContainer.getClassBytes()),
				classInfoContainer.getClassBytes().length,
				classInfoContainer.getDigest(encoder),
				listener.getDSInstance() );
		} else {
			return new ClassContent(
				classInfoContainer.getClassSpec().getFullName(),
				classInfoContainer.getClassBytes().length,
				classInfoContainer.getDigest(encoder),
				listener.getDSInstance() );
		}
	}
		

	public void restartScan()
	{
		listener.restartScan();
	}

	public void restartCollection()
	{
		listener.restartCollection();
	}

	public void stop() throws RestartCollectionException, RestartScanException
	{
		transformer.disable();
	}
}
