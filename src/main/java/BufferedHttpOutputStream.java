import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Keeps what the session writes until ProxyTunnel's polling loop sends it as the body of its next
 * POST.
 */
public final class BufferedHttpOutputStream extends OutputStream
{
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public synchronized void write(int b)
	{
		buffer.write(b);
	}

	public synchronized void write(byte[] b, int off, int len)
	{
		buffer.write(b, off, len);
	}

	// Sends what was written since the last request.
	void sendRequest(HttpConnection sock) throws IOException
	{
		byte[] body;
		synchronized(this)
		{
			body = buffer.toByteArray();
			buffer.reset();
		}
		OutputStream out = sock.openOutputStream();
		out.write(body, 0, body.length);
		out.close();
	}
}
