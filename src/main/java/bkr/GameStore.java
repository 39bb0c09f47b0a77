package bkr;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/** Persistent store for player profiles, options, language and save games.
 *
 *  Three profile slots each have a name record store ("name0".."name2")
 *  and a save-game record store ("game0".."game2"). The save game of the
 *  active slot is kept in a 317-byte buffer; byte [2] flags whether it
 *  holds a saved game.
 *
 *  Fully static. */
public final class GameStore
{
  // The 3 profile names, 16 bytes each. Allocated on the first loadNames call.
  public static byte[][] names = null;

  // 0,1,2 = active profile slot, -1 = no slot selected.
  public static int currentSlot = -1;

  // Cached language byte, stored in the "language" record store.
  public static byte[] languageBytes;

  // Cached options byte, stored in the "gameoptions" record store.
  // Bit 0x01 enables sound.
  private static byte[] optionBytes;

  // 317-byte save-game state of the active profile. Offsets:
  //   [0] world, [1] level, [2] has-saved-game flag, [3] lives, [4] coins,
  //   [5] best score, [6] best bonus, [7..10] timer (big-endian int),
  //   [11..14] total timer (big-endian), [15..16] bonus (big-endian),
  //   [17..216] 10x10 short layout[], [217..316] 10x10 byte colors[].
  private static byte[] gameState = new byte[317];

  public GameStore()
  {
  }

  // -------------------------------------------------------------------
  // Profile-name helpers
  // -------------------------------------------------------------------

  // Load the 3 profile-slot names from RMS, allocating the array on first use.
  public static byte[][] loadNames()
  {
    // readRecord overwrites only as many bytes as the record holds, so a missing record leaves a
    // name buffer as it was, all zeros on the first call.
    if (GameStore.names == null)
    {
      // First call: allocate the outer array and 3 name buffers.
      GameStore.names = new byte[3][];

      for (int i = 0; i < 3; i++)
      {
        GameStore.names[i] = new byte[16];
      }

      GameStore.readRecord("name0", GameStore.names[0]);
      GameStore.readRecord("name1", GameStore.names[1]);
      GameStore.readRecord("name2", GameStore.names[2]);

    }
    else
    {
      // Array already allocated: just re-read in place.
      GameStore.readRecord("name0", GameStore.names[0]);
      GameStore.readRecord("name1", GameStore.names[1]);
      GameStore.readRecord("name2", GameStore.names[2]);
    }

    return GameStore.names;
  }

  // Return the name (16-byte slot) of the active profile.
  public static byte[] currentName()
  {
    // Needs a selected slot and a prior loadNames; with currentSlot -1 this indexes out of bounds.
    return GameStore.names[GameStore.currentSlot];
  }

  // Copy a profile name into the current slot and persist it to RMS.
  public static void saveName(byte[] name)
  {
    if (GameStore.currentSlot == -1)
    {
      return;
    }

    // name may be at most 16 bytes; a shorter one leaves the tail of the previous name in place.
    System.arraycopy(name, 0, GameStore.names[GameStore.currentSlot], 0, name.length);

    switch (GameStore.currentSlot)
    {
      case 0:
        writeRecord("name0", GameStore.names[0], 16);
        break;
      case 1:
        writeRecord("name1", GameStore.names[1], 16);
        break;
      case 2:
        writeRecord("name2", GameStore.names[2], 16);
    }
  }

  // -------------------------------------------------------------------
  // Options byte
  // -------------------------------------------------------------------

  // Read the option byte from RMS. If no record exists, one is written.
  public static byte getOptions()
  {
    if (GameStore.optionBytes == null)
    {
      GameStore.optionBytes = new byte[1];
    }

    // Every call reads RMS again, so each hasOption call is a record-store read; without a record,
    // setOption(0) writes the current byte unchanged, 0 right after allocation.
    if (!readRecord("gameoptions", GameStore.optionBytes))
    {
      // No record yet: create it.
      setOption(0);
    }

    return GameStore.optionBytes[0];
  }

