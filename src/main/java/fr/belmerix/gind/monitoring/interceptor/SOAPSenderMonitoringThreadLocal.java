/*
 * Gives each thread its own SOAPSender with a SOAPMonitoringInterceptor attached, so outgoing
 * calls are reported to process monitoring. The send method checks the ids, packs the call
 * parameters into the context map that the interceptor reads, and sends the document through this
 * thread's sender. A SOAP fault reply is turned into a RuntimeException instead of being returned.
 */
package fr.belmerix.gind.monitoring.interceptor;

import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSenderThreadLocal;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPSenderMonitoringThreadLocal extends SOAPSenderThreadLocal {

	private static Logger LOG = LoggerFactory.getLogger(SOAPSenderMonitoringThreadLocal.class.getName());

	private ProcessMonitoringClient processMonitoringClient = null;

	public SOAPSenderMonitoringThreadLocal(ProcessMonitoringClient processMonitoringClient, QName processQName) {
		this.processMonitoringClient = processMonitoringClient;
	}

	@Override
	protected SOAPSender initialValue() {
		try {
			// The sender starts with an empty interceptor array, and the monitoring interceptor is
			// added as its only interceptor.
			SOAPSender sender = new SOAPSender(new SOAPInterceptor[0]);
			sender.addInterceptors(new SOAPInterceptor[] { new SOAPMonitoringInterceptor(processMonitoringClient) });
			return sender;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public Document send(String address, String soapAction, QName service, String endpoint, String operation, String processInstanceId, String modelInstanceId,
			String taskId, String taskName, GJaxbProcessStatusType processStatus, Document request) throws Exception {

		// processInstanceId must not be blank, while taskName must only be non-null, so an empty
		// task name is accepted.
		if (processInstanceId == null || processInstanceId.trim().isEmpty())
			throw new Exception("processInstanceId cannot be null!!!");

		if (taskName == null)
			throw new Exception("taskName cannot be null!!!");

		Map<String, Object> context = new HashMap<String, Object>();
		context.put("service", service);
		context.put("endpoint", endpoint);
		context.put("operation", operation);
		context.put("processInstanceId", processInstanceId);
		context.put("modelInstanceId", modelInstanceId);
		context.put("taskId", taskId);
		context.put("taskName", taskName);
		context.put("processStatus", processStatus);
		// get() returns this thread's sender, which initialValue creates on first use; the context
		// map goes with the request to its interceptors.
		Document response = get().sendSoapRequest(request, address, soapAction, context, null);

		// in case of soap Fault :
		if (SOAPHandler.isSoapFault(response)) {
			// When a fault has a detail element, only that element's node name goes into the
			// message; otherwise the whole response is pretty-printed into it.
			Element detail = SOAPHandler.getFaultDetail(response);
			if (detail != null)
				throw new RuntimeException("SOAP Fault: " + detail.getNodeName());
			else
				throw new RuntimeException("SOAP Fault: " + "\n" + XMLPrettyPrinter.print(response));

		}

		return response;
	}

}
