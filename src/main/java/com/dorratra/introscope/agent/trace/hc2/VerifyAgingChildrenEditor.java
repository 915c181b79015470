/*
 * Decides, during a pass over transaction elements, which children have been idle long enough and
 * often enough to be dropped. It then walks the subtree of each dropped child and tells every
 * element it was removed. removeElement makes the decision, using a per-element aging count kept
 * on AbstractTransactionElement. onPostRemove does the notification walk with an explicit stack
 * instead of recursion.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.AbstractTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.impl.AChildReadEditorStack;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

class VerifyAgingChildrenEditor implements IChildEditor
	{
	/**
	 * Read once at construction, so changes to trace settings made later do not affect this
	 * editor.
	 */
	private final boolean isTraceEnabled;
	private final long nowInMillis;
	private final IModuleFeedbackChannel feedback;
	/**
	 * Holds an idle span in milliseconds, compared against now minus the element's last touch
	 * time.
	 */
	private final long cutoffDate;
	private final int agingAttemptCount;

	/**
	 * Creates a new instance of VerifyAgingChildrenEditor
	 * 
	 * @param nowInMillis
	 *            The date in ms
	 * @param cutoff
	 *            The number of idle ms after which a trace may be aged out
	 * @param agingAttempt
	 *            The number of times an aging out is attempted before it gets discarded
	 */
	VerifyAgingChildrenEditor (IModuleFeedbackChannel feedback, long nowInMillis, long cutoff, int agingAttempt)
		{
		this.nowInMillis = nowInMillis;
		this.cutoffDate = cutoff;
		this.agingAttemptCount = agingAttempt;
		this.feedback = feedback;
		this.isTraceEnabled = feedback.isTraceEnabled(WilyTransactionStructure.kWilyHarvestingModule);
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.IChildEditor#removeElement(ITransactionElement)
	 */
	public boolean removeElement (ITransactionElement e)
		{
		ITransactionElement element = e;
		// A SetElement is unwrapped so that the aging count lives on the element it holds. The
		// idle time is still read from the wrapper passed in.
		if (element instanceof SetElement)
			{
			element = ((SetElement)element).getElement();
			}

		if (element instanceof AbstractTransactionElement)
			{
			AbstractTransactionElement operativeElement = (AbstractTransactionElement)element;

			// check the age, the compute the proper behavior
			if (nowInMillis - e.lastTouched() >= cutoffDate)
				{
				int agingCount = operativeElement.increaseAgingCount();
				if (isTraceEnabled) feedback.trace(WilyTransactionStructure.kWilyHarvestingModule, e.toString()
						+ " is aging out candidate. The aging count is " + agingCount);
				if (agingCount > agingAttemptCount)
					{
					if (isTraceEnabled) feedback.trace(WilyTransactionStructure.kWilyHarvestingModule, e.toString() + " is aging out.");
					return true;
					}
				}
			else
				{
				// A recently touched element starts its aging count over, so only consecutive idle
				// passes count toward removal.
				operativeElement.resetAgingCount();
				return false;
				}
			}
		// Elements that are not AbstractTransactionElement are never removed.
		return false;
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.IChildEditor#onPostRemove(ITransactionElement)
	 */
	public void onPostRemove (ITransactionElement removed)
		{
		AChildReadEditorStack stack = new AChildReadEditorStack();
		stack.push(removed);
		// Children offered to the stack's reader go onto the same stack, so the loop keeps going
		// until the whole subtree is notified.
		IChildRead read = stack.getEditor();
		while (!stack.isEmpty())
			{
			ITransactionElement e = (ITransactionElement)stack.pop();
			if (e != null)
				{
				e.notifyRemoved();
				if (e instanceof IEditableTransactionElement)
					{
					IEditableTransactionElement ee = (IEditableTransactionElement)e;
					ee.offerChildrenForRead(read);
					}
				}
			}
		}
	}
