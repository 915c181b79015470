package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility;

import com.dorratra.org.apache.log4j.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class MQFileReadWriteLock {
	private static Logger logger = Logger.getLogger(MQFileReadWriteLock.class);
	private FileChannel fileChannel;
	private FileLock fileLock = null;
	private FileOutputStream fileOS = null;
	private FileInputStream fileIOS = null;
	
	/*
	 *It returns file channel specific to file input stream to get input channel of any file  
	 */
	public FileChannel getFISChannel(FileInputStream fileIOS){
		// The channel is kept in a field so releaseLock can close it later.
		fileChannel = fileIOS.getChannel();
		return fileChannel;
	}
	
	/*
	 *It returns file channel specific to file output stream to get output channel of any file 
	 */
	public FileChannel getFOSChannel(FileOutputStream fileOS){
		fileChannel = fileOS.getChannel();
		return fileChannel;
	}
	
	/*
	 * It returns file lock object to lock specific file channel generally used to write to that channel
	 */
	public FileLock getWriteLock(FileChannel fileChannel){
		try {
			// Blocks until an exclusive lock over the whole file can be taken.
			fileLock = fileChannel.lock();
		} catch (IOException e) {
			if (UtilityLogger.getInteractiveMode() == UtilityLogger.PRINTTOLOG) {
				logger.debug(e);
			}
		}
		// On IOException the field keeps whatever lock an earlier call stored, so the result is
		// not always for this channel.
		return fileLock;
	}
	
	/*
	 * It returns file lock object to lock specific file channel generally used to read from that channel
	 */
	public FileLock getReadLock(FileChannel fileChannel){
		try {
			// Shared lock over the whole file range; tryLock does not wait, so this returns null
			// when another process holds an exclusive lock.
			fileLock = fileChannel.tryLock(0L, Long.MAX_VALUE, true);
		} catch (IOException e) {
			if (UtilityLogger.getInteractiveMode() == UtilityLogger.PRINTTOLOG) {
				logger.debug(e);
			}
		}
		return fileLock;
	}
	
	/*
	 * It releases the lock from a specified file channel
	 */
	public void releaseLock(){
		try {
			// Releases only the lock and channel stored last; with one instance reused over
			// several files, earlier channels stay open.
			fileLock.release();
			fileChannel.close();
		}catch (Exception e) {
			if (UtilityLogger.getInteractiveMode() == UtilityLogger.PRINTTOLOG) {
				logger.debug(e);
			}
		}
	}
	
	public static void main(String[] args) {
	}

}