  // Test whether a specific option flag is set.
  public static boolean hasOption(int flag)
  {
    return (getOptions() & flag) != 0;
  }

  // Set an option flag bit and persist the result.
  public static void setOption(int flag)
  {
    // optionBytes is allocated by getOptions, which must have run before this.
    GameStore.optionBytes[0] = (byte) (GameStore.optionBytes[0] | flag);
    writeRecord("gameoptions", GameStore.optionBytes, 1);
  }

  // Clear an option flag bit and persist the result.
  public static void clearOption(int flag)
  {
    // Same precondition as setOption: getOptions must have run first.
    GameStore.optionBytes[0] = (byte) (GameStore.optionBytes[0] & ~flag);
    writeRecord("gameoptions", GameStore.optionBytes, 1);
  }

  // Set the world index in the save-game buffer.
  public static void setWorld(int world)
  {
    GameStore.gameState[0] = (byte) world;
  }

  // Set the lives counter in the save-game buffer.
  public static void setLives(int lives)
  {
    GameStore.gameState[3] = (byte) lives;
  }

  // Reset the save-game buffer to a new game.
  // fresh=true also clears the best score and best bonus.
  public static void resetGame(boolean fresh)
  {
    GameStore.gameState[0] = 0; // world
    GameStore.gameState[1] = 5; // level
    GameStore.gameState[3] = 0; // lives

    if (fresh)
    {
      GameStore.gameState[5] = 0; // best score
      GameStore.gameState[6] = 0; // best bonus
    }

    GameStore.gameState[4] = 0;
    GameStore.gameState[2] = 0; // hasSavedGame = false
    // Clear both timers
    GameStore.gameState[7] = 0;
    GameStore.gameState[8] = 0;
    GameStore.gameState[9] = 0;
    GameStore.gameState[10] = 0;
    GameStore.gameState[11] = 0;
    GameStore.gameState[12] = 0;
    GameStore.gameState[13] = 0;
    GameStore.gameState[14] = 0;
  }

  /** Pack the scalars (level/timer/world/lives/coins) into gameState.
   *  The timers are stored as big-endian ints. */
  public static void setGameState(int level, int timer, int totalTimer, int world, int lives, int coins)
  {
    // Example for the timer bytes: 70000 is 0x00011170, stored in [7..10] as 0x00, 0x01, 0x11,
    // 0x70.
    GameStore.gameState[1] = (byte) level;
    GameStore.gameState[0] = (byte) world;
    // The saved-game flag is cleared here; saveGame sets it again afterwards.
    GameStore.gameState[2] = 0; // hasSavedGame = false
    GameStore.gameState[3] = (byte) lives;
    GameStore.gameState[4] = (byte) coins;
    // Timer, big-endian
    GameStore.gameState[7] = (byte) (timer >> 24);
    GameStore.gameState[8] = (byte) ((timer >> 16) & 0xFF);
    GameStore.gameState[9] = (byte) ((timer >> 8) & 0xFF);
    GameStore.gameState[10] = (byte) (timer & 0xFF);
    // Total timer, same encoding
    GameStore.gameState[11] = (byte) (totalTimer >> 24);
    GameStore.gameState[12] = (byte) ((totalTimer >> 16) & 0xFF);
    GameStore.gameState[13] = (byte) ((totalTimer >> 8) & 0xFF);
    GameStore.gameState[14] = (byte) (totalTimer & 0xFF);
  }

  // Update the best score and the best bonus reached with that score.
  public static void recordScore(int score, int bonus)
  {
    // A new best score resets the best bonus.
    if (score > GameStore.gameState[5])
    {
      // Score and bonus are kept as signed bytes, so only -128..127 round-trip; 200 reads back as
      // -56.
      GameStore.gameState[5] = (byte) score;
      GameStore.gameState[6] = 0;
    }

    // With the best score, keep the higher bonus.
    if (score == GameStore.gameState[5] && bonus > GameStore.gameState[6])
    {
      // This also runs right after a new best, so a positive bonus replaces the 0 just written.
      GameStore.gameState[6] = (byte) bonus;
    }
  }

