import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** View modes, keys and the help text on a device without pointer events. */
public class KeypadTest extends Harness
{
	@Test
	public void keysScrollMoveClickOrSendArrows() throws Exception
	{
		start("--device", "org/microemu/device/default/keypad.xml");
		alert("innoDesktop", SPLASH, app.loginForm);
		try (Peer peer = new Peer())
		{
			peer.connect(true, "pw");
			peer.accept().handshake();
			MapCanvas canvas = app.desktopCanvas;
			assertFalse(canvas.hasPointerEvents);
			int w = canvas.viewWidth, h = canvas.viewHeight;
			app.commandAction(canvas.helpCommand, canvas);
			alert("Help", S[51], canvas);

			// mode commands, and key 5 going 0 -> 2 -> 1 -> 0
			assertEquals(1, canvas.viewMode);
			app.commandAction(canvas.arrowKeysModeCommand, canvas);
			assertEquals(2, canvas.viewMode);
			app.commandAction(canvas.cursorModeCommand, canvas);
			assertEquals(1, canvas.viewMode);
			app.commandAction(canvas.scrollModeCommand, canvas);
			int[] modes = {2, 1, 0};
			for (int mode : modes)
			{
				canvas.keyPressed(Canvas.KEY_NUM5);
				assertEquals(mode, canvas.viewMode);
			}

			// scroll mode: arrows move the view a screen at a time, 9 jumps to the far corner
			canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
			canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
			canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
			canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
			canvas.keyPressed(Canvas.KEY_NUM9);
			int[][] offsets = {{w, 0}, {w, h}, {0, h}, {0, 0}, {640 - w, 480 - h}};
			for (int[] o : offsets) assertArrayEquals(request(0, o[0], o[1], w, h), peer.read(10));
			canvas.keyPressed(Canvas.KEY_NUM1);
			assertArrayEquals(request(0, 0, 0, w, h), peer.read(10));

			// cursor mode: 1 jumps, arrows move by 2, * and # are the left and right buttons, 0 pans
			app.commandAction(canvas.cursorModeCommand, canvas);
			canvas.keyPressed(Canvas.KEY_NUM1);
			canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
			canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
			int x = w / 6 + 2, y = h / 6 + 2;
			canvas.keyPressed(Canvas.KEY_STAR);
			canvas.keyPressed(Canvas.KEY_POUND);
			canvas.keyReleased(Canvas.KEY_STAR);
			canvas.keyReleased(Canvas.KEY_POUND);
			for (int buttons : new int[] {1, 5, 4, 0}) assertArrayEquals(new byte[] {5, (byte) buttons, 0, (byte) x, 0, (byte) y}, peer.read(6));
			canvas.keyPressed(Canvas.KEY_NUM0);
			assertArrayEquals(request(0, x, y, w, h), peer.read(10));

			// arrow key mode: press and release send the arrow's keysym
			app.commandAction(canvas.arrowKeysModeCommand, canvas);
			canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
			canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
			assertArrayEquals(message(4, 1, 65362), peer.read(8));
			assertArrayEquals(message(4, 0, 65362), peer.read(8));
			app.commandAction(canvas.backCommand, canvas);
		}
	}
}
