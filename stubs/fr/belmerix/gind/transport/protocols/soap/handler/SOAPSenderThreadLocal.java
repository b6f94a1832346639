// Stand-in for the framework's SOAP transport: one sender per thread.
package fr.belmerix.gind.transport.protocols.soap.handler;

public class SOAPSenderThreadLocal extends ThreadLocal<SOAPSender> {
}
