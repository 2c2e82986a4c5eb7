/*
 * Stand-in for the adg ad server, an outside ad service that can't be had here. It serves, on
 * 127.0.0.1, the HTML ads it was started with by location id (query parameter id) and answers
 * 404 for any other id. Starting it points the system property adg.server at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;

public class AdgAdServer {
	public static HttpServer start(final Map<String, String> adsByLocationId) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String html = null;
				for (String param : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
					if (param.startsWith("id=")) {
						html = adsByLocationId.get(URLDecoder.decode(param.substring(3), "UTF-8"));
					}
				}
				byte[] body = (html != null ? html : "no ad").getBytes("UTF-8");
				exchange.sendResponseHeaders(html != null ? 200 : 404, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		System.setProperty("adg.server", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}
}
