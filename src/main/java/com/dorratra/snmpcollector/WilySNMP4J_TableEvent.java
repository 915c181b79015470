/*
 * Subclass of snmp4j's TableEvent that adds no state or behaviour, so it can be passed wherever a
 * TableEvent is expected.
 */
package com.dorratra.snmpcollector;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TableEvent;

/**
 * The <code>WilySNMP4J_TableEvent</code> is a <code>TableEvent</code> that only
 * passes its arguments on to the superclass constructors.
 */
public class WilySNMP4J_TableEvent extends TableEvent {
	/**
	 * Fixed serialization id, since TableEvent is an EventObject and so is Serializable.
	 */
	private static final long serialVersionUID = -5426153028495914198L;
    
	public WilySNMP4J_TableEvent(Object source, Object userObject, Exception exception) {
		super(source, userObject, exception);
	}

	public WilySNMP4J_TableEvent(Object source, Object userObject, int status) {
		super(source, userObject, status);
	}

	/**
	 * Row event, where index is the row's OID suffix and cols holds the row's column bindings.
	 */
	public WilySNMP4J_TableEvent(Object source, Object userObject, OID index, VariableBinding[] cols) {
		super(source, userObject, index, cols);
	}

	public WilySNMP4J_TableEvent(Object source, Object userObject, PDU report) {
		super(source, userObject, report);
	}

	public WilySNMP4J_TableEvent(Object source, Object userObject) {
		super(source, userObject);
	}
}
