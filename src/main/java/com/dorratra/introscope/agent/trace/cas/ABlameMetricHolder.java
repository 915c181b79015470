/*
 * Maps repositories to the AgentMetric arrays bound to them, kept as a list of MyEntry pairs
 * inside an AtomicReference. Writers copy the current list, change the copy and swap it in with
 * compareAndSet, retrying if another writer won, so a published list is not changed again and
 * readers can iterate it without locking. The two finders scan entries for a metric whose
 * attribute name ends with a fixed suffix and return that entry's repository. An instance built
 * with the no-argument constructor has no list, so adds are ignored and the getters return null.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class that holds information about the metric bindings for blame calculation
 */
public class ABlameMetricHolder implements IMetricHolder {
	
	public ABlameMetricHolder() {
	}
	
	/**
	 * A null map still publishes an empty list, so later adds take effect.
	 */
	public ABlameMetricHolder(Map pMetricMap) {
		ArrayList nMetrics = new ArrayList(5);
		if (pMetricMap != null) {
			Iterator i = pMetricMap.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry e = (Map.Entry) i.next();
				nMetrics.add(new MyEntry(e.getKey(), e.getValue()));
			}
		}
		nMetrics.trimToSize();
		metrics.set(nMetrics);
	}
	
	private final AtomicReference metrics = new AtomicReference();

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.cas.IMetricHolder#addMetric(com.dorratra.introscope.spec.metric.AgentMetric, com.dorratra.introscope.agent.trace.cas.IRepository)
     */
    public void addMetric(AgentMetric pAddedMetric, IRepository pStructure) {
		if (metrics.get() == null) return;
		ArrayList nm;
		List lm;
		// compareAndSet compares against the list reference read here; if another thread published
		// a new list meanwhile, the copy and search are redone on that list.
		do {
			lm = (List) metrics.get();
			nm = new ArrayList();
			nm.addAll(lm);
			boolean found = false;
			for (Iterator i = nm.iterator(); i.hasNext();) {
				MyEntry e = (MyEntry) i.next();
				IRepository key = (IRepository) e.getKey();
				// Entries with a null key are skipped, so they are never merged with.
				if (key == null) continue;
				if (key.equals(pStructure)) {
					AgentMetric[] l = (AgentMetric[]) e.getValue();
					// The new metric goes in front: adding m to an entry holding [a, b] gives [m,
					// a, b].
					AgentMetric[] nl = new AgentMetric[1+l.length]; 
					nl[0] = pAddedMetric;
					for (int k = 1; k < 1 + l.length; k++) {
						nl[k] = l[k-1];
					}
					e = new MyEntry(e.getKey(), nl);
					// The changed entry is removed and appended, so it moves to the end of the
					// list.
					i.remove();
					nm.add(e);
					found = true;
					break;
				}
			} 
			if (!found) {	
				MyEntry e = new MyEntry(pStructure, new AgentMetric[] { pAddedMetric });
				nm.add(e);
			}
			// Trims before publication; lists are never modified after the swap.
			nm.trimToSize();
		} while (!metrics.compareAndSet(lm, nm));
	}
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.cas.IMetricHolder#addMetric(com.dorratra.introscope.spec.metric.AgentMetric[], com.dorratra.introscope.agent.trace.cas.IRepository)
     */
    public void addMetric(AgentMetric[] pAddedMetric, IRepository pStructure) {
		if (metrics.get() == null) return;
		ArrayList nm;
		List lm;
		do {
			lm = (List) metrics.get();
			nm = new ArrayList();
			nm.addAll(lm);
			boolean found = false;
			for (Iterator i = nm.iterator(); i.hasNext();) {
				MyEntry e = (MyEntry) i.next();
				IRepository key = (IRepository) e.getKey();
				if (key == null) continue;
				if (key.equals(pStructure)) {
					AgentMetric[] l = (AgentMetric[]) e.getValue();
					// The added array comes first, then the old metrics: adding [x, y] to an entry
					// holding [a] gives [x, y, a].
					AgentMetric[] nl = new AgentMetric[pAddedMetric.length + l.length]; 
					for (int j = 0; j < pAddedMetric.length; j++)
					{
						nl[j] = pAddedMetric[j];
					}
					for (int k = pAddedMetric.length; k < pAddedMetric.length + l.length; k++) {
						nl[k] = l[k-pAddedMetric.length];
					}
					e = new MyEntry(e.getKey(), nl);
					i.remove();
					nm.add(e);
					found = true;
					break;
				}
			} 
			if (!found) {	
				// A new entry stores the given array reference as its value.
				MyEntry e = new MyEntry(pStructure, pAddedMetric);
				nm.add(e);
			}
			nm.trimToSize();
		} while (!metrics.compareAndSet(lm, nm));
	}
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.cas.IMetricHolder#getMetrics()
     */
    public Iterator getMetrics() {
		if (metrics.get() == null) return null;
		// Iterates the list current at this call; later adds publish a new list that this iterator
		// does not see.
		return ((List) metrics.get()).iterator();
	}
		
	public IRepository getPerIntervalRepository() {
		if (metrics.get() == null) return null;
		Iterator i = ((List) metrics.get()).iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			AgentMetric[] amArray = (AgentMetric[]) entry.getValue();
			for (int j = 0; j < amArray.length; j++) {
				// The first entry in list order with any matching metric wins, and adds move
				// changed entries to the end, so the order can shift between calls.
				if (amArray[j].getAttributeName().endsWith("Responses Per Interval"))
					return (IRepository) entry.getKey();
			}
		}
		return null;
	}
	
	public IRepository getTimerRepository() {
		if (metrics.get() == null) return null;
		Iterator i =  ((List) metrics.get()).iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			AgentMetric[] amArray = (AgentMetric[]) entry.getValue();
			for (int j = 0; j < amArray.length; j++) {
				if (amArray[j].getAttributeName().endsWith("Average Response Time (ms)")) 
					return (IRepository) entry.getKey();
			}
		}
		return null;
	}

	public static class MyEntry implements Map.Entry {
		
		public MyEntry(Object pKey, Object pValue) {
			fKey = pKey;
			fValue = pValue;
		}
		
		public final Object fKey;
		public final Object fValue;

		public Object getKey() {
			return fKey;
		}

		public Object getValue() {
			return fValue;
		}

		public Object setValue(Object value) {
			return fValue;
		}
		
	}

}
