package bkr;

/** High-score table: ten entries, each a 12-byte name and a 32-bit score,
 *  persisted to the "highscores" record store as 16 bytes per entry. */
public final class HighScores {
    // Number of entries in the table.
    public int capacity = 10;

    // Name bytes of each entry, highest score first.
    public byte[][] names = new byte[10][16];

    // Score of each entry, highest first.
    public int[] scores = new int[10];

    public HighScores() {
        load();
    }

    // Add a new score. Returns rank (0-based) on success, -1 if not a top-10.
    public final int addScore(byte[] name, int score) {
        // -1 means "not among top ten".
        int rank;
        rank = -1;

        for (int i = 0; i < scores.length; i++) {
            // Strict comparison: a tie ranks below existing entries; with the default table a 5000
            // lands at rank 6, under the existing 5000.
            if (score > scores[i]) {
                rank = i;
                break;
            }
        }

        if (rank >= 0) {
            // Shift lower entries down one place, dropping the last one,
            // then write the new entry at rank.
            for (int i = scores.length - 1; i > rank; i--) {
                // The last entry falls off; names move by reference.
                scores[i] = scores[i + -1];
                names[i] = names[i + -1];
            }
            scores[rank] = score;
            // Stores the caller's array itself, which must hold at least 12 bytes for save.
            names[rank] = name;
        }

        // Saved even when the score didn't rank.
        save();
        return rank;
    }

    // Read the table from RMS. If the record can't be read, fall back to
    // a default name and descending scores 10000..1000.
    private void load() {
        // 16 bytes per entry.
        byte[] data;
        // 10 entries of 16 bytes.
        data = new byte[160];

        boolean success;
        success = GameStore.readRecord("highscores", data);

        for (int i = 0; i < 10; i++) {
            // Base offset of this entry's block in the flat buffer
            int base;
            base = i * 16;

            if (!success) {
                byte[] pattern = BitmapFont.getTextBytes(89);
                // Each entry gets its own copy of text 89 without its last byte; that must fit in
                // 16 bytes, and only 12 are saved.
                System.arraycopy(pattern, 0, names[i], 0, pattern.length - 1);
                scores[i] = 10000 - i * 1000;
            } else {
                // Name occupies the first 12 bytes of each block.
                for (int j = 0; j < 12; j++) {
                    names[i][j] = data[j + base];
                }

                // Score: 4 big-endian bytes.
                int s;
                // Example: 12345 is 0x00003039, stored as bytes 00 00 30 39.
                s = (data[base + 12] & 0xFF) << 24;
                s |= (data[base + 13] & 0xFF) << 16;
                s |= (data[base + 14] & 0xFF) << 8;
                s |= (data[base + 15] & 0xFF);
                scores[i] = s;
            }
        }
    }

    // Write the score table back to RMS.
    // Byte layout is fixed at 16 bytes per entry - names[0..11], then score big-endian.
    public final void save() {
        // Destination buffer, big enough to hold all entries
        byte[] buf;
        buf = new byte[160];

        for (int i = 0; i < 10; i++) {
            // Base offset of this entry's block in buf
            int base;
            base = i * 16;

            // Write the 12-byte name field
            for (int j = 0; j < 12; j++) {
                // Bytes 12..15 of each name array aren't saved.
                buf[j + base] = names[i][j];
            }

            // Write the 32-bit score as 4 big-endian bytes
            int s;
            s = scores[i];
            buf[base + 12] = (byte) ((s & 0xFF000000) >>> 24);
            buf[base + 13] = (byte) ((s & 0xFF0000) >>> 16);
            buf[base + 14] = (byte) ((s & 0xFF00) >>> 8);
            buf[base + 15] = (byte) (s & 0xFF);
        }

        GameStore.writeRecord("highscores", buf, buf.length);
    }
}
