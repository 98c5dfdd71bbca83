/*
 * Keeps game statistics as three count tables (win, lost, drawn) indexed by slots 1 to 7, and
 * moves them between three forms: legacy 'slot:count|slot:count' text inside JSON, a compact
 * Base64 string ending in an XOR checksum, and a record list of a begin line, device lines and an
 * end line. Device lines are tab-separated as device, id, time in milliseconds, JSON and
 * generation, and readers take fields 1, 3 and 4. readRecords and appendDeviceRecord scan that
 * list, separating this device's record from the others and summing the others through mergeJson.
 */
package app.reversi.search;

import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless game-statistics codec: record-format building, JSON round-trips, and
 * count encode/decode. All methods are static.
 */
public final class GameStatsCodec {

    public static boolean hasBeginMarker(StringBuilder records) {
        // Only a non-null builder whose content starts with "begin" at index 0 counts; a "begin"
        // found later does not.
        return records != null && records.indexOf("begin") == 0;
    }

    public static String buildRecord(String deviceId, String statsJson, int maxGeneration) {
        // Produces three lines with no trailing newline: "begin", one device line whose fields sit
        // where readRecords and appendDeviceRecord read them (1 id, 3 JSON, 4 generation), and
        // "end."; the timestamp is taken at call time.
        return "begin" +
                '\n' +
                "device" +
                '\t' +
                deviceId +
                '\t' +
                (System.currentTimeMillis()) +
                '\t' +
                statsJson +
                '\t' +
                maxGeneration +
                "\n" +
                "end.";
    }

    /**
     * Turns three compact tables into one JSON object holding the legacy '|' text. Each key is
     * written only when its table has a positive count in some slot from 1 to 7, so an empty table
     * leaves its key out; a win table with slot 1 = 3 and slot 2 = 12 gives
     * "stat_num_win":"1:3|2:12".
     */
    public static String toJson(String win, String lost, String drawn, long lastGameTs) throws JSONException {
        final JSONObject json = new JSONObject();
        final int[] winCounts = new int[8];
        decodeCounts(win, winCounts);
        for (int i = 1; i < winCounts.length; ++i)
            if (winCounts[i] > 0) {
                json.put("stat_num_win", countsToString(winCounts));
                break;
            }
        final int[] lostCounts = new int[8];
        decodeCounts(lost, lostCounts);
        for (int i = 1; i < lostCounts.length; ++i)
            if (lostCounts[i] > 0) {
                json.put("stat_num_lost", countsToString(lostCounts));
                break;
            }
        final int[] drawnCounts = new int[8];
        decodeCounts(drawn, drawnCounts);
        for (int i = 1; i < drawnCounts.length; ++i)
            if (drawnCounts[i] > 0) {
                json.put("stat_num_drawn", countsToString(drawnCounts));
                break;
            }
        // -1 means there is no timestamp, so the key is left out; mergeJson and decodeJsonStats
        // then read it as 0 through optLong.
        if (lastGameTs != -1)
            json.put("last_game_ts", lastGameTs);
        return json.toString();
    }

