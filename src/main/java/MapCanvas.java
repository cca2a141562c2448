/*
 * Shows a window onto a remote framebuffer on a MIDP Canvas and turns keypad and touch input into
 * pointer and key events for a VncSession. The constructor builds an off-screen image the size of
 * the view. Its Graphics is translated by the negative scroll offset, so anything drawn on it at
 * framebuffer coordinates lands in the visible window. Scrolling moves that translation and asks
 * the session, through requestUpdate, for the newly exposed window. paint copies the image to the
 * screen with a red cursor and, below it, either a 24-pixel icon bar (touch devices) or a mode
 * marker (keypad devices). Key handlers branch on viewMode and pointer handlers on pointerState,
 * and failures inside their try blocks go to session.onError.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphical interface for innoDesktop.
 */
class MapCanvas extends Canvas
{
	/**
	 * Shared localized text table. The indexes used here select command labels and status
	 * messages, and index 22 also serves as the offset label drawn in paint.
	 */
	String[] strings;
	
	// Commands
	public Command backCommand, scrollModeCommand, cursorModeCommand;
	/**
	 * These fields are public so the command listener (the midlet) can compare an incoming Command
	 * against them. The three "up" commands are created but only added by other code; resetView
	 * removes them.
	 */
	public Command arrowKeysModeCommand, typeTextCommand, keysCommand, refreshCommand;
	public Command ctrlUpCommand, altUpCommand, shiftUpCommand, ctrlDownCommand, altDownCommand;
	public Command shiftDownCommand, infoCommand, helpCommand, aboutCommand;

	// What the arrow keys do: 0=scroll the view, 1=move the cursor, 2=send arrow key events
	public int viewMode;

	// Screen position of the cursor and the pressed pointer buttons
	private int cursorX, cursorY, buttonMask=0;

	// Font line height in pixels
	public int lineHeight;

	// Does this device have pointer events? (and so an icon bar is shown)
	boolean hasPointerEvents = hasPointerEvents();
	// Tap action: 1=left click, 2=right click, 3=left double click,
	// 4=pan to the tapped point, 5=right double click; negated while the pointer is down
	int  pointerState; 
	/**
	 * iconBarImage is a strip whose top 24-pixel row holds the normal icons and whose next row
	 * holds the highlighted ones. Drawing it at y=-24 through a clip shows the highlighted icon.
	 * iconBarBuffer is the 192x24 composite that paint puts below the view.
	 */
	Image iconBarBuffer, iconBarImage;
	Graphics iconBarGraphics;

	// View size and whether the label is shown
	int viewWidth,  viewHeight, labelVisible;
	/**
	 * Off-screen copy of the visible window. Its Graphics stays translated by (-offsetX,
	 * -offsetY).
	 */
	Image mapImage;
	Graphics mapGraphics;

	// Center of the view and current map offsets in pixels
	int centerX, centerY;
	/**
	 * Top-left corner of the view in framebuffer coordinates. Every pointer event adds these
	 * offsets to the cursor position.
	 */
	int offsetX, offsetY;
	/**
	 * Set to null by resetView, so it must be assigned from outside before any key or pointer
	 * handler reaches a session call.
	 */
	VncSession session;
	/**
	 * 256-entry lookup from an 8-bit pixel value to 0xRRGGBB, filled in the constructor.
	 */
	int[] colorPalette;
	private Font font;

