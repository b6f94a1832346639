// Stand-in for the framework's marshaller: base class of the JAXB data classes.
package fr.belmerix.gind.marshaller;

public abstract class AbstractJaxbObject {
}
