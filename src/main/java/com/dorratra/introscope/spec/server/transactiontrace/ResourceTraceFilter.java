/*
 * Selects transaction traces by resource: a trace passes when its root or any called component has
 * a resource equal to fResource, or one that starts with fResource followed by '|'. The walk is
 * depth-first in call order and stops at the first match. The resource string is the only state,
 * and both write paths store it as a single writeUTF value. A no-argument instance has no resource
 * until readExternal fills it.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class ResourceTraceFilter extends ATransactionTraceFilter implements Externalizable
{
	private static final long serialVersionUID = 7682589343997456909L;

	private String fResource;

	public ResourceTraceFilter()
	{}

	public ResourceTraceFilter(String resource)
	{
		fResource = resource;
	}

	public int ITransactionTraceFilter_getFilterType()
	{
		return KTransactionTraceConstants.kResourceFilterType;
	}

	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
	{
		String lResource = root.getResource();
		// The prefix must end at a segment boundary. With fResource "A|B", both "A|B" and "A|B|C"
		// pass, but "A|BC" fails because charAt(3) is 'C'. The length test runs first, so charAt
		// never reads past the end.
		if (lResource.startsWith(fResource) && ((lResource.length() == fResource.length()) || (lResource.charAt(fResource.length()) == '|')))
		{
			return true;
		}
		int count = root.getSubNodeCount();
		// Each deeper level of called components adds one recursive call.
		for (int i = 0; i < count; i++)
		{
			boolean result = ITransactionTraceFilter_passesFilter(root.getCalledComponent(i));
			if (result)
			{
				return result;
			}
		}
		return false;
	}

	/**
	 * Parameters never reject a trace here, so selection depends only on the tree walk.
	 */
	public boolean shouldCollect(Map parameters)
	{
		return true;
	}

	public boolean isHeadFilter()
	{
		return false;
	}

	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer aLocalizer)
	{
		return "Unimplemented";
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer aLocalizer)
	{
		return "Unimplemented";
	}

	public void ITransactionTraceFilter_write(DataOutput out) throws IOException
	{
		out.writeUTF(fResource);
	}

	private void readInternal(DataInput in) throws IOException
	{
		fResource = in.readUTF();
	}

	public void writeExternal(ObjectOutput aOut) throws IOException
	{
		// Uses the same single-UTF format that readInternal reads back.
		ITransactionTraceFilter_write(aOut);
	}

	public void readExternal(ObjectInput aIn) throws IOException, ClassNotFoundException
	{
		readInternal(aIn);
	}

	public int hashCode()
	{
		return fResource.hashCode();
	}

	public boolean equals(Object aObject)
	{
		if (aObject == this)
		{
			return true;
		}
		if (aObject != null && aObject instanceof ResourceTraceFilter)
		{
			ResourceTraceFilter f = (ResourceTraceFilter)aObject;
			return f.fResource.equals(fResource);
		}
		else
		{
			return false;
		}
	}
}
