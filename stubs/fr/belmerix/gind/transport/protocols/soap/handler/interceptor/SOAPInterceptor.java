// Stand-in for the framework's SOAP transport: interceptor type.
package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

public interface SOAPInterceptor {
}
