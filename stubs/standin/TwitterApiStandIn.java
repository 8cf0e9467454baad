// Stand-in for the Twitter REST and streaming API that the JTwitter stand-ins
// (stubs/garvolor/jtwitter) call; the real API can't be had here. A JDK HttpServer on 127.0.0.1
// (the port start is given; Twitter's default API URL names 8766). It knows one account, the one
// garvolor.jtwitter.TwitterTest.newTestTwitter() uses: requests must carry that account's OAuth
// 1.0a signature, anything else gets 401.
//   GET /account/verify_credentials.json  the account's user JSON (header X-Access-Level)
//   GET /stream/statuses/sample.json       a few status JSON lines, then blank keep-alive lines
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import garvolor.jtwitter.OAuthSignpostClient;
import garvolor.jtwitter.TwitterTest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApiStandIn {

	/**
	 * The user object has only id, id_str, screen_name and name, far fewer fields than the real
	 * API's user object.
	 */
	private static final String USER_JSON = "{\"id\":1,\"id_str\":\"1\",\"screen_name\":\"" + TwitterTest.TEST_USER
			+ "\",\"name\":\"JTwitter test account\"}";
	private static final Pattern OAUTH_PARAM = Pattern.compile("([\\w%.~-]+)=\"([^\"]*)\"");
	/** How long the stream stays open at most, in keep-alive seconds. */
	private static final int STREAM_SECONDS = 60;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private TwitterApiStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/account/verify_credentials.json", ex -> {
			if (authorized(ex)) {
				ex.getResponseHeaders().add("X-Access-Level", "read-write");
				send(ex, 200, USER_JSON);
			}
		});
		server.createContext("/stream/statuses/sample.json", ex -> {
			if (authorized(ex)) {
				stream(ex);
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	public static TwitterApiStandIn start(int port) throws IOException {
		return new TwitterApiStandIn(port);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Checks the OAuth signature against the test account; answers 401 when it fails. */
	private static boolean authorized(HttpExchange ex) throws IOException {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		Map<String, String> params = new HashMap<>();
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(header);
			while (m.find()) {
				params.put(decode(m.group(1)), decode(m.group(2)));
			}
		}
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
		// Only the one test key and token pass, and the timestamp and nonce are never checked for
		// age or reuse, unlike the real API, which rejects a stale timestamp.
		boolean ok = TwitterTest.TEST_CONSUMER_KEY.equals(params.get("oauth_consumer_key"))
				&& TwitterTest.TEST_ACCESS_TOKEN.equals(params.get("oauth_token"))
				&& OAuthSignpostClient.signature(ex.getRequestMethod(), url, params, TwitterTest.TEST_CONSUMER_SECRET,
						TwitterTest.TEST_ACCESS_TOKEN_SECRET).equals(params.get("oauth_signature"));
		if (!ok) {
			send(ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
		}
		return ok;
	}

	/** A few statuses, one JSON object a line, then a blank line a second until the client goes. */
	private static void stream(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			// Twitter's sample stream keeps sending statuses with no set end; this one sends
			// three, then only keep-alive lines until it closes.
			for (int i = 1; i <= 3; i++) {
				String status = "{\"id\":" + i + ",\"text\":\"Sample status " + i + "\",\"user\":" + USER_JSON + "}\r\n";
				out.write(status.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			for (int i = 0; i < STREAM_SECONDS; i++) {
				Thread.sleep(1000);
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the client closed the stream, or the stand-in stops
		}
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
