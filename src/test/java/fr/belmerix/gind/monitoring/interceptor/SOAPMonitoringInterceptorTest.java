/*
 * Checks the monitoring interceptors against the echo service and helpers of MonitoringExample.
 * JUnit builds a new instance per test method, so each test reads its own ProcessMonitoringClient,
 * while the service starts once for the class. Sender tests post envelopes and then poll for the
 * reported exchange. Listener tests call handleRequest and handleResponse directly with JAXB
 * elements, DOM documents, annotated objects or plain strings. The last test calls the static
 * generateExchange to see which message field and dates each pattern and direction fill.
 */
package fr.belmerix.gind.monitoring.interceptor;

import static fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType.CRASHED;
import static fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType.RUNNING;
import static fr.belmerix.gind.monitoring.interceptor.MonitoringExample.*;
import static org.junit.Assert.*;

import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.eventcommonsdata.GJaxbDirectionType;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventcommonsdata.ObjectFactory;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;

import java.util.List;
import java.util.function.Predicate;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class SOAPMonitoringInterceptorTest {

	/**
	 * Serves both as the process QName given to the interceptors and as the element name of the
	 * JAXB order messages.
	 */
	private static final QName ORDER = new QName("urn:example", "order");

	private static final String CHECK = "<e:check xmlns:e='urn:example'>item 42</e:check>";

	private static String address;

	/**
	 * A new client for each test method, so exchange counts from earlier tests do not leak in.
	 */
	private final ProcessMonitoringClient monitoring = new ProcessMonitoringClient();

	private final SOAPListenerMonitoringThreadLocal listener = new SOAPListenerMonitoringThreadLocal(monitoring, ORDER);

	/**
	 * Marshalled as a whole object rather than through a JAXBElement; the public field becomes an
	 * item child, so the XML holds both "order" and "item 42".
	 */
	@XmlRootElement(name = "order")
	public static class Order extends AbstractJaxbObject {
		public String item = "item 42";
	}

	@BeforeClass
	public static void startService() throws Exception {
		address = startEchoService();
	}

	/**
	 * Only the process instance id, task name, headers and body vary, so tests can probe the
	 * argument checks; a new sender is built for every call.
	 */
	private Document send(String processInstanceId, String taskName, String headers, String body) throws Exception {
		return new SOAPSenderMonitoringThreadLocal(monitoring, ORDER).send(address, "check", ORDER, "stock", "check", processInstanceId, "m1", "t1", taskName,
				RUNNING, envelope(headers, body));
	}

	/**
	 * Waits for exactly one exchange that passes done; on timeout it still returns whatever is
	 * there, so the size assertion fails first when the count is wrong.
	 */
	private GJaxbExchange awaitOne(Predicate<GJaxbExchange> done) throws Exception {
		List<GJaxbExchange> exchanges = await(monitoring, list -> list.size() == 1 && done.test(list.get(0)));
		assertEquals(1, exchanges.size());
		return exchanges.get(0);
	}

	private void receive(String processInstanceId, Object message) throws Exception {
		listener.handleRequest(ORDER, "orders", "order", "http://localhost/order", processInstanceId, "t2", "Receive", RUNNING, message,
				monitoringHeader());
	}

	@Test
	public void sendReportsTheCall() throws Exception {
		// The echo service returns the body unchanged, so the answer's text content is the check
		// element's "item 42".
		Document answer = send("pi1", "Check", monitoringHeaders(), CHECK);
		assertEquals("item 42", answer.getDocumentElement().getTextContent().trim());
		GJaxbExchange exchange = awaitOne(e -> e.getIn() != null && e.getOut() != null);
		assertTrue(exchange.getIn().contains(CHECK) && exchange.getIn().contains("currentUser"));
		// The out message lacks currentUser because the echo service dropped the Header.
		assertTrue(exchange.getOut().contains(CHECK) && !exchange.getOut().contains("currentUser"));
		// Both names are expected to come from the decrypted USER JSON in the currentUser header.
		assertEquals("sales/orders", exchange.getCollaborationName() + "/" + exchange.getKnowledgeSpaceName());
		assertEquals(RUNNING, exchange.getProcessStatus());
		assertNotNull(exchange.getEndDate());
		// True when no thread's description contains "pool-", the default name prefix of the
		// Executors thread factory; the test expects any such pool used for reporting to finish.
		// The argument is ignored.
		Predicate<Object> idle = x -> !Thread.getAllStackTraces().toString().contains("pool-");
		// await is used only for polling here, up to about 5 s.
		assertTrue(idle.test(await(monitoring, idle::test)));
	}

	@Test
	public void sendMeetsSoapFault() throws Exception {
		// Opens Fault and faultstring but leaves Fault unclosed; the two calls below close it with
		// and without a detail.
		String fault = "<s:Fault><faultstring>out of stock</faultstring>";
		Exception withDetail = assertThrows(RuntimeException.class,
				() -> send("pi1", "Check", monitoringHeaders(), fault + "<detail><e:stockFault xmlns:e='urn:example'/></detail></s:Fault>"));
		// The expected message names the first child of detail by its qualified name.
		assertEquals("SOAP Fault: e:stockFault", withDetail.getMessage());
		GJaxbExchange exchange = awaitOne(e -> e.getIn() != null && e.getFault() != null);
		assertTrue(exchange.getFault().contains("out of stock"));
		// Reported as CRASHED even though RUNNING was passed in.
		assertEquals(CRASHED, exchange.getProcessStatus());
		// Empty headers, so monitoring stays off. With no detail, the message is expected to carry
		// the fault markup itself.
		Exception withoutDetail = assertThrows(RuntimeException.class, () -> send("pi1", "Check", "", fault + "</s:Fault>"));
		assertTrue(withoutDetail.getMessage().contains("<faultstring>out of stock</faultstring>"));
	}

	@Test
	public void sendChecksItsArgumentsAndTheMonitoringSwitch() throws Exception {
		// A blank process instance id and a null task name are both expected to be rejected.
		assertThrows(Exception.class, () -> send(" ", "Check", monitoringHeaders(), CHECK));
		assertThrows(Exception.class, () -> send("pi1", null, monitoringHeaders(), CHECK));
		// With the switch off, the call is still answered. The awaitOne below, which requires
		// exactly one exchange, shows this call reported nothing.
		assertNotNull(send("pi1", "Unmonitored", monitoringHeaders().replace(">true<", ">false<"), CHECK));
		send("pi1", "Monitored", monitoringHeaders(), CHECK);
		assertEquals("Monitored", awaitOne(e -> e.getOut() != null).getTaskName());
	}

	@Test
	public void listenerReportsReceivedMessages() throws Exception {
		// Three message forms (JAXBElement, DOM document and annotated object) are each expected
		// to give one exchange.
		receive("pi1", new JAXBElement<String>(ORDER, String.class, "item 42"));
		receive("pi1", parse("<order xmlns='urn:example'>item 42</order>"));
		receive("pi1", new Order());
		List<GJaxbExchange> exchanges = await(monitoring, list -> list.size() == 3);
		assertEquals(3, exchanges.size());
		for (GJaxbExchange exchange : exchanges) {
			// The in text is given as the failure message, so a mismatch shows what was reported.
			assertTrue(exchange.getIn(), exchange.getIn().matches(".*order.*item 42.*"));
			assertEquals("http://localhost/order", exchange.getAddress());
		}
		assertThrows(Exception.class, () -> receive("", new Order()));
		// A plain String is not a JAXB type and is expected to fail marshalling.
		assertTrue(assertThrows(Exception.class, () -> receive("pi1", "item 42")).getMessage().startsWith("Impossible to marshall"));
	}

	private void respond(Object answer) throws Exception {
		listener.handleResponse(ORDER, "orders", "order", "pi1", "t2", "Receive", RUNNING, answer, monitoringHeader());
	}

	@Test
	public void listenerResponseMarshallsJaxbAnswersOnly() throws Exception {
		respond(new JAXBElement<String>(ORDER, String.class, "ok"));
		// Only the first response is awaited, because awaitOne needs exactly one exchange; the
		// Order response below is only checked to pass without error.
		assertTrue(awaitOne(e -> e.getOut() != null).getOut().contains(">ok<"));
		respond(new Order());
		assertTrue(assertThrows(Exception.class, () -> respond("ok")).getMessage().startsWith("Impossible to marshall"));
	}

	private GJaxbExchange generate(GJaxbPatternType pattern, GJaxbDirectionType direction) throws Exception {
		// The USER JSON is read into a GJaxbNode to pass as the user argument.
		GJaxbNode user = JSONJAXBContext.getInstance().unmarshall(USER, GJaxbNode.class);
		return SOAPMonitoringInterceptor.generateExchange("pi1", "ex1", ORDER, "stock", new ObjectFactory().createGJaxbServiceInformationEndpointAddress("a"),
				RUNNING, "Check", "t1", pattern, direction, "msg", user, null);
	}

	@Test
	public void generateExchangeSetsMessageAndDatesByPattern() throws Exception {
		GJaxbExchange inOnly = generate(GJaxbPatternType.IN_ONLY, GJaxbDirectionType.IN);
		// IN_ONLY sets both dates, since no answer will follow.
		assertTrue(inOnly.getStartDate() != null && inOnly.getEndDate() != null);
		GJaxbExchange in = generate(GJaxbPatternType.IN_OUT, GJaxbDirectionType.IN);
		// An IN_OUT request sets in and leaves the end date open for the answer.
		assertTrue("msg".equals(in.getIn()) && in.getEndDate() == null);
		GJaxbExchange out = generate(GJaxbPatternType.IN_OUT, GJaxbDirectionType.OUT);
		// The OUT direction fills only out and sets the end date.
		assertTrue("msg".equals(out.getOut()) && out.getIn() == null && out.getEndDate() != null);
		GJaxbExchange fault = generate(GJaxbPatternType.IN_OUT, GJaxbDirectionType.FAULT);
		// FAULT fills fault instead of out and also sets the end date.
		assertTrue("msg".equals(fault.getFault()) && fault.getOut() == null && fault.getEndDate() != null);
	}
}
