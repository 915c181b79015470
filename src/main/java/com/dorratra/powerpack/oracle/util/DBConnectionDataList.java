/*
 * Typed list of DBConnectionData over an untyped ArrayList, built empty or copied from a raw list.
 */
package com.dorratra.powerpack.oracle.util;

import com.dorratra.powerpack.oracle.IntroscopeLogger;

import java.util.ArrayList;

public class DBConnectionDataList {
	private ArrayList connectionDatas = new ArrayList();

	public DBConnectionDataList() {
	}

	public DBConnectionDataList(ArrayList aList) {
		this();
		// The first element of another type ends the copy: earlier elements stay, later ones are
		// dropped, and only a log entry shows it.
		try {
			for (int i = 0; i < aList.size(); i++) {
				this.add((DBConnectionData) aList.get(i));
			}
		} catch (ClassCastException cce) {
			IntroscopeLogger.getLogger().error(
					"Attmpted to add an element that was not a MetricReporter: "
							+ cce.getMessage(), cce);
		}
	}

	public void add(DBConnectionData aConnectionData) {
		this.connectionDatas.add(aConnectionData);
	}

	public DBConnectionData get(int aIndex) {
		return (DBConnectionData) this.connectionDatas.get(aIndex);
	}

	public int size() {
		return this.connectionDatas.size();
	}

}
