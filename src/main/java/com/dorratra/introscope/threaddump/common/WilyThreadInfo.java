package com.dorratra.introscope.threaddump.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Externalizable copy of a ThreadInfo with the state kept as a string, so it can be compared and
 * sent to other processes.
 */
public class WilyThreadInfo implements Externalizable {
	
	private static final long serialVersionUID = 0L;
	
	public static final String kBlockedState = "BLOCKED";
	public static final String kNewState = "NEW";
	public static final String kRunnableState = "RUNNABLE";
	public static final String kTerminatedState = "TERMINATED";
	public static final String kTimedWaitingState = "TIMED_WAITING";
	public static final String kWaitingState = "WAITING";


	private long fThreadID;
	private String fThreadName;
	private long fBlockedTime;
	private long fBlockedCount;
	private long fWaitedTime;
	private long fWaitedCount;
	private String fLockName;
	private String fLockOwnerName;
	private long fLockOwnerID;
	private boolean fInNative;
	private boolean fSuspended;
	private String fThreadState;
	private StackTraceElement[] fStackTrace;
	private boolean fIsDeadlocked;
	/**
	 * Limits only the frames printed by toString; the stored stack is complete.
	 */
	private final static int MAX_FRAMES = 10;
	/**
	 * Not serialized; it only affects toString output.
	 */
	private boolean isCurrent = false;

	
	public void setCurrent(boolean x)
	{
		isCurrent = x;	
	}	
	
	public WilyThreadInfo() {
	}
	
	public WilyThreadInfo(long threadID, String threadName,
			long blockedTime, long blockedCount,
			long waitedTime, long waitedCount,
			String lockName, String lockOwnerName,
			long lockOwnerID, boolean inNative, boolean suspended, String threadState,
			StackTraceElement[] stackTrace, boolean isDeadlocked) {
		
		this.fThreadID = threadID;
		this.fThreadName = threadName;
		this.fBlockedTime = blockedTime;
		this.fBlockedCount = blockedCount;
		this.fWaitedTime = waitedTime;
		this.fWaitedCount = waitedCount;
		this.fLockName = lockName;
		this.fLockOwnerName = lockOwnerName;
		this.fLockOwnerID = lockOwnerID;
		this.fInNative = inNative;
		this.fSuspended = suspended;
		this.fStackTrace = stackTrace;
		this.fIsDeadlocked = isDeadlocked;
		this.fThreadState = threadState;
	}
	
	/**
	 * Leaves every other field at its default: ids and counts 0, names and locks null, not
	 * deadlocked.
	 */
	public WilyThreadInfo(String state, StackTraceElement[] stack) {
		this.fThreadState = state;
		this.fStackTrace = stack;
	}
	
	/**
	 * Does null to "" conversion for the given parameter
	 * @param s any string 
	 * @return "" if argument is null, otherwise the argument
	 */
	private String ensureNonNull(String s){
		if(s == null){
			return "";
		} else {
			return s;
		}
	}
	
	/**
	* Returns the number of times this thread has been blocked 
	* to enter or reenter a monitor.
	*/
	public long getBlockedCount() {
		return fBlockedCount;
	}

	/**
	* Returns the approximate accumulated number of milliseconds that 
	* this thread has been blocked to enter or reenter a monitor.
	*/
	public long getBlockedTime() {
		return fBlockedTime;
	}

	/**
	* Returns the ID of this thread.
	*/
	public long getThreadID() {
		return fThreadID;
	}

	/**
	* Returns <tt>true</tt> if this thread is executing native code 
	* via the Java Native Interface (JNI); otherwise returns <tt>false</tt>.
	*/
	public boolean isInNative() {
		return fInNative;
	}

	/**
	* Returns the name that represents the lock that this thread is suspended on 
	* to enter or reenter a monitor, or to wait on a notification
	*  or <tt>null</tt> if this thread is not suspended on an object. This is
	* the same name as the <tt>LockName</tt> attribute of its <tt>ThreadInfo</tt> 
	* instance.
	*/
	public String getLockName() {
		return fLockName;
	}

