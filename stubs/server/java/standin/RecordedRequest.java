// Stand-in support for the game's server and the CroPro API: one request as the stand-ins received it.
package standin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class RecordedRequest {
	public final String method;
	public final String host;
	public final String path;
	public final String query;
	/** Header names as the server saw them; looked up without regard to case. */
	public final Map<String, List<String>> headers;
	public final byte[] body;

	RecordedRequest(String method, String host, String path, String query, Map<String, List<String>> headers, byte[] body) {
		this.method = method;
		this.host = host;
		this.path = path;
		this.query = query;
		TreeMap<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(headers);
		this.headers = Collections.unmodifiableMap(map);
		this.body = body;
	}

	/** First value of the header, any case, or null. */
	public String header(String name) {
		List<String> values = headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/** Fields of an x-www-form-urlencoded body. */
	public Map<String, String> form() {
		Map<String, String> fields = new HashMap<>();
		for (String pair : bodyText().split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(decode(name), decode(value));
		}
		return fields;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return method + " " + host + path + (query == null ? "" : "?" + query);
	}
}
