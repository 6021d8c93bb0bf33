// Stand-in for the studio's web server (score submission, ad settings, house banner), which is not
// part of this project. It listens on 127.0.0.1:80, and stubs/hosts points publisher.example,
// portal.example and adserver.example here. Anything it does not serve gets 404.
package studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class StudioServer {
	/** What ad.php answers, in the format AdManager parses: name,weight,special,seconds/... */
	public static volatile String adSettings = "admob,1,0,35/nend,1,0,35/dgad,1,0,35/gamefeat2,1,0,0";
	/** The raw query of the last score submission. */
	public static volatile String lastSubmission;
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", StudioServer::answer);
		server.start();
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		server = null;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		byte[] body = null;
		switch (exchange.getRequestURI().getPath()) {
		case "/r/send_week.php":
		case "/score/mobile_rank2.php":
			lastSubmission = exchange.getRequestURI().getRawQuery();
			body = "OK".getBytes(StandardCharsets.UTF_8);
			break;
		case "/ad/ad.php":
			body = adSettings.getBytes(StandardCharsets.UTF_8);
			break;
		case "/ad/dg.php":
			body = "http://adserver.example/ad/house.png,http://adserver.example/app.php".getBytes(StandardCharsets.UTF_8);
			break;
		case "/ad/house.png":
			body = Files.readAllBytes(Paths.get("stubs/server/house.png"));
			break;
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