	/**
	* Returns the name of the thread that owns the lock this thread
	* is waiting for; otherwise, returns <tt>null</tt>.
	* the same name as the <tt>LockOwnerName</tt> attribute of its <tt>ThreadInfo</tt> instance.
	*/
	public String getLockOwnerName() {
		return fLockOwnerName;
	}

	/**
	* ID of the thread that owns the object that this thread is blocked, 
	* or -1 if this thread is not blocked 
	* to enter or reenter the monitor with this information.
	*/
	public long getLockOwnerID() {
		return fLockOwnerID;
	}

	/**
	* Returns an array of <tt>StackTraceElement</tt> objects representing the stack trace
	* of this thread.
	* the stack trace for this thread.
	*/
	public StackTraceElement[] getStackTrace() {
		return fStackTrace;
	}
	
	/**
	 * This is the unit ThreadDumpHelper sums against its size limit.
	 */
	public int getStackLen() {
		return fStackTrace.length;
	}

	/**
	* Returns <tt>true</tt> if this thread is suspended; <tt>false</tt> otherwise.
	* <tt>true</tt> if this thread is suspended; <tt>false</tt> otherwise.
	*/
	public boolean isSuspended() {
		return fSuspended;
	}

	/**
	* Returns the name of this thread.
	* the name of this thread.
	*/
	public String getThreadName() {
		return fThreadName;
	}

	/**
	* Returns the state of this thread.
	* the state of this thread.
	*/
	public String getThreadState() {
		return fThreadState;
	}

	/**
	* Returns the number of times this thread has been notified or 
	* interrupted after waiting with a timeout period or without a timeout period.
	*/
	public long getWaitedCount() {
		return fWaitedCount;
	}

	/**
	* Returns the approximate accumulated number of milliseconds that 
	* this thread has waited to after waiting with a timeout period
	* ot without a timeout period.
	*/
	public long getWaitedTime() {
		return fWaitedTime;
	}

	/**
	 * Returns whether the thread was in a deadlock.
	 */
	public boolean isDeadlocked() {
		return fIsDeadlocked;
	}
	
	/**
	 * Returns the frame that called Object.wait. For [Object.wait, Foo.run, Thread.run] that is
	 * Foo.run. If every frame is Object.wait, the last frame is returned; an empty stack returns
	 * null.
	 */
	public StackTraceElement getTopOfStackBelowObjectWait() {
		for (int i = 0; i < fStackTrace.length; ++i) {
			StackTraceElement elem = fStackTrace[i];
			if (!elem.getClassName().equals("java.lang.Object") || 
					!elem.getMethodName().equals("wait")) {
				return elem; } }
		if (fStackTrace.length > 0) {
			return fStackTrace[fStackTrace.length - 1]; }
		return null;
	}
	
	/**
	 * These compare against the strings produced by ThreadDumpHelper.getThreadState; a null state
	 * throws.
	 */
	public boolean isBlocked() {
		return fThreadState.equals(kBlockedState); 
	}

	public boolean isRunning() {
		return fThreadState.equals(kRunnableState); 
	}

	/**
	 * Timed and untimed waits both count as waiting.
	 */
	public boolean isWaiting() {
		return fThreadState.equals(kTimedWaitingState) || fThreadState.equals(kWaitingState); 
	}
	
	/**
	 * Indicates whether the thread is active in a socket method.
	 */
	public boolean isInSockets() {
		// Only the top frame is examined, by exact class name.
		if (fStackTrace.length == 0) {
			return false; }
		String topOfStackClass = fStackTrace[0].getClassName();
		return topOfStackClass.equals("java.net.PlainSocketImpl") || 
			topOfStackClass.equals("java.net.PlainDatagramSocketImpl") || 
			topOfStackClass.equals("java.net.SocketInputStream") ||
			topOfStackClass.equals("java.net.SocketOutputStream");
	}
	
