/*
 * Runs the monitoring interceptors end to end. It starts a local HTTP echo service, sends one
 * monitored SOAP call to it through a sender, and hands one received message to a listener. It
 * then polls the monitoring client for the reported exchanges and prints them. The echo service
 * has to be up before the send, because send needs its address. The helpers for envelopes, headers
 * and polling are also imported statically by SOAPMonitoringInterceptorTest.
 */
package fr.belmerix.gind.monitoring.interceptor;

import fr.belmerix.gind.commons.utils.crypt.AES;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class MonitoringExample {

	/**
	 * SOAP 1.1 envelope namespace; the echo service finds the Header by this URI, so envelope()
	 * must declare the same one.
	 */
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Namespace of the monitoring header elements: it is bound to prefix g in envelope() and used
	 * in the QNames of monitoringHeader().
	 */
	static final String GIND = "http://fr.belmerix.gind/";

	/**
	 * User properties as JSON, sent encrypted in the currentUser header; the tests expect
	 * collaboration "sales" and knowledge space "orders" to come from here.
	 */
	static final String USER = "{\"property\":[{\"name\":\"currentCollaborationName\",\"value\":\"sales\"},"
			+ "{\"name\":\"currentKnowledgeSpaceName\",\"value\":\"orders\"}]}";

	public static void main(String[] args) throws Exception {
		String address = startEchoService();
		ProcessMonitoringClient monitoring = new ProcessMonitoringClient();
		QName process = new QName("urn:example", "orderProcess");

		// Monitored outgoing call to the echo service for process instance pi_1; the headers
		// inside the envelope switch monitoring on.
		new SOAPSenderMonitoringThreadLocal(monitoring, process).send(address, "check", process, "stockEndpoint", "check", "pi_1", "model_1",
				"task_1", "Check stock", GJaxbProcessStatusType.RUNNING, envelope(monitoringHeaders(), "<e:check xmlns:e='urn:example'>item 42</e:check>"));

		// Listener side for the same process instance: the headers come as a SOAPHeader object,
		// since there is no envelope.
		new SOAPListenerMonitoringThreadLocal(monitoring, process).handleRequest(process, "orderEndpoint", "order", "http://localhost/order", "pi_1", "task_2",
				"Receive order", GJaxbProcessStatusType.RUNNING, new JAXBElement<String>(new QName("urn:example", "order"), String.class, "order 7"),
				monitoringHeader());

		// Waits for two exchanges with an in message, at least one of which also has an out; the
		// sent call is expected to have both and the received order only an in.
		for (GJaxbExchange e : await(monitoring, list -> list.stream().filter(e -> e.getIn() != null).count() == 2
				&& list.stream().anyMatch(e -> e.getOut() != null))) {
			System.out.printf("Exchange %s%n  process instance: %s, task: %s%n  collaboration: %s, knowledge space: %s, status: %s%n  in: %s%n  out: %s%n"
					+ "  fault: %s%n  start: %s, end: %s%n", e.getExchangeId(), e.getProcessInstanceId(), e.getTaskName(), e.getCollaborationName(),
					e.getKnowledgeSpaceName(), e.getProcessStatus(), e.getIn(), e.getOut(), e.getFault(), e.getStartDate(), e.getEndDate());
		}
		// The echo server is never stopped, and its thread would otherwise keep the JVM running.
		System.exit(0);
	}

	static String startEchoService() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 asks for the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Context "/" matches every path, including the /echo path returned below.
		server.createContext("/", http -> {
			try {
				Document envelope = parse(new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// The Header is removed so the reply carries only the Body; the tests rely on the
				// out message lacking currentUser.
				Node header = envelope.getElementsByTagNameNS(SOAP, "Header").item(0);
				if (header != null)
					header.getParentNode().removeChild(header);
				byte[] body = XMLPrettyPrinter.print(envelope).getBytes(StandardCharsets.UTF_8);
				// A Fault body gets status 500, any other gets 200; the length is given first, so
				// the body goes out with a fixed Content-Length.
				http.sendResponseHeaders(SOAPHandler.isSoapFault(envelope) ? 500 : 200, body.length);
				http.getResponseBody().write(body);
				http.close();
			} catch (Exception e) {
				// HttpHandler.handle may only throw IOException, so any other failure is wrapped.
				throw new IOException(e);
			}
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/echo";
	}

	/**
	 * Namespace awareness is needed for getElementsByTagNameNS and local-name lookups to match;
	 * without it the echo service would not find the Header.
	 */
	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Both prefixes are declared on the root, so the header and body strings can use s: and g:
	 * without their own declarations; an empty headers string gives an empty Header element.
	 */
	static Document envelope(String headers, String body) throws Exception {
		return parse("<s:Envelope xmlns:s='" + SOAP + "' xmlns:g='" + GIND + "'><s:Header>" + headers + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>");
	}

	/**
	 * Header elements as text for envelope(); the test turns monitoring off by replacing ">true<"
	 * with ">false<".
	 */
	static String monitoringHeaders() throws Exception {
		return "<g:activateMonitoring>true</g:activateMonitoring><g:currentUser>" + new AES().encrypt(USER) + "</g:currentUser>";
	}

	/**
	 * The same two headers as a map keyed by QName, for listener calls that take no envelope.
	 */
	static SOAPHeader monitoringHeader() throws Exception {
		SOAPHeader header = new SOAPHeader();
		header.getHeaders().put(new QName(GIND, "activateMonitoring"), "true");
		header.getHeaders().put(new QName(GIND, "currentUser"), new AES().encrypt(USER));
		return header;
	}

	/**
	 * Checks up to 100 times with 50 ms pauses, about 5 s in all, and returns the list whether or
	 * not done held, so callers must assert on it. If done first holds on the third check, two
	 * pauses of 100 ms pass.
	 */
	static List<GJaxbExchange> await(ProcessMonitoringClient monitoring, Predicate<List<GJaxbExchange>> done) throws Exception {
		for (int i = 0; i < 100 && !done.test(monitoring.getExchanges()); i++)
			Thread.sleep(50);
		return monitoring.getExchanges();
	}
}
