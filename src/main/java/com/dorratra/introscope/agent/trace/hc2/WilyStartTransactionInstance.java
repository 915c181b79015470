package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;

/**
 * This class represents the instances of transactions recorded during method execution.
 */
public class WilyStartTransactionInstance extends WilyTransactionInstance implements ITransactionInstance
	{

	/** The invocation/method probe data recorded by the probe */
	private final IStackElement fData;
	/** The last found error in this transaction */
	private volatile Throwable error;
	/** The last found error message in this transaction */
	private volatile String errorMessage;

	/**
	 * Constructs a new WilyStartTransactionInstance.
	 * 
	 * @param data
	 *            The data recorded with this transaction instance
	 * @param element
	 *            The transaction element for which the transaction was recorded
	 */
	public WilyStartTransactionInstance (IStackElement data, ITransactionElement element)
		{
		// The start side of a transaction; its matching end instance delegates data and errors
		// here.
		super(element);
		this.fData = data;
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#getStartInstance()
	 */
	public ITransactionInstance getStartInstance ()
		{
		// A null start instance and a zero duration mark this as the opening side of a
		// transaction.
		return null;
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#getDuration()
	 */
	public long getDuration ()
		{
		return 0;
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#getData()
	 */
	public IStackElement getData ()
		{
		return fData;
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#getError()
	 */
	@Override
	public Throwable getError ()
		{
		// The error fields are volatile, so a value written by one thread is visible to others.
		// Only the last value set is kept.
		return error;
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#getErrorMessage()
	 */
	@Override
	public String getErrorMessage ()
		{
		return errorMessage;
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#setError(java.lang.Throwable)
	 */
	@Override
	public void setError (Throwable err)
		{
		this.error = err;
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#setErrorMessage(java.lang.String)
	 */
	@Override
	public void setErrorMessage (String errMsg)
		{
		this.errorMessage = errMsg;
		}

	}