  // -------------------------------------------------------------------
  // Save-game slot operations
  // -------------------------------------------------------------------

  // Store a complete snapshot in the save-game buffer.
  // setGameState packs the scalars; gameState[2] is set to 1 ("hasSavedGame");
  // [15..16] hold the bonus; the 10x10 short layout goes to [17..216]
  // and the byte colors to [217..316].
  public static void saveGame(int level, int timer, int totalTimer, int world, int lives, int coins,
                              int bonus, short[][] layout, byte[][] colors)
  {
    GameStore.setGameState(level, timer, totalTimer, world, lives, coins);
    GameStore.gameState[2] = 1; // flag: this slot holds real data

    // Bonus, two bytes big-endian
    GameStore.gameState[15] = (byte) ((bonus >> 8) & 0xFF);
    // Example: bonus 300 is 0x012C, stored as 0x01, 0x2C; getBonus returns 0..65535, so a negative
    // bonus doesn't round-trip.
    GameStore.gameState[16] = (byte) (bonus & 0xFF);

    // 10x10 layout: two bytes per cell, high then low.
    int idx = 17;
    for (int y = 0; y < 10; y++)
    {
      for (int x = 0; x < 10; x++)
      {
        // x runs fastest, so cell (x, y) sits at 17 + 2 * (y * 10 + x); (3, 2) lands at 63. layout
        // must be at least 10x10.
        GameStore.gameState[idx++] = (byte) ((layout[x][y] >> 8) & 0xFF);
        GameStore.gameState[idx++] = (byte) (layout[x][y] & 0xFF);
      }
    }

    // 10x10 colours, one byte per cell.
    idx = 217;
    for (int col = 0; col < 10; col++)
    {
      for (int row = 0; row < 10; row++)
      {
        // Here the first index runs fastest: colors[row][col] sits at 217 + col * 10 + row.
        GameStore.gameState[idx++] = colors[row][col];
      }
    }
  }

  // -------------------------------------------------------------------
  // Flat gameState -> named accessors
  // -------------------------------------------------------------------

  // gameState[6]: best bonus reached with the best score.
  public static int getBestBonus()
  {
    return GameStore.gameState[6];
  }

  // gameState[5]: best score.
  public static int getBestScore()
  {
    return GameStore.gameState[5];
  }

  // gameState[0]: current world index.
  public static int getWorld()
  {
    return GameStore.gameState[0];
  }

  // gameState[1]: level index.
  public static int getLevel()
  {
    return GameStore.gameState[1];
  }

  // gameState[7..10]: timer (big-endian int).
  public static int getTimer()
  {
    // Reassemble byte by byte from MSB to LSB - inverse of setGameState().
    int hi = GameStore.gameState[7] & 0xFF;
    hi = (hi << 8) | (GameStore.gameState[8] & 0xFF);

    hi = (hi << 8) | (GameStore.gameState[9] & 0xFF);

    return (hi << 8) | (GameStore.gameState[10] & 0xFF);
  }

  // gameState[11..14]: total timer (big-endian int).
  public static int getTotalTimer()
  {
    // Reassemble byte by byte from MSB to LSB - inverse of setGameState().
    int hi = GameStore.gameState[11] & 0xFF;
    hi = (hi << 8) | (GameStore.gameState[12] & 0xFF);

    hi = (hi << 8) | (GameStore.gameState[13] & 0xFF);

    return (hi << 8) | (GameStore.gameState[14] & 0xFF);
  }

  // gameState[3]: remaining lives.
  public static int getLives()
  {
    return GameStore.gameState[3];
  }

  // gameState[4]: coin count.
  public static int getCoins()
  {
    return GameStore.gameState[4];
  }

