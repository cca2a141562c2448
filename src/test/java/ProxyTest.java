/*
 * Runs sessions through ProxyTunnel against SocketProxy, which runs as a separate JVM process for
 * the class and is given to the client by the innoDesktop.proxyUrl system property. The scripted
 * Peer still plays the RFB server, and the proxy connects to it and relays bytes between HTTP
 * requests and the TCP socket. The tests cover a full session, a proxy answer whose body arrives
 * in two reads, and a server that cannot be reached.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The session through ProxyTunnel and the socket proxy stand-in in stubs/. */
public class ProxyTest extends Harness
{
	static Process proxy;
	static String url;

	@BeforeClass
	public static void startProxyAndMidlet() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			// The free port is found by binding port 0 and is released before the proxy binds it.
			port = free.getLocalPort();
		}
		proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SocketProxy.java", Integer.toString(port))
				.redirectErrorStream(true).start();
		// Blocks until the proxy prints its listening line, so no request is made before its
		// server runs. redirectErrorStream puts a startup error on the same stream, which fails
		// the assert.
		assertTrue(new BufferedReader(new InputStreamReader(proxy.getInputStream())).readLine().contains("listening"));
		url = "http://127.0.0.1:" + port + "/socketproxy/proxy";
		System.setProperty("innoDesktop.proxyUrl", url);
		start();
		alert("innoDesktop", SPLASH, app.loginForm);
	}

	@AfterClass
	public static void stopProxy()
	{
		proxy.destroy();
	}

	@Test
	public void sessionRunsThroughTheProxy() throws Exception
	{
		try (Peer peer = new Peer())
		{
			// false leaves the direct-connection option off, so the client goes through the proxy.
			peer.connect(false, "pw");
			peer.accept().handshake().update(1);
			peer.rect(0, 0, 1, 1, 0, 0x07);
			MapCanvas canvas = app.desktopCanvas;
			// After drawing the raw red pixel, the client asks for an incremental update (flag 1)
			// of the whole view.
			assertArrayEquals(request(1, 0, 0, canvas.viewWidth, canvas.viewHeight), peer.read(10));
			assertEquals(0xFC0000, pixel(0, 0));
			canvas.pointerPressed(5, 6);
			assertArrayEquals(new byte[] {5, 1, 0, 5, 0, 6}, peer.read(6));
			app.commandAction(canvas.backCommand, canvas);
			await(() -> current() == app.loginForm);
			// -1 shows that the proxy's socket to the server was closed after Back.
			assertEquals(-1, peer.in.read());
		}
	}

	@Test
	public void proxyAddressMayArriveInPieces() throws Exception
	{
		try (ServerSocket front = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()); Peer peer = new Peer())
		{
			System.setProperty("innoDesktop.proxyUrl", "http://127.0.0.1:" + front.getLocalPort() + "/");
			peer.connect(false, "pw");
			// asks the stand-in for the session and hands its address on in two pieces
			try (Socket get = front.accept())
			{
				BufferedReader request = new BufferedReader(new InputStreamReader(get.getInputStream()));
				// The request line is GET, a path with a query, then the HTTP version. The part
				// from '?' up to the last space is passed on to the real proxy, and the first
				// token of its answer is the session URL.
				String line = request.readLine();
				while (!request.readLine().isEmpty());
				byte[] session = new Scanner(new URL(url + line.substring(line.indexOf('?'), line.lastIndexOf(' '))).openStream()).next().getBytes();
				OutputStream out = get.getOutputStream();
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + session.length + "\r\n\r\n").getBytes());
				// The first 10 body bytes go out, then after 200 ms the rest, so the client has to
				// keep reading until Content-Length is reached.
				out.write(session, 0, 10);
				out.flush();
				Thread.sleep(200);
				out.write(session, 10, session.length - 10);
			}
			finally
			{
				// Restored in finally, so the later tests use the real proxy even when this one
				// fails.
				System.setProperty("innoDesktop.proxyUrl", url);
			}
			peer.accept().handshake();
			app.commandAction(app.desktopCanvas.backCommand, app.desktopCanvas);
			await(() -> current() == app.loginForm);
			assertEquals(-1, peer.in.read());
		}
	}

	@Test
	public void refusedServerEndsInAnAlert() throws Exception
	{
		// The port is bound and freed again, so the proxy's connect to 5900 + number is refused
		// and it answers 504.
		Peer refused = new Peer();
		refused.close();
		// MicroEmulator's event thread idle, so that the canvas Connect queues comes before the alert
		CountDownLatch idle = new CountDownLatch(1);
		app.display.callSerially(idle::countDown);
		idle.await();
		refused.connect(false, "pw");
		// MicroEmulator's HttpConnection gives no body with a 504, only this message.
		alert("Error", "Error:java.io.IOException: Server returned HTTP response code: 504 for URL: " + url
				+ "?server=127.0.0.1&port=" + (5900 + refused.number) + "&ver=1.0", app.loginForm);
		assertNull(app.session);
	}
}
