package com.dorratra.util.adt;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * A weak reference to a value together with a timestamp in milliseconds,
 * taken from the given date or time, or the current time by default.
 */
public class WeakDatedValue<T> extends WeakReference<T> {
 long fDate;
        
 public WeakDatedValue(final Date d, final T referent) {
     super(referent);
     // The timestamp is stored in milliseconds; the given date must not be null.
     fDate = d.getTime();
 }
 
 public WeakDatedValue(final long d, final T referent) {
     super(referent);
     fDate = d;
 }
 
 public WeakDatedValue(final T referent) {
     super(referent);
     fDate = System.currentTimeMillis();
 }
}
