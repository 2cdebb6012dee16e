/*
 * Key for a server and customer name pair whose equality and hash both ignore case, so
 * "Srv"/"Acme" and "srv"/"ACME" collapse to one entry in a hash set or map. Both names must be
 * non-null, or hashing and comparing throw.
 */
package com.me.rmm.server.metracker;

import java.util.Locale;
import java.util.Objects;

public class ServerDetails {
	private String serverName;
	private String customerName;
	
	public ServerDetails(String serverName,String customerName) {
		this.serverName = serverName;
		this.customerName = customerName;
	}

	@Override
	public int hashCode() {
		// Lower-cased, as equals ignores case.
		return Objects.hash(this.serverName.toLowerCase(Locale.ROOT),this.customerName.toLowerCase(Locale.ROOT));
	}

	@Override
	public boolean equals(Object object) {
		if((object != null) && (object instanceof ServerDetails)) {
			ServerDetails compareObject = (ServerDetails)object;
			return (this.serverName.equalsIgnoreCase(compareObject.serverName) &&
					this.customerName.equalsIgnoreCase(compareObject.customerName)) ;
		}
		return false;
	}
	
}
