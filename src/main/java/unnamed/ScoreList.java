/*
 * Holds one page of the high score table in parallel arrays whose first count entries are valid.
 * readScoreList skips header fields it does not keep and reallocates the arrays only when the page
 * is longer than count. It closes the stream and returns the entry count, or -1 on an IO error.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScoreList
{
	public int totalScores;
	public int count;
	public String[] names;
	public int[] scores;
	public int[] ids;
	public String[] extras;

	public final int readScoreList(DataInputStream in)
	{
		int len = 0;

		try
		{
			in.readUTF(); // score type
			in.readInt(); // offset start
			totalScores = in.readInt(); // total scores
			in.readInt(); // result len

			if ((len = in.readInt()) > count) {
				ids = new int[len];
				names = new String[len];
				scores = new int[len];
				extras = new String[len];
			}

			//allocate as many as we receive
			count = len;

			for(int i = 0; i < count; i++) {
				ids[i] = in.readInt();
				names[i] = in.readUTF();
				scores[i] = in.readInt();
				extras[i] = null;
				extras[i] = in.readUTF();
			}
		}
		catch( IOException ex ) {
			len = -1;
		}
		finally {
			try {
				in.close();
			} catch(IOException ex) {
			}
		}
		return len;
	}
}