	/**
	 * Builds the commands, view geometry, palette and off-screen image, then calls resetView. That
	 * call has to come last because resetView translates mapGraphics and redraws the icon bar.
	 */
	public MapCanvas(innoDesktop midlet)
	{
		this.strings = StringTable.strings;
		// Create the "back" command button
        backCommand = new Command(strings[33], Command.BACK, 1);
        addCommand(backCommand);

		// Does the device have buttons instead of a pointer?
        if (!hasPointerEvents) {
			// Add command buttons
			scrollModeCommand = new Command(strings[37], Command.SCREEN, 4);
		    cursorModeCommand = new Command(strings[38], Command.SCREEN, 5);
			arrowKeysModeCommand = new Command(strings[39], Command.SCREEN, 6);
			addCommand(scrollModeCommand);
			addCommand(cursorModeCommand);
			addCommand(arrowKeysModeCommand);
			// Keypad devices use the full canvas height for the view. Touch devices subtract 24
			// pixels for the icon bar.
			viewHeight = getHeight();
		}
		else {
			// Initialize icon bar buffer image
			viewHeight = getHeight() - 24;
			// If the icon strip fails to load, the exception is swallowed and the icon bar fields
			// stay null.
			try {
				iconBarImage = Image.createImage("/images/iconbar.png");
				iconBarBuffer = Image.createImage(192, 24);
				iconBarGraphics = iconBarBuffer.getGraphics();
			}
			catch (IOException e) { }
		}

		// Add secondary command buttons
		typeTextCommand = new Command(strings[11], Command.SCREEN, 7);
		// Every command shares the midlet as listener. Command types and priorities only decide
		// where the device places them in its menus.
		keysCommand = new Command(strings[8], Command.SCREEN, 8);
		refreshCommand = new Command(strings[49], Command.SCREEN, 9);
		ctrlDownCommand = new Command(strings[40], Command.SCREEN, 10);
		ctrlUpCommand = new Command(strings[41], Command.SCREEN, 10);
		altDownCommand = new Command(strings[42], Command.SCREEN, 11);
		altUpCommand = new Command(strings[43], Command.SCREEN, 11);
		shiftDownCommand = new Command(strings[44], Command.SCREEN, 12);
		shiftUpCommand = new Command(strings[45], Command.SCREEN, 12);
		infoCommand = new Command(strings[14], Command.HELP, 13);
		helpCommand = new Command(strings[50], Command.HELP, 14);
		aboutCommand = new Command(strings[12], Command.HELP, 15);
		addCommand(typeTextCommand);
		addCommand(keysCommand);
		addCommand(refreshCommand);
		addCommand(ctrlDownCommand);
		addCommand(altDownCommand);
		addCommand(shiftDownCommand);
		addCommand(infoCommand);
		addCommand(helpCommand);
		addCommand(aboutCommand);
		setCommandListener(midlet);

		// Initialize map and screen areas
		viewWidth = getWidth();
		// The center is computed after viewHeight has the icon bar removed, so it is the center of
		// the map area, not of the whole canvas.
		centerX = viewWidth>>1;
		centerY = viewHeight>>1;

		// Initialize color palette
		this.colorPalette = new int[256];
		int i;

		// Each index is read as packed bits: bits 0-2 give red, bits 3-5 give green and bits 6-7
		// give blue. For example, 255 gives red 7*36=252, green 7*36=252 and blue 3*85=255, which
		// is 0xFCFCFF, while 0 gives black.
		for (i=255; i>=0; i--)
		{
			int iip = i;
			// Java evaluates the operands left to right, so the red term uses the unshifted value.
			// The compound shift then moves iip right by 3 for green, and iip>>3 takes the
			// remaining top two bits for blue.
			colorPalette[i] = ( ( ( iip & 0x00000007 ) * 36 ) << 16 )
				+ ( ( ( ( iip >>= 3 ) & 0x00000007 ) * 36 ) << 8 )
				+ ( ( iip >> 3 ) * 85 );
		}
		// The image matches the view exactly, so the view cannot show more than one window of the
		// framebuffer at a time.
		this.mapImage = Image.createImage(viewWidth, viewHeight);

		// Set graphics context font and mode
		mapGraphics = mapImage.getGraphics();
		font = mapGraphics.getFont();
		// Keeps the default face and style but forces the small size. lineHeight spaces the status
		// lines drawn later.
		font= Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL);
		mapGraphics.setFont(font);
		this.lineHeight = font.getHeight();
		
