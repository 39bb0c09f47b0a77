/*
 * Runs each online game-room action on a background thread and moves the menu according to the
 * outcome. Each start method navigates to screen 41 and starts a ServerTask with a task id. run
 * dispatches on that id to a worker that talks to the server and then navigates to a screen chosen
 * by the result. All state is static and shared between the UI thread and these workers, including
 * the nickname cached in the GAMEROOM record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class ServerTask extends Thread
{
	static Thread worker = null;

	/**
	 * initialize sets this from the OPERATORCOMMUNITY property: SPR gives 1, IPC 2 and CNG 3. Any
	 * other value leaves 0, and ServerConnection is then not initialised.
	 */
	public static int operatorCode = 0;
	public static boolean legacyProtocol;
	public static boolean registered = false;
	public static boolean lastRequestFailed = false;
	public static String nickname = null;

	/**
	 * These capacities match the length limits enforced by handleKey and cycleKey: 10 characters
	 * for the password and 15 for the nickname.
	 */
	public static StringBuffer passwordInput = new StringBuffer(10); //up to 10
	public static StringBuffer nicknameInput = new StringBuffer(15); //up to 15

	static RecordStore recordStore;
	public static boolean editingNickname = true;
	public static int cursorBlink = -1;
	public static int keyTimeout = -1; //remember key press for this long
	/**
	 * Index into the current key's character table; -1 means nothing is cycling, so the next press
	 * picks entry 0.
	 */
	public static int cycleIndex = -1;
	public static int lastKeyGroup = -1;
	/**
	 * When true, the next multi-tap press appends a character; when false, it replaces the last
	 * one.
	 */
	public static boolean startNewChar = true;
	private static final char[] symbolKeyTable = {'_', '0'};
	private static final char[] keyTable2 = {'A', 'B', 'C', 'a', 'b', 'c', '2'};
	private static final char[] keyTable3 = {'D', 'E', 'F', 'd', 'e', 'f', '3'};
	private static final char[] keyTable4 = {'G', 'H', 'I', 'g', 'h', 'i', '4'};
	private static final char[] keyTable5 = {'J', 'K', 'L', 'j', 'k', 'l', '5'};
	private static final char[] keyTable6 = {'M', 'N', 'O', 'm', 'n', 'o', '6'};
	private static final char[] keyTable7 = {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'};
	private static final char[] keyTable8 = {'T', 'U', 'V', 't', 'u', 'v', '8'};
	private static final char[] keyTable9 = {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'};
	public static int rating = 5;

	public static ScoreList scores;

	static int resultCode = 0;
	static int scoreCount = 0;
	static int responseCode = -999;
	static boolean operatorKnown = false;

	/**
	 * Both are computed once when the class is initialised, so Engine's screen size must already
	 * be set; a height of 208 gives 416 / 3 = 138.
	 */
	static int rowHeight = 3 + Engine.screenWidth;
	static int sliceSize = Engine.screenHeight * 2 / 3; //2/3 of a screen

	/**
	 * Must run before any task, because it creates the ScoreList that fetchScores fills. An
	 * unrecognised operator still sets operatorKnown.
	 */
	public static void initialize(IncaQ midlet)
	{
		scores = new ScoreList();
		String operator = midlet.getAppProperty("OPERATORCOMMUNITY");
		if (midlet.getAppProperty("OPERATORCOMMUNITY") != null) {
			operatorKnown = true;

			if (operator.equals("SPR"))
     {
      operatorCode = 1;
      legacyProtocol = false;
     }

			if (operator.equals("CNG"))
     {
      operatorCode = 3;
      legacyProtocol = true;
			}

			if (operator.equals("IPC"))
     {
      operatorCode = 2;
      legacyProtocol = true;
     }
		}

		if (operatorCode != 0) {
			ServerConnection.init(midlet);
		}
	}

	/**
	 * Exceptions from a worker are swallowed, so a worker that throws before navigating leaves the
	 * menu on the screen its start method chose.
	 */
	public final void run()
	{
		try {
			if (taskType == ST_CHECK_NICKNAME) {
				checkNickname();
			}
			if (taskType == ST_FETCH_SCORES) {
				fetchScores();
			}
			if (taskType == ST_FETCH_RECOMMEND) {
				fetchRecommendations();
			}
			if (taskType == ST_REGISTER) {
				registerPlayer();
			}
			if (taskType == ST_SUBMIT_SCORE) {
				submitScore();
			}
			if (taskType == ST_RATE_GAME) {
				rateGame();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens GAMEROOM without creating it, so a missing store throws and returns false. A missing
	 * or unreadable record 1 does the same, and checkNickname then asks the server.
	 */
	private static boolean loadNickname()
	{
		try {
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore("GAMEROOM", false);
			}

			if (recordStore != null) {
				byte[] record = recordStore.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				nickname = in.readUTF();
				in.close();
			} else {
				return false;
			}
			recordStore.closeRecordStore();
			recordStore = null;
			System.gc();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Stores nickname as record 1: it is added when the store is empty, since the first record
	 * added gets id 1, and overwritten otherwise. Errors are ignored.
	 */
	private static void saveNickname()
	{
		ByteArrayOutputStream bytesOut = null;
		byte[] data = null;
		DataOutputStream out = null;

		try {
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore("GAMEROOM", true);
			}

			if (recordStore != null) {
				bytesOut = new ByteArrayOutputStream();
				(out = new DataOutputStream(bytesOut)).writeUTF(nickname);
				out.flush();
				data = bytesOut.toByteArray();
				out.close();

				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}

				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}

		recordStore = null;
		System.gc();
	}

	/**
	 *	Task IDs
	 */
	public static final int ST_CHECK_NICKNAME = 1;
	public static final int ST_FETCH_SCORES = 2;
	public static final int ST_FETCH_RECOMMEND = 3;
	public static final int ST_REGISTER = 4;
	public static final int ST_SUBMIT_SCORE = 5;
	public static final int ST_RATE_GAME = 7;

	private int taskType;

	private ServerTask(int t)
	{
		taskType = t;
	}

	static void startNicknameCheck()
	{
		Engine.menu.navigate(41);
		worker = new ServerTask(ST_CHECK_NICKNAME);
		worker.start();
	}

	/**
	 * A locally cached nickname counts as registered with no network call and leads to screen 36.
	 * Otherwise the server is asked: a positive reply caches the name and leads to 36, and -40
	 * leads to 35. Any other value, including a failed request's 0, leads to 52.
	 */
	private static void checkNickname()
	{
		registered = false;

		if (!loadNickname()) { //not in the record store
			StringBuffer nameBuffer = new StringBuffer();
			responseCode = HighScoreApi
			  .lookupUserProperty("nickname", nameBuffer);
			if (responseCode > 0) {
				registered = true;
				nickname = nameBuffer.toString();
				saveNickname();
				Engine.menu.navigate(36);
			} else {
				if (responseCode != -40) {
					Engine.menu.navigate(52);
				} else {
					Engine.menu.navigate(35);
				}
			}
		} else { //registered, the nickname was available locally
			registered = true;
			Engine.menu.navigate(36);
		}
	}

	static void startFetchScores()
	{
		Engine.menu.navigate(41);
		worker = new ServerTask(ST_FETCH_SCORES);
		worker.start();
	}

	/**
	 * A score still pending from offline play is submitted first; if that fails, lookupUser has
	 * already navigated and no scores are requested.
	 */
	private static void fetchScores()
	{

		boolean ready = true; //result from the user lookup proc

		lastRequestFailed = false;

		if (Engine.offline) {
			ready = lookupUser(); //submit the offline score first
		}

		if (ready) {
			try {
				// Requests the first ten entries with no country. A null stream makes
				// readScoreList throw into the catch below, while a read error returns -1 into
				// scoreCount and still leads to screen 33.
				scoreCount = scores.readScoreList(HighScoreApi
				  .getHighScoreStream(0, 10, null));
			} catch (Exception e) {
				lastRequestFailed = true;
			} finally {
				if (lastRequestFailed) {
					Engine.menu.navigate(40);
				} else {
					Engine.menu.navigate(33);
				}
			}
		}
	}

	public static void openLobby()
	{
		final StringBuffer str = new StringBuffer();
		str.append(Engine.midlet.getAppProperty("PCS-Game-Lobby-URI"));
		str.append(Engine.midlet.getAppProperty("PCS-Game-Main"));
		Engine.midlet.launchUrl(str.toString());
	}

	/**
	 * Turns the selected index into a rating: operator 2 counts down from 5, so i = 1 gives 4, and
	 * other operators count down from 10, so i = 3 gives 7.
	 */
	public static void startRating(int i)
	{
		if (operatorCode == 2) {
			rating = 5 - i;
		} else {
			rating = 10 - i;
		}

		Engine.menu.navigate(41);
		worker = new ServerTask(ST_RATE_GAME);
		worker.start();
	}

	/**
	 * Sends M7RateGame with rating and reads one int. Only a positive reply leads to screen 38; a
	 * failure leaves result at 0 and leads to 40.
	 */
	private static void rateGame()
	{
		boolean ready = true; //result from the user lookup proc

		if (Engine.offline) {
			ready = lookupUser();
		}

		if (ready) {
			int result = 0;
			HttpConnection connection = null;
			DataInputStream in = null;
			DataOutputStream out = null;

			try {
				out = ServerConnection.openOutput(connection =
				  ServerConnection.openConnection(), 1);
				out.writeUTF("M7RateGame");
				out.writeInt(rating);
				result = (in = ServerConnection.openInput(connection)).readInt(); //result
			} catch (Exception ex) {
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}

				if (connection != null) {
					try {
						connection.close();
					} catch (IOException e) { }
				}

				if (result <= 0) {
					Engine.menu.navigate(40);
				} else {
					Engine.menu.navigate(38);
				}
			}
		}
	}

	/**
	 * Submits the sum of the three mode high scores, e.g. 120 + 300 + 80 = 500, which is stored
	 * before the worker thread reads it.
	 */
	public static void queueScoreSubmit()
	{
		scoreToSubmit = (Engine.storyHighScore + Engine.adventureHighScore + Engine.shamanHighScore);
		Engine.menu.navigate(41);
		worker = new ServerTask(ST_SUBMIT_SCORE);
		worker.start();
	}

	static int scoreToSubmit;
	static StringBuffer lookupName;

	/**
	 * A negative result leads to screen 54 for operator 1 and to 50 otherwise. Zero or more
	 * records the score as lastScore, clears offline and calls Engine.save.
	 */
	private static synchronized void submitScore()
	{
		lookupName = new StringBuffer();

		resultCode = HighScoreApi.submitHighScore(scoreToSubmit,
		  null, null, lookupName);

		if (resultCode < 0) {
			if (operatorCode == 1) {
				Engine.menu.navigate(54);
			} else {
				Engine.menu.navigate(50);
			}
		} else {
			Engine.menu.navigate(49);
			Engine.lastScore = scoreToSubmit;
			Engine.offline = false;
			Engine.save();
		}
	}

	static Vector recommendations;

	/**
	 * Submits the score held back while offline. On failure it zeroes pendingScore, navigates to
	 * the error screen itself and returns false, so the caller skips its own request and
	 * navigation.
	 */
	private static boolean lookupUser()
	{
		lookupName = null;
		resultCode = HighScoreApi.submitHighScore(Engine.currentScore,
		  null, null, null);

		if (resultCode < 0) {
			Engine.pendingScore = 0;
			Engine.offline = true;

			if (operatorCode == 1) {
				Engine.menu.navigate(54);
			} else {
				Engine.menu.navigate(50);
			}

			return false;
		} else {
			Engine.lastScore = Engine.currentScore;
			Engine.offline = false;
			Engine.save();

			return true;
		}
	}

	public static void startRegistration()
	{
		Engine.menu.navigate(41);
		worker = new ServerTask(ST_REGISTER);
		worker.start();
	}

	/**
	 * Sends M7Register, the nickname and, except for operator 2, the password. After a failure the
	 * finally still runs with responseCode at -1, which reaches the default screen 46.
	 */
	private static void registerPlayer()
	{
		HttpConnection connection = null;
		DataInputStream in = null;
		DataOutputStream out = null;

		responseCode = -1;

		try {
			out = ServerConnection.openOutput(connection =
			  ServerConnection.openConnection(), 1);
			out.writeUTF("M7Register");
			out.writeUTF(nicknameInput.toString());

			if (operatorCode != 2) {
				out.writeUTF(passwordInput.toString());
			}

			responseCode = (in = ServerConnection.openInput(connection)).readInt(); //result
		} catch (Exception e) {
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
				}
			}

			// Zero counts as success here, as in submitScore, while rateGame and
			// fetchRecommendations need a positive reply.
			if (responseCode >= 0) {
				registered = true;
				nickname = nicknameInput.toString();
				saveNickname();
				Engine.menu.navigate(53);
			} else {
				registered = false;

				switch (responseCode) {
					case -1000:
						Engine.menu.navigate(42);

						break;
					case -1001:
						Engine.menu.navigate(43);

						break;
					case -1002:
						Engine.menu.navigate(44);

						break;
					case -1003:
						Engine.menu.navigate(45);

						break;
					default:
						Engine.menu.navigate(46);
				}
			}
		}
	}

	public static void startRecommendations()
	{
		Engine.menu.navigate(41);
		worker = new ServerTask(ST_FETCH_RECOMMEND);
		worker.start();
	}

	/**
	 * The reply is an int result and, when it is positive, a count followed by that many UTF
	 * strings. Any exception resets responseCode to 0, so a partly read list leads to screen 40.
	 */
	private static void fetchRecommendations()
	{
		boolean ready = true; //result from the user lookup proc

		if (Engine.offline) {
			ready = lookupUser(); //submit the offline score first
		}

		if (ready) {
			HttpConnection connection = null;
			DataInputStream in = null;
			DataOutputStream out = null;

			responseCode = 0;

			try {
				out = ServerConnection.openOutput(connection =
				  ServerConnection.openConnection(), 1);
				out.writeUTF("M7RecommendGame");
				responseCode = (in =
				  ServerConnection.openInput(connection))
				  .readInt(); //result
				if (responseCode > 0) {
					int el = in.readInt();
					recommendations = new Vector(el);

					for (int i = 0; i < el; i++) {
						recommendations.addElement(in
						  .readUTF());
					}
				}
			} catch (Exception ex) {
				responseCode = 0;
			} finally {
				if (responseCode > 0) {
					Engine.menu.navigate(51);
				} else {
					Engine.menu.navigate(40);
				}
			}
		}
	}

	/**
	 * Clear deletes a character and key 1 appends '1' within the limit. Keys 0 and 2 to 9 go
	 * through cycleKey, with cycleIndex reset first when a different key was cycling. For example,
	 * pressing 2, 2, 3 in the nickname gives 'A', then 'B' replacing it, then 'D' appended.
	 */
	public static void handleKey(StringBuffer sb)
	{
		int key;

		if ((key = Engine.lastKey) == Engine.noKey) {
			return;
		}

		if (key == Engine.keyClear) {
			//delete the last character
			if (sb.length() > 0) {
				sb.setLength(sb.length() - 1);
				startNewChar = true;
			}
		} else if (key == Engine.KEY_NUM0) {
			if (cycleIndex != -1) {
				if (lastKeyGroup != Engine.KEY_NUM0) {
				/*Another key was cycling, so start a new character */
					startNewChar = true;
					cycleIndex = -1;
				}
			}
			cycleKey(symbolKeyTable, sb);
			lastKeyGroup = Engine.KEY_NUM0;
		} else if (key == Engine.KEY_NUM1) {
			if (sb == passwordInput) {
				if (sb.length() < 10) { //maximum length
					sb.append('1');
				}
			} else if (sb == nicknameInput) {
				if (sb.length() < 15) { //maximum length
					sb.append('1');
				}
			}
			lastKeyGroup = Engine.KEY_NUM1;
			startNewChar = true;
		} else if (key == Engine.KEY_NUM2) {
			if (cycleIndex != -1) {
				if (lastKeyGroup != Engine.KEY_NUM2) {
				/*Another key was cycling, so start a new character */
					startNewChar = true;
					cycleIndex = -1;
				}
			}

			cycleKey(keyTable2, sb);
			lastKeyGroup = Engine.KEY_NUM2;
		} else if (key == Engine.KEY_NUM3) {
			if (cycleIndex != -1) {
				if (lastKeyGroup != Engine.KEY_NUM3) {
				/*Another key was cycling, so start a new character */
					startNewChar = true;
					cycleIndex = -1;
				}
			}

			cycleKey(keyTable3, sb);
			lastKeyGroup = Engine.KEY_NUM3;
		} else if (key == Engine.KEY_NUM4) {
			if (cycleIndex != -1) {
				if (lastKeyGroup != Engine.KEY_NUM4) {
				/*Another key was cycling, so start a new character */
					startNewChar = true;
					cycleIndex = -1;
				}
			}

			cycleKey(keyTable4, sb);
			lastKeyGroup = Engine.KEY_NUM4;
		} else if (key == Engine.KEY_NUM5) {
			if (cycleIndex != -1) {
				if (lastKeyGroup != Engine.KEY_NUM5) {
				/*Another key was cycling, so start a new character */
					startNewChar = true;
					cycleIndex = -1;
				}
			}

			cycleKey(keyTable5, sb);
			lastKeyGroup = Engine.KEY_NUM5;
		} else if (key == Engine.KEY_NUM6) {
			if (cycleIndex != -1) {
				if (lastKeyGroup != Engine.KEY_NUM6) {
				/*Another key was cycling, so start a new character */
					startNewChar = true;
					cycleIndex = -1;
				}
			}

			cycleKey(keyTable6, sb);
			lastKeyGroup = Engine.KEY_NUM6;
		} else if (key == Engine.KEY_NUM7) {
			if (cycleIndex != -1) {
				if (lastKeyGroup != Engine.KEY_NUM7) {
				/*Another key was cycling, so start a new character */
					startNewChar = true;
					cycleIndex = -1;
				}
			}

			cycleKey(keyTable7, sb);
			lastKeyGroup = Engine.KEY_NUM7;
		} else if (key == Engine.KEY_NUM8) {
			if (cycleIndex != -1) {
				if (lastKeyGroup != Engine.KEY_NUM8) {
				/*Another key was cycling, so start a new character */
					startNewChar = true;
					cycleIndex = -1;
				}
			}

			cycleKey(keyTable8, sb);
			lastKeyGroup = Engine.KEY_NUM8;
		} else if (key == Engine.KEY_NUM9) {
			if (cycleIndex != -1) {
				if (lastKeyGroup != Engine.KEY_NUM9) {
				/*Another key was cycling, so start a new character */
					startNewChar = true;
					cycleIndex = -1;
				}
			}

			cycleKey(keyTable9, sb);
			lastKeyGroup = Engine.KEY_NUM9;
		}
	}

	/**
	 * Advances cycleIndex with wraparound: keyTable7 has 9 entries, so index 8 steps back to 0.
	 * Password input appends the table's last entry, the digit, and resets the index.
	 */
	private static void cycleKey(char[] table, StringBuffer sb)
	{
		cycleIndex++; //always increment
		if (cycleIndex >= table.length) {
			cycleIndex = 0;
		}

		if (sb == passwordInput) { //password takes only the digit of each key
			if (passwordInput.length() < 10) { //maximum length
				passwordInput.append(table[table.length - 1]);
			}

			cycleIndex = -1; //so that new character position remains 0
			return;
		}

		// At 15 characters nothing is appended, yet startNewChar still becomes false, so a second
		// press of the same key replaces the fifteenth character.
		if (startNewChar) {
			if (sb.length() < 15) {
				sb.append(table[cycleIndex]);
			}
		} else {
			sb.setCharAt(nicknameInput.length() - 1, table[cycleIndex]);
		}

		keyTimeout = 16;
		startNewChar = false;
	}
}
