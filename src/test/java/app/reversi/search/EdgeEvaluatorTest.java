package app.reversi.search;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class EdgeEvaluatorTest {
    @Test
    public void scoresWithAndWithoutTables() throws Exception {
        EdgeEvaluator evaluator = new EdgeEvaluator();
        // the second side holds corner A1 (bit 63) and its neighbour B1 (bit 55), the first C2
        long second = 0x8000000000000000L | (1L << 55);
        long first = 1L << 46;
        assertEquals(64 + 16 - (-2), evaluator.evaluate(first, second, 19, 0));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeInt(1);
            // Disc counts 5 to 64 give 60 tables, the count checked below. Each table has 59049
            // entries, all set to 1.
            for (int discs = 5; discs < 65; discs++) {
                out.writeInt(discs);
                byte[] table = new byte[59049];
                Arrays.fill(table, (byte) 1);
                out.writeObject(table);
            }
        }
        evaluator.loadTables(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(60, evaluator.countLoaded());
        // from minStage discs on: the inner squares (C2 for the first side) less the four edge tables
        assertEquals(-(-2) - 4, evaluator.evaluate(first, second, 19, 0));
        // A minStage above the 19 discs given leaves the tables unused, so the score is the first
        // one again: 64 + 16 + 2 = 82.
        evaluator.minStage = 20;
        assertEquals(82, evaluator.evaluate(first, second, 19, 0));
    }
}
