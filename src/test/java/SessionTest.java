/*
 * Runs each test against one MIDlet, started once, over a direct connection to a fresh scripted
 * Peer. session() plays the handshake up to the client's first update request. The @After method
 * ends any open session and waits for the login form, so the next test starts there. Tests check
 * the bytes the client sends for authentication, pixel format, input and update requests, and read
 * drawn pixels back from the canvas image. failsWith plays a server failure and expects an error
 * alert, no session and a closed socket.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** A direct session on a device with pointer events. */
public class SessionTest extends Harness
{
	Peer peer;
	MapCanvas canvas;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		start();
		alert("innoDesktop", SPLASH, app.loginForm);
	}

	/** Connects directly and plays the handshake up to the first update request. */
	void session() throws Exception
	{
		peer = new Peer();
		peer.connect(true, "pw");
		peer.accept().handshake();
		canvas = app.desktopCanvas;
	}

	@After
	public void disconnect() throws Exception
	{
		// Back is pressed only while a session exists in state 1, so tests whose session already
		// ended skip it. Waiting for the form still comes before the Peer's sockets close.
		if (app.session != null && app.session.state == 1) app.commandAction(canvas.backCommand, canvas);
		await(() -> current() == app.loginForm);
		if (peer != null) peer.close();
	}

	@Test
	public void connectsWithVncPassword() throws Exception
	{
		peer = new Peer();
		peer.connect(true, "secret");
		peer.accept().versions().out.writeInt(2);
		byte[] challenge = "0123456789abcdef".getBytes();
		peer.out.write(challenge);
		byte[] key = Arrays.copyOf("secret".getBytes(), 8);
		// The password is zero-padded to an 8-byte key and each byte is bit-reversed, as DesCipher
		// does. DES in ECB without padding then encrypts the 16-byte challenge as two blocks,
		// which must equal the client's response.
		for (int i = 0; i < 8; i++) key[i] = (byte) (Integer.reverse(key[i]) >>> 24);
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		assertArrayEquals(des.doFinal(challenge), peer.read(16));
		// SecurityResult 0 lets the handshake go on to ClientInit.
		peer.out.writeInt(0);
		byte[] sent = peer.init();
		assertEquals(1, peer.shared);
		// SetPixelFormat: 8 bits, true colour BGR233; SetEncodings: CopyRect, Hextile, Raw
		assertArrayEquals(new byte[] {0, 0, 0, 0, 8, 8, 0, 1, 0, 7, 0, 7, 0, 3, 0, 3, 6, 0, 0, 0,
				2, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0, 5, 0, 0, 0, 0}, Arrays.copyOf(sent, 36));
		canvas = app.desktopCanvas;
		// The first 36 bytes are 20 of SetPixelFormat and 16 of SetEncodings (a 4-byte header with
		// count 3, then 4 bytes per encoding). The next 10 are the first request, non-incremental,
		// for the view at offset 0,0.
		assertArrayEquals(request(0, 0, 0, canvas.viewWidth, canvas.viewHeight), Arrays.copyOfRange(sent, 36, 46));
		assertSame(canvas, current());
		assertEquals("desk", app.session.desktopName);
	}

	interface Script
	{
		void play(Peer peer) throws Exception;
	}

	/** Plays a server that fails the client in this way, and waits for the error alert. */
	static void failsWith(String error, Script script) throws Exception
	{
		try (Peer peer = new Peer())
		{
			peer.connect(true, "pw");
			// the error alert must come after the canvas that Connect queues, as with a real server
			await(() -> current() == app.desktopCanvas);
			script.play(peer.accept());
			peer.out.flush();
			alert("Error", "Error:" + error, app.loginForm);
			assertNull(app.session);
			// -1 shows the client closed its socket after the error.
			assertEquals(-1, peer.in.read());
		}
	}

	@Test
	public void connectionErrorsCloseTheSession() throws Exception
	{
		// These 12 bytes arrive where the 12-byte version string is expected.
		failsWith("java.io.IOException: Not a VNC server", p -> p.out.write("HTTP/1.0 400".getBytes()));
		failsWith("java.io.IOException: denied", p -> {
			// Security type 0 is a failure followed by a 4-byte length and the reason text, which
			// becomes the IOException message.
			p.versions().out.writeInt(0);
			p.out.writeInt(6);
			p.out.write("denied".getBytes());
		});
		// 5 is neither type 1, which handshake plays, nor type 2, the VNC challenge.
		failsWith("java.lang.Exception: Unsupported security type", p -> p.versions().out.writeInt(5));
		String[] results = {"Authentication failed", "Too many authentication failures", "Authentication error"};
		for (int i = 0; i < 3; i++)
		{
			int result = i + 1;
			failsWith("java.lang.Exception: " + results[i], p -> {
				p.versions().out.writeInt(2);
				p.out.write(new byte[16]);
				// The response is read before the result is written, so the client has answered
				// first. Results 1, 2 and 3 each give their own message.
				p.read(16);
				p.out.writeInt(result);
			});
		}
		// Shutting the output after the handshake gives the client an end of stream while it waits
		// for a server message.
		failsWith("java.io.EOFException", p -> p.handshake().socket.shutdownOutput());
		// Encoding 7 is none of Raw 0, CopyRect 1 or Hextile 5, so the session fails on that
		// rectangle.
		failsWith("java.io.IOException: Unsupported encoding 7", p -> {
			p.handshake().update(1);
			p.rect(0, 0, 1, 1, 7);
		});
	}

	@Test
	public void updatesAreDrawnThenRequestedAgain() throws Exception
	{
		session();
		peer.update(5);
		// outside the view: skipped
		peer.rect(600, 0, 2, 1, 0, 0x07, 0x07);
		// The data of skipped rectangles are still consumed: the raw row's 2 bytes, and here mask
		// 0x01 (raw tile) with one pixel. Otherwise the next rectangle would be misread.
		peer.rect(600, 0, 1, 1, 5, 0x01, 0x07);
		// Raw: red, blue
		peer.rect(10, 20, 2, 1, 0, 0x07, 0xC0);
		// CopyRect of the raw pixels
		peer.rect(30, 20, 2, 1, 1, 0, 10, 0, 20);
		// Hextile: a green tile with a blue 2x1 subrect at (1,0), then a raw red tile
		peer.rect(32, 32, 17, 1, 5, 0x0E, 0x38, 0xC0, 1, 0x10, 0x10, 0x01, 0x07);
		// The 17-pixel hextile rectangle is two tiles. The first, mask 0x0E, gives background
		// 0x38, foreground 0xC0 and one subrect at 0x10 (x 1, y 0) sized 0x10 (2x1). The second,
		// mask 0x01, is the raw pixel 0x07 at x 48. This request comes only after all five
		// rectangles.
		assertArrayEquals(request(1, 0, 0, canvas.viewWidth, canvas.viewHeight), peer.read(10));
		// The CopyRect from 10,20 makes 30,20 and 31,20 repeat the raw red and blue.
		int[][] expected = {{10, 20, 0xFC0000}, {11, 20, 0x0000FF}, {30, 20, 0xFC0000}, {31, 20, 0x0000FF},
				{32, 32, 0x00FC00}, {33, 32, 0x0000FF}, {34, 32, 0x0000FF}, {35, 32, 0x00FC00}, {48, 32, 0xFC0000}};
		for (int[] e : expected) assertEquals(e[2], pixel(e[0], e[1]));
		// a raw row and a hextile subrect whose data arrive in two pieces each
		peer.update(2);
		peer.rect(10, 40, 2, 1, 0, 0x07);
		// The raw row stops after one of its two bytes, and the hextile rectangle stops after its
		// subrect colour, so each read has to wait for the rest.
		pause();
		peer.out.write(0xC0);
		peer.rect(32, 48, 2, 1, 5, 0x1A, 0x38, 1, 0xC0);
		pause();
		// The subrect's position 0x10 and size 0x00 put a 1x1 blue pixel at x 1 on the 0x38
		// background.
		peer.out.write(new byte[] {0x10, 0x00});
		assertArrayEquals(request(1, 0, 0, canvas.viewWidth, canvas.viewHeight), peer.read(10));
		assertEquals(0x0000FF, pixel(11, 40));
		assertEquals(0x00FC00, pixel(32, 48));
		assertEquals(0x0000FF, pixel(33, 48));
	}

	/** Sends what is written so far, and gives the client time to read it. */
	void pause() throws Exception
	{
		peer.out.flush();
		Thread.sleep(200);
	}

	@Test
	public void disconnectClosesTheSession() throws Exception
	{
		session();
		// A press at x 170 on the icon bar below the view pans one view width right, as the
		// request at x viewWidth shows.
		canvas.pointerPressed(170, canvas.viewHeight + 10);
		assertArrayEquals(request(0, canvas.viewWidth, 0, canvas.viewWidth, canvas.viewHeight), peer.read(10));
		app.commandAction(canvas.backCommand, canvas);
		await(() -> current() == app.loginForm);
		assertEquals(-1, peer.in.read());
		// Back also resets the view offset and detaches the session from the canvas.
		assertEquals(0, canvas.offsetX);
		assertNull(canvas.session);
	}

	@Test
	public void typedTextIsSentAsKeys() throws Exception
	{
		session();
		app.commandAction(canvas.typeTextCommand, canvas);
		await(() -> current() == app.textBox);
		app.textBox.setString("a\u00e9");
		app.commandAction(new Command("OK", Command.OK, 1), app.textBox);
		await(() -> current() == canvas);
		for (int key : new int[] {'a', 0xE9})
		{
			// Each character goes out as a press and then a release, with its character code as
			// keysym, so é goes as 0xE9.
			assertArrayEquals(message(4, 1, key), peer.read(8));
			assertArrayEquals(message(4, 0, key), peer.read(8));
		}
		app.commandAction(canvas.typeTextCommand, canvas);
		app.textBox.setString("b");
		app.commandAction(new Command("Cancel", Command.CANCEL, 1), app.textBox);
		// nothing was sent before the refresh request
		app.commandAction(canvas.refreshCommand, canvas);
		// 3 is the request's message type, so no key message came before it.
		assertEquals(3, peer.read(1)[0]);
	}

	@Test
	public void specialKeysAreSent() throws Exception
	{
		session();
		app.commandAction(canvas.keysCommand, canvas);
		await(() -> current() == app.keyList);
		app.keyList.setSelectedIndex(0, true);
		// With SELECT_COMMAND, entry 0 presses its three keys in order and then releases them in
		// the same order.
		app.commandAction(List.SELECT_COMMAND, app.keyList);
		for (int down = 1; down >= 0; down--)
			for (int key : new int[] {65507, 65513, 65535}) assertArrayEquals(message(4, down, key), peer.read(8));
		app.keyList.setSelectedIndex(15, true);
		// OK on entry 15 sends one press and release, and then the canvas shows again.
		app.commandAction(new Command("OK", Command.OK, 1), app.keyList);
		assertArrayEquals(message(4, 1, 65474), peer.read(8));
		assertArrayEquals(message(4, 0, 65474), peer.read(8));
		await(() -> current() == canvas);
	}

	@Test
	public void modifierCommandsPressThenRelease() throws Exception
	{
		session();
		Command[][] pairs = {{canvas.ctrlDownCommand, canvas.ctrlUpCommand}, {canvas.altDownCommand, canvas.altUpCommand},
				{canvas.shiftDownCommand, canvas.shiftUpCommand}};
		int[] keys = {65507, 65513, 65505};
		for (int i = 0; i < 3; i++)
		{
			app.commandAction(pairs[i][0], canvas);
			assertArrayEquals(message(4, 1, keys[i]), peer.read(8));
			// Each down command is replaced on the canvas by its up command, and the up command
			// swaps them back.
			assertTrue(shows(canvas, pairs[i][1]) && !shows(canvas, pairs[i][0]));
			app.commandAction(pairs[i][1], canvas);
			assertArrayEquals(message(4, 0, keys[i]), peer.read(8));
			assertTrue(shows(canvas, pairs[i][0]) && !shows(canvas, pairs[i][1]));
		}
	}

	@Test
	public void refreshRequestsTheWholeView() throws Exception
	{
		session();
		app.commandAction(canvas.refreshCommand, canvas);
		assertArrayEquals(request(0, 0, 0, canvas.viewWidth, canvas.viewHeight), peer.read(10));
		assertEquals(1, canvas.labelVisible);
	}

	@Test
	public void infoHelpAndAboutAlerts() throws Exception
	{
		session();
		app.commandAction(canvas.infoCommand, canvas);
		// The text is built from the canvas size, the desktop name and the 640*480 from
		// ServerInit.
		alert("Info", "Screen:" + canvas.getWidth() + "*" + canvas.getHeight() + "\nDesktop:desk\nSize:640*480\n", canvas);
		app.commandAction(canvas.helpCommand, canvas);
		assertNotNull(app.helpAlert.getImage());
		// On this device with pointer events, the help alert has an image and no text.
		alert("Help", null, canvas);
		app.commandAction(canvas.aboutCommand, canvas);
		alert("innoDesktop", SPLASH, canvas);
	}

	/** A tap on the view: pointer events for the press, then for the release. */
	void tap(int x, int y, int[]... events) throws Exception
	{
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		for (int[] e : events) assertArrayEquals(new byte[] {5, (byte) e[0], 0, (byte) x, 0, (byte) y}, peer.read(6));
		// pointerState is back at 1 after every tap, so an icon bar choice lasts for one tap.
		assertEquals(1, canvas.pointerState);
	}

	@Test
	public void tapsClickAsTheIconBarChose() throws Exception
	{
		session();
		int bar = canvas.viewHeight + 10;
		// A plain tap gives events 1, 1, 0. Bar x 10 makes the next tap use button mask 4, x 30
		// makes it a double click (1, 0, 1, 0), and both together give a double click with mask 4.
		tap(5, 6, new int[] {1}, new int[] {1}, new int[] {0});
		canvas.pointerPressed(10, bar);
		tap(5, 6, new int[] {4}, new int[] {4}, new int[] {0});
		canvas.pointerPressed(30, bar);
		tap(5, 6, new int[] {1}, new int[] {0}, new int[] {1}, new int[] {0});
		canvas.pointerPressed(10, bar);
		canvas.pointerPressed(30, bar);
		tap(5, 6, new int[] {4}, new int[] {0}, new int[] {4}, new int[] {0});
		// Bar x 60 makes the next tap pan the view to the tapped point instead of clicking.
		canvas.pointerPressed(60, bar);
		tap(50, 40);
		assertArrayEquals(request(0, 50, 40, canvas.viewWidth, canvas.viewHeight), peer.read(10));
	}

	@Test
	public void iconBarPansOrSendsArrows() throws Exception
	{
		session();
		int bar = canvas.viewHeight + 10, w = canvas.viewWidth, h = canvas.viewHeight;
		canvas.pointerPressed(170, bar);
		canvas.pointerPressed(130, bar);
		canvas.pointerPressed(150, bar);
		canvas.pointerPressed(100, bar);
		// Bar x 170, 130, 150 and 100 pan right, down, left and up by one view, as the four
		// requests show in order.
		assertArrayEquals(request(0, w, 0, w, h), peer.read(10));
		assertArrayEquals(request(0, w, h, w, h), peer.read(10));
		assertArrayEquals(request(0, 0, h, w, h), peer.read(10));
		assertArrayEquals(request(0, 0, 0, w, h), peer.read(10));
		canvas.pointerPressed(80, bar);
		// x 80 switches to mode 2, where the bar buttons 24 pixels apart from x 100 send the four
		// arrow keysyms. A second press on x 80 gives mode 0.
		assertEquals(2, canvas.viewMode);
		int[] keys = {65362, 65364, 65361, 65363};
		for (int i = 0; i < 4; i++)
		{
			canvas.pointerPressed(100 + 24 * i, bar);
			assertArrayEquals(message(4, 1, keys[i]), peer.read(8));
			assertArrayEquals(message(4, 0, keys[i]), peer.read(8));
		}
		canvas.pointerPressed(80, bar);
		assertEquals(0, canvas.viewMode);
	}

	static boolean shows(Displayable d, Command c) throws Exception
	{
		// getCommands is not public, so reflection reads the commands the Displayable holds.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return ((Vector<?>) commands.invoke(d)).contains(c);
	}
}
