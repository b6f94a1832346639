// Stand-in for the framework's marshaller: JAXB objects and elements to DOM documents.
package fr.belmerix.gind.marshaller;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLJAXBContext {

	private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

	public static XMLJAXBContext getInstance() {
		return INSTANCE;
	}

	public Document marshallAnyElement(Object element) throws Exception {
		Class<?> type = element instanceof JAXBElement ? ((JAXBElement<?>) element).getDeclaredType() : element.getClass();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		JAXBContext.newInstance(type).createMarshaller().marshal(element, document);
		return document;
	}
}
