/*
 * Fetches a URL's body with fixed timeouts, either as bytes or as its trimmed non-empty text
 * lines.
 */
package de.zalrevex.inews.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain HTTP GET of small resources (such as the app-config version file or an image).
 */
public class NetUtil {

	/** The non-empty lines of the text at url, trimmed. Throws on a network error or a non-200 answer. */
	public static String[] getUrlData(String url) throws IOException {
		List<String> lines = new ArrayList<>();
		// The body is decoded as UTF-8 and split on any line-break style; "a\r\n\r\n b \n" yields
		// "a" and "b".
		for (String l : new String(getUrlBytes(url), StandardCharsets.UTF_8).split("\r\n|\r|\n"))
			if (l.trim().length() > 0)
				lines.add(l.trim());
		return lines.toArray(new String[0]);
	}

	/** The body at url. Throws on a network error or a non-200 answer. */
	public static byte[] getUrlBytes(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Connect timeout 15 s and read timeout 30 s, given in milliseconds.
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		try {
			// Only exactly 200 passes; 204, for example, throws too, with the code in the message.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			byte[] data = FileUtils.readInputStreamInByteArray(c.getInputStream()); // closes the stream
			if (data == null)
				throw new IOException("read failed: " + url);
			return data;
		} finally {
			// Runs on success and on every throw, releasing the connection.
			c.disconnect();
		}
	}
}
