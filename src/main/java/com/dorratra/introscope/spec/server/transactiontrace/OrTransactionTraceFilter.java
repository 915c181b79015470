/*
 * Combines the superclass's child filters (fFilters) with OR logic, split by phase. Head checks
 * consult only children whose isHeadFilter is true, tail checks only the others, and each check
 * returns true on the first child that passes. shouldCollectHead is three-valued: TRUE collects,
 * FALSE means no head child can pass, and null means a fail-fast child is still undecided;
 * shouldCollectFinal settles that case once no more parameters come. The stateful variants keep
 * one Boolean per child in the array from initializeFilterState, so decided children are skipped
 * on later calls.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The Or transaction trace filter contains the set of filters
 * which can be applied against both the head and tail of a transaction.
 * However, it doesn't require filters against both as "and" would.
 */
public final class OrTransactionTraceFilter extends AFilterListTransactionTraceFilter implements
		IStatefulTransactionTraceFilter
{
	private static final long serialVersionUID = 8070737195773704097L;

	public OrTransactionTraceFilter()
	{
		/* The magic empty constructor */
	}

	public OrTransactionTraceFilter(ITransactionTraceFilter[] filters)
	{
		super(filters);
	}

	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
	{
		Assertion.wilyAssert(false);
		// This plain evaluation ignores the head/tail split and passes if any child passes; with
		// no children it returns false.
		for (int i = 0; i < fFilters.length; i++)
		{
			if (fFilters[i].ITransactionTraceFilter_passesFilter(root))
			{
				return true;
			}
		}
		return false;
	}

	public static int getFilterType()
	{
		return KTransactionTraceConstants.kOrFilterType;
	}

	public int ITransactionTraceFilter_getFilterType()
	{
		return getFilterType();
	}

	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
	{
		// The description reuses the status message, so it shows the children joined by the
		// localized "Or" inside a generic template.
		return localizer.IStringLocalizer_getFormattedLocalizedString(
			"Transaction_Trace_Generic_Filter_Description_Message",
			new Object[]
			{ ITransactionTraceFilter_getLocalizedStatusMessage(localizer) });
	}

	public static OrTransactionTraceFilter read(DataInput in) throws IOException, ClassNotFoundException
	{
		OrTransactionTraceFilter filter = new OrTransactionTraceFilter();
		filter.readInternal(in);
		return filter;
	}

	public int hashCode()
	{
		return super.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof OrTransactionTraceFilter)
		{
			return super.equals(obj);
		}
		else
		{
			return false;
		}
	}

	public String toString()
	{
		// Example: children printing A and B give "{A OR B}"; an empty list gives "{}".
		StringBuffer tmp = new StringBuffer();

		tmp.append("{");
		for (int i = 0; i < fFilters.length; i++)
		{
			if (i > 0)
			{
				tmp.append(" OR ");
			}
			tmp.append(fFilters[i].toString());
		}
		
		tmp.append("}");
		
		return tmp.toString();
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
	{
		// The separator is the localized "Or" with a space on each side, placed only between
		// children.
		String and = ' ' + localizer.IStringLocalizer_getLocalizedString("Or") + ' ';

		StringBuffer tmp = new StringBuffer();

		for (int i = 0; i < fFilters.length; i++)
		{
			if (i > 0)
			{
				tmp.append(and);
			}
			tmp.append(fFilters[i].ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
		}

		return tmp.toString();
	}

	public boolean shouldCollect(Map parameters)
	{
		Assertion.wilyAssert(false);

		for (int i = 0; i < fFilters.length; i++)
		{
			// Tail children are skipped here, so a list with no head children never collects on
			// parameters alone.
			if (fFilters[i].isHeadFilter() && fFilters[i].shouldCollect(parameters))
			{
				return true;
			}
		}
		
		return false;
	}

	public boolean passesTailFilter(TransactionComponentData root)
	{
		Assertion.wilyAssert(false);

		for (int i = 0; i < fFilters.length; i++)
		{
			if (!fFilters[i].isHeadFilter() && fFilters[i].ITransactionTraceFilter_passesFilter(root))
			{
				return true;
			}
		}

		return false;
	}

	/* IFailFastTransactionTraceFilter methods */
	public Boolean shouldCollectHead(Map parameters)
	{
		Assertion.wilyAssert(false);

		/*
		 * If there is a true value return that.
		 * Otherwise, indicate inconclusive if inclusive is true and failure otherwise.
		 */

		boolean inconclusive = false;
		// Example: head children [fail-fast answering null, fail-fast answering FALSE] give no
		// TRUE and one undecided, so null is returned; if both answered FALSE the result is FALSE.
		// Plain children are asked shouldCollect, and their false answers count as definite.
		for (int i = 0; i < fFilters.length; i++)
		{
			if (fFilters[i].isHeadFilter())
			{
				if (fFilters[i] instanceof IFailFastTransactionTraceFilter)
				{
					Boolean result = ((IFailFastTransactionTraceFilter) fFilters[i]).shouldCollectHead(parameters);
					if (result != null && result.booleanValue())
					{ //First non-null, non-false value return result
						return result;
					} 
					else if (result == null)
					{
						/* Track whether we saw any inclusive filters. */
						inconclusive = true;
					}
				} 
				else 
				{
					if (fFilters[i].shouldCollect(parameters))
					{
						return Boolean.TRUE;
					}
				}
			}
		}

		if (inconclusive) 
		{
			return null;
		} 
		else 
		{
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Shared empty map handed to plain head children at the final stage, when there are no
	 * parameters left to give them.
	 */
	private static final Map kEmptyMap = new HashMap(0);
	public boolean shouldCollectFinal()
	{
		Assertion.wilyAssert(false);

		for (int i = 0; i < fFilters.length; i++)
		{
			if (fFilters[i].isHeadFilter())
			{
				boolean result = false;
				if (fFilters[i] instanceof IFailFastTransactionTraceFilter)
				{
					// Unlike the stateful overload, every head child is asked again here, because
					// this version keeps no record of earlier answers.
					result = ((IFailFastTransactionTraceFilter) fFilters[i]).shouldCollectFinal();
				}
				else
				{
					result = fFilters[i].shouldCollect(kEmptyMap);
				}

				if (result)
				{ //At least one filter is a success
					return true;
				}
			}
		}

		return false;
	}

	public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters)
	{

		for (int i = 0; i < fFilters.length; i++)
		{
			if (!fFilters[i].isHeadFilter())
			{
				boolean result = false;
				// Tail children that cannot judge from parameters alone count as not passing.
				if (fFilters[i] instanceof ITailParameterTransactionTraceFilter)
				{
					result = ((ITailParameterTransactionTraceFilter) fFilters[i]).ITailParameterTransactionTraceFilter_passesFilter(parameters);
				}
				if (result)
				{
					return true;
				}
			}
		}

		return false;
	}

	/* IStatefulTransactionTraceFilter methods */
	public Object initializeFilterState(Object reusableStatusObject)
	{
		Object status = reusableStatusObject;
		if (status == null)
		{
			// One slot per child, null meaning undecided; a passed-in array is cleared and reused
			// instead, so it needs at least fFilters.length slots.
			status = new Boolean[fFilters.length];
		}
		else
		{
			Arrays.fill((Boolean[]) status, null);
		}
		return status;
	}

	public Boolean shouldCollectHead(Map parameters, Object state)
	{
		Assertion.wilyAssert(false);

		/*
		 * If there is a true value return that.
		 * Otherwise, indicate inconclusive if inclusive is true and failure otherwise.
		 */
		Boolean[] status = (Boolean[]) state;

		boolean inconclusive = false;
		for (int i = 0; i < fFilters.length; i++)
		{
			// Only head children with no recorded answer are evaluated; a null state array means
			// nothing has been recorded yet.
			if (fFilters[i].isHeadFilter() && (status == null || status[i] == null))
			{
				if (fFilters[i] instanceof IFailFastTransactionTraceFilter)
				{
					Boolean result = ((IFailFastTransactionTraceFilter) fFilters[i]).shouldCollectHead(parameters);
					if (result != null)
					{ //Non-null value is now captured
						// Both TRUE and FALSE are stored, so a fail-fast child that has definitely
						// rejected is skipped on later calls; a null answer leaves the slot open
						// and makes the overall result null.
						status[i] = result;
						if (result.booleanValue())
						{ //First non-false value return result
							return result;
						}
					}
					if (result == null)
					{
						/* Track whether we saw any inclusive filters. */
						inconclusive = true;
					}
				} 
				else 
				{
					if (fFilters[i].shouldCollect(parameters))
					{
						// Recording TRUE lets shouldCollectFinal(state) return true without
						// evaluating this child again.
						status[i] = Boolean.TRUE;
						return Boolean.TRUE;
					}
				}
			}
		}

		if (inconclusive) 
		{
			return null;
		}	
		else 
		{
			return Boolean.FALSE;
		}
	}

	public boolean shouldCollectFinal(Object state)
	{
		Assertion.wilyAssert(false);

		Boolean[] status = (Boolean[]) state;

		for (int i = 0; i < fFilters.length; i++)
		{
			if (fFilters[i].isHeadFilter())
			{
				// A recorded FALSE is final and the child is skipped, while a head child with no
				// recorded answer is evaluated now, as in the stateless shouldCollectFinal.
				if (status != null && status[i] != null)
				{
					if (status != null && status[i].booleanValue())
					{ //Result from the head filter at least one filter is a success head already
						return true;
					}
				}
				else
				{
					boolean result = false;
					if (fFilters[i] instanceof IFailFastTransactionTraceFilter)
					{
						result = ((IFailFastTransactionTraceFilter) fFilters[i]).shouldCollectFinal();
					}
					else
					{
						result = fFilters[i].shouldCollect(kEmptyMap);
					}

					if (result)
					{ //At least one filter is a success
						return true;
					}
				}
			}
		}

		return false;
	}
}
