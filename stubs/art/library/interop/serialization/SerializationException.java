// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.interop.serialization;

public class SerializationException extends Exception {

	public SerializationException(String message) {
		super(message);
	}

	public SerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
