package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.Glob;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Filter which tests whether any node of the transaction tree has an error message or exception parameter
 * that matches a glob expression
 */
public class ErrorTransactionTraceFilter extends ATransactionTraceFilter implements ITailParameterTransactionTraceFilter, Externalizable
{
    private static final long serialVersionUID = 4840499195319145419L;
    private Glob errorStringToMatch;

    /**
     * Utility function for networking
     */
    public ErrorTransactionTraceFilter()
    {
        errorStringToMatch = null;
    }

    /**
     * Constructor for the filter
     *
     * @param toMatch the glob expression that must be matched to be considered a hit
     */
    public ErrorTransactionTraceFilter(String toMatch)
    {
        errorStringToMatch = new Glob(toMatch);
    }

    /**
     * Accessor for this filter's match expression.
     *
     * @return the as-supplied string match expression
     */
    public String getFilterSpecification()
    {
        return errorStringToMatch.getPattern();
    }

    /**
     * Checks whether the tree holds a component whose error message, or exception if there is no error message,
     * matches this filter's expression. Traces whose trace type is set to anything other than "Normal" never pass.
     *
     * @param root the root, or head, of the object tree that was sent up by the agent
     * @return ruling as to whether the provided tree contains a matching error
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
    {
        // Any trace type other than "Normal" rejects the trace before scanning; a missing type
        // scans normally.
        String traceType = root.getParameterValue("Trace Type");

        if (traceType != null)
        {
            if (!traceType.equals("Normal"))
            {
                return false;
            }
        }

        // iteratively scan component tree
        ArrayList toScan = new ArrayList();
        toScan.add(root);
        while (!toScan.isEmpty())
        {
            TransactionComponentData cur = (TransactionComponentData) toScan.remove(toScan.size() - 1);
            String error = cur.getParameterValue("Error Message");
            // The exception is used only when there is no error message; a non-matching message
            // hides a matching exception.
            if (error == null)
            {
                error = cur.getParameterValue("Exception");
            }
            if (error != null && errorStringToMatch.matches(error))
            {
                return true;
            }
            for (int i = 0; i < cur.getCalledComponentCount(); i++)
            {
                toScan.add(cur.getCalledComponent(i));
            }
        }
        return false;
    }

    /**
     * Head-level parameters never reject; errors are judged on the tree or the tail parameters.
     */
    public boolean shouldCollect(Map parameters)
    {
        return true;
    }

    /**
     * Accessor for this class's integral type
     *
     * @return the error filter type, 4
     */
    public static int getFilterType()
    {
        return KTransactionTraceConstants.kErrorFilterType;
    }

    /**
     * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getFilterType()
     */
    public int ITransactionTraceFilter_getFilterType()
    {
        return getFilterType();
    }

    /**
     * Builds a string describing this filter's match expression
     *
     * @return a string describing this filter's match expression
     */
    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
    {
        return new StringBuffer().append("Errors matching ").append(getFilterSpecification()).toString();
    }

    /**
     * Instantiator, or at least initializer, from a networking call. Utility to rebuild this filter after sending
     * an image of it across the wire as raw bytes
     *
     * @param in the input stream to digest values from
     * @return an ErrorTransactionTraceFilter set to match those loaded from the binary stream
     * @throws IOException in case of error reading the stream
     */
    public static ErrorTransactionTraceFilter read(DataInput in) throws IOException
    {
        ErrorTransactionTraceFilter filter = new ErrorTransactionTraceFilter();
        filter.readInternal(in);
        return filter;
    }

    /**
     * Throws NullPointerException on an instance from the no-arg constructor that has not been
     * read.
     */
    public int hashCode()
    {
        return errorStringToMatch.hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof ErrorTransactionTraceFilter)
        {
            ErrorTransactionTraceFilter filter = (ErrorTransactionTraceFilter) obj;
            return errorStringToMatch.equals(filter.errorStringToMatch);
        }
        return false;
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException
    {
        writeInternal(out);
    }

    public final void writeExternal(ObjectOutput out) throws IOException
    {
        writeInternal(out);
    }

    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        readInternal(in);
    }

    public void writeInternal(DataOutput out) throws IOException
    {
        out.writeUTF(errorStringToMatch.getPattern());
    }

    protected void readInternal(DataInput in) throws IOException
    {
        errorStringToMatch = new Glob(in.readUTF());
    }

    public String toString()
    {
        return new StringBuffer().append("[errorFilter = ").append(getFilterSpecification()).append("]").toString();
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
    {
        return new StringBuffer().append("with errors matching ").append(getFilterSpecification()).toString();
    }

	public boolean isHeadFilter() 
	{
		return false;
	}

	/**
	 * Expects a HashSet under this key; any other set type throws ClassCastException. A missing
	 * key, or no String entry that matches, gives false, and elements that are not Strings are
	 * skipped.
	 */
	public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters) 
	{		
		HashSet errors = (HashSet)parameters.get("introscope.transactiontrace.errorfilter.key");
		if(errors != null)
		{
			Iterator itr = errors.iterator();
			while(itr.hasNext())
			{
				Object value = itr.next();
				if(value instanceof String)
				{
					String errMsg = (String)value;
					if(errorStringToMatch.matches(errMsg))
						return true;
				}
			}
		}
		return false;
	}
}
