package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;

/**
 * This class represents the instances of transactions recorded during method execution.
 */
public class WilyEndTransactionInstance extends WilyTransactionInstance implements ITransactionInstance
	{
	/** The duration of the transaction in ms */
	private final long fDuration;
	/** The start transaction for which this is a transaction tail */
	private final WilyStartTransactionInstance fStartInstance;

	/**
	 * Constructs a new WilyEndTransactionInstance.
	 * 
	 * @param duration
	 *            The duration of the transaction
	 * @param element
	 *            The transaction element for which the transaction was recorded
	 * @param startInstance
	 *            The start transaction instance of this end transaction
	 */
	public WilyEndTransactionInstance (long duration, ITransactionElement element, WilyStartTransactionInstance startInstance)
		{
		// This instance holds only the duration and a link to its start instance. Data and error
		// state are shared with the start, so setting an error here changes what the start
		// instance returns.
		super(element);
		this.fDuration = duration;
		this.fStartInstance = startInstance;
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#getStartInstance()
	 */
	public ITransactionInstance getStartInstance ()
		{
		// This instance is used as an end instance in TransactionHarvestHelper because this link
		// is non-null.
		return fStartInstance;
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#getDuration()
	 */
	public long getDuration ()
		{
		return fDuration;
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#getData()
	 */
	public IStackElement getData ()
		{
		// Delegates to the start instance, so startInstance must not be null or every data and
		// error accessor throws a NullPointerException.
		return fStartInstance.getData();
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#getError()
	 */
	@Override
	public Throwable getError ()
		{
		return fStartInstance.getError();
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#getErrorMessage()
	 */
	@Override
	public String getErrorMessage ()
		{
		return fStartInstance.getErrorMessage();
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#setError(java.lang.Throwable)
	 */
	@Override
	public void setError (Throwable err)
		{
		fStartInstance.setError(err);
		}

	/**
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionInstance#setErrorMessage(java.lang.String)
	 */
	@Override
	public void setErrorMessage (String errMsg)
		{
		fStartInstance.setErrorMessage(errMsg);
		}

	}
