import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class VncSession implements Runnable, ErrorListener
{
String[] messages = StringTable.strings;

String host;
String display;

int state = -1;
StreamConnection socket;
ProxyTunnel proxy;

InputStream in;
OutputStream out;

DesCipher cipher; // Instance of the VNC password encipherer

innoDesktop desktop; // Reference to the application class

int majorVersion; // Protocol major version
int minorVersion; // Protocol minor version
String errorMessage; // Reason sent by the server when the connection fails

String desktopName; // Server desktop name
int fbWidth, fbHeight; // Framebuffer dimensions
int bitsPerPixel; // Framebuffer pixel parameters
int depth;
boolean bigEndian;
boolean trueColour;
int redMax, greenMax, blueMax;
int redShift, greenShift, blueShift;

int rectCount; // Update rectangle parameters
int rectX, rectY, rectWidth, rectHeight;
int encoding;
int srcX, srcY; // CopyRect source point

VncSession(String host, String display, innoDesktop desktop) throws IOException 
{
   this.host=host;
   this.display=display;
   this.desktop = desktop;
}

void close() 
{
	try { // Safe disconnect - ignore any further errors
	      if (desktop.loginForm.savedProxy ==0) 
	      {	          
	          if (in != null) 	in.close();
	          if (out != null) 	out.close();
	          if (socket != null) 	socket.close();
	          
	      } 
	      else
	      {
	            if (proxy != null) 	proxy.stop();
	      }
	} 
	catch (Exception e) { 
		e.printStackTrace(); 
	}
	
}

public void run() 
{ // VNC worker thread
        MapCanvas canvas = desktop.desktopCanvas;
  
        try {     
			canvas.showStatusLine();
			  
			connect(); // Connect to server and authenticate
			   
			canvas.drawSecondLine();
			 
			setupDisplay(); // Exchange parameters
			       
            canvas.drawStatusLines();
            // Start translating messages from the server
            processMessages();
		
			
          } 
        catch (Exception e) {
          if (state != 0) onError(e);
        }
}




final void connect() throws Exception 
{ // Connect to VNC Server
        if(desktop.loginForm.savedProxy==0) 
        {
           StringBuffer addrBuf = new StringBuffer("socket://");
       
           synchronized (addrBuf) {
              addrBuf.append(host); addrBuf.append(":"); 
		      addrBuf.append(Integer.parseInt(display) + 5900);
              socket = (StreamConnection)Connector.open(addrBuf.toString());
           }
            in = socket.openInputStream();
            out = socket.openOutputStream();
        } 
        else 
        {
           proxy = new ProxyTunnel(host, Integer.toString(Integer.parseInt(display)+5900), this);
           in = proxy.input;
           out = proxy.output;
        }
        readProtocolVersion(); // Negotiate the protocol version 
     	writeProtocolVersion();
		
        switch (readSecurityType()) 
        { // Select an authentication method
			case 0: // Connection failed
		    	throw new IOException(errorMessage);
			case 1: // No authentication needed
		    	break;
			case 2: // DES authentication
		    	switch (authenticate(desktop.loginForm.passwordField.getString())) 
		    	{
					case 0: // OK
					   break;
					case 1: // Failed
			    		throw new Exception(messages[25]);
					case 2: // Too many
			    		throw new Exception(messages[26]);
					default: 
			    		throw new Exception(messages[27]);
		    	} break;
			default: 
			  	throw new Exception(messages[28]);
        }
}

final void setupDisplay() throws IOException 
{ // Exchange parameters with server
        if(desktop.loginForm.savedShared ==1) sendSharedFlag(true);
        else sendSharedFlag(false);
        readServerInit(); 
        
        sendPixelFormat(8, 8, 0, 1, 7, 7, 3, 0, 3, 6);
        
        sendSetEncodings(desktop.encodings, desktop.encodings.length);

        state = 1; // Session established
}

// Handshaking methods



final void readProtocolVersion() throws IOException 
{ // Read the server's protocol version number
          byte[] rsp = new byte[12];
          
          readFully(rsp, 0, rsp.length);
          // Verify the version message header: "RFB nnn.nnn\n"
          if (rsp[0] != 'R' || rsp[1] != 'F' || rsp[2] != 'B' || rsp[3] != ' ' ||
	      rsp[4]<'0' || rsp[4]>'9' || rsp[5]<'0' || rsp[5]>'9' || rsp[6]<'0' || rsp[6]>'9' || rsp[7] != '.' || 
	      rsp[8]<'0' || rsp[8]>'9' || rsp[9]<'0' || rsp[9]>'9' || rsp[10]<'0' || rsp[10]>'9' || rsp[11] != '\n')
		throw new IOException(messages[31]);

          majorVersion = (rsp[4]-'0')*100 + (rsp[5]-'0')*10 + (rsp[6]-'0');
          minorVersion = (rsp[8]-'0')*100 + (rsp[9]-'0')*10 + (rsp[10]-'0');
}

final void writeProtocolVersion() throws IOException 
{ // Request a protocol version
        byte[] req;
        try { req = "RFB 003.003\n".getBytes("ISO8859_1"); } 
        catch (Exception e) { req = "RFB 003.003\n".getBytes(); }
        out.write(req,0,req.length);
}

final int readSecurityType() throws IOException 
{ // Request an authentication method
          byte[] rsp = new byte[4];
          int secType;

          readFully(rsp, 0, 4);

          secType = (((rsp[0] & 0xFF) << 24) |
	      ((rsp[1] & 0xFF) << 16) |
              ((rsp[2] & 0xFF) <<  8) |
             (rsp[3] & 0xFF));

          if (secType == 0) { // Connection failed
	      readFully(rsp, 0, 4);
	      int reasonLen = (((rsp[0] & 0xFF) << 24) |
	          ((rsp[1] & 0xFF) << 16) |
	          ((rsp[2] & 0xFF) <<  8) |
                  (rsp[3] & 0xFF));
              byte[] reason = readBytes(reasonLen);
              errorMessage = new String(reason,"ISO8859_1");
          }
          return secType;
}

final int authenticate(String p) throws IOException 
{ // Send back encrypted password
          byte[] challenge = new byte[16];
          byte[] rsp = new byte[4];
          int authResult;

          readFully(challenge, 0, challenge.length);

          if (p.length() > 8) p = p.substring(0, 8);  // Truncate at 8 chars

          byte[] pb;
          try { pb = p.getBytes("ISO8859_1"); }
          catch (Exception ignored) { pb = p.getBytes(); }

          byte[] key = new byte[8];
          System.arraycopy(pb, 0, key, 0, pb.length);
          for (int i = pb.length; i < 8; i++) key[i] = 0;

          cipher = new DesCipher(key);
          cipher.encrypt(challenge, 0, challenge, 0);
          cipher.encrypt(challenge, 8, challenge, 8);
          out.write(challenge,0,  challenge.length);
          readFully(rsp, 0, 4);

          authResult = (((rsp[0] & 0xFF) << 24) |
	      ((rsp[1] & 0xFF) << 16) |
              ((rsp[2] & 0xFF) <<  8) |
              (rsp[3] & 0xFF));
          return authResult;
}

// The methods that implement the client->server protocol messages

final void sendSharedFlag(boolean shared) throws IOException 
{ // Notify the server whether this is a shared session or not
	if (shared) out.write(1);
	else out.write(0); 
}

final void readServerInit() throws IOException 
{ // Get fixed parameters of the remote framebuffer from the server
	  byte[] fbs = new byte[24];
	  	  
	  readFully(fbs, 0, fbs.length);

	  fbWidth = ((fbs[0] & 0xFF) << 8) | (fbs[1] & 0xFF);
	  fbHeight = ((fbs[2] & 0xFF) << 8) | (fbs[3] & 0xFF);
	  bitsPerPixel = (fbs[4] & 0xFF);
	  depth = (fbs[5] & 0xFF);
	  bigEndian = (fbs[6] & 0xFF) != 0;
	  trueColour = (fbs[7] & 0xFF) != 0;
	  redMax = ((fbs[8] & 0xFF) << 8) | (fbs[9] & 0xFF);
	  greenMax = ((fbs[10] & 0xFF) << 8) | (fbs[11] & 0xFF);
	  blueMax = ((fbs[12] & 0xFF) << 8) | (fbs[13] & 0xFF);
	  redShift = (fbs[14] & 0xFF);
	  greenShift = (fbs[15] & 0xFF);
	  blueShift = (fbs[16] & 0xFF);

	  int nameLength = (((fbs[20] & 0xFF) << 24) | ((fbs[21] & 0xFF) << 16) |
	      ((fbs[22] & 0xFF) << 8)  |  (fbs[23] & 0xFF));
	  byte[] b = readBytes(nameLength);
	  desktopName = new String(b, "ISO8859_1");
}

private byte[] readBytes(int len) throws IOException
{ // Read a length-prefixed byte string, growing the buffer as data arrives
	  if (len < 0) throw new IOException("Invalid string length: " + len);
	  ByteArrayOutputStream buf = new ByteArrayOutputStream();
	  byte[] chunk = new byte[Math.min(len, 1024)];
	  int remaining = len;
	  while (remaining > 0) {
	      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
	      if (n < 0) break;
	      buf.write(chunk, 0, n);
	      remaining -= n;
	  }
	  return buf.toByteArray();
}

final void readFully(byte[] b, int off, int len) throws IOException
{ // Read len bytes, which the server may send in several pieces
	  for (int n; len > 0; off += n, len -= n)
	      if ((n = in.read(b, off, len)) < 0) throw new EOFException();
}

final void skipFully(long len) throws IOException
{ // Skip len bytes; where skip() moves on none, one byte is read instead
	  for (long n; len > 0; len -= n)
	      if ((n = in.skip(len)) <= 0) { if (in.read() < 0) throw new EOFException(); n = 1; }
}

final void sendPixelFormat(int bpp, int dep, int bigE, int trueC, int rmax, int gmax, int bmax, int rshift, int gshift, int bshift) throws IOException 
{ 
	byte[] b = new byte[20];	 
	
	b[0] = 0; // Message type
	b[4] = (byte)bpp; // Bits per pixel
	b[5] = (byte)dep; // Colour depth
	b[6] = (byte)bigE; // Big-endian flag
	b[7] = (byte)trueC; // True-colour flag
	b[8] = (byte)((rmax >> 8) & 0xFF); // Red max (high byte)
    b[9] = (byte)(rmax & 0xFF); // Red max (low byte)
	b[10] = (byte)((gmax >> 8) & 0xFF); // Green max (high byte)
	b[11] = (byte)(gmax & 0xFF); // Green max (low byte)
	b[12] = (byte)((bmax >> 8) & 0xFF); // Blue max (high byte)
	b[13] = (byte)(bmax & 0xFF); // Blue max (low byte)
	b[14] = (byte)rshift; // Red bit shift
    b[15] = (byte)gshift; // Green bit shift
	b[16] = (byte)bshift; // Blue bit shift

	out.write(b,0, b.length);	
}
final void sendSetEncodings(int[] encoding, int num) throws IOException 
{ // Set Encoding message
    byte[] b = new byte[4 + (num << 2)];

    b[0] = 2; // Message type
    b[2] = (byte)((num >> 8) & 0xFF);
    b[3] = (byte)(num & 0xFF);

    for (int i = num-1; i >= 0; i--) {
        b[4 + (i << 2)] = (byte)((encoding[i] >> 24) & 0xFF);
        b[5 + (i << 2)] = (byte)((encoding[i] >> 16) & 0xFF);
        b[6 + (i << 2)] = (byte)((encoding[i] >> 8) & 0xFF);
        b[7 + (i << 2)] = (byte)(encoding[i] & 0xFF);
    }
    out.write(b,0, b.length);
}

final void requestUpdate(int x, int y, int w, int h, int incremental) throws IOException 
{
     byte[] b = new byte[10];

     b[0]= (byte) 3; // Message type
     b[1] = (byte)incremental;
     b[2] = (byte)((x >> 8) & 0xFF);
     b[3] = (byte)(x & 0xFF);
     b[4] = (byte)((y >> 8) & 0xFF);
     b[5] = (byte)(y & 0xFF);
     b[6] = (byte)((w >> 8) & 0xFF);
     b[7] = (byte)(w & 0xFF);
     b[8] = (byte)((h >> 8) & 0xFF);
     b[9] = (byte)(h & 0xFF);
     out.write(b,0, b.length);
}

final void sendKeyEvent(int key, int down) throws IOException 
{
   byte[] b = new byte[8];

   b[0] = 4; // Message type
   b[1] = (byte)down;
   b[2] = 0;
   b[3] = 0;
   b[4] = (byte)((key >> 24) & 0xFF);
   b[5] = (byte)((key >> 16) & 0xFF);
   b[6] = (byte)((key >> 8) & 0xFF);
   b[7] = (byte)(key & 0xFF);

   out.write(b,0, b.length);
}

final void sendPointerEvent(int x, int y, int modifiers) throws IOException 
{
   byte[] b = new byte[6];

   b[0] = 5; // Message type
   b[1] = (byte)modifiers;
   b[2] = (byte)((x >> 8) & 0xFF);
   b[3] = (byte)(x & 0xFF);
   b[4] = (byte)((y >> 8) & 0xFF);
   b[5] = (byte)(y & 0xFF);
   out.write(b,0, b.length);
}

// Methods that read and decode incoming server messages

final int readMessageType() throws IOException 
{ // Return server message type

        int type = in.read();
        if (type < 0) throw new EOFException(); // The server closed the connection
        return type;
}

final void readUpdateHeader() throws IOException 
{ // Read framebuffer update rectangle count
          byte[] fbs = new byte[3];
          readFully(fbs, 0, fbs.length);
          rectCount = ((fbs[1] & 0xFF) << 8) | (fbs[2] & 0xFF);
}

final void readRectHeader() throws IOException 
{  // Read framebuffer update rectangle
          byte[] fbs = new byte[12];
          readFully(fbs, 0, fbs.length);

          rectX = ((fbs[0] & 0xFF) << 8) | (fbs[1] & 0xFF);
          rectY = ((fbs[2] & 0xFF) << 8) | (fbs[3] & 0xFF);
          rectWidth = ((fbs[4] & 0xFF) << 8) | (fbs[5] & 0xFF);
          rectHeight = ((fbs[6] & 0xFF) << 8) | (fbs[7] & 0xFF);
          encoding = (((fbs[8] & 0xFF) << 24) | ((fbs[9] & 0xFF) << 16) |
	      ((fbs[10] & 0xFF) << 8) | (fbs[11] & 0xFF));
	      if ((rectX + rectWidth > fbWidth) || (rectY + rectHeight > fbHeight))
	      throw new IOException("Framebuffer update rectangle is too large.");
}

final void readCopyRectSource() throws IOException 
{  // Read CopyRect source coordinates
          byte[] fbs = new byte[4];
          readFully(fbs, 0, fbs.length);

          srcX = ((fbs[0] & 0xFF) << 8) | (fbs[1] & 0xFF);
          srcY = ((fbs[2] & 0xFF) << 8) | (fbs[3] & 0xFF);
}

final void processMessages() throws IOException
{ 
//The Main loop of the application. Calls readMessageType() to get message ID and call the related functions
        MapCanvas canvas = desktop.desktopCanvas;
        
        Graphics mapGraphics = canvas.mapGraphics;
        int[] colourPalette = canvas.colorPalette;
        
        
        
        // Request the whole screen for the initial update
	    requestUpdate(canvas.offsetX, canvas.offsetY, canvas.viewWidth, canvas.viewHeight, 0);


        while (state > 0) { // Main loop
          switch(readMessageType()) 
          {
	        case 0: //FramebufferUpate message
                                canvas.labelVisible=1;
                                canvas.repaint();

		    	readUpdateHeader();
                
                // Read update rectangles
               	for (int i = rectCount; i > 0; i--) 
		        {
                	boolean outsideView = false;
                    
                  //Get the parameteres of the rectangle, including position and the encoding type
                    readRectHeader();
                    
               		if((rectX + rectWidth <= canvas.offsetX) || (rectX > (canvas.offsetX+canvas.viewWidth)) 
					|| (rectY + rectHeight <= canvas.offsetY) || (rectY > (canvas.offsetY+canvas.viewHeight)))
                    outsideView = true;
                   	
 //Different decoders depend on the encoding type
                    switch (encoding) 
                    {
                    case 0: // Raw encoding
                        if (outsideView) {
                            // Rectangle outside the view: skip its pixel data
                            skipFully(rectWidth * rectHeight);
                            break;
                        } else {
			            drawRawRect(rectX, rectY, rectWidth, rectHeight); break;
                        }

                                    case 1: // CopyRect encoding
			            if (outsideView) {
                                        skipFully(4);
                                break;
                            } else {
			                readCopyRectSource();
			                Image image = Image.createImage(rectWidth, rectHeight);
			                Graphics g = image.getGraphics();
       	
			                g.drawImage(canvas.mapImage, (-1) * (srcX + mapGraphics.getTranslateX()), 
							 (-1) * (srcY + mapGraphics.getTranslateY()),
							 Graphics.TOP | Graphics.LEFT);
                
                    
							mapGraphics.drawImage(image,rectX, rectY, Graphics.TOP|Graphics.LEFT);
			                break;
                }
			
            
		        case 5: // hexTile encoding
                if (outsideView) { // Now we *do* need to skip the data.
                    int tileW = 16, tileH = 16; // Size of current tile

                    int tilesPerRow = (rectWidth + 15) / 16; // Number of tiles in a row
                    int tilesPerColumn = (rectHeight + 15) / 16; // total rows of tiles

                    // Loop tile rows
                    for (int row = 0; row < tilesPerColumn; row++) {
                        tileW = 16; // Tile width starts over for each row
                        // Calculate the tile's height.
                        if ((rectHeight - row * 16) < 16) tileH = rectHeight - row * 16;

                        // Loop over each tile in the row for this rectangle
                        for (int col = 0; col < tilesPerRow; col++) {
                            // Calculate the tile's width.
                            if ((rectWidth - col * 16) < 16) tileW = rectWidth - col * 16;

                            int subencoding = in.read();

                            // Skipping logic
                            if ((subencoding & 0x01) != 0) { // Raw data in this tile
                                skipFully(tileW * tileH);
                                continue;
                            }

                            // Skip background
                            if ((subencoding & 0x02) != 0) { // Is there a background colour?
                                skipFully(1);
                            }
                            // Skip foreground
                            if ((subencoding & 0x04) != 0) { // foreground colour?
                                skipFully(1);
                            }
                            // Skip subrects
                            if ((subencoding & 0x08) != 0) { // Is there subrectangle data?
                                int num = in.read();

                                if ((subencoding & 0x10) != 0) { // colour-specified.
                                    skipFully(3 * num);
                                } else {
                                    skipFully(2 * num);
                                }
                            } // Handling of current tile is complete at this point.
                        } // End of row of tiles
                    } // End of tile rows
                } else { // The rectangle is on the view. (Verbose handling)
                    int tileX, tileY; // position of current tile
                    int tileW = 16, tileH = 16; // tile size

                    int tilesPerRow = (rectWidth + 15) / 16; // ceil(a/b) = (a+b-1)/b
                    int tilesPerColumn = (rectHeight + 15) / 16; // total number of rows of tiles

                    int subencoding = 0;

                    // Background and foreground colours carry over from tile to tile
                    // until a tile specifies new ones.
                    int fg = 0; // Current tile's foreground colour
                    int bg = 0; // Current tile's background colour
                    int numSubrects = 0; // Current tile's number of subrects

                    // Loop tile rows
                    for (int row = 0; row < tilesPerColumn; row++) {
                        tileW = 16; // Tile width starts over for each row
                        // Calculate the tile's height.
                        if ((rectHeight - row * 16) < 16) tileH = rectHeight - row * 16;
                        tileY = rectY + row * 16;

                        // Loop over each tile in the row for this rectangle
                        for (int col = 0; col < tilesPerRow; col++) {
                            // Calculate the tile's width.
                            if ((rectWidth - col * 16) < 16) tileW = rectWidth - col * 16;
                            tileX = rectX + col * 16;

                            subencoding = in.read();

                            // If it's Raw, then read in the pixel data
                            if ((subencoding & 0x01) != 0) { // Check for Raw.
                                drawRawRect(tileX, tileY, tileW, tileH);
                                continue;
                            }


                            if ((subencoding & 0x02) != 0) { // Is there a background colour?
                                bg = in.read();
                            }
                            mapGraphics.setColor(colourPalette[bg]);
                            mapGraphics.fillRect(tileX, tileY, tileW, tileH);
                            
                            if ((subencoding & 0x04) != 0) { // foreground colour?
                                fg = in.read();
                            }

                            if ((subencoding & 0x08) != 0) { // Are there subrects?
                                numSubrects = in.read();
                     
                                int xy, wh, sx, sy, sw, sh;
                                // Subrect positions are relative to the tile
                            mapGraphics.translate(tileX,tileY);
                            if ((subencoding & 0x10) != 0) { // Colour-specified subrects?
                                byte[] b = new byte[numSubrects*3];
	                                readFully(b, 0,  b.length);
                                    for (int sr = numSubrects - 1; sr >= 0; sr--) { //
		                            	fg = 0xFF & b[sr*3];
                                        if((LoginForm.lockedFlag!=1) || ((sr%8)!=1)) {
                            
                                            xy = 0xFF & b[sr*3+1]; // "x,y"
                                            wh = 0xFF & b[sr*3+2]; // "w,h"
                                            // Determine the x, y, w, h for subrect
                                
                                            sx = (xy >> 4);
                                            sy = (xy & 0x0F);
                                            sw = ((wh >> 4) + 1);
                                            sh = ((wh & 0x0F)+1);
                                            mapGraphics.setColor(colourPalette[fg]);
                                            mapGraphics.fillRect(sx, sy, sw, sh);
                                        }
		                            }
	                            }
                            else // one colour (no use of fg value)
                            {
	                            mapGraphics.setColor(colourPalette[fg]);
                                
	                            byte[] b = new byte[numSubrects<<1];
	                            readFully(b,0,b.length);
	                            for (int sr = numSubrects-1; sr >= 0; sr--) 
	                            {
		                            xy = 0xFF & b[sr<<1];
                                    wh = 0xFF & b[(sr<<1)+1];
     
                                    
		                            sx = (xy >> 4);
                                    sy = (xy & 0x0F);

                                    sw = ((wh >> 4) + 1);
                                    sh = ((wh & 0x0F)+1);

	    
		                            mapGraphics.fillRect(sx, sy, sw, sh);
	                            }
		                    }
                            mapGraphics.translate(-tileX,-tileY);                   
                        } // Handling of current tile is complete at this point.
                    } //  // End of row of tiles
                        } // End of tile rows
                }
                break;

            default:
                // Unsupported encoding type
                throw new IOException(messages[46] + " " + encoding);
            }
        } // End of update rectangle loop
               // draw the canvas

                canvas.repaint();

                canvas.serviceRepaints();        
                requestUpdate(canvas.offsetX, canvas.offsetY, canvas.viewWidth, canvas.viewHeight, 1);
	            canvas.labelVisible=0;
                canvas.repaint();
	            break;

			case 1:
	    		throw new IOException("Can't handle SetColourMapEntries message.");

			case 3:
                        byte[] b = new byte[7];
	                    readFully(b, 0,  b.length);
          
		    	int textLength = (((b[3] & 0xFF) << 24) |
 	   			((b[4] & 0xFF) << 16) |
 	    	    ((b[5] & 0xFF) <<  8) |
 	    	     (b[6] & 0xFF));
			   	skipFully(textLength);
			   	break;
			}
 	    }
}

final void drawRawRect(int x, int y, int w, int h) throws IOException 
{ // Draw a raw rectangle on the canvas

        byte[] b = new byte[w];
        
        int xfinal = x + w;
        
        int[] colourPalette = desktop.desktopCanvas.colorPalette;
        Graphics mapGraphics = desktop.desktopCanvas.mapGraphics;
        
        for (int j = y; j < y+h; j++) {
        readFully(b, 0, w);

		for (int i = x; i < xfinal; i++) 
		{
           
	        mapGraphics.setColor(colourPalette[b[i-x] & 0xFF]);
	        mapGraphics.fillRect(i, j, 1, 1);
		}
        }

}

public void onError(Exception e)
{
     final Alert alert = new Alert(messages[24], messages[13] + e.toString(), null, AlertType.ERROR);
     alert.setTimeout(Alert.FOREVER);
     desktop.desktopCanvas.resetView();
     desktop.session.state=0;
     desktop.session.close();
     desktop.session=null;
     desktop.display.setCurrent(alert, desktop.loginForm);
}

}
