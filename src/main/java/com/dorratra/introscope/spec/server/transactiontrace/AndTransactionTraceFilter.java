/*
 * Conjunction of child filters, evaluated in separate head and tail phases: head children decide
 * from request parameters, tail children from the finished component tree or its parameters. The
 * head phase is tri-state: it returns FALSE on the first conclusive rejection, null while any
 * fail-fast child is undecided, and TRUE otherwise. shouldCollectFinal then forces a yes or no.
 * The stateful variants share a Boolean array, made by initializeFilterState with one slot per
 * child, which records conclusive child results between calls so those children are not evaluated
 * again.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class AndTransactionTraceFilter extends AFilterListTransactionTraceFilter implements IStatefulTransactionTraceFilter {
	private static final long serialVersionUID = 8259039442293152809L;

	public AndTransactionTraceFilter(){
		//only for deserialization
	}

	public AndTransactionTraceFilter(ITransactionTraceFilter[] filters) {
		super(filters);
	}

	/**
	 * Only head children are consulted; tail children don't affect the answer, and with no head
	 * children the result is true.
	 */
	@SuppressWarnings("unchecked")
	public boolean shouldCollect(Map parameters) {
		//this should only be called for head filters        
		Assertion.wilyAssert(false);
		for (int i = 0; i < fFilters.length; i++) {
            if (fFilters[i].isHeadFilter() && !fFilters[i].shouldCollect(parameters)) {
				return false;
			}
		}
		return true;
	}
    
	/**
	 * Unlike passesTailFilter, this checks every child against the tree, head children included.
	 */
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
		//this should only be called for tail filters        
		Assertion.wilyAssert(false);
		for (int i = 0; i < fFilters.length; i++) {
			if ( !fFilters[i].ITransactionTraceFilter_passesFilter(root)) {
				return false;
			}
		}
		return true;
	}
	
	public static int getFilterType() {
		return KTransactionTraceConstants.kAndFilterType;
	}

    public int ITransactionTraceFilter_getFilterType() {
        return getFilterType();
    }
    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
        return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", 
                ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
    }

	public static AndTransactionTraceFilter read(DataInput in) throws IOException, ClassNotFoundException {
		AndTransactionTraceFilter filter = new AndTransactionTraceFilter();
		filter.readInternal(in);
		return filter;
	}
    
    public int hashCode() {
        return super.hashCode();
    }
    public boolean equals(Object obj) {
        if (obj instanceof AndTransactionTraceFilter) {
            return super.equals(obj);
        }
        else {
            return false;
        }
    }
    
    /**
     * Example: children printing as A and B give {A AND B}.
     */
    public String toString() {
        StringBuffer tmp = new StringBuffer();
        tmp.append("{");
        for (int i = 0; i < fFilters.length; i++) {
            if (i > 0) {
                tmp.append(" AND ");
            }
            tmp.append(fFilters[i].toString());
        }
        tmp.append("}");
        return tmp.toString();
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
        // The localized word gets a space on each side and each child's message is trimmed, so
        // joins never double the spacing.
        String and = ' ' + localizer.IStringLocalizer_getLocalizedString("And") + ' ';
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < fFilters.length; i++) {
            if (i > 0) {
                tmp.append(and);
            }
            tmp.append(fFilters[i].ITransactionTraceFilter_getLocalizedStatusMessage(localizer).trim());
        }
        return tmp.toString();
    }
	/**
	 * Tail phase: only non-head children are checked, so an empty or all-head list passes.
	 */
	@SuppressWarnings("unchecked")
	public boolean passesTailFilter(TransactionComponentData root) {
		//this should only be called for tail filters
		Assertion.wilyAssert(false);
		for (int i = 0; i < fFilters.length; i++) {
			if (!fFilters[i].isHeadFilter() && !fFilters[i].ITransactionTraceFilter_passesFilter(root)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Example: with head children returning null, TRUE and then FALSE, the FALSE ends the loop at
	 * once; with only null and TRUE the result is null. A non-fail-fast head child is always
	 * conclusive, so only a false answer from it matters.
	 */
	@SuppressWarnings("unchecked")
	public Boolean shouldCollectHead(Map parameters) {
		//this should only be called for head filters
		Assertion.wilyAssert(false);
		boolean inconclusive = false;
		for (int i = 0; i < fFilters.length; i++) {
			if (fFilters[i].isHeadFilter()) {
				if (fFilters[i] instanceof IFailFastTransactionTraceFilter) {
					Boolean result = ((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectHead(parameters);
					if (result != null && result.booleanValue() == false) {
						return result;
					}
					else if (result == null) {
						inconclusive = true;
					}
				}
				else if ( !fFilters[i].shouldCollect(parameters)) {
					return Boolean.FALSE;
				}
			}
		}
		if (inconclusive) {
			return null;
		}
		else {
			return Boolean.TRUE;
		}
	}

	/**
	 * Every head child must give a definite yes: fail-fast children through their own final check,
	 * others evaluated with an empty map.
	 */
	@SuppressWarnings("unchecked")
	public boolean shouldCollectFinal() {
		//this should only be called for head filters
		Assertion.wilyAssert(false);
		for (int i = 0; i < fFilters.length; i++) {
			if (fFilters[i].isHeadFilter()) {
				boolean result = false;
				if (fFilters[i] instanceof IFailFastTransactionTraceFilter) {
					result = ((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectFinal();
				}
				else {
					result = fFilters[i].shouldCollect(kEmptyMap);
				}
				if ( !result) {
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Stands for an empty parameter set during the final decision.
	 */
	private static final Map kEmptyMap = new HashMap(0);

    
    
	/**
	 * A tail child that doesn't implement ITailParameterTransactionTraceFilter cannot be judged
	 * from parameters and counts as a failure here; head children are skipped.
	 */
	@SuppressWarnings("unchecked")
	public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters) {
		for (int i = 0; i < fFilters.length; i++) {
			if ( !fFilters[i].isHeadFilter() ) {
				boolean result = false;
				if ( fFilters[i] instanceof ITailParameterTransactionTraceFilter){
					result = ((ITailParameterTransactionTraceFilter)fFilters[i]).ITailParameterTransactionTraceFilter_passesFilter(parameters);
				}
				if ( !result ) {
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * A reused array must come from this filter so its length matches the child count; all its
	 * slots are reset to null (undecided).
	 */
	public Object initializeFilterState(Object reusableStatusObject) {
		if(reusableStatusObject == null){
			return new Boolean[fFilters.length];
		}else{
			//reuse
			Arrays.fill((Boolean[])reusableStatusObject, null);
			return reusableStatusObject;
		}
	}

	/**
	 * Gives the same tri-state result as shouldCollectHead(Map), but skips children whose slot
	 * already holds a result and stores new conclusive results. A null state turns off caching.
	 */
	@SuppressWarnings("unchecked")
	public Boolean shouldCollectHead(Map parameters, Object state) {
		Boolean[] status = (Boolean[])state;
		//this should only be called for head filters
		Assertion.wilyAssert(false);
		boolean inconclusive = false;
		for (int i = 0; i < fFilters.length; i++) {
			if (fFilters[i].isHeadFilter() && (status==null || status[i] == null)) {
				if (fFilters[i] instanceof IFailFastTransactionTraceFilter) {
					Boolean result = ((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectHead(parameters);
					if (result != null) {
						if (status != null) {
							status[i] = result;
						}
						if (result.booleanValue() == false) {
							return result;
						}
					}
					else if (result == null) {
						inconclusive = true;
					}
				}
				else if ( !fFilters[i].shouldCollect(parameters)) {
					if (status != null) {
						status[i] = Boolean.FALSE;
					}
					return Boolean.FALSE;
				}
			}
		}
		if (inconclusive) {
			return null;
		}
		else {
			return Boolean.TRUE;
		}
	}

	/**
	 * A cached result is used where present, and a cached FALSE rejects. Children without a cached
	 * result get the same final evaluation as in shouldCollectFinal().
	 */
	@SuppressWarnings("unchecked")
	public boolean shouldCollectFinal(Object state) {
		Boolean[] status = (Boolean[])state;
		//this should only be called for head filters
		Assertion.wilyAssert(false);
		for (int i = 0; i < fFilters.length; i++) {
			if (fFilters[i].isHeadFilter()){
				if ((status != null) && status[i] != null){
					//if we have a status
					if ((status != null) &&!status[i].booleanValue()) {
						return false;
					}
				}
				else{
					boolean result = false;
					if (fFilters[i] instanceof IFailFastTransactionTraceFilter) {
						result = ((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectFinal();
					}
					else {
						result = fFilters[i].shouldCollect(kEmptyMap);
					}
					if ( !result) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
