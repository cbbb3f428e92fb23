/* Stand-in for the game's pay server (not rebuilt here): on 127.0.0.1, on a port the system
 * picks, it confirms every order POSTed to /pay and keeps the bodies it got. */
package payserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class PayServerStandIn {
	public final List<String> bodies = new CopyOnWriteArrayList<String>();
	private final HttpServer mServer;

	public PayServerStandIn() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/pay", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String orderId = "";
			for (String pair : body.split("&")) {
				if (pair.startsWith("orderId=")) {
					orderId = pair.substring("orderId=".length());
				}
			}
			byte[] reply;
			try {
				reply = new JSONObject().put("code", 0)
						.put("content", new JSONObject().put("orderId", orderId).toString())
						.toString().getBytes(StandardCharsets.UTF_8);
			} catch (org.json.JSONException e) {
				throw new IOException(e);
			}
			bodies.add(body);
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/pay";
	}
}
