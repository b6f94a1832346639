// Stand-in for the framework's event commons data: message exchange pattern.
package fr.belmerix.gind.eventcommonsdata;

public enum GJaxbPatternType {
	IN_ONLY, IN_OUT
}
