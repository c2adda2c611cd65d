/*
 * STAND-IN for Lab Hamster's online race server (http://game-server.example/race.php),
 * which cannot be had here. It is not the real server: it answers 200 to every request
 * for /race.php, taking it as an entry into the online race, and prints each entry;
 * anything else gets 404. The game reaches it through the emulator JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), see the README.
 *
 * Run: java stubs/RaceServer.java [PORT]   (default 8099)
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Date;

public class RaceServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int status = "/race.php".equals(path) ? 200 : 404;
			if (status == 200) {
				System.out.println(new Date() + " race entry: " + exchange.getRequestMethod() + " "
					+ exchange.getRequestURI() + " from " + exchange.getRemoteAddress());
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Race server stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}
}
