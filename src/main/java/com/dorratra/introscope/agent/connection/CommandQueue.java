/*
 * Buffers agent commands in a bounded queue while the server connection is up, and drains that
 * queue on a periodic heartbeat task. Each drain pass dequeues until the queue is empty. It runs
 * ordinary commands at once, merges commands that carry a consolidation key, and runs each merged
 * command once at the end of the pass. The queue limit and the drain period come from hot
 * configuration properties, and changing either one rebuilds the drain task on the heartbeat
 * thread. connectionUp and connectionDown open and close the queue, and start must be called for
 * the heartbeat to run at all.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.util.adt.BlockingQueue;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.AssertionFailureException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class CommandQueue implements IServerConnectionNotification {
	
	/**
	 * Drain task registered on the heartbeat, with wait taken from fWait when resetBehavior builds
	 * it.
	 */
	private class SendFromQueue extends WaitAndExecuteBehavior {
        public SendFromQueue(IntervalHeartbeat register, long wait) {
            super(register, wait, "SendFromQueue");
        }

        protected boolean execute() {
            boolean inMessage = true;            
            Map consolidatedCommands = new HashMap();
            // The loop stops only when handleNextAgentCommand reports an empty queue; a throwing
            // command is logged and the loop goes on, so one bad command does not stop the pass.
            while (inMessage) {
                try {
                	inMessage = handleNextAgentCommand(consolidatedCommands); 
                } catch (Throwable t) {
                	getFeedbackChannel().error(
                			kModule, 
							getLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_Reporter_Exception_Message")
                	);
                	getFeedbackChannel().verbose(t);
                }
            }
            // Merged commands run only after the queue is drained, so every same-key command
            // dequeued in this pass has already been folded in; HashMap iteration gives no fixed
            // order between keys.
            Iterator i = consolidatedCommands.entrySet().iterator();
            while (i.hasNext()) {
            	Map.Entry e = (Map.Entry)i.next();
            	try {
            		((IAgentCommand)e.getValue()).handleAgentCommand();
                } catch (Throwable t) {
                	getFeedbackChannel().error(
                			kModule, 
							getLocalizer().IStringLocalizer_getLocalizedString("Agent_JIP_Protocol_Reporter_Exception_Message")
                	);
                	getFeedbackChannel().verbose(t);
                }
            }
            return false;
        }
    }
	private static final Module kModule = new Module("CommandQueue");
    private static final String kSizeName = "introscope.agent.appmap.queue.size";
    private static final String kSizeDefault = "1000";
    private static final String kWaitName = "introscope.agent.appmap.queue.period";
    private static final String kWaitDefault = "1000";
    private final BlockingQueue fQueue;
    /**
     * Replaced only inside synchronized resetBehavior and killed under the same lock in
     * connectionDown, so a swap and a kill cannot interleave.
     */
    private volatile SendFromQueue fBehavior;
    private final IStringLocalizer fLocalizer;
    private final IModuleFeedbackChannel fFeedback;
    private volatile int fWait;
    private volatile int fSize;
    private final IntervalHeartbeat fHeartbeat;

    public CommandQueue(ConfigurationManager manager, IThreadFactory threadFactory, IStringLocalizer localizer, IModuleFeedbackChannel feedback) {
        this(threadFactory, localizer, feedback);
        
        try {
            PositiveIntegerConfigurationProperty sizeProperty = new PositiveIntegerConfigurationProperty(
            		kSizeName, 
                    new Integer(kSizeDefault), 
                    feedback, 
                    kModule, 
                    localizer) {
                public void set(Object value) {
                	fSize = ((Integer)value).intValue();
                    // Before the property is initialized, set only records the value, and the
                    // constructor's closing resetBehavior call applies it.
                    if (isInitialized()) {
                        scheduleResetBehavior();
                    }
                }
            };
            PositiveIntegerConfigurationProperty waitProperty = new PositiveIntegerConfigurationProperty(
            		kWaitName, 
                    new Integer(kWaitDefault), 
                    feedback, 
                    kModule, 
                    localizer) {
                public void set(Object value) {
                    fWait = ((Integer)value).intValue();
                    if (isInitialized()) {
                        scheduleResetBehavior();
                    }
                }
            };
            manager.add(sizeProperty, true);
            manager.add(waitProperty, true);
        } catch (AssertionFailureException e) {
            e.printStackTrace();
        }
        // Applies fSize and fWait and creates the first drain task.
        resetBehavior();
    }
    private CommandQueue(IThreadFactory threadFactory, IStringLocalizer localizer, IModuleFeedbackChannel feedback) {
    	fHeartbeat = new IntervalHeartbeat("Command Queue", threadFactory, feedback, localizer);
    	fLocalizer = localizer;
    	fFeedback = feedback;
    	fQueue = new BlockingQueue(kModule.getName(), fFeedback);
    }
    protected void scheduleResetBehavior() {
        // reallocate at configuration time, but on the heartbeat thread
        new WaitAndExecuteBehavior(fHeartbeat, 1, "Reset Behavior After Property Change") {
            protected boolean execute() {
                resetBehavior();
                return true;
            }
        };
    }
    
    private synchronized void resetBehavior() {
		fQueue.setLimit(fSize);
        // The old task is killed before a new one is created, so only one SendFromQueue drains the
        // queue.
        if (fBehavior != null) {
            fBehavior.kill();
		}
        long longWait = fWait;
        fBehavior = new SendFromQueue(fHeartbeat, longWait);
    }    
    public void start() {
    	fHeartbeat.start();
    }
    
    private volatile boolean fConnectionUp = false;
    
    public boolean add(IAgentCommand data) {
    	// While the connection is down, commands are rejected and never queued.
    	if (!fConnectionUp) { 
    		return false; 
        }
        return fQueue.enqueue(data);
    }
    
    /**
     * Returns false when the one-unit timed dequeue throws, which ends the drain loop, and true
     * after any dequeued command.
     */
    private boolean handleNextAgentCommand(Map consolidatedCommands) throws Exception {
    	IAgentCommand command;
    	try {
    		command = (IAgentCommand)fQueue.interruptableDequeue(1);
        } catch (Exception e) {
        	// the Queue is empty.  We'll have to wait for more data
        	return false;
        }
        // A consolidated command with a non-null key is stored if it is the first for that key, or
        // added into the stored one otherwise. For example, keys a, a, b give two map entries,
        // with the second a merged into the first. A command with a null key is neither run nor
        // stored. A consolidated command with no wrapped command runs at once.
        if (command instanceof IConsolidatedAgentCommand) {
	        IConsolidableAgentCommand wrappedCommand = ((IConsolidatedAgentCommand)command).getConsolidableAgentCommand();
	        if (wrappedCommand != null) {
	        	String key = wrappedCommand.getKey();
	        	if (key != null) {
		    		IConsolidatedAgentCommand consolidated = (IConsolidatedAgentCommand)consolidatedCommands.get(key);
		    		if (consolidated == null) {
		    			consolidated = (IConsolidatedAgentCommand)command;
		        		consolidatedCommands.put(key, consolidated);
	        		} else {
                        consolidated.add((IConsolidatedAgentCommand)command);
		    		}
	            }
	        } else {
	        	command.handleAgentCommand();
	        }
        } else {
        	command.handleAgentCommand();
        }
    	return true;
    }
    
    public void connectionUp() {
    	// Clearing before the flag is set discards commands left from an earlier connection.
    	clear();
    	fConnectionUp = true;
    	resetBehavior();
    }
    
    public void connectionDown() {
    	// The flag drops first so add rejects new commands before the queue is cleared.
    	fConnectionUp = false;
    	clear();
        synchronized (this) {
        	fBehavior.kill();
        }
    }
    
    private void clear() {
    	fQueue.removeAllElements();
    }
    private IStringLocalizer getLocalizer() { return fLocalizer; }
    private IModuleFeedbackChannel getFeedbackChannel() { return fFeedback; }
}