		// Reset offsets to home position
		resetView();
	}

	/**
	 * Returns to the home state: no session, offsets at the origin, cursor centered, no buttons
	 * held. The default arrow mode is scroll on touch devices and cursor move on keypad devices.
	 */
	final void resetView() {
		// Reset offsets to home position
		session = null;
		offsetX = 0; offsetY = 0;
		cursorX = centerX; cursorY = centerY;
		buttonMask=0;
		if (hasPointerEvents) {
			viewMode = 0;
			// Repaints the whole icon bar from the normal row, clearing any highlighted icon left
			// from before.
			iconBarGraphics.setClip(0, 0, 192, 24);
			iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
		else
			viewMode = 1;
		// Translating by the negative of the current translation puts the origin back at (0,0),
		// matching offsets of zero.
		mapGraphics.translate(0 - mapGraphics.getTranslateX(), 0 - mapGraphics.getTranslateY());
		// Puts back the "down" versions of the modifier commands so the menu offers pressing Ctrl,
		// Alt and Shift.
		removeCommand(ctrlUpCommand);
		removeCommand(altUpCommand);
		removeCommand(shiftUpCommand);
		addCommand(ctrlDownCommand);
		addCommand(altDownCommand);
		addCommand(shiftDownCommand);
		// Tap mode returns to plain left click, and the offset label is hidden until the next
		// scroll.
		pointerState = 1;
		labelVisible = 0;
	}

	/**
	 * Draws the view image, then the cursor, then the icon bar or mode marker, then the optional
	 * label, so each later item paints over the earlier ones.
	 */
	public void paint(Graphics g)
	{
		
		// Render the off-screen image and the cursor
		g.drawImage(mapImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		// The 3x3 cursor square is why cursor movement is clamped to width or height minus 3. The
		// red color also stays in effect for the mode marker.
		g.setColor(255, 0, 0);
		g.fillRect(cursorX, cursorY, 3, 3);

		// The icon bar sits directly under the view, at y = viewHeight.
		if (hasPointerEvents)
			g.drawImage(iconBarBuffer, 0, viewHeight, Graphics.TOP|Graphics.LEFT);
		else
		{	// Draw view mode indicator
			// A square marks scroll mode and a cross marks arrow-key mode. Cursor mode (1) draws
			// no marker.
			switch (viewMode) 
			{
				case 0:
					g.drawRect(centerX - 6, centerY - 6, 12, 12);
					break;
				case 2:
					g.drawLine(centerX - 8, centerY, centerX + 8, centerY);
					g.drawLine(centerX, centerY - 4, centerX, centerY + 4);
					break;
			}
		}

		// If there is an offset label, display it in top-right corner
		if (labelVisible != 0)
		{
			g.setFont(font);
			g.drawString(strings[22], viewWidth, 0, Graphics.TOP|Graphics.RIGHT);
		}
	}

	/**
	 * The arrow game actions act by viewMode: mode 0 scrolls a full view, mode 1 moves the cursor
	 * 2 pixels, mode 2 sends a key press to the session. Other keys are matched by raw key code:
	 * star and pound act as mouse buttons, 0 pans, 5 cycles the mode, and the other digits jump to
	 * nine preset positions.
	 */
	protected void keyPressed (int keyCode)
	{
		try
		{
			// Get the game action for the key pressed
			switch (getGameAction (keyCode))
			{

				case UP:
					if (viewMode == 0)
					{
						if (offsetY > 0)
						{
							// Undo the old translation, change the offset, then apply the new one.
							// Skipping the first step would stack translations. For example, with
							// viewHeight 200 and offsetY 150, the new offsetY is -50, which is
							// clamped to 0.
							mapGraphics.translate(offsetX, offsetY);
							offsetY -= viewHeight;
							if (offsetY < 0) offsetY = 0;
							mapGraphics.translate(-1 * offsetX, -1 * offsetY);
							// Asks for the whole new window, since the image still holds the old
							// content.
							session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
							labelVisible = 1;
							repaint();
						}
					}
					else if (viewMode == 1)
					{
						// The cursor moves 2 pixels per event and is clamped at 0. A position of 1
						// becomes -1 and is then set to 0.
						if (cursorY > 0)
						{
							cursorY -= 2;
							if (cursorY < 0) cursorY = 0;
						}
						repaint();
					}
					else if (viewMode == 2)
					{
						// Sends the press (1) of the code used for UP. keyReleased sends the
						// matching release (0).
						session.sendKeyEvent(65362, 1);
					}
					break;

				case LEFT:
					if (viewMode == 0)
					{
						if (offsetX > 0)
						{
							mapGraphics.translate(offsetX, offsetY);
							offsetX -= viewWidth;
							if (offsetX < 0) offsetX = 0;
							mapGraphics.translate(-1 * offsetX, -1 * offsetY);
							session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
							labelVisible = 1;
							repaint();
						}
					}
					else if (viewMode == 1)
					{
						if (cursorX > 0)
						{
							cursorX -= 2;
							if (cursorX < 0) cursorX = 0;
						}
						repaint();
					}
					else if (viewMode == 2)
					{
						session.sendKeyEvent(65361, 1);
					}
					break;

				case RIGHT:
					if (viewMode == 0)
					{
						// Scrolling right or down is limited by the framebuffer size held in the
						// session. The last step is clamped so the view's right edge meets the
						// framebuffer edge and does not pass it.
						if (offsetX + viewWidth < session.fbWidth)
						{
							mapGraphics.translate(offsetX, offsetY);
							offsetX += viewWidth;
							// For example, with fbWidth 640, viewWidth 176 and offsetX 352, the
							// step gives 528. 528+176 exceeds 640, so offsetX becomes 464.
							if (offsetX + viewWidth > session.fbWidth) offsetX = session.fbWidth - viewWidth;
							mapGraphics.translate(-1 * offsetX, -1 * offsetY);
							session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
							labelVisible = 1;
							repaint();
						}
					}
					else if (viewMode == 1)
					{
						// The limit is viewWidth-3 so the whole 3x3 cursor stays inside the view.
						if (cursorX < viewWidth - 3)
						{
							cursorX += 2;
							if (cursorX > viewWidth - 3) cursorX = viewWidth - 3;
						}
						repaint();
					}
					else if (viewMode == 2)
					{
						session.sendKeyEvent(65363, 1);
					}
					break;

				case DOWN:
					if (viewMode == 0)
					{
						if (offsetY + viewHeight < session.fbHeight)
						{
							mapGraphics.translate(offsetX, offsetY);
							offsetY += viewHeight;
							if (offsetY + viewHeight > session.fbHeight) offsetY = session.fbHeight - viewHeight;
							mapGraphics.translate(-1 * offsetX, -1 * offsetY);
							session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
							labelVisible = 1;
							repaint();
						}
					}
					else if (viewMode == 1)
					{
						if (cursorY < viewHeight - 3)
						{
							cursorY += 2;
							if (cursorY > viewHeight - 3) cursorY = viewHeight - 3;
						}
						repaint();
					}
					else if (viewMode == 2)
					{
						session.sendKeyEvent(65364, 1);
					}
					break;

				default:
					switch (keyCode)
					{
						case KEY_POUND:
							// buttonMask holds the pressed buttons (1 left, 4 right), so both can be
							// held at once; keyReleased clears only its own bit.
							buttonMask |= 4; // right button
							session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
							break;

						case KEY_STAR:
							buttonMask |= 1; // left button
							session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
							break;

						// Key 0 pans so that the cursor point becomes the view's top-left corner.
						// It shows the label as the other scrolls do.
						case KEY_NUM0:
							panByCursor();
							labelVisible = 1;
							repaint();
							break;

						case KEY_NUM1:
							if (viewMode == 0)
							{
								// Only acts when the offset would change, which avoids a needless
								// update request.
								if (offsetX != 0 || offsetY != 0)
								{
									offsetX = 0; offsetY = 0;
									mapGraphics.translate(0 - mapGraphics.getTranslateX(), 0 - mapGraphics.getTranslateY());
									session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
									labelVisible = 1;
									repaint();
								}
							}
							else if (viewMode == 1)
							{
								cursorX = viewWidth / 6;
								cursorY = viewHeight / 6;
								repaint();
							}
							break;

						case KEY_NUM2:
							if (viewMode == 0)
							{
								// The digit keys 1-9 map like a keypad to the left, middle and
								// right of the framebuffer horizontally and the top, middle and
								// bottom vertically. For example, fbWidth 640 and viewWidth 176
								// give a centered offsetX of (640-176)>>1 = 232.
								if (offsetX != (session.fbWidth - viewWidth)>>1 || offsetY != 0)
								{
									offsetX = (session.fbWidth - viewWidth)>>1; offsetY = 0;
									// Sets the translation straight to (-offsetX, -offsetY) by
									// cancelling whatever translation is current, instead of
									// undoing the old offset step by step.
									mapGraphics.translate(0 - mapGraphics.getTranslateX() - offsetX, 0 - mapGraphics.getTranslateY() - offsetY);
									session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
									labelVisible = 1;
									repaint();
								}
							}
							else if (viewMode == 1)
							{
								cursorX = centerX;
								cursorY = viewHeight / 6;
								repaint();
							}
							break;

						case KEY_NUM3:
							if (viewMode == 0)
							{
								if (offsetX != session.fbWidth - viewWidth || offsetY != 0)
								{
									offsetX = session.fbWidth - viewWidth; offsetY = 0;
									mapGraphics.translate(0 - mapGraphics.getTranslateX() - offsetX, 0 - mapGraphics.getTranslateY() - offsetY);
									session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
									labelVisible = 1;
									repaint();
								}
							}
							else if (viewMode == 1)
							{
								cursorX = viewWidth * 5 / 6;
								cursorY = viewHeight / 6;
								repaint();
							}
							break;

						case KEY_NUM4:
							if (viewMode == 0)
							{
								if (offsetX != 0 || offsetY != (session.fbHeight - viewHeight)>>1)
								{
									offsetX = 0; offsetY = (session.fbHeight - viewHeight)>>1;
									mapGraphics.translate(0 - mapGraphics.getTranslateX() - offsetX, 0 - mapGraphics.getTranslateY() - offsetY);
									session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
									labelVisible = 1;
									repaint();
								}
							}
							else if (viewMode == 1)
							{
								cursorX = viewWidth / 6;
								cursorY = centerY;
								repaint();
							}
							break;

						case KEY_NUM5:
							// Adding 2 modulo 3 cycles the modes as 0, 2, 1, 0: scroll, then arrow
							// keys, then cursor.
							viewMode += 2;
							viewMode %= 3;
							repaint();
							break;

						case KEY_NUM6:
							if (viewMode == 0)
							{
								if (offsetX != session.fbWidth - viewWidth || offsetY != (session.fbHeight - viewHeight)>>1)
								{
									offsetX = session.fbWidth - viewWidth;
									offsetY = (session.fbHeight - viewHeight)>>1;
									mapGraphics.translate(0 - mapGraphics.getTranslateX() - offsetX, 0 - mapGraphics.getTranslateY() - offsetY);
									session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
									labelVisible = 1;
									repaint();
								}
							}
							else if (viewMode == 1)
							{
								cursorX = viewWidth * 5 / 6;
								cursorY = centerY;
								repaint();
							}
							break;

						case KEY_NUM7:
							if (viewMode == 0)
							{
								if (offsetX != 0 || offsetY != session.fbHeight - viewHeight)
								{
									offsetX = 0; offsetY = session.fbHeight - viewHeight;
									mapGraphics.translate(0 - mapGraphics.getTranslateX() - offsetX, 0 - mapGraphics.getTranslateY() - offsetY);
									session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
									labelVisible = 1;
									repaint();
								}
							}
							else if (viewMode == 1)
							{
								cursorX = viewWidth / 6;
								cursorY = viewHeight * 5 / 6;
								repaint();
							}
							break;

						case KEY_NUM8:
							if (viewMode == 0)
							{
								if (offsetX != (session.fbWidth - viewWidth)>>1 || offsetY != session.fbHeight - viewHeight)
								{
									offsetX = (session.fbWidth - viewWidth)>>1;
									offsetY = session.fbHeight - viewHeight;
									mapGraphics.translate(0 - mapGraphics.getTranslateX() - offsetX, 0 - mapGraphics.getTranslateY() - offsetY);
									session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
									labelVisible = 1;
									repaint();
								}
							}
							else if (viewMode == 1)
							{
								cursorX = centerX;
								cursorY = viewHeight * 5 / 6;
								repaint();
							}
							break;

						case KEY_NUM9:
							if (viewMode == 0)
							{
								if (offsetX != session.fbWidth - viewWidth || offsetY != session.fbHeight - viewHeight)
								{
									offsetX = session.fbWidth - viewWidth;
									offsetY = session.fbHeight - viewHeight;
									mapGraphics.translate(0 - mapGraphics.getTranslateX() - offsetX, 0 - mapGraphics.getTranslateY() - offsetY);
									session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
									labelVisible = 1;
									repaint();
								}
							}
							else if (viewMode == 1)
							{
								cursorX = viewWidth * 5 / 6;
								cursorY = viewHeight * 5 / 6;
								repaint();
							}
							break;

					}
			}
		}
		catch (Exception e)
		{
			// Any failure, including from the session calls, goes to session.onError instead of
			// leaving the key handler.
			session.onError(e);
		}
	}

	/**
	 * Sends releases only for the events keyPressed sends as presses: arrow key codes in mode 2,
	 * and the star or pound button bits, clearing the bit and resending the mask.
	 */
	protected void keyReleased (int keyCode)
	{
		try
		{
			// Get the game action for the key released
			switch (getGameAction (keyCode))
			{

				case UP:
					if (viewMode == 2)
					{
						session.sendKeyEvent(65362, 0);
					}
					break;

				case LEFT:
					if (viewMode == 2)
					{
						session.sendKeyEvent(65361, 0);
					}
					break;

				case RIGHT:
					if (viewMode == 2)
					{
						session.sendKeyEvent(65363, 0);
					}
					break;

				case DOWN:
					if (viewMode == 2)
					{
						session.sendKeyEvent(65364, 0);
					}
					break;

				default:
					switch (keyCode)
					{
						case KEY_POUND:
							buttonMask &= ~4; // right button
							session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
							break;

						case KEY_STAR:
							buttonMask &= ~1; // left button
							session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
							break;
					}
			}
		}
		catch (Exception e)
		{
			session.onError(e);
		}
	}

	/**
	 * Auto-repeat reuses the press handling, so a held arrow keeps scrolling or moving the cursor.
	 * In mode 2 it sends more presses with no releases in between.
	 */
	protected void keyRepeated (int keyCode)
	{
		keyPressed(keyCode);
	}

	/**
	 * The icon bar is eight 24-pixel cells across x 0-192 below the view: right button, double
	 * click, pan, arrow mode, north, south, west, east. The first three cells change pointerState:
	 * 1 left click, 2 right click, 3 double click, 5 right double click, 4 pan. Taps in the view
	 * act on that state. A tap below the view beyond x 192 does nothing.
	 */
	protected void pointerPressed(int x, int y)
	{
		try 
		{
			// A tap exactly at y = viewHeight counts as the view area, not the bar.
			if (x <= 24 && y > viewHeight) // Right button icon
			{
				// A negative state means an earlier tap in the view was never released there.
				// Releasing it at the stored cursor point first makes the state positive again
				// before it is changed.
				if (pointerState < 0)
					this.pointerReleased(cursorX, cursorY);
				// The right-button icon toggles the right flag: 1 and 2 swap, 3 and 5 swap, and
				// pan (4) becomes right click with the pan icon reset.
				if (pointerState==2)
				{
					iconBarGraphics.setClip(0, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=1;
				}
				else if (pointerState==1)
				{
					iconBarGraphics.setClip(0, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
					pointerState=2;
				}
				else if (pointerState==3)
				{
					iconBarGraphics.setClip(0, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
					pointerState=5;
				}
				else if (pointerState==4)
				{
					iconBarGraphics.setClip(0, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
					iconBarGraphics.setClip(48, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=2;
				}
				else if (pointerState==5)
				{
					iconBarGraphics.setClip(0, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=3;
				}
			}
			else if (x > 24 && x <= 48 && y > viewHeight) // Double click icon
			{
				if (pointerState < 0)
					this.pointerReleased(cursorX, cursorY);
				// The double-click icon toggles the double flag: 1 and 3 swap, 2 and 5 swap, and
				// pan becomes left double click.
				if (pointerState==4)
				{
					iconBarGraphics.setClip(24, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
					iconBarGraphics.setClip(48, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=3;
				}
				else if (pointerState==1)
				{
					iconBarGraphics.setClip(24, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
					pointerState=3;
				}
				else if (pointerState==2)
				{
					iconBarGraphics.setClip(24, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
					pointerState=5;
				}
				else if (pointerState==3)
				{
					iconBarGraphics.setClip(24, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=1;
				}
				else if (pointerState==5)
				{
					iconBarGraphics.setClip(24, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=2;
				}
			}
			else if (x > 48 && x <= 72 && y > viewHeight) // Pan icon
			{
				if (pointerState < 0)
					this.pointerReleased(cursorX, cursorY);
				// The pan icon switches to pan (4) from any other state, clearing the other icons,
				// and switches from pan back to left click.
				if (pointerState==1)
				{
					iconBarGraphics.setClip(48, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
					pointerState=4;
				}
				else if (pointerState==2)
				{
					iconBarGraphics.setClip(48, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
					iconBarGraphics.setClip(0, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=4;
				}
				else if (pointerState==3)
				{
					iconBarGraphics.setClip(48, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
					iconBarGraphics.setClip(24, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=4;
				}
				else if (pointerState==4)
				{
					iconBarGraphics.setClip(48, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=1;
				}
				else if (pointerState==5)
				{
					iconBarGraphics.setClip(48, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
					iconBarGraphics.setClip(0, 0, 48, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=4;
				}
			}
			else if (x > 72 && x <= 96 && y > viewHeight) // Arrow key mode icon
			{
				// Switches the arrow icons between scrolling and sending key events. From cursor
				// mode (1) it also goes to scrolling.
				if (viewMode == 0)	// Scrolling
				{	// Highlight, arrows now send key events
					iconBarGraphics.setClip(72, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
					viewMode = 2;
				}
				else // Key events
				{
					iconBarGraphics.setClip(72, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					viewMode = 0;
				}
			}
			else if (x > 96 && x <= 120 && y > viewHeight) // North
			{
				// The icon is highlighted and forced onto the screen before the work runs, then
				// restored afterwards, so it flashes while the request is made.
				iconBarGraphics.setClip(96, 0, 24, 24);
				iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
				repaint();
				serviceRepaints();
				if (viewMode == 0) // Scrolling
				{	// Pan up
					if (offsetY > 0)
					{
						mapGraphics.translate(offsetX, offsetY);
						offsetY -= viewHeight;
						if (offsetY < 0) offsetY = 0;
						mapGraphics.translate(-1 * offsetX, -1 * offsetY);
						session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
					}
				}
				else // Key events
				{
					// In key mode a tap sends a press and an immediate release.
					session.sendKeyEvent(65362, 1);
					session.sendKeyEvent(65362, 0);
				}
				iconBarGraphics.setClip(96, 0, 24, 24);
				iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
			else if (x > 120 && x <= 144 && y > viewHeight) // South
			{
				iconBarGraphics.setClip(120, 0, 24, 24);
				iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
				repaint();
				serviceRepaints();
				if (viewMode == 0) // Scrolling
				{	// Pan down
					if (offsetY + viewHeight < session.fbHeight)
					{
						mapGraphics.translate(offsetX, offsetY);
						offsetY += viewHeight;
						if (offsetY + viewHeight > session.fbHeight) offsetY = session.fbHeight - viewHeight;
						mapGraphics.translate(-1 * offsetX, -1 * offsetY);
						session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
					}
				}
				else  // Key events
				{
					session.sendKeyEvent(65364, 1);
					session.sendKeyEvent(65364, 0);
				}
				iconBarGraphics.setClip(120, 0, 24, 24);
				iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
			else if (x > 144 && x <= 168 && y > viewHeight) // West
			{
				iconBarGraphics.setClip(144, 0, 24, 24);
				iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
				repaint();
				serviceRepaints();
				if (viewMode == 0) // Scrolling
				{	// Pan left
					if (offsetX > 0)
					{
						mapGraphics.translate(offsetX, offsetY);
						offsetX -= viewWidth;
						if (offsetX < 0) offsetX = 0;
						mapGraphics.translate(-1 * offsetX, -1 * offsetY);
						session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
					}
				}
				else  // Key events
				{
					session.sendKeyEvent(65361, 1);
					session.sendKeyEvent(65361, 0);
				}
				iconBarGraphics.setClip(144, 0, 24, 24);
				iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
			else if (x > 168 && x <= 192 && y > viewHeight) // East
			{
				iconBarGraphics.setClip(168, 0, 24, 24);
				iconBarGraphics.drawImage(iconBarImage, 0, -24, Graphics.TOP|Graphics.LEFT);
				repaint();
				serviceRepaints();
				if (viewMode == 0) // Scrolling
				{	// Pan right
					if (offsetX + viewWidth < session.fbWidth)
					{
						mapGraphics.translate(offsetX, offsetY);
						offsetX += viewWidth;
						if (offsetX + viewWidth > session.fbWidth) offsetX = session.fbWidth - viewWidth;
						mapGraphics.translate(-1 * offsetX, -1 * offsetY);
						session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
					}
				}
				else  // Key events
				{
					session.sendKeyEvent(65363, 1);
					session.sendKeyEvent(65363, 0);
				}
				iconBarGraphics.setClip(168, 0, 24, 24);
				iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
			else if (y <= viewHeight)
			{
				// Store and highlight selected point.
				cursorX = x; cursorY = y;
				// The tap point becomes the cursor, and the current tap mode decides which pointer
				// events go to the session at framebuffer coordinates.
				switch (pointerState)
				{
				case 1: // Left click, released in pointerReleased
					// Only the press is sent here. The negative state tells pointerReleased to
					// send the release, so a drag of the finger releases at the lift point.
					buttonMask = 1;
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					pointerState=-1;
					break;
				// Right click lasts for one tap. Its icon is reset now, and the release sets the
				// state back to 1.
				case 2: // Right click, released in pointerReleased
					buttonMask = 4;
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					iconBarGraphics.setClip(0, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=-2;
					break;
				// A double click is sent all at once as press, release, press, release. The
				// release handler then has nothing left to send.
				case 3: // Left double click
					buttonMask = 1;
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, 0);
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					buttonMask = 0;
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					iconBarGraphics.setClip(24, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=-3;
					break;
				// Panning moves the view, not the cursor. The tapped point becomes the new
				// top-left corner.
				case 4: // Pan to the tapped point
					panByCursor();
					iconBarGraphics.setClip(48, 0, 24, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					pointerState=-4;
					break;
				// Both the right-button and double-click icons are cleared with one 48-pixel clip.
				case 5: // Right double click
					buttonMask = 4;
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, 0);
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					buttonMask = 0;
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					pointerState=-5;
					iconBarGraphics.setClip(0, 0, 48, 24);
					iconBarGraphics.drawImage(iconBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);
					break;
				}
			}
		}
		catch (Exception e)
		{
			session.onError(e);
		}
		// Runs even after an error, so icon changes are always shown.
		repaint();
		serviceRepaints();
	}

	protected void pointerDragged(int x, int y) { } // dragging is ignored

	/**
	 * Completes the tap started in pointerPressed, then returns to left click, so every special
	 * tap mode lasts for one tap. A release below the view is ignored and leaves the state
	 * negative.
	 */
	protected void pointerReleased(int x, int y)
	{
		try
		{
			// The cursor follows the lift point, so any release event goes where the finger left
			// the screen.
			if (y <= viewHeight)
			{
				// Store and highlight selected point.
				cursorX = x; cursorY = y;
				switch (pointerState)
				{
				// Resends the held button at the new point, then sends mask 0 for the release.
				case -1: // release the button pressed in pointerPressed
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					buttonMask = 0;
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					pointerState=1;
					break;
				case -2: // release the button pressed in pointerPressed
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					buttonMask = 0;
					session.sendPointerEvent(offsetX + cursorX, offsetY + cursorY, buttonMask);
					pointerState=1;
					break;
				// Press already sent the whole action, so release only resets the mode.
				case -3: // action already completed on press
					pointerState=1;
					break;
				case -4: // action already completed on press
					pointerState=1;
					break;
				case -5: // action already completed on press
					pointerState=1;
					break;
				}
			}
		}
		catch (Exception e)
		{
			session.onError(e);
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Adds the cursor position to the offsets and clamps only against the framebuffer's right and
	 * bottom edges. The cursor is never negative, so the offsets only grow here. For example,
	 * offset (0,0) and cursor (50,80) give (50,80).
	 */
	private void panByCursor() throws Exception
	{
		// The same undo-then-apply translation sequence as the arrow scrolls.
		mapGraphics.translate(offsetX, offsetY);
		offsetX += cursorX;
		offsetY += cursorY;
		if (offsetX + viewWidth > session.fbWidth) offsetX = session.fbWidth - viewWidth;
		if (offsetY + viewHeight > session.fbHeight) offsetY = session.fbHeight - viewHeight;
		mapGraphics.translate(-1 * offsetX, -1 * offsetY);
		session.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, 0);
	}

	public void showStatusLine()
	{
		// Clear the view and draw the first message line
		mapGraphics.setColor(255, 255, 255);
		mapGraphics.fillRect(0, 0, viewWidth, viewHeight);
		mapGraphics.setColor(0, 0, 0);
		mapGraphics.drawString(strings[19], 0, 0, Graphics.TOP|Graphics.LEFT);
		repaint(); serviceRepaints();
	}
	
	/**
	 * Draws at one line down. It overwrites no background, so it expects showStatusLine to have
	 * cleared the view first.
	 */
	public void drawSecondLine()
	{
		mapGraphics.drawString(strings[20], 0, lineHeight, Graphics.TOP|Graphics.LEFT);
		repaint(); serviceRepaints();
	}

	/**
	 * Lines three and four go at 2 and 3 times lineHeight. Each status call forces an immediate
	 * repaint so the text shows while work continues.
	 */
	public void drawStatusLines()
	{
		mapGraphics.drawString(strings[21], 0, lineHeight<<1, Graphics.TOP|Graphics.LEFT);
		mapGraphics.drawString(strings[22], 0, lineHeight*3, Graphics.TOP|Graphics.LEFT);
		repaint(); serviceRepaints();
}

}
