/*
 * Builds monitoring exchange records from SOAP message text and a context map and posts them to
 * the process monitoring client. Each handler first checks the activateMonitoring header. If it
 * reads as true, a single-use background thread decrypts the currentUser header, builds the record
 * through createExchange and generateExchange, and sends it as an update with createIfNotExist
 * set. The caller returns without waiting, and failures in the task are only logged. The context
 * map is shared with that task, which writes exchangeId or processStatus into it.
 */
package fr.belmerix.gind.monitoring.interceptor;

import fr.belmerix.gind.commons.utils.crypt.AES;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.eventcommonsdata.GJaxbDirectionType;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.eventcommonsdata.ObjectFactory;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPStringInterceptor;

import java.util.GregorianCalendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPMonitoringInterceptor implements SOAPStringInterceptor {

	private static final Logger LOG = LoggerFactory.getLogger(SOAPMonitoringInterceptor.class.getName());

	public static final QName PROCESS_INSTANCE_IDS_PATH_PROPERTY = new QName("", "");

	public static final String PROCESS_INSTANCE_ID_PROPERTY = "processInstanceId";

	private ProcessMonitoringClient processMonitoringClient = null;

	/**
	 * Used only to wrap the context's address string in the JAXBElement that generateExchange
	 * expects.
	 */
	private ObjectFactory eventCommonFactory = new ObjectFactory();

	public SOAPMonitoringInterceptor(ProcessMonitoringClient processMonitoringClient) throws Exception {
		this.processMonitoringClient = processMonitoringClient;
	}

	/**
	 * Reads the keys service, endpoint, address, processInstanceId, exchangeId, processStatus,
	 * taskName and taskId from the context. A missing key simply gives null, and the casts fail if
	 * a value has another type.
	 */
	private GJaxbExchange createExchange(GJaxbDirectionType direction, String message, Map<String, Object> context, SOAPHeader header)
			throws Exception {
		// Double quotes become single quotes and CR and LF are dropped, so "a\"b\r\nc" is stored
		// as "a'bc"; a null message is stored as "".
		String msg = "";
		if (message != null)
			msg = message.replace("\"", "'").replace("\n", "").replace("\r", "");

		// the current user travels as an encrypted JSON token in the SOAP header
		String currentUserToken = (String) header.getHeaders().get(new QName("http://fr.belmerix.gind/", "currentUser"));
		// The decrypted token is JSON for a GJaxbNode, whose properties later supply the
		// collaboration and knowledge space names.
		String currentUserJSON = new AES().decrypt(currentUserToken);
		GJaxbNode currentUser = JSONJAXBContext.getInstance().unmarshall(currentUserJSON, GJaxbNode.class);

		// The pattern is always IN_OUT here, so the date rules in generateExchange depend only on
		// the direction.
		return generateExchange((String) context.get("processInstanceId"), (String) context.get("exchangeId"), (QName) context.get("service"),
				(String) context.get("endpoint"), eventCommonFactory.createGJaxbServiceInformationEndpointAddress((String) context.get("address")),
				(GJaxbProcessStatusType) context.get("processStatus"), (String) context.get("taskName"), (String) context.get("taskId"), GJaxbPatternType.IN_OUT,
				direction, msg, currentUser, context);
	}
	/**
	 * Static, so it can be used without an interceptor. The collaboration and knowledge space
	 * names come from the user's properties, and the message goes into the in, out or fault field
	 * according to direction.
	 */
	public static GJaxbExchange generateExchange(String processInstanceId, String exchangeId, QName serviceQName, String endpointName,
			JAXBElement<String> endpointAddress, GJaxbProcessStatusType processStatus, String taskName, String taskId, GJaxbPatternType pattern,
			GJaxbDirectionType direction, String msg, GJaxbNode user, Map<String, Object> context) throws Exception {

		String collaborationName = GenericModelHelper.findProperty("currentCollaborationName", user.getProperty()).getValue();

		String knowledgeSpaceName = GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getProperty()).getValue();

		GJaxbExchange exchange = new GJaxbExchange();
		// endpointAddress must be a non-null wrapper, although its value may be null.
		exchange.setAddress(endpointAddress.getValue());
		exchange.setEndpoint(endpointName);
		exchange.setExchangeId(exchangeId);
		exchange.setCollaborationName(collaborationName);
		exchange.setKnowledgeSpaceName(knowledgeSpaceName);
		exchange.setPattern(pattern);
		exchange.setProcessInstanceId(processInstanceId);
		exchange.setProcessQName(serviceQName);
		exchange.setTaskId(taskId);
		exchange.setTaskName(taskName);
		exchange.setProcessStatus(processStatus);
		if (direction.equals(GJaxbDirectionType.IN)) {
			exchange.setIn(msg);
		} else if (direction.equals(GJaxbDirectionType.OUT)) {
			exchange.setOut(msg);
		} else if (direction.equals(GJaxbDirectionType.FAULT)) {
			exchange.setFault(msg);
		}

		// Dates are taken from the current clock. IN_ONLY gets both start and end; IN_OUT with OUT
		// or FAULT gets only an end date; IN_OUT with IN gets neither. For example, createExchange
		// for a request (IN_OUT, IN) sets no dates, and for a response (IN_OUT, OUT) sets only
		// endDate.
		if (pattern.equals(GJaxbPatternType.IN_ONLY)) {
			exchange.setStartDate(DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(new GregorianCalendar()));
			exchange.setEndDate(DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(new GregorianCalendar()));
		} else if (pattern.equals(GJaxbPatternType.IN_OUT) && (direction.equals(GJaxbDirectionType.OUT) || direction.equals(GJaxbDirectionType.FAULT))) {
			exchange.setEndDate(DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(new GregorianCalendar()));
		}

		return exchange;

	}

	protected String getMessageContent(String message) throws Exception {
		
		return "<![CDATA[" + message + "]]>";
	}

	public void handleRequest(final String request, final Map<String, Object> context, final SOAPHeader header) throws Exception {
		// Boolean.valueOf is true only for the text "true", ignoring case, so any other value, or
		// an absent header, skips monitoring.
		if (header != null && header.getHeaders() != null && header.getHeaders().get(new QName("http://fr.belmerix.gind/", "activateMonitoring")) != null && Boolean.valueOf((String) header.getHeaders().get(new QName("http://fr.belmerix.gind/", "activateMonitoring")))) {
			// Each call gets its own one-thread executor. shutdown() lets the queued task finish
			// and then ends the thread, while this method returns at once.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The exchange id is "ex_" followed by a random UUID and is written into
						// the shared context map before the record is built.
						context.put("exchangeId", "ex_" + UUID.randomUUID().toString());
						GJaxbExchange exchange = createExchange(GJaxbDirectionType.IN, request, context, header);
						LOG.debug("Monitoring interception (handleRequest)");
						GJaxbUpdateExchange updateRequest = new GJaxbUpdateExchange();
						updateRequest.setExchange(exchange);
						updateRequest.setCreateIfNotExist(true);
						processMonitoringClient.updateExchange(updateRequest);
					} catch (Throwable e) {
						LOG.error(e.getMessage(), e);
					}

				}
			});
			executor.shutdown();
		}
	}

	public void handleResponse(final String response, final Map<String, Object> context, final SOAPHeader header) throws Exception {
		if (header != null && header.getHeaders() != null && header.getHeaders().get(new QName("http://fr.belmerix.gind/", "activateMonitoring")) != null && Boolean.valueOf((String) header.getHeaders().get(new QName("http://fr.belmerix.gind/", "activateMonitoring")))) {

			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// No exchangeId is set here, so the record carries whatever the caller's
						// context already holds, which is null if the key is absent.
						GJaxbExchange exchange = createExchange(GJaxbDirectionType.OUT, response, context, header);
						LOG.debug("Monitoring interception (handleResponse) ");
						GJaxbUpdateExchange request = new GJaxbUpdateExchange();
						request.setExchange(exchange);
						request.setCreateIfNotExist(true);
						processMonitoringClient.updateExchange(request);
					} catch (Throwable e) {
						LOG.error(e.getMessage(), e);
					}

				}
			});
			executor.shutdown();
		}
	}

	public void handleFault(final String response, final Map<String, Object> context, final SOAPHeader header) throws Exception {
		if (header != null && header.getHeaders() != null && header.getHeaders().get(new QName("http://fr.belmerix.gind/", "activateMonitoring")) != null && Boolean.valueOf((String) header.getHeaders().get(new QName("http://fr.belmerix.gind/", "activateMonitoring")))) {

			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The caller's status is overwritten with CRASHED in the shared map before
						// the FAULT record is built.
						context.put("processStatus", GJaxbProcessStatusType.CRASHED);
						GJaxbExchange exchange = createExchange(GJaxbDirectionType.FAULT, response, context, header);
						LOG.debug("Monitoring interception (handleResponse)");
						GJaxbUpdateExchange request = new GJaxbUpdateExchange();
						request.setExchange(exchange);
						request.setCreateIfNotExist(true);
						processMonitoringClient.updateExchange(request);
					} catch (Throwable e) {
						LOG.error(e.getMessage(), e);
					}

				}
			});
			executor.shutdown();
		}
	}
}
