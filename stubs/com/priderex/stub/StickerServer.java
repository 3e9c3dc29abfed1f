/*
 * Stand-in for the sticker web API (https://stickers.example), which can't be had here: a plain JDK
 * HTTP server on 127.0.0.1 that answers what the app asks of that host. The popular list comes from
 * stubs/popular.json, with {host} replaced by this server's address; create answers success and a
 * video url on this server for a sticker id of that list, and an error for any other; the videos,
 * thumbnails and first frames are made from the sticker id (and text); it serves one ad and keeps
 * the push tokens it is sent.
 * Alone, from the project's root: java stubs/com/priderex/stub/StickerServer.java PORT
 */
package com.priderex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StickerServer implements HttpHandler {
	private final HttpServer server;
	private final String popular;
	private final List<String> pushTokens = new CopyOnWriteArrayList<String>();

	public StickerServer(int port, String dataFile) throws IOException {
		popular = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		StickerServer s = new StickerServer(Integer.parseInt(args[0]), "stubs/popular.json");
		System.out.println("Sticker API stand-in at " + s.url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public List<String> pushTokens() {
		return pushTokens;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String type = "application/json";
		byte[] body;
		if (path.equals("/api/v1/popular")) {
			body = bytes(popular.replace("{host}", url()));
		} else if (path.equals("/rest/v1/create")) {
			String id = query.get("stickerid");
			if (Pattern.compile("\"id\":\\s*" + Pattern.quote(String.valueOf(id)) + "\\s*,").matcher(popular).find())
				body = bytes("{\"result\": \"success\", \"videoUrl\": \"" + url() + "/video/" + id + ".mp4?text="
						+ URLEncoder.encode(query.get("text"), "UTF-8") + "\"}");
			else
				body = bytes("{\"result\": \"unknown sticker\"}");
		} else if (path.startsWith("/video/")) {
			type = "video/mp4";
			StringBuilder video = new StringBuilder();
			for (int i = 0; i < 200; i++)
				video.append("sticker ").append(path.substring(7)).append(" says: ").append(query.get("text")).append('\n');
			body = bytes(video.toString());
		} else if (path.startsWith("/image/")) {
			type = "image/png";
			body = image(path.hashCode());
		} else if (path.equals("/api/v1/ad")) {
			body = bytes("{\"title\": \"Stand-in ad\", \"thumbnail\": \"" + url() + "/image/ad/thumbnail.png\", \"actionLink\": \""
					+ url() + "/ad\"}");
		} else if (path.equals("/api/v1/pushtoken") && query.containsKey("token")) {
			pushTokens.add(query.get("token"));
			body = bytes("{\"result\": \"success\"}");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	// A 64x64 PNG of one colour, chosen by seed.
	private static byte[] image(int seed) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(seed & 0xFFFFFF).getRGB();
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		return query;
	}
}
