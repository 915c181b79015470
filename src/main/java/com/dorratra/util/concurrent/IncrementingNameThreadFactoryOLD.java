/*
 * Creates threads named with a shared base name plus a running number. Creation is delegated to an
 * IThreadFactory when one is supplied, and otherwise a plain Thread is built.
 */
package com.dorratra.util.concurrent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ThreadFactory;
import com.dorratra.util.thread.IThreadFactory;

public class IncrementingNameThreadFactoryOLD implements ThreadFactory {

	private String fName;
	private int fCount;
	private IThreadFactory fThreadFactory;
	
	public IncrementingNameThreadFactoryOLD (String name) {
		fCount = 0;
		fName = name;
	}
	
	public IncrementingNameThreadFactoryOLD(String name, IThreadFactory threadFactory) {
		this(name);
		fThreadFactory = threadFactory;
	}
	/**
	 * Synchronized so that concurrent callers get distinct numbers. The count is incremented
	 * first, so the first thread is named "<name> 1".
	 */
	public synchronized Thread newThread (Runnable command) {
		fCount += 1;
		String threadName = fName + " " + fCount;
		if(fThreadFactory != null) {
			return fThreadFactory.IThreadFactory_createNewThread(threadName, command);
		} else {
			return new Thread(command, threadName);
		}
	}

}
