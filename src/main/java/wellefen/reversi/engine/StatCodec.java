package wellefen.reversi.engine;

import android.content.SharedPreferences;
import android.util.Base64;

/**
 * StatCodec — utility class that handles serialization and deserialization of
 * game statistics.
 *
 * Win/loss/draw counts are kept in integer arrays indexed 1..7 (index 0 is unused).
 * Locally they are packed into a compact binary form and Base64-encoded.
 *
 * The shared stats content starts with "begin", ends with "end." and holds one
 * tab separated line per device:
 *     device  token  timestamp  payload  record
 * where payload is a JSON object whose lines are lists of {@code key:count}
 * items separated with "|".
 */
public abstract class StatCodec {

    /**
     * Creates new stats content holding a single device line.
     *
     * @param inLine    The device token identifying this client.
     * @param statWin   The JSON payload of this device.
     * @param numRec    The record counter written at the end of the device line.
     * @return The new content.
     */
    public static String createNewStatContent_v1(final String inLine, final String statWin, final int numRec) {

        // The fields are split on tab and lines on newline, so inLine and statWin must contain
        // neither.
        return "begin\n" +
            	"device\t" +
            	inLine +
            	"\t" +
            	System.currentTimeMillis() +
                "\t" +
            	statWin + "\t" +
                numRec +
            	"\n" +
            	"end.";
    }

	/**
	 * checks whether the content is in the correct format
	 * @param inFile
	 * @return true if valid
	 */
	public static boolean checkStatContent_v1(String inFile) {
		// Only the prefix is checked. A missing "end." line or malformed device lines still pass.
		return (inFile==null)?false:inFile.startsWith("begin");
	}

