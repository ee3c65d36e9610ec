// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.interop;

import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;

import java.util.Map;

/** The parameters of a request (its query) and its body. */
public class InteropParameters {

	private final Map<String, String> parameters;
	private final String body;

	public InteropParameters(Map<String, String> parameters, String body) {
		this.parameters = parameters;
		this.body = body;
	}

	public Object getParameterValue(String name) {
		return parameters.get(name);
	}

	public boolean hasParameter(String name) {
		return parameters.containsKey(name);
	}

	public Object getBodyContentValue(Class<?> type) throws SerializationException {
		try {
			return Serialization.mapper.readValue(body, type);
		} catch (Exception e) {
			throw new SerializationException(e.getMessage(), e);
		}
	}
}
