/*
 * Three-method contract for setting, clearing and querying a marked flag.
 */
package com.dorratra.powerpack.oracle.datarecorder;

public interface IMarkable {

	public void mark();

	public boolean isMarked();

	public void unmark();

}
