// Stand-in for the framework's SOAP transport: posts envelopes over HTTP.
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPStringInterceptor;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SOAPSender {

	private final List<SOAPInterceptor> interceptors = new ArrayList<SOAPInterceptor>();

	private final HttpClient client = HttpClient.newHttpClient();

	public SOAPSender(SOAPInterceptor[] interceptors) {
		addInterceptors(interceptors);
	}

	public void addInterceptors(SOAPInterceptor[] interceptors) {
		this.interceptors.addAll(Arrays.asList(interceptors));
	}

	public Document sendSoapRequest(Document request, String address, String soapAction, Map<String, Object> context, SOAPHeader header)
			throws Exception {
		if (header == null)
			header = readHeader(request);
		String text = XMLPrettyPrinter.print(request);
		for (SOAPInterceptor interceptor : interceptors) {
			if (interceptor instanceof SOAPStringInterceptor)
				((SOAPStringInterceptor) interceptor).handleRequest(text, context, header);
		}

		HttpRequest post = HttpRequest.newBuilder(URI.create(address)).header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", soapAction)
				.POST(HttpRequest.BodyPublishers.ofString(text)).build();
		String answer = client.send(post, HttpResponse.BodyHandlers.ofString()).body();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document response = factory.newDocumentBuilder().parse(new InputSource(new StringReader(answer)));

		boolean fault = SOAPHandler.isSoapFault(response);
		for (SOAPInterceptor interceptor : interceptors) {
			if (interceptor instanceof SOAPStringInterceptor && fault)
				((SOAPStringInterceptor) interceptor).handleFault(answer, context, header);
			else if (interceptor instanceof SOAPStringInterceptor)
				((SOAPStringInterceptor) interceptor).handleResponse(answer, context, header);
		}
		return response;
	}

	private SOAPHeader readHeader(Document envelope) {
		SOAPHeader header = new SOAPHeader();
		Element element = SOAPHandler.child(envelope.getDocumentElement(), "Header");
		for (Node node = element == null ? null : element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element)
				header.getHeaders().put(new QName(node.getNamespaceURI(), node.getLocalName()), node.getTextContent());
		}
		return header;
	}
}
