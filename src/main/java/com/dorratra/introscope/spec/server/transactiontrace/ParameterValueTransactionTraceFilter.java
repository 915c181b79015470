package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

/**
 * Matches one named parameter against a value using an operation type plus an inversion flag; can
 * decide early through shouldCollectHead and finish with shouldCollectFinal.
 */
public final class ParameterValueTransactionTraceFilter extends ATransactionTraceFilter implements IFailFastTransactionTraceFilter, Externalizable
{
	private static final long serialVersionUID = 8983660570510856056L;

	/**
	 * Used for equals operation
	 */
	public static final int kEqualsMatchType = 0;

	/**
	 * Used for starts with operation
	 */
	public static final int kStartsWithMatchType = 1;

	/**
	 * Used for ends with operation
	 */
	public static final int kEndsWithMatchType = 2;

	/**
	 * Used for contains operation
	 */
	public static final int kContainsMatchType = 3;

	/**
	 * Used for exists
	 */
	public static final int kExistsMatchType = 4;

	/**
	 * Used to indicate a "does not equal" or "does not contain" operation.  Can be ORed together with
	 * any other kXXXMatchType to get the "does not" version of that type of match.
	 */
	private static final int kNot = (1 << 4);

	/**
	 * The parameter name to be operated on
	 */
	private String fParameterName;

	/**
	 * The value to compare the parameter value to
	 */
	private String fParameterValue;

	/**
	 * The operation to perform on the parameter name and value
	 */
	private int fOperationType;

	/**
	 * Indicates whether the operation type should be inverted
	 */
	private boolean fNot;

	/**
	 * default Constructor
	 */
	public ParameterValueTransactionTraceFilter()
	{}

	/**
	 * Constructor that takes a parameter name, match type from the kXXXMatchType attributes,
	 * and value
	 * @param operationType The type of match (operation) to perform
	 * @param name The name of the parameter to be operated on
	 * @param value The value to compare the parameter value to
	 */
	public ParameterValueTransactionTraceFilter(int operationType, String name, String value)
	{
		Assertion.wilyAssert(false);
		fParameterName = name;
		// The packed form is split here; after this fOperationType never carries the kNot bit.
		fOperationType = getOperationType(operationType);
		fNot = isNotOperation(operationType);
		// An exists test ignores the value, so it is stored as "" rather than null, which keeps
		// hashCode, equals and writeUTF from failing.
		fParameterValue = (fOperationType == kExistsMatchType) ? "" : value;
	}

	/**
	 * Constructor that takes the match type and the "not" flag separately
	 * @param operationType The type of match (operation) to perform, without kNot
	 * @param not true to invert the operation
	 * @param name The name of the parameter to be operated on
	 * @param value The value to compare the parameter value to
	 */
	public ParameterValueTransactionTraceFilter(int operationType, boolean not, String name, String value)
	{
		Assertion.wilyAssert(false);
		fParameterName = name;
		// Unlike the three-argument constructor, the type is stored as given, so a caller must not
		// pass kNot here.
		fOperationType = operationType;
		fNot = not;
		fParameterValue = (fOperationType == kExistsMatchType) ? "" : value;
	}

	/**
	 * @param parameters the parameters of a transaction component
	 * @return true if the parameters satisfy this filter's operation
	 */
	public boolean shouldCollect(Map parameters)
	{
		Assertion.wilyAssert(false);
		boolean result = evaluateParameterNameValueOperation(parameters);
		return result;
	}

	/**
	 * @param root the root component of the transaction
	 * @return true if should collect/trace this this transactions, false otherwise
	 */
	@Override
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
	{
		return passesFilter(root);
	}

