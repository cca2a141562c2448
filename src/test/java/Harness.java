import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts innoDesktop headless in MicroEmulator, as its host does, and plays a scripted RFB server
 * on a loopback port 5900 + n that records what the client sends.
 */
class Harness
{
	static final String[] S = StringTable.strings;
	static final String SPLASH = "VNC viewer\nTrial version\nVersion 1.0";
	static innoDesktop app;

	static void start(String... device) throws Exception
	{
		String[] args = new String[device.length + 5];
		String[] fixed = {"--rms", "memory", "--appclassloader", "system"};
		System.arraycopy(fixed, 0, args, 0, 4);
		System.arraycopy(device, 0, args, 4, device.length);
		args[args.length - 1] = "innoDesktop";
		Headless.main(args);
		app = (innoDesktop) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current()
	{
		return app.display.getCurrent();
	}

	/** A pixel of the canvas image, as 0xRRGGBB. */
	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		app.desktopCanvas.mapImage.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for an alert with this title and text, dismisses it and waits for what comes next. */
	static void alert(String title, String text, Displayable next) throws Exception
	{
		await(() -> current() instanceof Alert);
		Alert alert = (Alert) current();
		assertEquals(title, alert.getTitle());
		assertEquals(text, alert.getString());
		Field listener = Alert.class.getDeclaredField("defaultListener");
		listener.setAccessible(true);
		((CommandListener) listener.get(null)).commandAction(Alert.DISMISS_COMMAND, alert);
		await(() -> current() == next);
	}

	/** A message of 8 bytes: type, flag, two zero bytes and a number. */
	static byte[] message(int type, int flag, int value)
	{
		return new byte[] {(byte) type, (byte) flag, 0, 0, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	/** A framebuffer update request. */
	static byte[] request(int incremental, int x, int y, int w, int h)
	{
		return new byte[] {3, (byte) incremental, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y, (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h};
	}

	/** The scripted RFB server. */
	static class Peer implements AutoCloseable
	{
		ServerSocket server;
		Socket socket;
		DataInputStream in;
		DataOutputStream out;
		int number;
		int shared;

		Peer() throws IOException
		{
			for (number = 40; server == null; number++)
			{
				try
				{
					server = new ServerSocket(5900 + number, 5, InetAddress.getLoopbackAddress());
				}
				catch (BindException taken)
				{
				}
			}
			number--;
			server.setSoTimeout(10000);
		}

		/** Fills in the login form for this server and presses Connect. */
		void connect(boolean direct, String password)
		{
			LoginForm form = app.loginForm;
			form.hostField.setString("127.0.0.1");
			form.displayField.setString(Integer.toString(number));
			form.passwordField.setString(password);
			form.optionsGroup.setSelectedIndex(1, direct);
			app.commandAction(form.confirmCommand, form);
		}

		Peer accept() throws IOException
		{
			socket = server.accept();
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
			// Each message reaches the client whole: what is written goes out at the next read.
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			return this;
		}

		/** Sends the server's version and checks the client's answer. */
		Peer versions() throws IOException
		{
			out.write("RFB 003.008\n".getBytes());
			assertEquals("RFB 003.003\n", new String(read(12)));
			return this;
		}

		/**
		 * Reads the shared flag, sends ServerInit for a 640x480 desktop "desk" and returns what the
		 * client sends up to its first update request.
		 */
		byte[] init() throws IOException
		{
			shared = read(1)[0];
			out.write(new byte[] {2, (byte) 128, 1, (byte) 224});
			out.write(new byte[16]);
			out.writeInt(4);
			out.write("desk".getBytes());
			return read(46);
		}

		/** Plays the server's side up to the client's first update request, with no authentication. */
		Peer handshake() throws IOException
		{
			versions().out.writeInt(1);
			init();
			return this;
		}

		/** A framebuffer update header for n rectangles. */
		void update(int n) throws IOException
		{
			out.writeInt(n);
		}

		/** A rectangle header and its data. */
		void rect(int x, int y, int w, int h, int encoding, int... data) throws IOException
		{
			out.writeShort(x);
			out.writeShort(y);
			out.writeShort(w);
			out.writeShort(h);
			out.writeInt(encoding);
			for (int b : data) out.writeByte(b);
		}

		byte[] read(int n) throws IOException
		{
			out.flush();
			byte[] b = new byte[n];
			in.readFully(b);
			return b;
		}

		public void close() throws IOException
		{
			if (socket != null) socket.close();
			server.close();
		}
	}
}