  // gameState[15..16]: bonus (16-bit big-endian).
  public static int getBonus()
  {
    // Reassemble high + low byte back into the original 16-bit value.
    int hi = GameStore.gameState[15] & 0xFF;
    return (hi << 8) | (GameStore.gameState[16] & 0xFF);
  }

  // Copy the 10x10 short layout from offset 17 into the caller's buffer.
  // Inverse of the layout packing in saveGame.
  public static void loadLayout(short[][] layout)
  {
    int idx = 17;
    // Each cell reads its high byte first because Java evaluates operands left to right; the short
    // cast cuts off the high byte's sign extension.
    for (int y = 0; y < 10; y++)
    {
      for (int x = 0; x < 10; x++)
      {
        // Big-endian short = (high << 8) | low.
        layout[x][y] = (short) ((GameStore.gameState[idx++] << 8) | (GameStore.gameState[idx++] & 0xFF));
      }
    }
  }

  // Copy the 10x10 colors from gameState[217..316] into the caller's buffer.
  // Inverse of the colour packing in saveGame.
  public static void loadColors(byte[][] colors)
  {
    int idx = 217;
    for (int x = 0; x < 10; x++)
    {
      for (int y = 0; y < 10; y++)
      {
        // Same order as saveGame: the first index varies fastest.
        colors[y][x] = GameStore.gameState[idx++];
      }
    }
  }

  // Check gameState[2]: true if the active profile holds a saved game.
  public static boolean hasSavedGame()
  {
    // Only the value 1 counts as saved; saveGame is the only writer of 1.
    return GameStore.gameState[2] == 1;
  }

  // Write the 317-byte save-game buffer to the active slot's record store.
  // Returns the writeRecord result, or 0 if no slot is active.
  public static int saveGameData()
  {
    // With no active slot nothing is written and 0 comes back, the same value as a successful
    // write.
    int result = 0;

    switch (GameStore.currentSlot)
    {
      case 0:
        result = writeRecord("game0", GameStore.gameState, 317);
        break;
      case 1:
        result = writeRecord("game1", GameStore.gameState, 317);
        break;
      case 2:
        result = writeRecord("game2", GameStore.gameState, 317);
    }

    return result;
  }

  // Switch the active profile and load its save game, or reset if none exists.
  // slot = profile index (0..2, or -1 for no profile).
  public static int selectSlot(int slot)
  {
    // Store the buffer of the outgoing slot first.
    GameStore.saveGameData();

    boolean loaded = false;
    // With slot -1 active, the save above writes nothing. currentSlot is set before the switch so
    // the default branch can turn an invalid slot into -1.
    GameStore.currentSlot = slot;

    // Read the matching record store. -1 leaves nothing loaded;
    // any other invalid slot deselects.
    switch (slot)
    {
      default:
        GameStore.currentSlot = -1;
        loaded = false;
        break;
      case -1:
        loaded = false;
        break;
      case 0:
        loaded = GameStore.readRecord("game0", GameStore.gameState);
        break;
      case 1:
        loaded = GameStore.readRecord("game1", GameStore.gameState);
        break;
      case 2:
        loaded = GameStore.readRecord("game2", GameStore.gameState);
    }

    // A slot whose store can't be read gets the fresh buffer written to it, and the write result
    // is returned.
    if (!loaded)
    {
      // No save data: reset everything, including best score and bonus,
      // and write the fresh buffer.
      GameStore.resetGame(true);
      return GameStore.saveGameData();
    }

    // A successful load also returns 0.
    return 0;
  }

  // -------------------------------------------------------------------
  // Generic RMS I/O helpers
  // -------------------------------------------------------------------

