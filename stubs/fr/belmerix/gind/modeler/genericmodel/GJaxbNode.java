// Stand-in for the framework's generic model: a node and its properties.
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbNode {

	private List<GJaxbProperty> property = new ArrayList<GJaxbProperty>();

	public List<GJaxbProperty> getProperty() {
		return property;
	}
}
