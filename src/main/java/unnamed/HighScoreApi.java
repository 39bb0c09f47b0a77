/*
 * Sends requests to the score server over connections from ServerConnection: each writes a UTF
 * command name and its parameters, then reads an int result and any fields after it.
 * submitHighScore and lookupUserProperty close everything and return that int, while
 * getHighScoreStream returns the still-open input stream for the caller to parse and close.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

public final class HighScoreApi extends ServerConnection
{
	public static int submitHighScore(int score, String email, String extraData,
	 StringBuffer name)
	{
	 HttpConnection h = null;
	 DataInputStream inputStream = null;
	 DataOutputStream outputStream = null;

	 // Stays -1 if opening or writing throws; if only the name read fails, the catch returns the
	 // result already read.
	 int result = -1;

	 try
	 {
		h = ServerConnection.openConnection();

		outputStream = ServerConnection.openOutput(h, 1);

		// write the sid
		outputStream.writeUTF("addHighScore");

		//write the score
		outputStream.writeInt(score);

		//write the email
		outputStream.writeUTF(email == null ? "" : email);

		//write the extra data
		outputStream.writeUTF(extraData == null ? "" : extraData);



		//get the response
		inputStream = ServerConnection.openInput(h);
		result = inputStream.readInt();

		if (name != null) {
			name.append(inputStream.readUTF());
		}
	 }
	 catch( Exception ex )
	 {
		return result;
	 }
	 finally
	 {
		closeStreams(inputStream,outputStream,h);
	 }
	 return result;
	}

	public static DataInputStream getHighScoreStream(int offset, int len,
	 String country)
	{
	 HttpConnection h = null;
	 DataInputStream inputStream = null;
	 DataOutputStream outputStream = null;

	 int result = -1;

	 try
	 {
		h = ServerConnection.openConnection();

		outputStream = ServerConnection.openOutput(h, 1);

		// write the sid
		outputStream.writeUTF("getHighScore");

		//write the params:
		outputStream.writeInt(offset); // start
		outputStream.writeInt(len); // len
		outputStream.writeUTF( country==null? "": country); //country name or NULL

		//get the response
		inputStream = ServerConnection.openInput(h);
		result = inputStream.readInt();

		// A negative result closes the input here, so the caller gets null for a server refusal as
		// well as for a failure.
		if(result < 0)
		{
		 inputStream.close();
		 inputStream = null;
		}
	 }
	 catch( Exception ex )
	 {
		 closeStreams(inputStream,outputStream,h);
		 inputStream = null;
		 outputStream = null;
		 h = null;
	 }
	 finally
	 {
		// Passing null keeps the returned input stream open while the output and the connection
		// are closed.
		closeStreams(null,outputStream,h);
	 }
	 return inputStream;
	}

	public static int lookupUserProperty(String key, StringBuffer data)
	{
	 HttpConnection h = null;
	 DataInputStream inputStream = null;
	 DataOutputStream outputStream = null;

	 int result = 0;

	 try
		{
		h = ServerConnection.openConnection();

		outputStream = ServerConnection.openOutput(h, 1);

		// write the sid
		outputStream.writeUTF("LookupUserProp");
		outputStream.writeUTF(key);

		result = (inputStream = ServerConnection.openInput(h)).readInt();

		if (data != null) {
			data.append(inputStream.readUTF());
		}
	 }
	 catch( Exception ex )
	 {
		 // Any failure reports 0, the same value as a server result of 0.
		 return 0;
	 }
	 finally
	 {
		closeStreams(inputStream,outputStream,h);
	 }
	 return result;
	}
}