    /**
     * Updates the statistics content for a specific device token within the shared
     * content, and produces aggregate totals across all other devices.
     *
     * If the stored line of this device has a record counter ahead of curNumRec,
     * the method returns -1.
     *
     * @param inFile        The full raw content of the shared stats.
     * @param outFile       Receives the updated content.
     * @param resultWLD     Output array of length 3: [0]=wins, [1]=losses, [2]=draws of the other devices.
     * @param resultLMR     Output array: [0] receives the latest last_game_ts of the other devices.
     * @param inLine        The device token identifying this client.
     * @param statWin       The JSON payload of this device.
     * @param curNumRec     Current record counter, incremented when this device's line is (re)written.
     * @return Updated record counter on success, or -1 if a conflict was detected.
     */
    public static int updateStatContent_v1(final String inFile, final StringBuilder outFile, final String resultWLD[], final long resultLMR[], final String inLine, final String statWin, final int curNumRec) {
        boolean LINE_INSERTED = false;
        int[] total_win = new int[8];
        int[] total_lost = new int[8];
        int[] total_drawn = new int[8];
        // split drops trailing empty strings, so a final newline adds no line.
        String [] lines = inFile.split("\n");
        int new_record = curNumRec;
        for (String x : lines) {
            if (x.startsWith("device\t")) {
                String [] rows = x.split("\t");
                // Other devices are copied verbatim and summed. This device's own counts never
                // enter resultWLD.
                if (!rows[1].equals(inLine)) { // dont process my own line for total
                    outFile.append(x);
                    outFile.append('\n');
                    try { // Process someone elses stats
                        // A device with malformed JSON is skipped and contributes nothing to the
                        // totals.
                        decodePayload_v1(rows[3], total_win, total_lost, total_drawn, resultLMR);
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                } else { // we have found ourselves
                    // Only the first line for this device is compared and possibly rewritten.
                    // Later duplicates are copied unchanged and never counted in the totals.
                    if (!LINE_INSERTED) {
                        try {
                            // When -1 is returned, outFile already holds the lines copied so far
                            // and must not be used.
                            if (Integer.parseInt(rows[4]) > curNumRec) // stored data is more recent -> conflict
                                return -1;
                        } catch (NumberFormatException e) {
                            // no record counter at the end
                        }
                        // An unchanged payload keeps the old timestamp and counter, so new_record
                        // stays equal to curNumRec.
                        if  (!rows[3].equals(statWin)) {
                            // payload changed: rewrite the line with a new record counter
                            outFile.append("device\t");
                            outFile.append(inLine);
                            outFile.append('\t');
                            outFile.append(System.currentTimeMillis());
                            outFile.append('\t');
                            outFile.append(statWin);
                            outFile.append('\t');
                            new_record++;
                            outFile.append(new_record);
                            outFile.append('\n');
                        } else {
                            outFile.append(x);
                            outFile.append('\n');
                        }
                    } else {
                        outFile.append(x);
                        outFile.append('\n');
                    }
                    LINE_INSERTED = true;
                }
            } else if (x.startsWith("end.")) {
                // The device is appended only here. If the content has no "end." line, a missing
                // device line is never added.
                if (!LINE_INSERTED) {
                    outFile.append("device\t");
                    outFile.append(inLine);
                    outFile.append('\t');
                    outFile.append(System.currentTimeMillis());
                    outFile.append('\t');
                    outFile.append(statWin);
                    outFile.append('\t');
                    new_record++;
                    outFile.append(new_record);
                    outFile.append('\n');
                }
                outFile.append(x);
                // Anything after the "end." line is dropped from outFile.
                break;
            } else { // copy rows unchanged
                outFile.append(x);
                outFile.append('\n');
            }
        }

        resultWLD[0] = encodeIntArray(total_win);
        resultWLD[1] = encodeIntArray(total_lost);
        resultWLD[2] = encodeIntArray(total_drawn);

        return new_record;
    }

    /**
     * Reads the statistics for a specific device token from the content
     * and aggregates the totals of the other devices listed before it.
     *
     * @param inFile    The full raw content of the shared stats.
     * @param inLine    The device token to look up.
     * @param resultWLD Output array of length 3: [0]=wins, [1]=losses, [2]=draws of this device.
     * @param resultLMR Output array: [0] receives the last_game_ts of this device if larger.
     * @param totWLD    Output array of length 3 aggregating the other devices.
     * @param totLMR    Output array: [0] receives the latest last_game_ts of the other devices.
     * @return The record counter of the matching device line, or -1 if not found.
     */
    public static int getStatContent_v1(final String inFile, final String inLine, final String[] resultWLD, final long resultLMR[], final String totWLD[], final long totLMR[]) {
        int[] total_win = new int[8];
        int[] total_lost = new int[8];
        int[] total_drawn = new int[8];
        int result = -1;

        String [] lines = inFile.split("\n");
        for (String x : lines) {
            if (x.startsWith("device\t")) {
                String [] rows = x.split("\t");
                if (rows[1].equals(inLine)) {
                    // our own stats
                    try {
                        // If the counter does not parse, the payload is not decoded and result
                        // stays -1.
                        result = Integer.parseInt(rows[4]);
                        decodePayload_v1(rows[3], resultWLD, resultLMR);
                    } catch (org.json.JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Devices listed after this one are not aggregated into totWLD or totLMR.
                    break;
                } else {
                    try {
                        decodePayload_v1(rows[3], total_win, total_lost, total_drawn, totLMR);
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // When the device is not found, the totals cover every device line.
        totWLD[0] = encodeIntArray(total_win);
        totWLD[1] = encodeIntArray(total_lost);
        totWLD[2] = encodeIntArray(total_drawn);

        return result;
    }

    /**
     * Serializes currently stored statistics into a JSON payload string.
     *
     * @param win   Encoded win line (currently stored in {@link SharedPreferences})
     * @param lost  Encoded loss line (currently stored in {@link SharedPreferences})
     * @param drawn Encoded drawn line (currently stored in {@link SharedPreferences})
     * @param lrm   last_game_ts, omitted when -1
     * @return The serialised JSON payload string.
     */
	public static String createPayload_v1(String win, String lost, String drawn, long lrm) throws org.json.JSONException {
		org.json.JSONObject jo = new org.json.JSONObject();
        // If the win line fails its checksum, the array stays zero and "stat_num_win" is omitted.
        int[] iData = new int[8];
        decodeIntArray(win, iData);
        for (int s=1; s < iData.length; s++) {
            if (iData[s] > 0) {
                jo.put("stat_num_win", getLine(iData));
                break;
            }
        }
        int[] lData = new int[8];
        decodeIntArray(lost, lData);
        for (int s=1; s < lData.length; s++) {
            if (lData[s] > 0) {
                jo.put("stat_num_lost", getLine(lData));
                break;
            }
        }
        int[] dData = new int[8];
        decodeIntArray(drawn, dData);
        for (int s=1; s < dData.length; s++) {
            if (dData[s] > 0) {
                jo.put("stat_num_drawn", getLine(dData));
                break;
            }
        }
        // -1 means no timestamp and leaves the key out. Readers then get 0 from optLong.
        if (lrm != -1) {
            jo.put("last_game_ts", lrm);
        }
		return jo.toString();
	}

    /**
     * Parses a pipe-separated list of {@code key:count} pairs into an integer array.
     * Each {@code key:count} entry is stored at {@code linedata[key] = count}.
     *
     * e.g. "1:333|2:12"
     * @param str1       string to parse
     * @param linedata   shall be 8 items length
     */
	private static void parseLine(String str1, int[] linedata) {
		if( str1 != null) {
			int col, pos = 0;
			while (pos != -1 && (col = str1.indexOf(':', pos)) != -1) {
				int uline = str1.indexOf('|', col);
				// A non-numeric key or count throws NumberFormatException, which is not caught
				// here.
				int itemKey = Integer.parseInt(str1.substring(pos, col));
				String value;
				if (uline != -1) {
					value = str1.substring(col+1, uline);
					pos = uline+1;
				} else {
					value = str1.substring(col+1);
					// Setting pos to -1 ends the loop after the last item, which has no trailing
					// '|'.
					pos = uline;
				}
				linedata[itemKey] = Integer.parseInt(value);
			}
		}
	}

    /**
     * Converts counts indexed by key into their
     * string representation. Only the keys with a positive count are included,
     * separated by {@code |}
     *
     * @param linedata  Integer array of counts (index 0 is unused).
     */
	public static String getLine(int[] linedata){
		StringBuilder x = new StringBuilder();
		for (int n = 1; n < linedata.length; n++) {
			if (linedata[n] > 0) {
                if (x.length() > 0) x.append('|');
                x.append(n);
                x.append(':');
                x.append(linedata[n]);
            }
        }
		return x.toString();
	}

    /**
     * Compact binary encoding:
     *   - The counts are written as {@code key:count} pairs separated by ';',
     *     padded with ';' to an even length.
     *   - Each character is reduced to a nibble (char - '0') and two of them are
     *     packed into one byte, high nibble first.
     *   - A checksum byte (XOR of all data bytes) is appended to detect corruption.
     *   - The packed array is Base64-encoded.
     *
     * @param data    Integer array of counts (index 0 is unused)
     * @return        Base64-encoded byte array.
     */
	public static String encodeIntArray(int[] data) {
        StringBuilder ds = new StringBuilder();
        for (int n = 1; n < data.length; n++) {
            if (data[n] > 0) {
				if (ds.length() > 0) {
                    ds.append(';');
                }
                ds.append(n);
                ds.append(':');
				ds.append(data[n]);
            }
        }
		// The padding ';' keeps the nibble count even. When decoding, the trailing ';' only moves
		// pos to the end, where no further ':' is found.
		if( ds.length() % 2 != 0) ds.append(';');
		// With no positive count, len is 0 and the output is the single checksum byte 0. That
		// decodes back to no entries.
		int len = ds.length()/2;
		byte[] out = new byte[len+1]; // reserve for checksum
		byte checksum = 0;
		for(int n=0; n < len; n++) {
			int offs = n*2;
			// Each character maps to a nibble as char - '0'. Digits give 0..9, and ':' and ';'
			// come right after '9' in ASCII, giving 10 and 11, so every symbol fits in four bits.
			// For example, data[1]=3 gives "1:3;", which packs to 0x1A 0x3B with checksum
			// 0x1A^0x3B = 0x21. Counts must stay non-negative, because a '-' would not fit in a
			// nibble.
			checksum ^= (out[n] = (byte)((byte)(ds.charAt(offs) - '0') << 4 | (byte)(ds.charAt(offs+1) - '0')));
		}
		out[len] = checksum;

		return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Adds the counts decoded from {@code data} into {@code totals}.
     *
     * @param data   Base64-encoded byte array
     * @param totals Output array of counts.
     */
	public static void increment_stats(String data, int[] totals) {
		int[] other = new int[8];
		StatCodec.decodeIntArray(data,other);
		// Only keys 1..7 are added. totals must have at least 8 slots.
		for(int i=1; i <= 7; i++) {
			totals[i] += other[i];
		}
	}

    /**
     * Decodes a Base64-encoded binary payload into an integer array
     * of counts. The last byte is a checksum:
     * the XOR of all bytes shall be zero.
     *
     * @param data    The Base64-encoded payload string.
     * @param linedata  Output array of counts; must have length ≥ 8.
     */
	public static void decodeIntArray(String data, int[] linedata) {
		if (data != null && data.length() > 0) {
            byte ch = 0;
            byte[] out = Base64.decode(data, Base64.NO_WRAP);
            int outlen = out.length - 1;
            // Starting from the stored checksum byte, the XOR with every data byte ends at zero
            // only when the data is intact.
            ch = out[outlen]; // put initial checksum
            StringBuilder ds = new StringBuilder();
            // checksum is the last byte, which is not processed in loop
            for (int n = 0; n < outlen; n++) {
                // The mask is needed because bytes are signed. A high nibble of 8..11 makes the
                // byte negative, and shifting without the mask would sign-extend.
                ds.append((char)((((out[n] & 0xF0) >> 4) + '0')));
                ds.append((char)((out[n] & 0x0F) + '0'));
                ch ^= out[n]; // accumulates the checksum
            }
            // On a bad checksum, linedata is left untouched. Callers then see zeros, or unchanged
            // totals.
            if(ch != 0) {
                System.out.println("invalid checksum");
                return;
            }
            int pos = 0;
            int col;
            String s = ds.toString();
            while (pos != -1 && (col = s.indexOf(':', pos)) != -1) {
                int uline = s.indexOf(';', col);
                int itemKey = Integer.parseInt(s.substring(pos, col));
                String value;
                if (uline != -1) {
                    value = s.substring(col+1, uline);
                    pos = uline+1;
                } else {
                    value = s.substring(col+1);
                    pos = uline;
                }
                // A key outside 0..7 throws ArrayIndexOutOfBoundsException. Index 0 is never
                // written by encodeIntArray.
                linedata[itemKey] = Integer.parseInt(value);
            }
        }
	}

    /**
     * Migrates statistics from the legacy string-based SharedPreferences keys
     * ({@code num_win}, {@code num_lost}, {@code num_drawn}) to the newer
     * Base64-encoded binary keys ({@code num1_win}, {@code num1_lost}, {@code num1_drawn}).
     *
     * @param prefs      The SharedPreferences instance to write to.
     * @param statWin    Legacy encoded win line, or {@code null}.
     * @param statLost   Legacy encoded loss line, or {@code null}.
     * @param statDrawn  Legacy encoded drawn line, or {@code null}.
     */
    public static void migrateStatistics(final SharedPreferences prefs, final String statWin, final String statLost, final String statDrawn) {

        int[] totalWin = new int[8];
        int[] totalLost = new int[8];
        int[] totalDrawn = new int[8];
        boolean IsWin = false;
        boolean IsLost = false;
        boolean IsDrawn = false;

        if (statWin != null && statWin.length() > 0) {
            parseLine(statWin, totalWin);
            for (int s = 1; s < totalWin.length; s++) {
                if (totalWin[s] > 0) {
                    IsWin = true;
                    break;
                }
            }
        }
        if (statLost != null && statLost.length() > 0) {
            parseLine(statLost, totalLost);
            for (int s = 1; s < totalLost.length; s++) {
                if (totalLost[s] > 0) {
                    IsLost = true;
                    break;
                }
            }
        }
        if (statDrawn != null && statDrawn.length() > 0) {
            parseLine(statDrawn, totalDrawn);
            for (int s = 1; s < totalDrawn.length; s++) {
                if (totalDrawn[s] > 0) {
                    IsDrawn = true;
                    break;
                }
            }
        }

        SharedPreferences.Editor edit = prefs.edit();
        if (IsWin)
            edit.putString("num1_win", encodeIntArray(totalWin));
        // The legacy key is removed even when nothing is written. An all-zero legacy line
        // therefore leaves any existing num1_ key as it was.
        edit.remove("num_win");
        if (IsLost)
            edit.putString("num1_lost", encodeIntArray(totalLost));
        edit.remove("num_lost");
        if (IsDrawn) {
            edit.putString("num1_drawn", encodeIntArray(totalDrawn));
        }
        edit.remove("num_drawn");
        // apply() writes asynchronously, but the in-memory preferences reflect the change at once.
        edit.apply();

    }

	/**
     * Decodes the version 1 JSON stat payload of a device into encoded
     * win / lost / drawn lines and keeps the latest last_game_ts.
     */
	private static void decodePayload_v1(final String json, final String[] result, long lrm[]) throws org.json.JSONException {
		org.json.JSONObject jo;
		jo = new org.json.JSONObject(json);
        String line;
        int[] ret_win = new int[8];
        int[] ret_lost = new int[8];
        int[] ret_drawn = new int[8];
        // An empty string makes parseLine do nothing. The encoded result is then the all-zero
        // encoding.
        line = jo.optString("stat_num_win"); // empty if missing
        parseLine(line, ret_win);
        result[0] = encodeIntArray(ret_win);
        line = jo.optString("stat_num_lost"); // empty if missing
        parseLine(line, ret_lost);
        result[1] = encodeIntArray(ret_lost);
        line = jo.optString("stat_num_drawn"); // empty if missing
        parseLine(line, ret_drawn);
        result[2] = encodeIntArray(ret_drawn);
        // last modified ts
        final long lrm_dev = jo.optLong("last_game_ts");
        // lrm[0] is only ever raised, so the caller must preset it. A missing key reads as 0 and
        // never lowers it.
        if(lrm[0] < lrm_dev) lrm[0] = lrm_dev;
    }
	/**
	 * Decodes the version 1 JSON stat payload of a row and adds its counts to the totals
	 * @param json
	 * @param win
	 * @param lost
	 * @param drawn
	 * @param lrm
	 * @throws org.json.JSONException
	 */
	private static void decodePayload_v1(final String json, int[] win, int[] lost, int[] drawn, long lrm[]) throws org.json.JSONException {
		org.json.JSONObject jo;
		jo = new org.json.JSONObject(json);
		int[] mstat = new int[8];
        String line = jo.optString("stat_num_win"); // empty if missing
        parseLine(line, mstat);
        for(int i=1; i <= 7; i++) {
            win[i] += mstat[i];
            // Each slot is reset after use, because parseLine writes only the keys it finds.
            // Without the reset, the lost and drawn counts would inherit win counts.
            mstat[i] = 0;
        }
        line = jo.optString("stat_num_lost"); // empty if missing
        parseLine(line, mstat);
        for(int i=1; i <= 7; i++) {
            lost[i] += mstat[i];
            mstat[i] = 0;
        }
        line = jo.optString("stat_num_drawn"); // empty if missing
        parseLine(line, mstat);
        for(int i=1; i <= 7; i++) {
            drawn[i] += mstat[i];
            mstat[i] = 0;
        }
        // last modified ts
        final long lrm_dev = jo.optLong("last_game_ts");
        // take the max lrm
        if(lrm[0] < lrm_dev) lrm[0] = lrm_dev;
    }
}
