// Stand-in for the JTwitter library (renamed garvolor.jtwitter), which no registry serves;
// written from the callers in src/main/java/garvolor/jtwitter. Reads the API's streaming
// endpoint (one JSON object per line; blank lines keep the connection alive) on a thread.
package garvolor.jtwitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TwitterStream {

	private final Twitter.IHttpClient client;
	private HttpURLConnection connection;
	StreamReader readThread;

	public TwitterStream(Twitter.IHttpClient client) {
		this.client = client;
	}

	/** Opens the stream and starts collecting its JSON lines. */
	public void connect() {
		close();
		connection = client.connect(Twitter.apiUrl("stream/statuses/sample.json"));
		readThread = new StreamReader(connection);
		readThread.start();
	}

	public void close() {
		if (readThread != null) {
			readThread.interrupt();
		}
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	static class StreamReader extends Thread {

		private final HttpURLConnection connection;
		private final List<String> jsons = new ArrayList<>();

		StreamReader(HttpURLConnection connection) {
			super("TwitterStream reader");
			setDaemon(true);
			this.connection = connection;
		}

		@Override
		public void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while (!isInterrupted() && (line = in.readLine()) != null) {
					if (!line.isBlank()) {
						synchronized (this) {
							jsons.add(line.trim());
						}
					}
				}
			} catch (IOException e) {
				// the stream was closed
			}
		}

		/** The JSON lines read since the last call. */
		synchronized List<String> popJsons() {
			List<String> popped = new ArrayList<>(jsons);
			jsons.clear();
			return popped;
		}
	}
}
