/*
 * A value holder exposing its content through get().
 */
package com.dorratra.util.adt;

public interface IAgedValue {
	public Object get();
}
