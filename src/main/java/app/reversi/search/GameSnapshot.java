/*
 * Captures a position as two long bitboards, the side to move and a transcript string, and carries
 * it across Android Parcels. writeToParcel and the private Parcel constructor must stay in step,
 * and CREATOR uses that constructor to rebuild instances. Fields are set only in the constructors,
 * so a snapshot does not change after it is built.
 */
package app.reversi.search;

import android.os.Parcel;
import android.os.Parcelable;

import wellefen.reversi.engine.TKind;

final public class GameSnapshot implements Parcelable, Cloneable {
    //board state as two bitboards
    private final long[] bits = new long[2];
    public final TKind turn;
    public final String transcript;
    public final static Parcelable.Creator<GameSnapshot> CREATOR = new Parcelable.Creator<GameSnapshot>() {

        @Override
        public GameSnapshot createFromParcel(Parcel source) {
            return new GameSnapshot(source);
        }

        @Override
        public GameSnapshot[] newArray(int size) {
            return new GameSnapshot[size];
        }
    };

    @Override
    public GameSnapshot clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so a copy shares the bits array with the original; that is
        // harmless because neither side writes to it after construction.
        return (GameSnapshot) super.clone();
    }

    /**
     * The holder must have room for at least two longs.
     */
    public void copyBitsTo(long[] holder) {
        holder[0] = bits[0];
        holder[1] = bits[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the private Parcel constructor exactly: two longs, turn, then
        // transcript.
        dest.writeLong(bits[0]);
        dest.writeLong(bits[1]);
        dest.writeSerializable(turn);
        dest.writeString(transcript);
    }

    /**
     * Copies the two longs and turns the builder into a String, so later edits to the caller's
     * array or builder do not reach the snapshot.
     */
    public GameSnapshot(long[] board, TKind turn, StringBuilder transcript) {
        bits[0] = board[0];
        bits[1] = board[1];
        this.turn = turn;
        this.transcript = transcript.toString();
    }

    private GameSnapshot(Parcel in) {
        bits[0] = in.readLong();
        bits[1] = in.readLong();
        turn = (TKind) in.readSerializable();
        transcript = in.readString();
    }
}
