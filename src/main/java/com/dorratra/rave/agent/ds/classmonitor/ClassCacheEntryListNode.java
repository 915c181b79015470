/*
 * Cache entry that also links to a next entry, forming a chain; the link is not written by the
 * inherited external form.
 */
package com.dorratra.rave.agent.ds.classmonitor;

public class ClassCacheEntryListNode extends ClassCacheEntry {
	private static final long serialVersionUID = 1L;
	private ClassCacheEntry next;
	
	public ClassCacheEntryListNode(byte[] digest, long size, ClassLoader loader, ClassCacheEntry next) {
		super(digest, size, loader);
		this.next = next;
	}
	
	public ClassCacheEntry getNext() {
		return this.next;
	}
}
