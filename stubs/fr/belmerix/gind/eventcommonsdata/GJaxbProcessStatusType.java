// Stand-in for the framework's event commons data: status of a process instance.
package fr.belmerix.gind.eventcommonsdata;

public enum GJaxbProcessStatusType {
	RUNNING, CRASHED
}