	 /**
	  * Compares id, names, lock, flags, state and every stack frame. Blocked and waited times,
	  * their counts and the lock owner id are not compared, so snapshots of an idle thread match
	  * even when counters moved.
	  */
	 public boolean statesAreEqual( WilyThreadInfo thread ) {
		if ((this.fThreadID == thread.fThreadID) &&
			(this.fStackTrace.length == thread.fStackTrace.length) &&
			eq( fThreadName, thread.fThreadName ) &&
			eq( fLockName, thread.fLockName ) &&
			eq( fLockOwnerName, thread.fLockOwnerName ) &&
			(this.fInNative == thread.fInNative) &&
			(this.fSuspended == thread.fSuspended) &&
			eq( fThreadState, thread.fThreadState ) &&
			(this.fIsDeadlocked == thread.fIsDeadlocked)) {
			// check stack trace
			for ( int i = 0; i < fStackTrace.length; i++ ) {
			 	if ( !eq( fStackTrace[i], thread.fStackTrace[i] ) ) return false;
			}
			
			return true;
		} else {
			return false;
		}
	} 


	 /**
	  * Null-safe equality; two nulls compare equal.
	  */
	 private boolean eq( Object a, Object b) {
	   return ((a == b) || (a != null && a.equals( b )));
	}


	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		// Field order must match writeExternal exactly, or streams written earlier cannot be read.
		fThreadID = in.readLong();
		fThreadName = (String) in.readObject();
		fBlockedTime = in.readLong();
		fBlockedCount = in.readLong();
		fWaitedTime = in.readLong(); 
		fWaitedCount = in.readLong();
		fLockName = (String) in.readObject();
		fLockOwnerName = (String) in.readObject();
		fLockOwnerID =	in.readLong();
		fInNative = in.readBoolean();
		fSuspended = in.readBoolean();
		fStackTrace = (StackTraceElement[]) in.readObject();
		fIsDeadlocked = in.readBoolean(); 
		fThreadState = (String) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(fThreadID);
		out.writeObject(fThreadName);
		out.writeLong(fBlockedTime);
		out.writeLong(fBlockedCount);
		out.writeLong(fWaitedTime);
		out.writeLong(fWaitedCount);
		out.writeObject(fLockName);
		out.writeObject(fLockOwnerName);
		out.writeLong(fLockOwnerID);
		out.writeBoolean(fInNative);
		out.writeBoolean(fSuspended);
		out.writeObject(fStackTrace);
		out.writeBoolean(fIsDeadlocked);
		out.writeObject(fThreadState);
	}
	
	@Override
	public String toString() {
		// The layout is the thread name in quotes, then the id, state, lock and owner, then the
		// frames.
		StringBuilder sb = new StringBuilder(
				"\"" + getThreadName() + "\"" +
				" Id=" + getThreadID() +
				" " + getThreadState());
		if (getLockName() != null) {
			sb.append(" on " + getLockName());
			}

		if (getLockOwnerName() != null) {
			sb.append(" owned by \"" + getLockOwnerName() +
				  "\" Id=" + getLockOwnerID());
			}
		if (isSuspended()) {
			sb.append(" (suspended)");
			}

		if (isInNative()) {
			sb.append(" (in native)");
			}
		
		if (isCurrent) {
			sb.append("*current thread*");
		}
		
		sb.append('\n');
		int i = 0;
		// Prints at most MAX_FRAMES frames. A 14-frame stack prints 10 frames and then "...".
		for (i = 0; i < getStackLen() && i < MAX_FRAMES; i++) {
			StackTraceElement ste = getStackTrace()[i];
			sb.append("\tat " + ste.toString());
			sb.append('\n');
		}

		if (i <  getStackLen()) {
			sb.append("\t...");
			sb.append('\n');
			}

		sb.append('\n');

		return sb.toString();
	}
	

}
