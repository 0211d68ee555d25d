/*
 * Two connection kinds, LOCAL and REMOTE, each carrying an integer code.
 */
package com.obnoria.erp.extensions.exchange;

public enum ConnectionType {
	LOCAL(1),
	REMOTE(2);
	final private int type;
	
	ConnectionType(int type) {
		this.type = type;
	}
	
	public int getInteger() {
		return this.type;
	}
}
