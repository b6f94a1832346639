// Stand-in for the process monitoring service's data: request to update an exchange.
package fr.belmerix.gind.processmonitoring.data;

import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;

public class GJaxbUpdateExchange {

	private GJaxbExchange exchange;
	private boolean createIfNotExist;

	public GJaxbExchange getExchange() {
		return exchange;
	}

	public void setExchange(GJaxbExchange exchange) {
		this.exchange = exchange;
	}

	public boolean isCreateIfNotExist() {
		return createIfNotExist;
	}

	public void setCreateIfNotExist(boolean createIfNotExist) {
		this.createIfNotExist = createIfNotExist;
	}
}
