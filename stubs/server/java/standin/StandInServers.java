// Stand-in for the game's server and the CroPro API on this machine: binds 127.0.0.2 (stubs/hosts maps the app's
// host names there) with HTTP on 80, HTTPS on 443 (key from stubs/standin.p12) and the WebSocket server on 8025,
// routes /bb/... to GameServer and the CroPro paths to CroProServer, and records every request.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandInServers {
	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;
	public static final int WEBSOCKET_PORT = 8025;
	static final File KEYSTORE = new File("stubs/standin.p12");
	static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

	// Robolectric may load this class again in another sandbox of the same JVM; the servers of an earlier
	// copy are stopped through this system property (a Runnable, a type every class loader shares).
	private static final String STOPPER = "standin.servers.stop";

	private static final List<RecordedRequest> REQUESTS = new ArrayList<>();
	private static boolean started;

	private StandInServers() {
	}

	/** Starts the servers once; later calls do nothing. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		Object earlier = System.getProperties().get(STOPPER);
		if (earlier instanceof Runnable) {
			((Runnable) earlier).run();
		}
		try {
			// Bound where the hosts file (-Djdk.net.hosts.file) points the app's server names.
			InetAddress address = InetAddress.getByName("web2.app.example");
			ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "standin-http");
				t.setDaemon(true);
				return t;
			});
			HttpServer http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
			http.createContext("/", StandInServers::handle);
			http.setExecutor(executor);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(address, HTTPS_PORT), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", StandInServers::handle);
			https.setExecutor(executor);
			GameServer.Socket socket = new GameServer.Socket(new InetSocketAddress(address, WEBSOCKET_PORT));
			// The HttpServer dispatcher threads take the daemon flag of the thread that starts them, so
			// they are started from a daemon thread and do not keep the JVM alive.
			Thread starter = new Thread(() -> {
				http.start();
				https.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
			socket.startAndWait();
			System.getProperties().put(STOPPER, (Runnable) () -> {
				http.stop(0);
				https.stop(0);
				try {
					socket.stop(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				executor.shutdownNow();
			});
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in servers did not start", e);
		}
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** Every request so far, oldest first. */
	public static List<RecordedRequest> requests() {
		synchronized (REQUESTS) {
			return new ArrayList<>(REQUESTS);
		}
	}

	/** The requests whose path ends with the suffix, oldest first. */
	public static List<RecordedRequest> requestsTo(String pathSuffix) {
		List<RecordedRequest> found = new ArrayList<>();
		for (RecordedRequest request : requests()) {
			if (request.path.endsWith(pathSuffix)) {
				found.add(request);
			}
		}
		return found;
	}

	/** Forgets the recorded requests. */
	public static void clear() {
		synchronized (REQUESTS) {
			REQUESTS.clear();
		}
	}

	/** The first recorded request whose path ends with the suffix, waiting up to timeoutMs for it; null if none came. */
	public static RecordedRequest awaitRequest(String pathSuffix, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		synchronized (REQUESTS) {
			while (true) {
				for (RecordedRequest request : REQUESTS) {
					if (request.path.endsWith(pathSuffix)) {
						return request;
					}
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				try {
					REQUESTS.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
	}

	static void record(RecordedRequest request) {
		synchronized (REQUESTS) {
			REQUESTS.add(request);
			REQUESTS.notifyAll();
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			String path = exchange.getRequestURI().getPath();
			RecordedRequest request = new RecordedRequest(exchange.getRequestMethod(),
					exchange.getRequestHeaders().getFirst("Host"), path, exchange.getRequestURI().getRawQuery(),
					exchange.getRequestHeaders(), body);
			Answer answer;
			if (path.startsWith("/bb/")) {
				answer = GameServer.answer(request);
			} else if (CroProServer.serves(path)) {
				answer = CroProServer.answer(request);
			} else {
				answer = Answer.text(404, "text/plain; charset=UTF-8", "not found");
			}
			record(request);
			exchange.getResponseHeaders().set("Content-Type", answer.contentType);
			exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer.body);
			}
		} finally {
			exchange.close();
		}
	}

	/** What a stand-in answers: status, content type and body. */
	static final class Answer {
		final int status;
		final String contentType;
		final byte[] body;

		Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Answer text(int status, String contentType, String body) {
			return new Answer(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
