/*
 * Runs binary HTTP POST exchanges with a score server whose URL is read once in init, which must
 * come first because the URL starts null. A caller opens a connection, writes its request through
 * openOutput (version byte first), then reads the reply through openInput. openInput rejects any
 * status other than 200 and buffers the whole body in memory. closeStreams then releases whatever
 * was opened.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class ServerConnection
{
	/**
	 * Stays null until init runs and is shared by every connection opened afterwards.
	 */
	static String serverUrl = null;

	static void init(MIDlet midlet)
	{
		// the score server's address comes from the JAD
		serverUrl = midlet.getAppProperty("SCORESERVER-URL");
	}

	static HttpConnection openConnection() throws IOException
	{
		HttpConnection h = (HttpConnection) Connector.open(serverUrl);

		h.setRequestMethod(HttpConnection.POST);
		h.setRequestProperty("Content-Type", "application/octet-stream");

		return h;
	}

	static DataOutputStream openOutput(HttpConnection h, int version)
	  throws IOException
	{
		DataOutputStream out = h.openDataOutputStream();

		//every request starts with the protocol version
		out.writeByte(version);

		return out;
	}

	static DataInputStream openInput(HttpConnection h) throws IOException
	{
		if (h.getResponseCode() != HttpConnection.HTTP_OK) {
			throw new IOException(h.getResponseMessage());
		}

		//read the whole answer, so it stays readable when the connection is closed
		InputStream in = h.openInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		int n;

		try {
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}

		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/**
	 * Any argument may be null, so this can run from a finally block whichever step failed. Errors
	 * on close are ignored so the later closes still happen.
	 */
	static void closeStreams(DataInputStream in, DataOutputStream out,
	  HttpConnection h)
	{
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}

		if (h != null) {
			try {
				h.close();
			} catch (IOException e) {
			}
		}
	}
}
