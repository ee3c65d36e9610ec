// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.interop;

public class InteropResponse {

	public final Object value;

	public InteropResponse(Object value) {
		this.value = value;
	}
}
