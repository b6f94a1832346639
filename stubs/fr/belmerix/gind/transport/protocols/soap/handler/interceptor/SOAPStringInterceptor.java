// Stand-in for the framework's SOAP transport: an interceptor given the messages as text.
package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;

import java.util.Map;

public interface SOAPStringInterceptor extends SOAPInterceptor {

	void handleRequest(String request, Map<String, Object> context, SOAPHeader header) throws Exception;

	void handleResponse(String response, Map<String, Object> context, SOAPHeader header) throws Exception;

	void handleFault(String response, Map<String, Object> context, SOAPHeader header) throws Exception;
}
