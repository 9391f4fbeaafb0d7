/*
 * Keeps the sound, vibration, name, difficulty, level unlock and top-five score settings in static
 * fields and persists them as one record. load must run first: it fills the fields from record 1,
 * or on first run sets defaults and creates that record, which save later overwrites. addRecord
 * writes the fields in a fixed order that load reads back, so the two must change together. Every
 * storage error is swallowed, leaving the fields as they were.
 */
package app.screen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Modifies and retrieves the optional settings and the high scores from the phone.
 * 
 */
public class SettingsStore {
    public static boolean sfxOn;
    public static boolean vibrationOn;
    public static boolean musicOn;
    /**
     * Starts at 2 and is lowered by one for each level a qualifying result unlocks.
     */
    public static int lockedLevels;
    public static boolean secondLevelUnlocked;
    public static boolean thirdLevelUnlocked;
    public static String playerName;
    public static int difficulty;
    /**
     * Five names and scores, highest first; slot 4 holds the lowest kept score.
     */
    public static String[] names;
    public static int[] scores;

    public static final void save() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("kvssettings", true);
            byte[] recordData = addRecord();
            // Relies on record 1 already existing, which load creates on first run.
            store.setRecord(1, recordData, 0, recordData.length);
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    public static final boolean isHighScore(int score) {
        // Ties with the fifth score qualify, but zero never does: with scores {500, 400, 300, 200,
        // 100}, 100 qualifies and 99 doesn't.
        return score >= scores[4] && score > 0;
    }

    public static final void addScore(String name, int score) {
        // The name is kept as the last used name even when the score doesn't qualify.
        playerName = name;
        if (isHighScore(score)) {
            boolean placed = false;
            // Walks up from the bottom, shifting each entry down one until the score fits between
            // its neighbours. Inserting 350 into {500, 400, 300, 200, 100} shifts 200 and 300 and
            // gives {500, 400, 350, 300, 200}; a score equal to an existing one lands above it.
            for (int i = scores.length - 1; i > 0; i--) {
                if (score < scores[i - 1] && score >= scores[i]) {
                    scores[i] = score;
                    names[i] = name;
                    placed = true;
                    break;
                }
                scores[i] = scores[i - 1];
                names[i] = names[i - 1];
            }
            // A score at or above the top has shifted every entry down, so it takes slot 0.
            if (!placed && score >= scores[0]) {
                scores[0] = score;
                names[0] = name;
            }
        }
    }

    public static final void load() {
        RecordStore store = null;
        DataInputStream input = null;
        try {
            store = RecordStore.openRecordStore("kvssettings", true);
            if (store.getNumRecords() == 0) {
                musicOn = true;
                sfxOn = true;
                vibrationOn = true;
                playerName = "";
                difficulty = 1;
                lockedLevels = 2;
                secondLevelUnlocked = false;
                thirdLevelUnlocked = false;
                for (int i = 0; i < 5; i++) {
                    scores[i] = 0;
                    names[i] = "aaa";
                }
                byte[] recordData = addRecord();
                store.addRecord(recordData, 0, recordData.length);
            } else {
                input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Bit 0 is music, bit 1 is effects, bit 2 is vibration. These must match the bits
                // in addRecord.
                byte flags = input.readByte();
                musicOn = (flags & 1) == 1;
                sfxOn = (flags & 2) == 2;
                vibrationOn = (flags & 4) == 4;
                playerName = input.readUTF();
                difficulty = input.readInt();
                lockedLevels = input.readInt();
                secondLevelUnlocked = input.readBoolean();
                thirdLevelUnlocked = input.readBoolean();
                for (int i = 0; i < 5; i++) {
                    names[i] = input.readUTF();
                    scores[i] = input.readInt();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                // input is still null when the record was just created; the resulting exception is
                // swallowed.
                input.close();
            } catch (Exception e2) {
            }
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Layout: flags byte, name, difficulty, locked level count, the two unlock booleans, then five
     * name and score pairs.
     */
    private static final byte[] addRecord() throws IOException {
        DataOutputStream output = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            byte flags = 0;
            if (musicOn) {
                flags = (byte) (flags | 1);
            }
            if (sfxOn) {
                flags = (byte) (flags | 2);
            }
            if (vibrationOn) {
                flags = (byte) (flags | 4);
            }
            output.writeByte(flags);
            output.writeUTF(playerName);
            output.writeInt(difficulty);
            output.writeInt(lockedLevels);
            output.writeBoolean(secondLevelUnlocked);
            output.writeBoolean(thirdLevelUnlocked);
            for (int i = 0; i < 5; i++) {
                output.writeUTF(names[i]);
                output.writeInt(scores[i]);
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                output.close();
            } catch (Exception e) {
            }
        }
    }

    static {
        names = new String[5];
        scores = new int[5];
    }
}
