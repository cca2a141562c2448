/*
 * Stand-in for the HTTP socket proxy server that ProxyTunnel talks to (the real one cannot be had
 * here). It relays for real between HTTP requests and a TCP connection:
 *   GET  /socketproxy/proxy?server=S&port=P&ver=V  connects to S:P and answers 200 with the URL of
 *        the new session; 504 with the reason when it cannot connect; 501 for a ver other than 1.0.
 *   POST <session url>  writes the body to the socket and answers 200 with the bytes that came back,
 *        waiting a short while when none have yet.
 *   HEAD <session url>  closes the socket and ends the session.
 * Start: java stubs/SocketProxy.java PORT (listens on 127.0.0.1).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SocketProxy
{
	static final Map<String, Socket> sessions = new ConcurrentHashMap<>();
	static final AtomicInteger ids = new AtomicInteger();

	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/socketproxy/proxy", SocketProxy::open);
		server.createContext("/socketproxy/session/", SocketProxy::relay);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("SocketProxy listening on 127.0.0.1:" + args[0]);
	}

	static void open(HttpExchange ex) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(ex.getRequestURI().getQuery()).split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) query.put(kv[0], kv[1]);
		}
		if (!"1.0".equals(query.get("ver")))
		{
			answer(ex, 501, "Unsupported client version".getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(query.get("server"), Integer.parseInt(query.get("port"))), 5000);
			socket.setSoTimeout(200);
		}
		catch (IOException | RuntimeException e)
		{
			answer(ex, 504, ("Cannot connect to " + query.get("server") + ":" + query.get("port") + ": " + e.getMessage())
					.getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		String id = Integer.toString(ids.incrementAndGet());
		sessions.put(id, socket);
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/socketproxy/session/" + id;
		answer(ex, 200, url.getBytes(StandardCharsets.ISO_8859_1));
	}

	static void relay(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String id = path.substring(path.lastIndexOf('/') + 1);
		Socket socket = sessions.get(id);
		if (socket == null)
		{
			answer(ex, 404, new byte[0]);
			return;
		}
		if ("HEAD".equals(ex.getRequestMethod()))
		{
			sessions.remove(id);
			socket.close();
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] back;
		try
		{
			socket.getOutputStream().write(body);
			back = readAvailable(socket.getInputStream());
		}
		catch (IOException e)
		{
			back = null;
		}
		if (back == null)
		{
			// The server closed the connection, or it broke.
			sessions.remove(id);
			socket.close();
			answer(ex, 410, new byte[0]);
			return;
		}
		answer(ex, 200, back);
	}

	// What the server has sent: waits up to the socket's timeout for the first byte; null at its end.
	static byte[] readAvailable(InputStream in) throws IOException
	{
		byte[] buffer = new byte[256 * 1024];
		int n;
		try
		{
			n = in.read(buffer, 0, buffer.length);
		}
		catch (SocketTimeoutException e)
		{
			return new byte[0];
		}
		if (n < 0) return null;
		while (n < buffer.length && in.available() > 0)
		{
			n += in.read(buffer, n, Math.min(in.available(), buffer.length - n));
		}
		byte[] back = new byte[n];
		System.arraycopy(buffer, 0, back, 0, n);
		return back;
	}

	static void answer(HttpExchange ex, int code, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
