/*
 * Holds an immutable game snapshot of two 64-bit boards, a TKind value and a transcript string,
 * which Android can pass as a Parcelable. The public constructor copies the two longs and turns
 * the transcript into a String, and retrieveBoards copies the boards back into a caller array of
 * length at least 2.
 */
package wellefen.reversi.engine;

import android.os.Parcel;
import android.os.Parcelable;

public final class PackedBoard implements Parcelable, Cloneable {
	private final long[] board = new long[2];
	public final TKind gameActive;
	public final String transcript;

	public void retrieveBoards(long[] boards) {
		boards[0] = board[0];
		boards[1] = board[1];
	}

	public PackedBoard(long[] boards, TKind gameActive, StringBuilder transcript) {
		this.board[0] = boards[0];
		this.board[1] = boards[1];
		this.gameActive = gameActive;
		this.transcript = transcript.toString();
	}

	/**
	 * Reads must follow writeToParcel's order exactly (two longs, the serializable TKind, then the
	 * string), or every later field shifts.
	 */
	private PackedBoard(Parcel src) {
		board[0] = src.readLong();
		board[1] = src.readLong();
		gameActive = (TKind) src.readSerializable();
		transcript = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(board[0]);
		dest.writeLong(board[1]);
		dest.writeSerializable(gameActive);
		dest.writeString(transcript);
	}

	public static final Creator<PackedBoard> CREATOR = new Creator<PackedBoard>() {
		public PackedBoard createFromParcel(Parcel source) {
			return new PackedBoard(source);
		}

		public PackedBoard[] newArray(int size) {
			return new PackedBoard[size];
		}
	};

	@Override
	public PackedBoard clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares the same board array, which nothing writes
		// to after construction.
		return (PackedBoard) super.clone();
	}
}
