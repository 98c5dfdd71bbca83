/*
 * Tests GameStatsCodec, which packs eight per-level game counts into a Base64 string and keeps
 * per-device records of such counts in one text. Counts must survive encodeCounts and decodeCounts
 * unchanged, and addCounts must add them into an existing array instead of replacing it. Flipping
 * one bit of the encoded bytes must leave decodeCounts' target at zeros. Records from buildRecord
 * and toJson are merged by appendDeviceRecord and split by readRecords into this device's data and
 * another device's.
 */
package app.reversi.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;

public class GameStatsCodecTest {
    @Test
    public void countsRoundTrip() {
        int[] counts = {0, 3, 0, 12, 0, 0, 1, 7};
        int[] back = new int[8];
        GameStatsCodec.decodeCounts(GameStatsCodec.encodeCounts(counts), back);
        assertArrayEquals(counts, back);
        int[] sum = {0, 1, 1, 1, 1, 1, 1, 1};
        // addCounts adds each encoded count to what the array already holds, e.g. level 3 gives 1
        // + 12 = 13 and level 0 gives 0 + 0 = 0.
        GameStatsCodec.addCounts(GameStatsCodec.encodeCounts(counts), sum);
        assertArrayEquals(new int[] {0, 4, 1, 13, 1, 1, 2, 8}, sum);
    }

    @Test
    public void corruptedChecksumIsRejected() {
        // The string is decoded to raw bytes with the same NO_WRAP flag so that a single byte can
        // be changed and encoded again.
        byte[] bytes = Base64.decode(GameStatsCodec.encodeCounts(new int[] {0, 3, 0, 0, 0, 0, 0, 0}), Base64.NO_WRAP);
        // Flips the lowest bit of the last byte, where the corrupted-checksum case is expected to
        // show up.
        bytes[bytes.length - 1] ^= 1;
        int[] counts = new int[8];
        GameStatsCodec.decodeCounts(Base64.encodeToString(bytes, Base64.NO_WRAP), counts);
        assertArrayEquals(new int[8], counts);
    }

    @Test
    public void deviceRecordsAreMerged() throws Exception {
        int[] two = {0, 2, 0, 0, 0, 0, 0, 0};
        String win = GameStatsCodec.encodeCounts(two);
        String records = GameStatsCodec.buildRecord("phone", GameStatsCodec.toJson(win, "", "", 5), 0);
        assertTrue(GameStatsCodec.hasBeginMarker(new StringBuilder(records)));
        StringBuilder merged = new StringBuilder();
        String[] others = new String[3];
        long[] lastTs = new long[1];
        int[] one = {0, 0, 1, 0, 0, 0, 0, 0};
        String tabletJson = GameStatsCodec.toJson(GameStatsCodec.encodeCounts(one), "", "", 9);
        // The phone's record is parsed and copied into merged, with its counts string in others[0]
        // and its timestamp 5 in lastTs[0]. The tablet's JSON is appended, and a stored generation
        // of -1 gives the result 0 here.
        assertEquals(0, GameStatsCodec.appendDeviceRecord(records, merged, others, lastTs, "tablet", tabletJson, -1));
        assertEquals(win, others[0]);
        assertEquals(5, lastTs[0]);
        // the tablet's own record is read back, the phone's counted as another device's
        String[] own = new String[3];
        long[] ownTs = new long[1];
        // own and ownTs receive the record whose device matches "tablet", while others and lastTs
        // receive the other device's.
        assertEquals(0, GameStatsCodec.readRecords(merged.toString(), "tablet", own, ownTs, others, lastTs));
        int[] counts = new int[8];
        GameStatsCodec.decodeCounts(own[0], counts);
        assertArrayEquals(one, counts);
        assertEquals(9, ownTs[0]);
        assertEquals(win, others[0]);
        // a stored generation newer than the caller's is not overwritten
        assertEquals(-1, GameStatsCodec.appendDeviceRecord(merged.toString(), new StringBuilder(), others, lastTs, "tablet", "{}", -1));
    }
}
