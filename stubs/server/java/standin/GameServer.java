// Stand-in for the game's server (http(s)://web2.app.example/bb/...): the pages the app calls, answered from
// the request headers and body, plus the WebSocket server on port 8025 (/ws).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public final class GameServer {
	public static final String TOP_HTML = "<!DOCTYPE html><html><body><h1>BB top</h1></body></html>";

	private static final Map<String, String> REWARD_CODES = new ConcurrentHashMap<>();
	private static byte[] iconPng;

	private GameServer() {
	}

	/** A reward request whose F4S_IOS_QUERY header is {@code query} gets {@code code} as its body. */
	public static void rewardCodeFor(String query, String code) {
		REWARD_CODES.put(query, code);
	}

	/** The token the login page gives the user. */
	public static String tokenFor(String userId) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder("tok-");
			for (int i = 0; i < 8; i++) {
				hex.append(String.format("%02x", digest[i] & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static StandInServers.Answer answer(RecordedRequest request) {
		String page = request.path.substring("/bb/".length());
		switch (page) {
		case "top":
			return StandInServers.Answer.text(200, "text/html; charset=UTF-8", TOP_HTML);
		case "login": {
			String userId = request.header("USER_ID_FBA9X88MAE");
			if (userId == null) {
				return StandInServers.Answer.text(401, "text/plain; charset=UTF-8", "");
			}
			return StandInServers.Answer.text(200, "text/plain; charset=UTF-8", tokenFor(userId));
		}
		case "reward": {
			String query = request.header("F4S_IOS_QUERY");
			String code = query == null ? null : REWARD_CODES.get(query);
			return StandInServers.Answer.text(200, "text/plain; charset=UTF-8", code == null ? "" : code);
		}
		case "purchase_finished": {
			Map<String, String> form = request.form();
			boolean given = !form.getOrDefault("INAPP_PURCHASE_DATA", "").isEmpty()
					&& !form.getOrDefault("INAPP_DATA_SIGNATURE", "").isEmpty();
			return StandInServers.Answer.text(200, "text/plain; charset=UTF-8", given ? "OK" : "NG");
		}
		case "push_register":
			return StandInServers.Answer.text(200, "text/plain; charset=UTF-8", "OK");
		case "clacon_check": {
			String userId = request.header("USER_ID_FBA9X88MAE");
			boolean known = userId != null && !userId.isEmpty();
			return StandInServers.Answer.text(200, "text/plain; charset=UTF-8", known ? "OK" : "NG");
		}
		default:
			if (page.startsWith("clan_icon/") && page.endsWith(".png")) {
				return new StandInServers.Answer(200, "image/png", iconPng());
			}
			return StandInServers.Answer.text(404, "text/plain; charset=UTF-8", "not found");
		}
	}

	private static synchronized byte[] iconPng() {
		if (iconPng == null) {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new Color(0xC0, 0x30, 0x30));
			g.fillOval(2, 2, 60, 60);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			iconPng = out.toByteArray();
		}
		return iconPng;
	}

	/** ws://web2.app.example:8025/ws: needs a USER_TOKEN_JCRRJ98EBK header, echoes each text message. */
	static final class Socket extends WebSocketServer {
		private final CountDownLatch started = new CountDownLatch(1);
		private volatile Exception failure;

		Socket(InetSocketAddress address) {
			super(address);
			setReuseAddr(true);
			setDaemon(true);
		}

		void startAndWait() throws IOException, InterruptedException {
			start();
			started.await();
			if (failure != null) {
				throw new IOException("WebSocket server did not start", failure);
			}
		}

		@Override
		public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake handshake)
				throws InvalidDataException {
			Map<String, List<String>> headers = new LinkedHashMap<>();
			for (Iterator<String> it = handshake.iterateHttpFields(); it.hasNext();) {
				String name = it.next();
				headers.put(name, List.of(handshake.getFieldValue(name)));
			}
			String resource = handshake.getResourceDescriptor();
			int q = resource.indexOf('?');
			StandInServers.record(new RecordedRequest("GET", handshake.getFieldValue("Host"),
					q < 0 ? resource : resource.substring(0, q), q < 0 ? null : resource.substring(q + 1), headers, new byte[0]));
			String token = handshake.getFieldValue("USER_TOKEN_JCRRJ98EBK");
			if (token == null || token.isEmpty()) {
				throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "USER_TOKEN_JCRRJ98EBK missing");
			}
			return super.onWebsocketHandshakeReceivedAsServer(conn, draft, handshake);
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			StandInServers.record(new RecordedRequest("WS", null, conn.getResourceDescriptor(), null,
					new TreeMap<>(), message.getBytes(StandardCharsets.UTF_8)));
			conn.send("echo:" + message);
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null) {
				failure = ex;
				started.countDown();
			}
		}

		@Override
		public void onStart() {
			started.countDown();
		}
	}
}
