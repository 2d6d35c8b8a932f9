// Stand-in for the metrics beacon server (a server not rebuilt here): it prints each request and answers it.
package beacon;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * java stubs/beacon/BeaconServer.java [port]: serves on localhost, port 8765 unless given.
 */
public class BeaconServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
				+ URLDecoder.decode(body, StandardCharsets.UTF_8).replace('&', ' '));
			byte[] reply = "received".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		System.out.println("Beacon server on http://localhost:" + port + "/");
	}
}
