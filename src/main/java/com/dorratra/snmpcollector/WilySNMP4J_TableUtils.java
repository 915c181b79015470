package com.dorratra.snmpcollector;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.Session;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * A <code>TableUtils</code> that reads a table in its dense form and blocks until the table is read.
 * Each GETNEXT round asks every column for its next instance (at most getMaxNumColumnsPerPDU()
 * columns per PDU) and the answers of one round make one row, so no row is held back waiting for
 * columns of other rows.
 */
public class WilySNMP4J_TableUtils extends TableUtils {

	public WilySNMP4J_TableUtils(Session session, PDUFactory pduFactory) {
		super(session, pduFactory);
	}

	/**
	 * Returns one <code>TableEvent</code> per row, in the order read. A column whose next instance
	 * lies outside its column (or after upperBoundIndex) leaves a null in the row; the walk ends
	 * when no column has one. A request that fails ends the list with an event carrying the
	 * timeout, error status, report or exception, and no columns.
	 */
	public List getDenseTable(Target target, OID[] columnOIDs, OID lowerBoundIndex, OID upperBoundIndex) {
		if ((columnOIDs == null) || (columnOIDs.length == 0)) {
			throw new IllegalArgumentException("No column OIDs specified");
		}
		List rows = new LinkedList();
		OID[] last = new OID[columnOIDs.length];
		for (int i = 0; i < columnOIDs.length; i++) {
			last[i] = new OID(columnOIDs[i]);
			if (lowerBoundIndex != null) {
				last[i].append(lowerBoundIndex);
			}
		}
		// A limit below 1 would keep the chunk loop from advancing. Example: 5 columns at 2 per
		// PDU take three requests, of 2, 2 and 1 columns.
		int perPDU = Math.max(1, getMaxNumColumnsPerPDU());
		while (true) {
			// Each round starts with a fresh array, so a column with no next instance leaves a
			// null in this row.
			VariableBinding[] columns = new VariableBinding[columnOIDs.length];
			OID index = null;
			for (int first = 0; first < columnOIDs.length; first += perPDU) {
				int end = Math.min(columnOIDs.length, first + perPDU);
				PDU request = pduFactory.createPDU(target);
				request.setType(PDU.GETNEXT);
				for (int i = first; i < end; i++) {
					request.add(new VariableBinding(last[i]));
				}
				PDU response;
				try {
					ResponseEvent event = session.send(request, target);
					response = event.getResponse();
					if (event.getError() != null) {
						rows.add(new WilySNMP4J_TableEvent(this, null, event.getError()));
						return rows;
					}
				} catch (IOException ioException) {
					rows.add(new WilySNMP4J_TableEvent(this, null, ioException));
					return rows;
				}
				if (response == null) {
					rows.add(new WilySNMP4J_TableEvent(this, null, TableEvent.STATUS_TIMEOUT));
					return rows;
				} else if (response.getType() == PDU.REPORT) {
					rows.add(new WilySNMP4J_TableEvent(this, null, response));
					return rows;
				} else if (response.getErrorStatus() != PDU.noError) {
					rows.add(new WilySNMP4J_TableEvent(this, null, response.getErrorStatus()));
					return rows;
				}
				// If a response has fewer bindings than were asked, the rest of the chunk stays
				// null and keeps its last OID.
				for (int i = first; (i < end) && (i - first < response.size()); i++) {
					VariableBinding binding = response.get(i - first);
					OID oid = binding.getOid();
					// An exception value, such as endOfMibView, or an OID beyond the column leaves
					// the column null for this round and does not advance last.
					if (binding.isException() || !oid.startsWith(columnOIDs[i])) {
						continue;
					}
					// The row index is the OID after the column prefix. Example: 1.3.6.7.2 under
					// column 1.3.6 gives 7.2.
					OID rowIndex = new OID(oid.getValue(), columnOIDs[i].size(), oid.size() - columnOIDs[i].size());
					// The bound itself is included; only rows after it are dropped.
					if ((upperBoundIndex != null) && (rowIndex.compareTo(upperBoundIndex) > 0)) {
						continue;
					}
					// The event's index is the smallest row index answered this round; columns at
					// a later row still go into this same event.
					if ((index == null) || (rowIndex.compareTo(index) < 0)) {
						index = rowIndex;
					}
					columns[i] = binding;
					// Advanced only for an accepted binding, so the next round continues from this
					// column's row.
					last[i] = oid;
				}
			}
			// No column gave an answer this round, so the table is done.
			if (index == null) {
				return rows;
			}
			rows.add(new WilySNMP4J_TableEvent(this, null, index, columns));
		}
	}
}
