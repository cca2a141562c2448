/*
 * Runs the application: it builds the login form, the desktop canvas and a list of special keys,
 * and routes every command through commandAction. The first startApp shows a splash alert that
 * leads to the login form. Confirming the form validates it, switches to the canvas and starts a
 * VncSession on its own thread. Later canvas commands change the view mode, send key press and
 * release pairs through the session, or show cached alerts. The key list and text box both return
 * to the canvas when done. Errors raised while talking to the session are passed to
 * session.onError.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class innoDesktop extends MIDlet implements CommandListener
{
	StringTable strings = new StringTable();
	/**
	 * Static copy of the string table, read by index throughout; for example labels[10] is the OK
	 * label whose text both the key list and the text box compare against.
	 */
	static  String[] labels;
	
	public LoginForm   loginForm;
	public MapCanvas   desktopCanvas;
	public VncSession  session;
	public Display     display;
	public List        keyList;
	public TextBox     textBox;

	public Alert       splashAlert;
	public Alert       infoAlert;
	public Alert       helpAlert;

	int[] encodings;
	
	Thread workerThread;
	
	public innoDesktop()
	{
	  labels     = StringTable.strings;
	  
	  loginForm     = new LoginForm(this);
	  desktopCanvas = new MapCanvas(this);

	  encodings = new int[3];
	  
	  encodings[0] = 1;
	  encodings[1] = 5;
	  encodings[2] = 0;
	  
	  // The order of this array fixes the selection indexes handled in the keyList branch of
	  // commandAction, so reordering it requires changing the switch too.
	  String[] keys = {
		"CTRL+ALT+DEL",
		"DELETE",
		"ENTER",
		"HOME",
		"END",
		"PAGE UP",
		"PAGE DOWN",
		"BACKSPACE",
		"TAB",
		"ESCAPE",
		"INSERT",
		"F1",
		"F2",
		"F3",
		"F4",		
		"F5",
		"F6",
		"F7",
		"F8",
		"F9",
		"F10",
		"F11",
		"F12"
	  };
	  
	  // IMPLICIT makes a plain select deliver List.SELECT_COMMAND, which the keyList branch
	  // accepts alongside the OK command.
	  keyList = new List(labels[8], Choice.IMPLICIT, keys, null);
	  keyList.addCommand(new Command(labels[10], Command.OK, 1));
	  keyList.addCommand(new Command(labels[9], Command.CANCEL, 1));
	  keyList.setCommandListener(this);
	} 
		
	public void startApp()
	{
	   // display stays null only until the first start, so resuming after pauseApp does not show
	   // the splash again.
	   if(display==null) showSplash();
	}
	
	private void showSplash()
	{
	  display = Display.getDisplay(this);
	  Image splashImage = null;
	  try{splashImage=Image.createImage("/images/logo.png");}
	  catch (IOException e){}
	  splashAlert = new Alert(labels[0],
			  labels[1]+"\n"+labels[61]+"\n"+labels[34],
			  splashImage,
			  AlertType.INFO);
	  splashAlert.setTimeout(Alert.FOREVER);
	  // The alert waits for the user to dismiss it, then the login form becomes current.
	  display.setCurrent(splashAlert, loginForm);
	}
	
	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{ 
	} 
  
	public void exitApp()
	{
	  destroyApp(false);
	  notifyDestroyed();
	}
			
	// key codes are X11 keysyms; the second argument is 1 for press, 0 for release
	public void commandAction(Command command, Displayable displayable)
	{
	    if(command==loginForm.confirmCommand)
	    {		
		try{
			// submit throws with a message when host or password is empty; that message becomes
			// the alert text and the method returns before any thread is started.
			loginForm.submit();
			display.setCurrent(desktopCanvas);
			session           = new VncSession(loginForm.savedHost, loginForm.savedDisplay, this);
		}
		catch(Exception e)
		{
			Alert alert = new Alert(labels[24], e.getMessage(), null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, loginForm);
			return;
		}			
		// The session runs on its own thread, and the canvas receives its reference only after the
		// thread has started.
		workerThread        = new Thread(session);
		workerThread.start();
		desktopCanvas.session  = session;
	    }
	    else if(command==loginForm.exitCommand)
	    {
		exitApp();
	    }
	    else if(command==desktopCanvas.backCommand)
	    {
		// Returning to login resets the canvas view, sets the session state to 0 and closes the
		// session before showing the form again.
		desktopCanvas.resetView();
		session.state = 0;
		session.close();
		display.setCurrent(loginForm);
	    }
	    else if(command==desktopCanvas.scrollModeCommand)
	    {
		// viewMode 0, 1 and 2 are set by the scroll, cursor and arrow-keys commands respectively;
		// repaint makes the canvas redraw in the new mode.
		desktopCanvas.viewMode = 0;
		desktopCanvas.repaint();
	    }
	    else if(command==desktopCanvas.cursorModeCommand)
	    {
		desktopCanvas.viewMode = 1;
		desktopCanvas.repaint();
	    }
	    else if(command==desktopCanvas.arrowKeysModeCommand)
	    {
		desktopCanvas.viewMode = 2;
		desktopCanvas.repaint();
	    }
	    else if(command==desktopCanvas.typeTextCommand)
	    {
		textBox = new TextBox(labels[11], "", 100, TextField.ANY);
		textBox.addCommand(new Command(labels[10], Command.OK, 1));
		textBox.addCommand(new Command(labels[9], Command.CANCEL, 1));
		textBox.setCommandListener(this);
		display.setCurrent(textBox);
	    }
	    else if(command==desktopCanvas.keysCommand)
	    {
		display.setCurrent(keyList);
	    }
	    else if(command==desktopCanvas.refreshCommand)
	    {
		try
		{
		 // Asks the session to update the area currently shown, using the canvas offset and view
		 // size; serviceRepaints then forces the pending paint to run before returning.
		 session.requestUpdate(desktopCanvas.offsetX, desktopCanvas.offsetY, desktopCanvas.viewWidth, desktopCanvas.viewHeight, 0);
		 desktopCanvas.labelVisible = 1;
		 desktopCanvas.repaint();
		 desktopCanvas.serviceRepaints();
		}
		catch(Exception e) {session.onError(e);}
	    }
	    else if(command==desktopCanvas.ctrlDownCommand)
	    {
		try
		{
		 // Presses keysym 65507 and swaps this command for ctrlUpCommand, which sends the matching
		 // release. Only one command of each pair is on the canvas, so the key stays held between
		 // them. The 65513 and 65505 pairs below follow the same pattern.
		 session.sendKeyEvent(65507, 1);
		 desktopCanvas.addCommand(desktopCanvas.ctrlUpCommand);
                 desktopCanvas.removeCommand(desktopCanvas.ctrlDownCommand);
		}
		catch(Exception e) {session.onError(e);}
	    }
	    else if(command==desktopCanvas.ctrlUpCommand)
	    {
		try
		{
		 session.sendKeyEvent(65507, 0);
		 desktopCanvas.addCommand(desktopCanvas.ctrlDownCommand);
                 desktopCanvas.removeCommand(desktopCanvas.ctrlUpCommand);
		}
		catch(Exception e) {session.onError(e);}
	    }
	    else if(command==desktopCanvas.altDownCommand)
	    {
		try
		{
		 session.sendKeyEvent(65513, 1);
		 desktopCanvas.addCommand(desktopCanvas.altUpCommand);
                 desktopCanvas.removeCommand(desktopCanvas.altDownCommand);
		}
		catch(Exception e) {session.onError(e);}
	    }
	    else if(command==desktopCanvas.altUpCommand)
	    {
		try
		{
		 session.sendKeyEvent(65513, 0);
		 desktopCanvas.addCommand(desktopCanvas.altDownCommand);
                 desktopCanvas.removeCommand(desktopCanvas.altUpCommand);
		}
		catch(Exception e) {session.onError(e);}
	    }
	    else if(command==desktopCanvas.shiftDownCommand)
	    {
		try
		{
		 session.sendKeyEvent(65505, 1);
		 desktopCanvas.addCommand(desktopCanvas.shiftUpCommand);
                 desktopCanvas.removeCommand(desktopCanvas.shiftDownCommand);
		}
		catch(Exception e) {session.onError(e);}
            }
	    else if(command==desktopCanvas.shiftUpCommand)
	    {
		try
		{
		 session.sendKeyEvent(65505, 0);
		 desktopCanvas.addCommand(desktopCanvas.shiftDownCommand);
                 desktopCanvas.removeCommand(desktopCanvas.shiftUpCommand);
		}
		catch(Exception e) {session.onError(e);}
	    }
	    else if(command==desktopCanvas.helpCommand)
	    {
		// Built on first use only; devices with pointer events get the image version, others get
		// the text in labels[51].
		if(helpAlert==null)
		{
		 if(desktopCanvas.hasPointerEvents)
		 {
		  Image helpImage = null;
		  try{helpImage=Image.createImage("/images/help.png");}
		  catch (IOException e){}
		  helpAlert = new Alert(labels[50],
			  null,
			  helpImage,
			  AlertType.INFO);
		 }
		 else
		   helpAlert = new Alert(labels[50], labels[51], null, AlertType.INFO);
		 helpAlert.setTimeout(Alert.FOREVER);
		}
	        display.setCurrent(helpAlert, desktopCanvas);	    
	    }
            else if(command==desktopCanvas.aboutCommand)
            {
		display.setCurrent(splashAlert, desktopCanvas);
	    }
	    else if(command==desktopCanvas.infoCommand)
	    {
		// The info text is captured once, so later visits show the canvas size, desktop name and
		// framebuffer size as they were at the first request.
		if(infoAlert==null)
		{
		 StringBuffer buf = new StringBuffer(labels[15]);
		 synchronized(buf)
		 {
		  buf.append(desktopCanvas.getWidth());
		  buf.append("*");
		  buf.append(desktopCanvas.getHeight());
		  buf.append("\n");
		  buf.append(labels[17]);
		  buf.append(session.desktopName);
		  buf.append("\n");
		  buf.append(labels[18]);
		  buf.append(session.fbWidth);
		  buf.append("*");
		  buf.append(session.fbHeight);
		  buf.append("\n");
		 }
		 infoAlert = new Alert(labels[14], buf.toString(), null, AlertType.INFO);
		 infoAlert.setTimeout(Alert.FOREVER);
		}
		display.setCurrent(infoAlert, desktopCanvas);
	    }
	    else if(displayable==keyList)
	    {
	     try
	     {
		 // Cancel falls through to the setCurrent below without sending anything.
		 if(command.getLabel()==labels[10]||command==List.SELECT_COMMAND)
		 {
	          int selection = keyList.getSelectedIndex();
		  switch(selection)
		  {
		  // All three keys are pressed first, then all are released, so the remote side sees them
		  // held together.
		  case 0:	
		    session.sendKeyEvent(65507, 1);
		    session.sendKeyEvent(65513, 1);
		    session.sendKeyEvent(65535, 1);
		    session.sendKeyEvent(65507, 0);
		    session.sendKeyEvent(65513, 0);
		    session.sendKeyEvent(65535, 0);
		    break;
	          case 1:
		    session.sendKeyEvent(65535, 1);
		    session.sendKeyEvent(65535, 0);
		    break;
		  case 2:
		    session.sendKeyEvent(65293, 1);
		    session.sendKeyEvent(65293, 0);	    
		    break;
		  case 3:
		    session.sendKeyEvent(65360, 1);
		    session.sendKeyEvent(65360, 0);	    
		    break;
		  case 4:
		    session.sendKeyEvent(65367, 1);
		    session.sendKeyEvent(65367, 0);	    
		    break;
		  case 5:
		    session.sendKeyEvent(65365, 1);
		    session.sendKeyEvent(65365, 0);	    
		    break;
		  case 6:
		    session.sendKeyEvent(65366, 1);
		    session.sendKeyEvent(65366, 0);	    
		    break;
		  case 7:
		    session.sendKeyEvent(65288, 1);
		    session.sendKeyEvent(65288, 0);	    
		    break;
		  case 8:
		    session.sendKeyEvent(65289, 1);
		    session.sendKeyEvent(65289, 0);	    
		    break;
		  case 9:
		    session.sendKeyEvent(65307, 1);
		    session.sendKeyEvent(65307, 0);	    
		    break;
		  case 10:
		    session.sendKeyEvent(65379, 1);
		    session.sendKeyEvent(65379, 0);	    
		    break;
		  case 11:
		  case 12:
		  case 13:
		  case 14:
		  case 15:
		  case 16:
		  case 17:
		  case 18:
		  case 19:
		  case 20:
		  case 21:
		  case 22:
		    // The twelve function keys use consecutive keysyms: selection 11 (F1) sends 65470, and
		    // selection 22 (F12) sends 65470+22-11 = 65481.
		    session.sendKeyEvent(65470+selection-11, 1);
		    session.sendKeyEvent(65470+selection-11, 0);
		    break;
		  }		  
		 }
		 display.setCurrent(desktopCanvas);
	     }
	     catch(Exception e) {session.onError(e);}
	    }
	    else if(displayable==textBox)
	    {
	     try
	     {
		if(command.getLabel()==labels[10])
		{
		 byte[] bytes;
		 // Falls back to the platform default encoding if ISO8859_1 is not supported on the
		 // device.
		 try{bytes = textBox.getString().getBytes("ISO8859_1");}
		 catch(Exception e) {bytes = textBox.getString().getBytes();}
		 for(int i=0;i<bytes.length;i++)
		 {
		    // Masking turns Java's signed bytes into 0 to 255; for example the byte -23 is sent as
		    // 233. Each byte gets a press then a release.
		    session.sendKeyEvent(bytes[i] & 0xFF, 1);
		    session.sendKeyEvent(bytes[i] & 0xFF, 0);
		 }
		}
		// Reached after OK or Cancel, so the text box is always left for the canvas.
		display.setCurrent(desktopCanvas);
	     }
	     catch(Exception e) {session.onError(e);}
	    }
	}
}
