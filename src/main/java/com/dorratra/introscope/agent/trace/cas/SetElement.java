/*
 * Pairs a lookup key with a transaction element so the pair can live in hash-based collections.
 * Equality and hash depend on the key alone. Navigation, touch, read-time, depth and validity
 * calls are forwarded to the wrapped element. The subscriber getters return null, the filter bit
 * is 0, terminateTransaction does nothing, and the publish and remove notifications throw only
 * while assertions are enabled.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.wilyassert.Assertion;

import java.util.Iterator;

public class SetElement implements ITransactionElement {

		/**
		 * Must be non-null, because the constructor hashes it immediately.
		 */
		final Object key;
		public final ITransactionElement element;
		/**
		 * Cached once, so the key's hash must not change while the wrapper sits in a hashed
		 * collection, or it can no longer be found.
		 */
		final int hashcode;
		
		public SetElement(final Object key,final ITransactionElement element) {
			this.key=key;
			this.element=element;
			hashcode = this.key.hashCode();
		}
		public int hashCode() {
			return hashcode;
		}
		/**
		 * Two wrappers are equal when their keys are the same reference or equal, whatever
		 * elements they wrap; any other type, including a String, is unequal.
		 */
		public boolean equals(Object o) {
			if (o==this)
				return true;
			if (o==null)
				return false;
			if (o instanceof SetElement) {
				SetElement e=(SetElement)o;
				if (e.key==key)
					return true;
				return e.key.equals(key);
			}
			else if (o instanceof String) {
				
			}
			return false;
		}
		/**
		 * Matches a bare key without building a wrapper; the argument must be non-null unless it
		 * is the same reference as the stored key.
		 */
		public boolean equalsObject(Object key) {
			if (key==this.key)
				return true;
			return key.equals(this.key);
		}
		public String toString() {
			return "["+key+"]"+element;
		}
		public ITransactionElement getParent() {
			return element.getParent();
		}
		public Iterator iterateChildren() {
			return element.iterateChildren();
		}
		public int countChildren() {
			return element.countChildren();
		}
		public ITransactionElement goToChild(Object key, ITransactionElementProvider provider) {
			return element.goToChild(key,provider);
		}
		public boolean isLastInTransaction() {
			return element.isLastInTransaction();
		}
		public ITransactionElement goToChildEndTransaction(Object key, int tracerIndex, IStackElement data, ITransactionElementProvider provider) {
			return element.goToChildEndTransaction(key,tracerIndex,data,provider);
		}
		public ITransactionElement goToChildStartTransaction(Object key, int tracerIndex, IStackElement data, ITransactionElementProvider provider) {
			return element.goToChildStartTransaction(key,tracerIndex,data,provider);
		}
		public void terminateTransaction(String endKey) {
			
		}
		public boolean hasChildren() {
			return element.hasChildren();
		}
		public ITransactionElement goToChild(Object keyToNextStep, IStackElement currentData, ITransactionElementProvider elementProvider) {
			return element.goToChild(key,currentData, elementProvider);
		}
		public IErrorSubscriber getErrorSubscriber() {
			return null;
		}
		public IStallSubscriber getStallSubscriber() {
			return null;
		}
		public IFaultSubscriber getFaultSubscriber() {
			return null;
		}
		public ITransactionElement touch(long timestamp) {
			return element.touch(timestamp);
		}
		public ITransactionElement touch() {
			return element.touch();
		}
		public void markReadTime(long readTime) {
			element.markReadTime(readTime);
		}
		public boolean wasTouchedSinceLastReadTime() {
			return element.wasTouchedSinceLastReadTime();
		}
		/**
		 * Gives callers the wrapped element itself, for when they need it rather than this keyed
		 * wrapper.
		 */
		public ITransactionElement getElement() {
			return element;
		}
		public ITransactionElement getNextOnEndTransaction() {
			return element.getNextOnEndTransaction();
		}
		public long getFilterEnablerBit() {
			return 0;
		}
		public long lastTouched() {
			return element.lastTouched();
		}
		/**
		 * With assertions disabled this and notifyRemoved do nothing at all.
		 */
		public void notifyPublished() {
			if (Assertion.isEnabled()) {
				throw new IllegalArgumentException("this method should not be called on a "+SetElement.class.getSimpleName());
			}
		}
		public void notifyRemoved() {
			if (Assertion.isEnabled()) {
				throw new IllegalArgumentException("this method should not be called on a "+SetElement.class.getSimpleName());
			}
		}
		public boolean isNotValid() {
			return element.isNotValid();
		}
		public short getDepth() {			
			return element.getDepth();
		}
	}
