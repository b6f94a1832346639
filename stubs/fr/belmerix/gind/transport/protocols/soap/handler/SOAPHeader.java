// Stand-in for the framework's SOAP transport: the header elements of an envelope, by name.
package fr.belmerix.gind.transport.protocols.soap.handler;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class SOAPHeader {

	private final Map<QName, Object> headers = new HashMap<QName, Object>();

	public Map<QName, Object> getHeaders() {
		return headers;
	}
}
