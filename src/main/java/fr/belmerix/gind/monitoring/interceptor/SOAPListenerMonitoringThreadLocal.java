/*
 * Keeps one SOAPMonitoringInterceptor per thread and turns the parameters of a SOAP exchange into
 * the message string and context map that interceptor expects. Callers use handleRequest and
 * handleResponse; each one checks processInstanceId, fills a fresh context map, serializes the
 * payload to XML text through getStringFromDocument, and hands both to the current thread's
 * interceptor through get(). One TransformerFactory is shared by the instance, and each
 * serialization builds its own Transformer.
 */
package fr.belmerix.gind.monitoring.interceptor;

import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * The thread-local value is built lazily by initialValue the first time a thread calls get(), so
 * threads never share an interceptor instance.
 */
public class SOAPListenerMonitoringThreadLocal extends ThreadLocal<SOAPMonitoringInterceptor> {

	private static Logger LOG = LoggerFactory.getLogger(SOAPListenerMonitoringThreadLocal.class.getName());

	private ProcessMonitoringClient processMonitoringClient = null;

	/**
	 * Created once per instance; only the Transformer objects it produces are made per call.
	 */
	private TransformerFactory tf = TransformerFactory.newInstance();

	public SOAPListenerMonitoringThreadLocal(ProcessMonitoringClient processMonitoringClient, QName processQName) {
		this.processMonitoringClient = processMonitoringClient;
	}

	@Override
	protected SOAPMonitoringInterceptor initialValue() {
		try {
			return new SOAPMonitoringInterceptor(processMonitoringClient);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public void handleRequest(QName service, String endpoint, String operation, String address, String processInstanceId, String taskId, String taskName,
			GJaxbProcessStatusType processStatus, Object jaxb, SOAPHeader soapHeader) throws Exception {

		// A null, empty or whitespace-only id is rejected before any map is built or payload
		// serialized.
		if (processInstanceId == null || processInstanceId.trim().isEmpty())
			throw new Exception("processInstanceId cannot be null!!!");

		// A new map per call, because the interceptor's background task later writes into it.
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("service", service);
		context.put("endpoint", endpoint);
		context.put("operation", operation);
		context.put("address", address);
		context.put("processInstanceId", processInstanceId);
		context.put("taskId", taskId);
		context.put("taskName", taskName);
		context.put("processStatus", processStatus);

		// A null payload leaves request null; the interceptor's createExchange turns a null
		// message into an empty string.
		String request = null;
		if (jaxb != null) {
			// The check order matters: JAXB model objects and JAXBElement wrappers are marshalled
			// to DOM first, a raw DOM Node is serialized directly, and any other type is rejected.
			if (jaxb instanceof AbstractJaxbObject) {
				request = getStringFromDocument(XMLJAXBContext.getInstance().marshallAnyElement((AbstractJaxbObject) jaxb));
			} else if (jaxb instanceof JAXBElement) {
				request = getStringFromDocument(XMLJAXBContext.getInstance().marshallAnyElement((JAXBElement) jaxb));
			} else if (jaxb instanceof Node) {
				request = getStringFromDocument((Node) jaxb);
			} else {
				throw new Exception("Impossible to marshall this kind of object: " + jaxb);
			}
		}
		get().handleRequest(request, context, soapHeader);

	}

	public void handleResponse(QName service, String endpoint, String operation, String processInstanceId, String taskId, String taskName,
			GJaxbProcessStatusType processStatus, Object jaxb, SOAPHeader soapHeader) throws Exception {

		// Same id rule as handleRequest. This context carries no address, unlike the request side.
		if (processInstanceId == null || processInstanceId.trim().isEmpty())
			throw new Exception("processInstanceId cannot be null!!!");

		Map<String, Object> context = new HashMap<String, Object>();
		context.put("service", service);
		context.put("endpoint", endpoint);
		context.put("operation", operation);
		context.put("processInstanceId", processInstanceId);
		context.put("taskId", taskId);
		context.put("taskName", taskName);
		context.put("processStatus", processStatus);
		String response = null;
		// There is no null check here, so a null payload fails every instanceof test and reaches
		// the exception below, and Node payloads are not accepted.
		if (jaxb instanceof AbstractJaxbObject) {
			response = getStringFromDocument(XMLJAXBContext.getInstance().marshallAnyElement((AbstractJaxbObject) jaxb));
		} else if (jaxb instanceof JAXBElement) {
			response = getStringFromDocument(XMLJAXBContext.getInstance().marshallAnyElement((JAXBElement) jaxb));
		} else {
			throw new Exception("Impossible to marshall this kind of object: " + jaxb);
		}
		get().handleResponse(response, context, soapHeader);

	}

	/**
	 * Uses a Transformer with no stylesheet, which copies the node unchanged into the
	 * StringWriter. On a TransformerException the trace is printed and null is returned, so the
	 * caller passes a null message on.
	 */
	public String getStringFromDocument(Node doc) {
		try {
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return writer.toString();
		} catch (TransformerException ex) {
			ex.printStackTrace();
			return null;
		}

	}
}
