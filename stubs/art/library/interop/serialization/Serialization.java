// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.interop.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serialization {

	/** JSON of the configuration, the requests and the answers. */
	public static final ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	/** A deep copy that keeps the runtime types of every part. */
	public static Object clone(Object object) throws SerializationException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
				output.writeObject(object);
			}
			try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return input.readObject();
			}
		} catch (Exception e) {
			throw new SerializationException(e.getMessage(), e);
		}
	}
}
