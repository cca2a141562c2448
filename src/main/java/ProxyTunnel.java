import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The <code>ProxyTunnel</code> class layers a streaming
 * connection to a remote server on top of HTTP requests
 * to a proxy.
 *
 */
public final class ProxyTunnel implements Runnable
{
    private String  proxyUrl;  
    
    private String  version;
    private String  server;
    private String  port;  
    private volatile boolean    running;
    private ErrorListener listener;
    public  BufferedHttpInputStream input;
    public  BufferedHttpOutputStream output;

    /**
     * Create a new ProxyTunnel. 
     *  
     * @param server
     *            The name of the server you wish to connect to through the
     *            proxy.
     * @param port
     *            The port on the server to connect to.
     * @param listener
     *            The listener for errors that occur while the proxy is running.
     */
    public ProxyTunnel(String server, String port, ErrorListener listener) 
    {
		proxyUrl = "http://203.0.113.10/socketproxy/proxy";
		// The setting innoDesktop.proxyUrl replaces it, e.g. with a socket proxy on this machine.
		String setting = System.getProperty("innoDesktop.proxyUrl");
		if (setting != null) proxyUrl = setting;

        version = "1.0";
        this.server = server;
        this.port = port;
        this.listener = listener;
        this.running = true;
        
        // Set up the streams that are used to externalize the remote connection
        this.input = new BufferedHttpInputStream();
        this.output = new BufferedHttpOutputStream();

        // The proxy runs on another thread
        new Thread(this).start();
    }

    /**
     * Stops the proxy. Once the polling loop ends, run() sends an HTTP HEAD
     * request to tell the proxy process that we are finished.
     */
    public void stop() throws IOException 
    {
        // Lower the running flag to stop the polling loop
        running = false;
    }

    /**
     * This method encapsulates all of the work done by the proxy. It is run
     * on its own thread.
     */
    public void run() 
    {
        HttpConnection sock = null;
        InputStream in = null;
        
        try 
        {
           
            // Using the GET method, fetch the location of the newly
            // spawned proxy process
            sock = (HttpConnection) Connector.open(proxyUrl + "?server=" + server + "&port=" + port + "&ver=" + version);
           
            sock.setRequestMethod(HttpConnection.GET);
            // Open the input stream up.
            in = sock.openInputStream();
            
            // Fetch the length of the content-body
            int length = (int) sock.getLength();
            byte[] buffer;

            // If content-length was specified we're all set!
            if (length != -1) 
            {
                buffer = new byte[length];
                
                // Read up the entire body, which may arrive in several pieces
                new DataInputStream(in).readFully(buffer);
                
            } 
            else 
            {
                byte[] rawBuffer = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                /*
                 * Since the body is length-less, we will read in 1024
                 * bytes per read and stop when read() returns -1
                 */
                int read = 0;
                while ((read = in.read(rawBuffer, 0, rawBuffer.length)) != -1) 
                {
                    baos.write(rawBuffer, 0, read);
                }
                       
                buffer = baos.toByteArray();
                baos.close();
            }
            
            // Close up the input because we won't be using it anymore.
            in.close();
            in = null;
             
            
            // check for request error
            if (sock.getResponseCode() != HttpConnection.HTTP_OK)
            {
            	if((sock.getResponseCode() == HttpConnection.HTTP_GATEWAY_TIMEOUT))
            	  	throw new IOException(new String(buffer, "ISO8859_1"));
               	else if ((sock.getResponseCode() == HttpConnection.HTTP_NOT_IMPLEMENTED))
               	    throw new IOException("Client/Server doesn't match. Please upgrade to the latest version!");
               	else
               		throw new IOException("Proxy Error!");
            }
            // The body holds the URL of the spawned proxy process
            proxyUrl = new String(buffer, "ISO8859_1");
            
            // Close up the proxy spawning connection
            sock.close();
            sock = null;
            
            /*
             * To simulate a socket-stream the proxy has a polling loop. Each
             * pass opens a connection to the proxy process, sends pending
             * output and reads the response. This loop is terminated on stop().
             */
            while (running) 
            {
               
                sock = (HttpConnection) Connector.open(proxyUrl);
                sock.setRequestMethod(HttpConnection.POST);
                sock.setRequestProperty("Content-Type", "application/octet-stream");

               output.sendRequest(sock);
               this.input.readResponse(sock);
                              
               // Clean up to prepare
                // for the next request
                sock.close();
                sock = null;
            }
            
            // Close up the input and output streams of the session.
            this.input.close();
            this.input = null;
            this.output.close();
            this.output = null;
            
            /*
             * Clean up the proxy process. We send a HEAD request to
             * the proxy process to signal completion. This is all done on a
             * completely separate HttpConnection.
             */
            sock = (HttpConnection) Connector.open(proxyUrl);
            
            sock.setRequestMethod(HttpConnection.HEAD);
            sock.getResponseMessage();
                       
            // Close up the proxy process completion connection
            sock.close();
            sock = null;
            
        } 
        catch (IOException ioer) 
        {
            // lower the flag so that the polling loop falls through
            running = false;

            // The listener hears of the error before the streams are closed, so that the session
            // reading them takes their end for the disconnect and reports nothing of its own.
            listener.onError(ioer);

            // try to close up the streams. If these operations
            // fail there is nothing we can do.

            if (in != null) 
            {
                try 
                {
                    in.close();
                } 
                catch (IOException discard) 
                {
                }
            }

            if (sock != null) 
            {
                try 
                {
                    sock.close();
                } 
                catch (IOException discard) 
                {
                }
            }

            if (input != null) 
            {
                try 
                {
                    input.close();
                } 
                catch (IOException discard) 
                {
                }
            }

            if (output != null) 
            {
                try 
                {
                    output.close();
                } 
                catch (IOException discard) 
                {
                }
            }
        }
    }
}