    /**
     * Decodes counts written by {@link #encodeCounts(int[])}.
     *
     * @param encoded encoded counts
     * @param counts Output
     */
    public static void decodeCounts(String encoded, int[] counts) {
        // A null or empty string leaves counts unchanged. Listed slots are overwritten rather than
        // added to, and slots that are not listed keep their prior values.
        if (encoded != null && encoded.length() > 0) {
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            int len = bytes.length - 1;
            byte checksum = bytes[len];
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; ++i) {
                // Adding '0' turns each 4-bit code back into a character: 0 to 9 give digits, 10
                // gives ':' and 11 gives ';', so byte 0x1A becomes "1:".
                sb.append((char) (((bytes[i] & 0xf0) >> 4) + '0'));
                sb.append((char) ((bytes[i] & 0xf) + '0'));
                checksum ^= bytes[i];
            }
            // XOR of every byte including the stored checksum is zero only when the data is
            // intact; on mismatch counts is left untouched.
            if (checksum != 0) {
                System.out.println("invalid checksum");
                return;
            }
            String s = sb.toString();
            // Reads "slot:count" pairs split by ';'. The padding ';' added by encodeCounts ends
            // the loop because no ':' follows it: "1:5;" sets counts[1] = 5, and then the next
            // search for ':' fails.
            int p = 0, end, colon;
            do {
                colon = s.indexOf(':', p);
                if (colon == -1)
                    break;
                end = s.indexOf(';', colon);
                int gen = Integer.parseInt(s.substring(p, colon));
                int n = end == -1
                        ? Integer.parseInt(s.substring(colon + 1))
                        : Integer.parseInt(s.substring(colon + 1, end));
                // gen is used as a direct index, so it must be below counts.length (8 from every
                // caller here).
                counts[gen] = n;
                p = end + 1;
            } while (end != -1);
        }
    }

    /**
     * Adds one JSON record's three legacy tables into running totals for slots 1 to 7, and raises
     * lastTsRef[0] when the record's last_game_ts is larger. A missing key reads as "" through
     * optString, which yields no pairs; a missing timestamp reads as 0.
     */
    private static void mergeJson(String json, int[] stat_num_win, int[] stat_num_lost,
            int[] stat_num_drawn, long[] lastTsRef)
            throws JSONException {
        JSONObject object = new JSONObject(json);
        int[] num = new int[8];
        String stat_num_win_str = object.optString("stat_num_win");
        parseCounts(stat_num_win_str, num);
        for (int i = 1; i <= 7; ++i) {
            stat_num_win[i] += num[i];
            num[i] = 0; // reset array for next round of parseCounts
        }
        String stat_num_lost_str = object.optString("stat_num_lost");
        parseCounts(stat_num_lost_str, num);
        for (int i = 1; i <= 7; ++i) {
            stat_num_lost[i] += num[i];
            num[i] = 0;
        }
        String stat_num_drawn_str = object.optString("stat_num_drawn");
        parseCounts(stat_num_drawn_str, num);
        for (int i = 1; i <= 7; ++i)
            stat_num_drawn[i] += num[i];
        long thisTs = object.optLong("last_game_ts");
        if (lastTsRef[0] < thisTs)
            lastTsRef[0] = thisTs;
    }

    /**
     * Works like mergeJson, but converts each legacy table of one record into compact form in
     * encoded[0], [1] and [2] instead of summing it. A fresh array for each table keeps slots from
     * one table out of the next, and encoded needs at least three entries.
     */
    private static void decodeJsonStats(String json, String[] encoded, long[] lastTsRef)
            throws JSONException {
        JSONObject object = new JSONObject(json);
        int[] num = new int[8];
        String stat_num_win_str = object.optString("stat_num_win");
        parseCounts(stat_num_win_str, num);
        encoded[0] = encodeCounts(num);
        num = new int[8];
        String stat_num_lost_str = object.optString("stat_num_lost");
        parseCounts(stat_num_lost_str, num);
        encoded[1] = encodeCounts(num);
        num = new int[8];
        String stat_num_drawn_str = object.optString("stat_num_drawn");
        parseCounts(stat_num_drawn_str, num);
        encoded[2] = encodeCounts(num);
        long thisTs = object.optLong("last_game_ts");
        if (lastTsRef[0] < thisTs)
            lastTsRef[0] = thisTs;
    }

    /**
     * Writes the positive slots from 1 upward as "slot:count" joined by ';', pads to an even
     * length with ';', and packs each pair of characters into one byte as (high code << 4 | low
     * code), with ':' as 10 and ';' as 11. It then appends the XOR of those bytes and
     * Base64-encodes without line breaks. Example: slot 1 = 5 gives "1:5;", bytes 0x1A and 0x5B,
     * and checksum 0x41. Slot 0 is never written, and a table with no positive slot gives a single
     * zero byte.
     */
    public static String encodeCounts(int[] counts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < counts.length; ++i)
            if (counts[i] > 0) {
                if (sb.length() > 0)
                    sb.append(';');
                sb.append(i);
                sb.append(':');
                sb.append(counts[i]);
            }
        if (sb.length() % 2 != 0)
            sb.append(';');
        final int byteCount = sb.length() / 2;
        byte[] bytes = new byte[byteCount + 1];
        byte checksum = 0;
        for (int i = 0; i < byteCount; ++i) {
            byte packed = (byte) (((sb.charAt(2 * i) - '0') << 4) | (sb.charAt(2 * i + 1) - '0'));
            bytes[i] = packed;
            checksum ^= packed;
        }
        bytes[byteCount] = checksum;
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Legacy {@code '|'}-separated counts format. */
    @Deprecated
    public static String countsToString(int[] counts) {
        // Builds the same pairs as encodeCounts, joined by '|' and left as plain text; parseCounts
        // reads this form and toJson stores it. A table with no positive slot gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < counts.length; ++i)
            if (counts[i] > 0) {
                if (sb.length() > 0)
                    sb.append('|');
                sb.append(i);
                sb.append(':');
                sb.append(counts[i]);
            }
        return sb.toString();
    }

    /**
     * Reads this-device statistics if present.
     *
     * newData[0..2]: this-device counts, re-encoded.
     * otherPlayerData[0..2]: merged counts of the device records before this device's record.
     *
     * @return generation of this-device record, or -1 if not found or unreadable
     */
    public static int readRecords(String records, String deviceId,
            String[] newData, long[] lastTsRef,
            String[] otherPlayerData, long[] lastOtherTsRef) {
        // Scans device lines in order. Every record before this device's first record is summed
        // into the three totals, and the scan stops at this device's record, so records after it
        // are not counted. otherPlayerData is always filled, with the empty-table encoding when
        // nothing was summed.
        final String[] lines = records.split("\n");
        final int[] num_win = new int[8];
        final int[] num_lost = new int[8];
        final int[] num_drawn = new int[8];
        int maxGeneration = -1;
        for (String line : lines) {
            if (line.startsWith("device\t")) {
                String[] parts = line.split("\t");
                if (parts[1].equals(deviceId)) {
                    try {
                        // The generation is read before the JSON. If the generation is unreadable,
                        // the result stays -1 and newData is left untouched; a failure while
                        // decoding the JSON after a good generation still returns that generation.
                        maxGeneration = Integer.parseInt(parts[4]);
                        decodeJsonStats(parts[3], newData, lastTsRef);
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                } else {
                    try {
                        mergeJson(parts[3], num_win, num_lost, num_drawn, lastOtherTsRef);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        otherPlayerData[0] = encodeCounts(num_win);
        otherPlayerData[1] = encodeCounts(num_lost);
        otherPlayerData[2] = encodeCounts(num_drawn);
        return maxGeneration;
    }

    @Deprecated
    private static void parseCounts(String text, int[] counts) {
        // Runs the same pair loop as decodeCounts on plain text, with '|' as the separator. Null
        // leaves counts unchanged, and listed slots are overwritten: "1:3|2:12" sets counts[1] = 3
        // and counts[2] = 12.
        if (text != null) {
            int p = 0, end, colon;
            do {
                colon = text.indexOf(':', p);
                if (colon == -1)
                    break;
                end = text.indexOf('|', colon);
                int gen = Integer.parseInt(text.substring(p, colon));
                int n = end == -1
                        ? Integer.parseInt(text.substring(colon + 1))
                        : Integer.parseInt(text.substring(colon + 1, end));
                counts[gen] = n;
                p = end + 1;
            } while (end != -1);
        }
    }

    public static void addCounts(String encoded, int[] counts) {
        // Decodes into a fresh table because decodeCounts overwrites slots, then adds slots 1 to 7
        // into counts, which must hold at least 8 entries. A checksum mismatch adds nothing.
        final int[] tmp = new int[8];
        decodeCounts(encoded, tmp);
        for (int i = 1; i <= 7; ++i)
            counts[i] += tmp[i];
    }

    /**
     * Copies the records into {@code gst}, writing a new this-device record if it is
     * missing or its statistics differ; merges other-device statistics also.
     *
     * @param gst Output records
     * @param maxGeneration generation of the current this-device record
     * @param newData [out] merged other-device statistics
     * @return Generation of the this-device record written. -1 indicates that the
     * stored generation is newer than {@code maxGeneration}.
     */
    public static int appendDeviceRecord(String records, StringBuilder gst,
            String[] newData, long[] lastTsRef, String deviceId, String statsJson, int maxGeneration) {
        // Copies every line into gst followed by '\n', except "end.", which gets none. Only the
        // first line for deviceId is checked. A stored generation above maxGeneration returns -1,
        // leaving gst part-filled and newData unset. Otherwise, differing JSON is replaced by a
        // fresh line with the current time and maxGeneration + 1. Unlike readRecords, every other
        // device line, before or after, is summed into newData.
        final String[] lines = records.split("\n");
        boolean deviceFound = false;
        final int[] num_win = new int[8];
        final int[] num_lost = new int[8];
        final int[] num_drawn = new int[8];
        for (String line : lines) {
            if (line.startsWith("device\t")) {
                String[] parts = line.split("\t");
                if (parts[1].equals(deviceId)) {
                    if (!deviceFound) {
                        try {
                            // Example: a stored 5 with maxGeneration 4 returns -1; a stored 4 with
                            // maxGeneration 4 and changed JSON writes generation 5, and 5 is
                            // returned.
                            if (Integer.parseInt(parts[4]) > maxGeneration)
                                return -1;
                        } catch (NumberFormatException nfe) {
                            // unreadable generation: compare the statistics only
                        }
                        if (!parts[3].equals(statsJson)) {
                            gst.append("device\t")
                                    .append(deviceId)
                                    .append('\t')
                                    .append(System.currentTimeMillis())
                                    .append('\t')
                                    .append(statsJson)
                                    .append('\t')
                                    .append(++maxGeneration)
                                    .append('\n');
                        } else {
                            // Identical JSON keeps the old line with its time and generation, and
                            // maxGeneration is returned unchanged.
                            gst.append(line).append('\n');
                        }
                    } else {
                        // Later lines for the same device are copied as they are and are not
                        // compared.
                        gst.append(line).append('\n');
                    }
                    deviceFound = true;
                } else {
                    gst.append(line).append('\n');
                    try {
                        mergeJson(parts[3], num_win, num_lost, num_drawn, lastTsRef);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (line.startsWith("end.")) {
                // If no line for this device came before "end.", the new record is inserted just
                // above it so that it stays inside the block; without an "end." line no record is
                // added.
                if (!deviceFound) {
                    gst.append("device\t")
                            .append(deviceId)
                            .append('\t')
                            .append(System.currentTimeMillis())
                            .append('\t')
                            .append(statsJson)
                            .append('\t')
                            .append(++maxGeneration)
                            .append('\n');
                    deviceFound = true;
                }
                gst.append(line);
            } else {
                // Other lines, such as "begin", are copied unchanged.
                gst.append(line).append('\n');
            }
        }
        newData[0] = encodeCounts(num_win);
        newData[1] = encodeCounts(num_lost);
        newData[2] = encodeCounts(num_drawn);
        return maxGeneration;
    }

    /**
     * Reads three legacy '|' tables and stores each one that has a positive slot from 1 to 7 under
     * its "num1_" key in compact form. All three "num_" keys are removed whether or not anything
     * was stored, and the edits are committed together by one asynchronous apply call.
     */
    public static void migratePreferences(SharedPreferences prefs, String old_stat_num_win, String old_stat_num_lost, String old_stat_num_drawn) {
        final int[] winCounts = new int[8];
        final boolean hasWins;
        final boolean hasLosses;
        final boolean hasDraws;
        if (old_stat_num_win != null && old_stat_num_win.length() > 0) {
            boolean anyCount = false;
            parseCounts(old_stat_num_win, winCounts);
            for (int i = 1; i < winCounts.length; ++i)
                if (winCounts[i] > 0) {
                    anyCount = true;
                    break;
                }
            hasWins = anyCount;
        } else {
            hasWins = false;
        }
        final int[] lostCounts = new int[8];
        if (old_stat_num_lost != null && old_stat_num_lost.length() > 0) {
            boolean anyCount = false;
            parseCounts(old_stat_num_lost, lostCounts);
            for (int i = 1; i < lostCounts.length; ++i)
                if (lostCounts[i] > 0) {
                    anyCount = true;
                    break;
                }
            hasLosses = anyCount;
        } else {
            hasLosses = false;
        }
        final int[] drawnCounts = new int[8];
        if (old_stat_num_drawn != null && old_stat_num_drawn.length() > 0) {
            boolean anyCount = false;
            parseCounts(old_stat_num_drawn, drawnCounts);
            for (int i = 1; i < drawnCounts.length; ++i)
                if (drawnCounts[i] > 0) {
                    anyCount = true;
                    break;
                }
            hasDraws = anyCount;
        } else {
            hasDraws = false;
        }
        SharedPreferences.Editor ed = prefs.edit();
        if (hasWins) {
            ed.putString("num1_win", encodeCounts(winCounts));
        }
        ed.remove("num_win");
        if (hasLosses) {
            ed.putString("num1_lost", encodeCounts(lostCounts));
        }
        ed.remove("num_lost");
        if (hasDraws) {
            ed.putString("num1_drawn", encodeCounts(drawnCounts));
        }
        ed.remove("num_drawn");
        ed.apply();
    }
}