  // Read the first record of an RMS store into `data`. Returns true if
  // it was read, false if the store or record can't be read.
  public static boolean readRecord(String name, byte[] data)
  {
    ByteArrayInputStream in = null;
    RecordStore rs = null;
    boolean result = false;
    try
    {
      // A missing store or a missing record 1 throws a RecordStoreException and yields false.
      rs = RecordStore.openRecordStore(name, false);

      rs.getSize();

      in = new ByteArrayInputStream(rs.getRecord(1));
      // A shorter record fills only its length and leaves the rest of data unchanged; a longer one
      // is cut to data.length.
      in.read(data, 0, data.length);
      result = true;
    }
    catch (RecordStoreException err)
    {
      return false;
    }
    catch (Exception ignored) { }
    finally {
      try
      {
        if (in != null) { in.close(); }
        if (rs != null) { rs.closeRecordStore(); }
      } catch (Exception ignored) {}
    }
    // Exceptions other than RecordStoreException leave result false; the store is closed on every
    // path.
    return result;
  }

  // Delete the active profile's name and game record stores and clear its name.
  public static synchronized void deleteSlot()
  {
    // currentSlot must be 0..2. The save buffer and currentSlot stay as they are, so a later
    // saveGameData recreates "gameN" from the buffer.
    String nameStore = new StringBuffer().append("name").append(GameStore.currentSlot).toString();
    // A new zeroed array replaces the slot; holders of the old array keep its contents.
    GameStore.names[GameStore.currentSlot] = new byte[16];
    try
    {
      RecordStore.deleteRecordStore(nameStore);
    }
    catch (Exception ignored) { }

    try
    {
      String dataStore = new StringBuffer().append("game").append(GameStore.currentSlot).toString();
      RecordStore.deleteRecordStore(dataStore);
    }
    catch (Exception ignored) { }
  }

  // Write or overwrite record 1 of a record store, creating the store if needed.
  // Returns 0 on success, -1 if the store can't be opened or written or the
  // new record isn't #1, -2 if adding the record fails otherwise, -3 when
  // the store is full.
  public static int writeRecord(String name, byte[] data, int length)
  {
    // Never changed, so 0 is the success result.
    int closeResult = 0;
    RecordStore rs = null;
    try
    {
      try
      {
        // A store that can't be opened falls to the last catch and returns -1.
        rs = RecordStore.openRecordStore(name, true);
        // Replace the existing record
        rs.setRecord(1, data, 0, length);
      }
      catch (InvalidRecordIDException err1)
      {
        // Only setRecord throws InvalidRecordIDException, so rs is open here; the first record of
        // a new store gets ID 1, while a store whose records were deleted may hand out a higher
        // ID.
        try
        {
          // No record yet; first write appends it as record #1.
          int id = rs.addRecord(data, 0, length);
          if (id != 1)
          {
            return -1;
          }
        }
        catch (RecordStoreFullException err)
        {
          return -3;
        }
        catch (Exception err)
        {
          return -2;
        }
      }
      catch (RecordStoreFullException err)
      {
        return -3;
      }
      catch (Exception err)
      {
        return -1;
      }
    }
    finally
    {
      try
      {
        // The store is closed on the early returns too.
        if (rs != null)
        {
          rs.closeRecordStore();
        }
      }
      catch (Exception ignored) {}
    }
    return closeResult;
  }

  // -------------------------------------------------------------------
  // Language helpers
  // -------------------------------------------------------------------

  // Read the language index. If no record exists, 0 is stored and returned.
  public static byte getLanguage()
  {
    if (GameStore.languageBytes == null)
    {
      GameStore.languageBytes = new byte[1];
    }

    if (readRecord("language", GameStore.languageBytes))
    {
      return GameStore.languageBytes[0];
    }

    // Missing record - write the default.
    GameStore.setLanguage(0);
    return 0;
  }

  // Store the language index and persist it.
  public static void setLanguage(int lang)
  {
    // languageBytes is allocated by getLanguage, which must have run first; GameCanvas calls
    // setLanguage(GameStore.getLanguage()).
    GameStore.languageBytes[0] = (byte) lang;
    writeRecord("language", GameStore.languageBytes, 1);
  }

}
