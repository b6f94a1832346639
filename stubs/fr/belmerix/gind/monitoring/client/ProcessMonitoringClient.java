// Stand-in for the process monitoring service and its client: exchanges are kept in memory.
package fr.belmerix.gind.monitoring.client;

import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessMonitoringClient {

	private final Map<String, GJaxbExchange> exchanges = new LinkedHashMap<String, GJaxbExchange>();

	public synchronized void updateExchange(GJaxbUpdateExchange request) throws Exception {
		GJaxbExchange update = request.getExchange();
		GJaxbExchange stored = exchanges.get(update.getExchangeId());
		if (stored == null) {
			if (!request.isCreateIfNotExist())
				throw new Exception("Unknown exchange: " + update.getExchangeId());
			exchanges.put(update.getExchangeId(), update);
			return;
		}
		if (update.getIn() != null)
			stored.setIn(update.getIn());
		if (update.getOut() != null)
			stored.setOut(update.getOut());
		if (update.getFault() != null)
			stored.setFault(update.getFault());
		if (update.getStartDate() != null)
			stored.setStartDate(update.getStartDate());
		if (update.getEndDate() != null)
			stored.setEndDate(update.getEndDate());
		if (update.getProcessStatus() != null)
			stored.setProcessStatus(update.getProcessStatus());
	}

	public synchronized List<GJaxbExchange> getExchanges() {
		return new ArrayList<GJaxbExchange>(exchanges.values());
	}
}
