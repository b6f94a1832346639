// Stand-in for the framework's event commons data: JAXB element factory.
package fr.belmerix.gind.eventcommonsdata;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class ObjectFactory {

	public JAXBElement<String> createGJaxbServiceInformationEndpointAddress(String value) {
		return new JAXBElement<String>(new QName("http://fr.belmerix.gind/", "endpointAddress"), String.class, value);
	}
}
