import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.HttpConnection;

/**
 * Gives the session the bytes that the proxy's answers to ProxyTunnel's POSTs carry. Reads wait
 * until the bytes asked for are there; close() ends a waiting read.
 */
public final class BufferedHttpInputStream extends InputStream
{
	private byte[] data = new byte[0];
	private int pos;
	private boolean closed;

	// Checks the answer and adds its body to what the session reads.
	void readResponse(HttpConnection sock) throws IOException
	{
		if(sock.getResponseCode()!=HttpConnection.HTTP_OK) throw new IOException("Proxy Error!");
		InputStream in = sock.openInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int read;
		while((read = in.read(chunk, 0, chunk.length))!=-1) body.write(chunk, 0, read);
		in.close();
		byte[] received = body.toByteArray();
		synchronized(this)
		{
			byte[] joined = new byte[data.length-pos+received.length];
			System.arraycopy(data, pos, joined, 0, data.length-pos);
			System.arraycopy(received, 0, joined, data.length-pos, received.length);
			data = joined;
			pos = 0;
			notifyAll();
		}
	}

	// Waits until n bytes are there.
	private void await(long n) throws IOException
	{
		while(!closed && data.length-pos<n)
		{
			try{wait();}
			catch(InterruptedException e){throw new InterruptedIOException();}
		}
		if(closed) throw new IOException("closed");
	}

	public synchronized int read() throws IOException
	{
		await(1);
		return data[pos++] & 0xFF;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		await(len);
		System.arraycopy(data, pos, b, off, len);
		pos += len;
		return len;
	}

	public synchronized long skip(long n) throws IOException
	{
		await(n);
		pos += (int)n;
		return n;
	}

	public synchronized void close() throws IOException
	{
		closed = true;
		notifyAll();
	}
}
