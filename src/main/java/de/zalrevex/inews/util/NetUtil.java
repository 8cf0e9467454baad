package de.zalrevex.inews.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain HTTP GET of small text resources (such as the app-config version file).
 */
public class NetUtil {

	/** The non-empty lines of the text at url, trimmed. Throws on a network error or a non-200 answer. */
	public static String[] getUrlData(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		try {
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			List<String> lines = new ArrayList<>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
				for (String l; (l = r.readLine()) != null; )
					if (l.trim().length() > 0)
						lines.add(l.trim());
			}
			return lines.toArray(new String[0]);
		} finally {
			c.disconnect();
		}
	}
}
