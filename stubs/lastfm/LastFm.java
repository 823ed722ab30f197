// Stand-in for Last.fm's web API, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers track.getInfo (format=json) from catalogue.tsv beside it (artist, track, album, image)
// and serves those image files. Usage, from the project's folder: java stubs/lastfm/LastFm.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LastFm {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path dir = Path.of("stubs/lastfm");
		List<String> catalogue = Files.readAllLines(dir.resolve("catalogue.tsv"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/2.0/", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
			}
			String answer = "{\"error\":6,\"message\":\"Track not found\"}";
			for (String line : catalogue) {
				String[] f = line.split("\t");
				// Neither api_key nor format is checked here, so the reply is always JSON, where
				// Last.fm would default to XML or reject a missing key, and any other method gets
				// error 6 rather than Last.fm's error 3.
				if ("track.getInfo".equals(query.get("method")) && f[0].equalsIgnoreCase(query.get("artist"))
						&& f[1].equalsIgnoreCase(query.get("track"))) {
					String url = "http://127.0.0.1:" + port + "/images/" + f[3];
					StringBuilder list = new StringBuilder();
					for (String size : new String[] {"small", "medium", "large", "extralarge"})
						list.append(list.length() > 0 ? "," : "").append("{\"#text\":\"" + url + "\",\"size\":\"" + size + "\"}");
					answer = "{\"track\":{\"name\":\"" + f[1] + "\",\"artist\":{\"name\":\"" + f[0] + "\"},\"album\":{\"artist\":\""
							+ f[0] + "\",\"title\":\"" + f[2] + "\",\"image\":[" + list + "]}}}";
				}
			}
			send(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/images/", exchange -> send(exchange, "image/png",
				Files.readAllBytes(dir.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString()))));
		server.start();
		System.out.println("Last.fm stand-in on http://127.0.0.1:" + port + "/2.0/");
	}

	static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
