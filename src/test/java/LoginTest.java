/*
 * Drives one MIDlet instance, started once for the class, through tests that depend on each other.
 * The name-ascending order runs a to e, and each test starts from the form, saved settings and
 * connection count that the one before left. Connections go to a Harness Peer on loopback. The
 * trial count is read from the form's status item and from a fresh LoginForm built on the same
 * app.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * In the order a user meets them: start, the login form and its checks, the settings saved by
 * Connect, the trial running out, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest extends Harness
{
	@BeforeClass
	public static void startMidlet() throws Exception
	{
		start();
	}

	@Test
	public void a_splashThenLoginForm() throws Exception
	{
		assertNotNull(app.splashAlert.getImage());
		alert("innoDesktop", SPLASH, app.loginForm);
		assertEquals("3 connections left", app.loginForm.statusItem.getText());
	}

	@Test
	public void b_emptyHostOrPasswordIsRefused() throws Exception
	{
		LoginForm form = app.loginForm;
		app.commandAction(form.confirmCommand, form);
		alert("Error", "Enter a host", form);
		form.hostField.setString("127.0.0.1");
		app.commandAction(form.confirmCommand, form);
		// The host is checked first, so a password error only shows once a host is set.
		alert("Error", "Enter a password", form);
		assertEquals("3 connections left", form.statusItem.getText());
		assertNull(app.session);
	}

	/** Draws a hextile tile with two colour-specified subrects; true when the second was drawn. */
	static boolean secondSubrectDrawn(boolean direct) throws Exception
	{
		try (Peer peer = new Peer())
		{
			peer.connect(direct, "secret");
			peer.accept().handshake().update(1);
			// The shared flag the client sent is 0 when option 0 of the group is selected, and 1
			// otherwise.
			assertEquals(app.loginForm.optionsGroup.isSelected(0) ? 0 : 1, peer.shared);
			// background 0 (black); subrect 0 red at (0,0), subrect 1 green at (2,0)
			peer.rect(0, 0, 16, 16, 5, 0x1A, 0, 2, 0x07, 0x00, 0x00, 0x38, 0x20, 0x00);
			// Reading the client's next update request waits until the tile has been handled,
			// before pixels are read.
			peer.read(10);
			assertEquals(0xFC0000, pixel(0, 0));
			boolean drawn = pixel(2, 0) == 0x00FC00;
			app.commandAction(app.desktopCanvas.backCommand, app.desktopCanvas);
			return drawn;
		}
	}

	@Test
	public void c_connectSavesTheSettings() throws Exception
	{
		LoginForm form = app.loginForm;
		form.optionsGroup.setSelectedIndex(0, true);
		assertTrue(secondSubrectDrawn(true));
		assertEquals("2 connections left", form.statusItem.getText());
		// Submitting with an empty display stores and shows "0".
		form.displayField.setString("");
		form.submit();
		assertEquals("0", form.displayField.getString());

		// A new LoginForm loads what submit saved. The count is one lower than after Connect, so
		// submit also counts a connection.
		LoginForm read = new LoginForm(app);
		assertEquals("127.0.0.1", read.hostField.getString());
		assertEquals("0", read.displayField.getString());
		assertEquals("secret", read.passwordField.getString());
		assertTrue(read.optionsGroup.isSelected(0));
		assertTrue(read.optionsGroup.isSelected(1));
		assertEquals("1 connections left", read.statusItem.getText());
	}

	@Test
	public void d_trialRunsOutAndDegradesHextile() throws Exception
	{
		LoginForm form = app.loginForm;
		form.submit();
		assertEquals("0 connections left", form.statusItem.getText());
		// With the count at 0, the next connection drops the second subrect and sets the status to
		// expired. A fresh form also shows it, so the state is stored.
		assertFalse(secondSubrectDrawn(true));
		assertEquals("Trial expired", form.statusItem.getText());
		assertEquals("Trial expired", new LoginForm(app).statusItem.getText());
	}

	@Test
	public void e_exitEndsTheMidlet() throws Exception
	{
		app.commandAction(app.loginForm.exitCommand, app.loginForm);
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}
}
