/*
 * Hands out a new DuplicateHandlingBlameStack wrapping a TransactionRecordingBlameStack on each
 * allocation. Each stack is built from the current filter array, the component count clamp, the
 * head filter clamp and the shared collaborators. Both clamps are hot configuration properties
 * registered with the configuration manager at construction. A new clamp value or a new filter
 * array triggers notifyListener, which tells the single registered IAllocatorChangeListener that
 * the allocator changed. Clamp values are passed as ints at allocation time, so stacks already
 * handed out keep the values they were built with.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.blame.DuplicateHandlingBlameStack;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

public class TransactionRecordingBlameStackAllocator
  implements IBlameStackAllocator
{
  private final IModuleFeedbackChannel fFeedback;
  private final IStringLocalizer fLocalizer;
  private final ITransactionTraceListener fListener;
  private ITransactionTraceFilter[] fFilters;
  private IAllocatorChangeListener fChangeListener;
  /**
   * These are written by the property set callbacks and read in allocateBlameStack, possibly on
   * other threads, and volatile makes each new value visible there.
   */
  private volatile int fComponentCountClamp;
  private volatile int fHeadFilterClamp;
  private final ITransactionEnvironment fTransactionEnv;

  public TransactionRecordingBlameStackAllocator(ConfigurationManager configManager, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer, ITransactionTraceListener listener, ITransactionTraceFilter[] filters, ITransactionEnvironment transactionEnv)
  {
    this.fFeedback = feedback;
    this.fLocalizer = localizer;

    this.fListener = listener;
    this.fFilters = filters;
    this.fChangeListener = null;

    // fChangeListener is still null at this point, so a notification raised during registration
    // reaches no listener.
    defineConfigurationProperties(configManager, module, feedback, localizer);
    this.fTransactionEnv = transactionEnv;
  }

  public void setFilters(ITransactionTraceFilter[] filters) {
    this.fFilters = filters;
    notifyListener();
  }

  private void defineConfigurationProperties(ConfigurationManager configManager, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
  {
    // Defaults to 5000, and on each new value the set override stores it and notifies the change
    // listener.
    PositiveIntegerConfigurationProperty componentCountClamp = new PositiveIntegerConfigurationProperty("introscope.agent.transactiontrace.componentCountClamp", new Integer(5000), "TT_Component_Count_Limit", feedback, module, localizer)
    {
      public void set(Object value)
      {
        TransactionRecordingBlameStackAllocator.this.fComponentCountClamp = ((Integer)value).intValue();
        TransactionRecordingBlameStackAllocator.this.notifyListener();
      }
    };
    configManager.add(componentCountClamp);
    // Defaults to 30 and is handled the same way as the component count clamp.
    PositiveIntegerConfigurationProperty headFilterClamp = new PositiveIntegerConfigurationProperty("introscope.agent.transactiontrace.headFilterClamp", new Integer(30), "TT_Head_Filter_Limit", feedback, module, localizer)
    {
      public void set(Object value)
      {
        TransactionRecordingBlameStackAllocator.this.fHeadFilterClamp = ((Integer)value).intValue();
        TransactionRecordingBlameStackAllocator.this.notifyListener();
      }
    };
    configManager.add(headFilterClamp);
  }

  public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy)
  {
    return new DuplicateHandlingBlameStack(new TransactionRecordingBlameStack(this.fFeedback, this.fLocalizer, this.fListener, this.fFilters, this.fComponentCountClamp, this.fHeadFilterClamp, this.fTransactionEnv));
  }

  ITransactionTraceFilter[] debug_getFilters()
  {
    return this.fFilters;
  }

  /**
   * Synchronized on the allocator, like addAllocatorChangeListener, so registering a listener and
   * sending a notification never interleave.
   */
  private synchronized void notifyListener()
  {
    if (this.fChangeListener != null)
      this.fChangeListener.allocatorChanged(this);
  }

  public void addAllocatorChangeListener(IAllocatorChangeListener listener)
  {
    synchronized (this) {
      // A second registration is reported through Assertion.wilyFail, because the allocator holds
      // only one listener field.
      if (this.fChangeListener != null)
        Assertion.wilyFail("Error: only one listener currently supported");
      this.fChangeListener = listener;
    }
  }
}
