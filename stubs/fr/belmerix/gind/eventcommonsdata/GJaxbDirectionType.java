// Stand-in for the framework's event commons data: direction of a monitored message.
package fr.belmerix.gind.eventcommonsdata;

public enum GJaxbDirectionType {
	IN, OUT, FAULT
}
