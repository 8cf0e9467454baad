// Stand-in for the app's servers, which can't be had here: the content server (app config and its
// version, e-paper title/date/edition/page lists, PDF pages and previews, article zips, live story
// XML, supplements, interstitial ad lists, weather, news ticker, images) and, through PurchaseService, the sign-in and
// billing service. One JDK HttpServer on 127.0.0.1:
//   /content/...                      the files of the folder stubs/content/ (relative to the working
//                                     directory, the project root), as they are; 404 for anything else
//   /alfaGlobalPurchase, /alfaGlobalPurchaseClient   new standin.PurchaseService()
// The port is the system property standin.port (default 8765); the sample config names
// http://127.0.0.1:8765/ throughout. Query strings are ignored when serving files.
// Start: StandInServer.start(port) in a test, or main() from the command line (runs until killed).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

	public static final int DEFAULT_PORT = 8765;
	public static final String CONTENT_DIR = "stubs/content";

	private final HttpServer server;
	private final ExecutorService executor;

	private StandInServer(HttpServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	/** The port from the system property standin.port, or 8765. */
	public static int configuredPort() {
		return Integer.getInteger("standin.port", DEFAULT_PORT);
	}

	/** Starts serving on 127.0.0.1:port (0 picks a free port, see getPort()). */
	public static StandInServer start(int port) {
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			s.createContext("/content/", new ContentHandler(new File(CONTENT_DIR)));
			PurchaseService purchase = new PurchaseService();
			s.createContext("/alfaGlobalPurchase", purchase);
			s.createContext("/alfaGlobalPurchaseClient", purchase);
			ExecutorService ex = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin-http");
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(ex);
			s.start();
			return new StandInServer(s, ex);
		} catch (IOException e) {
			throw new UncheckedIOException("stand-in server can't listen on port " + port, e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		StandInServer s = start(configuredPort());
		System.out.println("stand-in server on http://127.0.0.1:" + s.getPort() + "/ serving "
				+ new File(CONTENT_DIR).getAbsolutePath() + " under /content/");
		Thread.currentThread().join();
	}

	/** GET/HEAD of a file below the content folder. */
	static class ContentHandler implements HttpHandler {
		private final File root;

		ContentHandler(File root) {
			this.root = root;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				String method = ex.getRequestMethod();
				if (!"GET".equals(method) && !"HEAD".equals(method)) {
					send(ex, 405, "text/plain; charset=utf-8", "method not allowed\n".getBytes("UTF-8"));
					return;
				}
				String rel = ex.getRequestURI().getPath().substring("/content/".length());
				File f = new File(root, rel).getCanonicalFile();
				String base = root.getCanonicalPath() + File.separator;
				if (!f.getPath().startsWith(base) || !f.isFile()) {
					send(ex, 404, "text/plain; charset=utf-8", ("not found: " + ex.getRequestURI().getPath() + "\n").getBytes("UTF-8"));
					return;
				}
				send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
			} finally {
				ex.close();
			}
		}

		private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(status, head ? -1 : body.length);
			if (!head)
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
		}

		static String contentType(String name) {
			String n = name.toLowerCase(Locale.ROOT);
			String ext = n.substring(n.lastIndexOf('.') + 1);
			switch (ext) {
				case "xml": return "text/xml; charset=utf-8";
				case "rss": return "application/rss+xml; charset=utf-8";
				case "txt": return "text/plain; charset=utf-8";
				case "json": return "application/json; charset=utf-8";
				case "html": return "text/html; charset=utf-8";
				case "png": return "image/png";
				case "jpg": case "jpeg": return "image/jpeg";
				case "pdf": return "application/pdf";
				case "zip": return "application/zip";
				default: return "application/octet-stream";
			}
		}
	}
}
