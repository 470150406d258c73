/*
 * Stand-in for the music host www.games-host.example, which can't be reached from here.
 * MusicDownloadService fetches http://www.games-host.example/games/monkeyufo/music/<track>
 * with a GET (Utils.downloadFile). This serves the files of a folder
 * (stubs/music/, silent placeholder tracks) at that path, for GET and POST; anything else is 404.
 * The JVM reaches it as its HTTP proxy (http.proxyHost=localhost, http.proxyPort=<port>, set in
 * pom.xml), so the request line carries the absolute URL; only its path is matched.
 * On its own: java stubs/com/example/gameshost/MusicHost.java [port [folder]]
 */
package com.example.gameshost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MusicHost {
	public static final String MUSIC_PATH = "/games/monkeyufo/music/";

	public static HttpServer start(int nPort, final File dirMusic) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", nPort), 0);
		server.createContext("/", new HttpHandler() {
			@Override public void handle(HttpExchange exchange) throws IOException {
				String sPath = exchange.getRequestURI().getPath();
				String sMethod = exchange.getRequestMethod();
				File file = null;
				if (sPath != null && sPath.startsWith(MUSIC_PATH) && (sMethod.equals("GET") || sMethod.equals("POST"))) {
					String sTrack = sPath.substring(MUSIC_PATH.length());
					if (!sTrack.contains("/"))
						file = new File(dirMusic, sTrack);
				}
				if (file == null || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] abData = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, abData.length);
				OutputStream os = exchange.getResponseBody();
				os.write(abData);
				os.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int nPort = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
		File dirMusic = new File(args.length > 1 ? args[1] : "stubs/music");
		start(nPort, dirMusic);
		System.out.println("MusicHost: serving " + dirMusic.getAbsolutePath() + " on localhost:" + nPort);
	}
}
