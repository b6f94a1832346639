// Stand-in for the framework's generic model: a named property of a node.
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbProperty {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