	/**
	 * Checks the root, its first child and that child's first child for matching parameters.
	 *
	 * @param root the root component of the transaction
	 * @return true if any of the checked components matches
	 */
	private boolean passesFilter(TransactionComponentData root)
	{
		// Only the root, its first child and that child's first child are checked; deeper or later
		// siblings are never examined.
		boolean result = false;

		//	First check to see if the parameter exists in the root level
		if (ParameterValueTransactionTraceFilter.this.servletParameterMatches(root))
		{
			result = true; //If it passes at the parent level we don't need to go any further
		}
		else if (!fNot) // if nothing was there for a positive triggering operation then off to see the children
		{
			TransactionComponentData child1 = null;
			if (root.getSubNodeCount() > 0)
			{
				child1 = root.getCalledComponent(0);
				if (child1 != null)
				{
					//	Then check for the parameter in the first child
					if (ParameterValueTransactionTraceFilter.this.servletParameterMatches(child1))
					{
						result = true; //If it passes at this level we don't need to go any further
					}
					else
					{
						//	Else there are no parameters anywhere in the live component tree, lets check the base of the first
						//	component as it probably represents a "container" of the actual servlet
						TransactionComponentData child1of1 = null;
						if (child1.getSubNodeCount() > 0)
						{
							child1of1 = child1.getCalledComponent(0);
							if (child1of1 != null)
							{
								//	Now, this child1of1 may be the correct definition.  If the parameter exists here we need to
								//	"deanimalize" down to here.
								if (ParameterValueTransactionTraceFilter.this.servletParameterMatches(child1of1))
								{
									result = true; //If it passes at this level we don't need to go any further
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Convenience method to see if the specified individual arm of
	 * these transaction parameters matches with the appropriate parameter name key
	 * within it.  Presumably it's being called by passesFilter() -- SO, it is
	 * only responsible for the ONE individual level of excursion down the servlet
	 * substructure that may exist.
	 *
	 * @param data - a transaction component to collect parameters from [can be null]
	 * @return true if the parameters of this component satisfy the filter.
	 */
	private boolean servletParameterMatches(TransactionComponentData data)
	{
		// The root is passed unchecked, so this is the only null guard for it.
		if (data == null)
		{
			return false;
		}

		Map params = data.getParameters();
		if (shouldCollect(params))
		{
			return true;
		}
		return false;
	}

	private boolean evaluateParameterNameValueOperation(Map parameters)
	{
		// Parameter values are assumed to be Strings; any other type throws ClassCastException in
		// the casts below.
		if (fOperationType == kEqualsMatchType)
		{
			if (fNot)
			{
				// A missing parameter gives null, which never equals the value, so "does not
				// equal" passes when the parameter is absent.
				return !fParameterValue.equals(parameters.get(fParameterName));
			}
			else
			{
				return fParameterValue.equals(parameters.get(fParameterName));
			}
		}
		else if (fOperationType == kContainsMatchType)
		{
			String value = (String)parameters.get(fParameterName);
			if (value == null)
			{
				// A missing parameter passes "does not contain" and fails "contains".
				return fNot;
			}
			else
			{
				if (fNot)
				{
					return value.indexOf(fParameterValue) <= -1;
				}
				else
				{
					return value.indexOf(fParameterValue) > -1;
				}
			}
		}
		else if (fOperationType == kStartsWithMatchType)
		{
			String value = (String)parameters.get(fParameterName);
			if (value == null)
			{
				// Starts-with and ends-with ignore fNot, so their negated forms behave like the
				// plain forms.
				return false;
			}
			// An empty value matches any present parameter, since every string starts and ends
			// with "".
			return value.startsWith(fParameterValue);
		}
		else if (fOperationType == kEndsWithMatchType)
		{
			String value = (String)parameters.get(fParameterName);
			if (value == null)
			{
				return false;
			}
			return value.endsWith(fParameterValue);
		}
		else if (fOperationType == kExistsMatchType)
		{
			String value = (String)parameters.get(fParameterName);
			if (fNot)
			{
				return (value == null);
			}
			else
			{
				return (value != null);
			}
		}
		else
		{
			// Unknown operation types never pass.
			return false;
		}
	}

	/**
	 * Three-way result for head evaluation: TRUE or FALSE when the current parameters settle the
	 * outcome, null when it is still open.
	 */
	private Boolean evaluateParameterNameValueOperationPartial(Map parameters)
	{
		Object param = parameters.get(fParameterName);
		boolean exists = (param != null);
		// Absence settles nothing except for the exists test; a later parameter set may still
		// supply the value.
		if (!exists && fOperationType != ParameterValueTransactionTraceFilter.kExistsMatchType)
		{
			return null;
		}
		if (fOperationType == kEqualsMatchType)
		{
			if (fParameterValue.equals(param))
			{
				if (fNot)
				{
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			}
			else
			{
				// A non-match is left open, not FALSE, because a later parameter set may still
				// match.
				return null;
			}
		}
		else if (fOperationType == kContainsMatchType)
		{
			String value = (String)param;
			if (value.indexOf(fParameterValue) > -1)
			{
				if (fNot)
				{
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			}
			return null;
		}
		else if (fOperationType == kStartsWithMatchType)
		{
			String value = (String)param;
			if (value.startsWith(fParameterValue))
			{
				if (fNot)
				{
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			}
			return null;
		}
		else if (fOperationType == kEndsWithMatchType)
		{
			String value = (String)param;
			if (value.endsWith(fParameterValue))
			{
				if (fNot)
				{
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			}
			return null;
		}
		else if (fOperationType == ParameterValueTransactionTraceFilter.kExistsMatchType)
		{
			if (exists)
			{
				if (fNot)
				{
					return Boolean.FALSE; // should not exist, but does
				}
				return Boolean.TRUE; // should exist, does exist
			}
			return null; // don't know
		}
		else
		{
			return null;
		}
	}

	/**
	 * Reached when no partial evaluation settled the outcome, meaning the match never occurred: a
	 * negated filter then passes, a plain one fails.
	 */
	private boolean evaluateParameterNameValueOperationFinal()
	{
		if (fNot)
		{
			return true; // did not occur
		}
		return false; // occurred;
	}

	/**
	 * @return the filter type of parameter value filters
	 */
	public static int getFilterType()
	{
		return KTransactionTraceConstants.kParameterValueFilterType;
	}

	/**
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getFilterType()
	 */
	public int ITransactionTraceFilter_getFilterType()
	{
		return getFilterType();
	}

	/**
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getLocalizedDescription(com.dorratra.util.text.IStringLocalizer)
	 */
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
	{
		return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
	}

	/**
	 * Read a ParameterValueTransactionTraceFilter from the specified input.
	 *
	 * @param in the DataInput to read the ParameterValueTransactionTraceFilter from
	 * @return ParameterValueTransactionTraceFilter read from the DataInput
	 * @throws IOException
	 */
	public static ParameterValueTransactionTraceFilter read(DataInput in) throws IOException
	{
		ParameterValueTransactionTraceFilter filter = new ParameterValueTransactionTraceFilter();
		filter.readInternal(in);
		return filter;
	}

	/**
	 * @return the operationType
	 */
	public int getOperationType()
	{
		return fOperationType;
	}

	/**
	 * @return the parameterName
	 */
	public String getParameterName()
	{
		return fParameterName;
	}

	/**
	 * @return the parameterValue
	 */
	public String getParameterValue()
	{
		return fParameterValue;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Leaves out the operation and the flag, which is consistent with equals since equal
		// objects still hash alike; null name or value throws here.
		return fParameterName.hashCode() ^ fParameterValue.hashCode();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ParameterValueTransactionTraceFilter)
		{
			ParameterValueTransactionTraceFilter filter = (ParameterValueTransactionTraceFilter)obj;
			// fNot is compared, so a filter and its negation with the same type, name and
			// value are not equal.
			return (fOperationType == filter.fOperationType) && (fNot == filter.fNot) && fParameterName.equals(filter.fParameterName) && fParameterValue.equals(filter.fParameterValue);
		}
		return false;
	}

	/**
	 * @param out
	 * @throws IOException
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_write(java.io.DataOutput)
	 */
	public void ITransactionTraceFilter_write(DataOutput out) throws IOException
	{
		writeInternal(out);
	}

	/**
	 * Write a ParameterValueTransactionTraceFilter to the specified output
	 *
	 * @param out the ObjectOutput to write the filter to
	 * @throws IOException
	 */
	public final void writeExternal(ObjectOutput out) throws IOException
	{
		writeInternal(out);
	}

	/**
	 * Read a ParameterValueTransactionTraceFilter from the specified input
	 *
	 * @param in the ObjectInput to read the filter from
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		readInternal(in);
	}

	/**
	 * Write a ParameterValueTransactionTraceFilter to the specified output
	 *
	 * @param out the DataOutput to write the filter to
	 * @throws IOException
	 */
	public void writeInternal(DataOutput out) throws IOException
	{
		// Field order must match readInternal exactly; writeUTF fails on null and on encodings
		// over 65535 bytes.
		out.writeInt(fOperationType);
		out.writeBoolean(fNot);
		out.writeUTF(fParameterName);
		out.writeUTF(fParameterValue);
	}

	/**
	 * Read a ParameterValueTransactionTraceFilter from the specified input
	 *
	 * @param in the DataInput to read the filter from
	 * @throws IOException
	 */
	private void readInternal(DataInput in) throws IOException
	{
		fOperationType = in.readInt();
		fNot = in.readBoolean();
		fParameterName = in.readUTF();
		fParameterValue = in.readUTF();
	}

	/**
	 * Return a String representation of this ParameterValueTransactionTraceFilter
	 *
	 * @return String representation of this ParameterValueTransactionTraceFilter
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[parametername = ").append(fParameterName).append(",parametervalue=").append(fParameterValue).append(",operator=").append(fOperationType).append(",not=").append(fNot).append(
				"]");
		return buffer.toString();
	}

	/**
	 * Returns the uses-friendly label for the parameter
	 *
	 * @param name the name of the parameter
	 * @return String that represents a nice label for the parameter
	 */
	public static String getLocalizedParameterName(IStringLocalizer localizer, String name, Locale locale)
	{
		// Prefix order matters only if one prefix could start another; none here do, so each name
		// maps to at most one label kind.
		if (name.startsWith("httprequest.attribute."))
		{
			return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Request_Attribute_Parameter_Label", name
					.substring("httprequest.attribute.".length()));
		}
		else if (name.startsWith("httprequest.parameter."))
		{
			return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Request_Parameter_Parameter_Label", name
					.substring("httprequest.parameter.".length()));
		}
		else if (name.startsWith("httprequest.header."))
		{
			return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Request_Header_Parameter_Label", name.substring("httprequest.header.".length()));
		}
		else if (name.startsWith("httpsession.attribute."))
		{
			return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Session_Attribute_Parameter_Label", name.substring("httpsession.attribute.".length()));
		}
		else if (name.equals("User ID"))
		{
			return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_User_ID_Parameter_Label");
		}
		else if (name.equals("Session ID"))
		{
			return localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Session_ID_Parameter_Label");
		}
		else
		{
			if (name.startsWith("Cor"))
			{
				// Example: "CorUser Name" becomes "User Name", which then yields the key
				// Transaction_Trace_User_Name_Parameter_Label.
				name = name.substring("Cor".length());
			}

			// Unfortunately, we have to do some fun stuff craft a resource key that contains underscores
			final StringBuffer paramNameKey = new StringBuffer(name.length() + 40); // some junk for the Transaction_Trace_ + _Parameter_Label, etc.
			paramNameKey.append("Transaction_Trace_");
			for (int i = 0; i < name.length(); ++i)
			{
				char c = name.charAt(i);
				if (c == ' ')
				{
					c = '_';
				}
				paramNameKey.append(c);
			}
			paramNameKey.append("_Parameter_Label");

			final String label = localizer.IStringLocalizer_getLocalizedString(locale, paramNameKey.toString());
			// A localizer that cannot resolve a key may hand the key back; that result is treated
			// as a miss and the raw name is used.
			if (label != null && !label.equalsIgnoreCase(paramNameKey.toString()))
			{
				return label;
			}

			// The trimmed name is returned, so the "Cor" prefix is never shown.
			return name;
		}
	}

	/**
	 * Returns the uses-friendly label for the parameter -- defaults to English
	 *
	 * @param name the name of the parameter
	 * @return String that represents a nice label for the parameter
	 */
	public static String getLocalizedParameterName(IStringLocalizer localizer, String name)
	{
		return getLocalizedParameterName(localizer, name, Locale.ENGLISH);
	}

	/**
	 * Returns a message for this filter suitable for showing to the end user
	 *
	 * @return String containing a message describing the filter
	 */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
	{
		String label = getLocalizedParameterName(localizer, fParameterName);
		// Recombines type and flag into the packed form that getLocalizedOperationName expects.
		String operation = getLocalizedOperationName(localizer, getOperationType(fOperationType, fNot));
		String value = (fParameterValue == null) ? "" : fParameterValue;

		final String text = localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Status_Bar_Parameter_Filter_Message", new String[] { label, operation, value });
		return text;
	}

	/**
	 * Returns the operation type from the operation
	 * @param operation an or'ed together kXXXMatchType and kNot if it exists
	 * @return the operation type without NOT.
	 */
	public static int getOperationType(int operation)
	{
		// Example: 19 & 0xf = 3 (contains).
		return operation & 0xf;
	}

	/**
	 * @return true if the operation has the kNot bit set
	 */
	private static boolean isNotOperation(int operation)
	{
		return ((operation & kNot) == kNot);
	}

	/**
	 * Returns the operation type.
	 *
	 * @param operation an or'ed together kXXXMatchType and kNot if it exists
	 * @return the operation type.
	 */
	public static int getOperationType(int operation, boolean not)
	{
		if (!not)
		{
			return operation;
		}
		return operation | kNot;
	}

	/**
	 * Starts-with and ends-with have no negated labels, matching evaluation, which ignores fNot
	 * for them; unknown types give "".
	 */
	public static String getLocalizedOperationName(IStringLocalizer localizer, int operation)
	{
		int operationType = getOperationType(operation);
		if (kEndsWithMatchType == operationType)
		{
			return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Ends_With_Text");
		}
		else if (kStartsWithMatchType == operationType)
		{
			return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Starts_With_Text");
		}
		else if (kEqualsMatchType == operationType)
		{
			if (isNotOperation(operation))
			{
				return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Does_Not_Equal_Text");
			}
			else
			{
				return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Equals_Text");
			}
		}
		else if (kContainsMatchType == operationType)
		{
			if (isNotOperation(operation))
			{
				return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Does_Not_Contain_Text");
			}
			else
			{
				return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Contains_Text");
			}
		}
		else if (kExistsMatchType == operationType)
		{
			if (isNotOperation(operation))
			{
				return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Does_Not_Exist_Text");
			}
			else
			{
				return localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Exists_Text");
			}
		}
		else
		{
			return "";
		}
	}

	/**
	 * @return true if this filter can be executed during creation of the ATranscationComponent
	 */
	public boolean isHeadFilter()
	{
		return true;
	}

	/**
	 * @param parameters
	 * @return true if should definitely be collected
	 *         false for no
	 *         null to check this filter when the parameters finish
	 */
	public Boolean shouldCollectHead(Map parameters)
	{
		return evaluateParameterNameValueOperationPartial(parameters);
	}

	/**
	 * @return true if this should be collected, false otherwise
	 */
	public boolean shouldCollectFinal()
	{
		return evaluateParameterNameValueOperationFinal();
	}

}
