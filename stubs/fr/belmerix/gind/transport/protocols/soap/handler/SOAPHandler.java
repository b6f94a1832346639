// Stand-in for the framework's SOAP transport: reading faults out of an envelope.
package fr.belmerix.gind.transport.protocols.soap.handler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SOAPHandler {

	public static boolean isSoapFault(Document envelope) {
		return getFault(envelope) != null;
	}

	public static Element getFaultDetail(Document envelope) {
		Element fault = getFault(envelope);
		Element detail = fault == null ? null : child(fault, "detail");
		return detail == null ? null : child(detail, null);
	}

	private static Element getFault(Document envelope) {
		Element body = child(envelope.getDocumentElement(), "Body");
		return body == null ? null : child(body, "Fault");
	}

	static Element child(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (localName == null || localName.equalsIgnoreCase(node.getLocalName())))
				return (Element) node;
		}
		return null;
	}
}
