package com.dorratra.introscope.agent.upgrade.merge.pbd;

import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A key of a PBD together with the set of its directive values.
 *
 * @see DirectiveValue
 */
public class DirectiveKey implements IMetadataEntry {

	private String fKey;
	/**
	 * Insertion order is kept, so values are written out in the order they were first added.
	 */
	private Set<DirectiveValue> fValueSet = new LinkedHashSet<DirectiveValue>();

	public DirectiveKey(String key) {
		this.fKey = key;
	}

	/**
	 *
	 * @return String : Key of this directive. e.g. "foo.bar"
	 */
	public String getKey() {
		return fKey;
	}

	/**
	 * The given set is stored as is, not copied, so later changes to it show here.
	 */
	public void setValueSet(Set<DirectiveValue> valueSet) {
		this.fValueSet = valueSet;
	}

	public Set<DirectiveValue> getValueSet() {
		return fValueSet;
	}

	/**
	 * Check the directive is already added.
	 *
	 * @param dValue
	 * @return boolean
	 */
	public boolean hasValue(DirectiveValue dValue) {
		if (fValueSet.contains(dValue)) {
			return true;
		}
		return false;
	}

	/**
	 * Add a new directive.
	 *
	 * @param value DirectiveValue to be added
	 */

	public void add(DirectiveValue value) {
		fValueSet.add(value);
	}

	/**
	 * Uses only the key text, matching equals; the value set is ignored.
	 */
	public int hashCode() {
		int result = 17;
		int hash = (fKey == null ? 0 : fKey.hashCode());
		result = 31 * result + hash;
		return result;
	}

	public boolean equals(Object obj) {
		boolean retValue = false;
		if (this == obj) {
			retValue = true;
		} else if (obj instanceof DirectiveKey) {
			DirectiveKey otherObj = (DirectiveKey) obj;
			// A null key equals no other key, even another null key, except the same instance.
			if (fKey != null && fKey.equals(otherObj.fKey)) {
				retValue = true;
			}
		}
		return retValue;
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class: DirectiveKey");
		strBldr.append(new StringBuilder("\n\tKey:   ").append(fKey).toString());
		return strBldr.toString();
	}
}
