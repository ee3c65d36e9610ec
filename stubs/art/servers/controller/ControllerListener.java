// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/** HTTP (or HTTPS, given an SSL context) listener: /operation calls that method of the implementation. */
public class ControllerListener {

	private ListenerImplementation implementation = null;

	public ControllerListener(String address, int port, SSLContext ssl) throws IOException {
		InetSocketAddress socketAddress = address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
		HttpServer server;
		if (ssl == null) {
			server = HttpServer.create(socketAddress, 0);
		} else {
			HttpsServer https = HttpsServer.create(socketAddress, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void setListenerImplementation(ListenerImplementation implementation) {
		this.implementation = implementation;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		byte[] answer;
		try {
			Map<String, String> parameters = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					String[] parts = pair.split("=", 2);
					parameters.put(URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
				}
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			String operation = exchange.getRequestURI().getPath().substring(1);
			Object response = implementation.getClass().getMethod(operation, InteropParameters.class)
					.invoke(implementation, new InteropParameters(parameters, body));
			answer = Serialization.mapper.writeValueAsBytes(((InteropResponse) response).value);
		} catch (NoSuchMethodException e) {
			code = 404;
			answer = ("Unknown operation " + e.getMessage()).getBytes(UTF_8);
		} catch (Exception e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			code = 500;
			answer = String.valueOf(cause.getMessage()).getBytes(UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, answer.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(answer);
		}
	}
}
