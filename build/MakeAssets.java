/*
 * Builds the two serialized asset files from short move strings. after replays a string on a fresh
 * GameBoard and returns the reached position as a Duplet, and main keys the opening book and the
 * avoid set by such positions. Both files are written with Java object serialization.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;

import app.reversi.search.GameBoard;
import tools.Duplet;
import wellefen.reversi.engine.TKind;

/**
 * Writes src/main/assets/openings.ser and avoid.ser (see the README).
 * Run after a compile: java -cp target/classes build/MakeAssets.java
 */
public class MakeAssets {
    /**
     * Moves are two characters each, a column letter and a row digit, and black and white strictly
     * alternate, so a string cannot hold a pass. For example "F5" plays column 5, row 4.
     */
    static Duplet after(String moves) {
        GameBoard board = new GameBoard();
        TKind turn = TKind.black;
        for (int i = 0; i < moves.length(); i += 2) {
            board.play(moves.charAt(i) - 'A', moves.charAt(i + 1) - '1', turn, null);
            turn = (turn == TKind.black) ? TKind.white : TKind.black;
        }
        long[] b = board.getBoards();
        return new Duplet(b[0], b[1]);
    }

    public static void main(String[] args) throws IOException {
        // the diagonal opening in its four symmetric forms
        HashMap<Duplet, String> book = new HashMap<>();
        // Each pair maps the position reached by its first string to the reply stored in the book;
        // "" is the start position, so black opens at F5.
        String[][] lines = {{"", "F5"}, {"F5", "F6"}, {"E6", "F6"}, {"C4", "C3"}, {"D3", "C3"}, {"F5F6", "E6"}};
        for (String[] line : lines) {
            book.put(after(line[0]), line[1]);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("src/main/assets/openings.ser"))) {
            out.writeObject(book);
        }
        // white's parallel opening, weak for white, in its four symmetric forms
        HashSet<Duplet> white = new HashSet<>();
        // Each string is white's reply after one of black's four symmetric first moves, and the
        // set holds the positions those replies reach.
        for (String moves : new String[] {"F5F4", "E6D6", "C4C5", "D3E3"}) {
            white.add(after(moves));
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("src/main/assets/avoid.ser"))) {
            // PositionStore.load reads this layout back: an int, then two sets, of which only the
            // second holds positions here.
            out.writeInt(8);
            out.writeObject(new HashSet<Duplet>());
            out.writeObject(white);
        }
    }
}
