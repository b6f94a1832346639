// Stand-in for the framework's JSON binding, handed on to Jackson.
package fr.belmerix.gind.commons.utils.jaxb;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONJAXBContext {

	private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

	private final ObjectMapper mapper = new ObjectMapper();

	public static JSONJAXBContext getInstance() {
		return INSTANCE;
	}

	public <T> T unmarshall(String json, Class<T> type) throws Exception {
		return mapper.readValue(json, type);
	}
}
