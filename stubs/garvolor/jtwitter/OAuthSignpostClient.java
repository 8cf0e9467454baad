// Stand-in for the JTwitter library (renamed garvolor.jtwitter), which no registry serves;
// written from the callers in src/main/java/garvolor/jtwitter. Signs each request with OAuth 1.0a
// (HMAC-SHA1) from the consumer key/secret and the access token/secret. The signature covers the
// method, the URL and the oauth_ parameters (the calls here send no query parameters).
package garvolor.jtwitter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthSignpostClient implements Twitter.IHttpClient {

	private static final long serialVersionUID = 1L;

	private final String consumerKey;
	private final String consumerSecret;
	private final String accessToken;
	private final String accessTokenSecret;

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
	}

	@Override
	public HttpURLConnection connect(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setRequestProperty("Authorization", authorizationHeader("GET", url));
			int code = con.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				con.disconnect();
				throw new TwitterException.E401("401 Unauthorized: " + url);
			}
			if (code / 100 != 2) {
				con.disconnect();
				throw new TwitterException(code + " " + con.getResponseMessage() + ": " + url);
			}
			return con;
		} catch (IOException e) {
			if (con != null) {
				con.disconnect();
			}
			throw new TwitterException(url + ": " + e, e);
		}
	}

	private String authorizationHeader(String method, String url) {
		Map<String, String> params = new TreeMap<>();
		params.put("oauth_consumer_key", consumerKey);
		params.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		params.put("oauth_token", accessToken);
		params.put("oauth_version", "1.0");
		params.put("oauth_signature", signature(method, url, params, consumerSecret, accessTokenSecret));
		StringBuilder header = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> p : params.entrySet()) {
			if (header.length() > 6) {
				header.append(", ");
			}
			header.append(encode(p.getKey())).append("=\"").append(encode(p.getValue())).append('"');
		}
		return header.toString();
	}

	/**
	 * The OAuth 1.0a HMAC-SHA1 signature of a request. params: the oauth_ parameters (an
	 * oauth_signature among them is left out).
	 */
	public static String signature(String method, String url, Map<String, String> params, String consumerSecret, String tokenSecret) {
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> p : new TreeMap<>(params).entrySet()) {
			if (p.getKey().equals("oauth_signature")) {
				continue;
			}
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(encode(p.getKey())).append('=').append(encode(p.getValue()));
		}
		// The URL enters the base string whole, query included. OAuth 1.0a instead moves query
		// parameters into the sorted parameter list, so this signature agrees with a standard
		// server only for URLs without a query.
		String base = method.toUpperCase() + "&" + encode(url) + "&" + encode(normalized.toString());
		String key = encode(consumerSecret) + "&" + encode(tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** RFC 3986 percent-encoding, as OAuth asks. */
	static String encode(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8)
				.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
