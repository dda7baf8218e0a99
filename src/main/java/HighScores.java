/*
 * Holds up to size names and scores in descending order and stores them as one record: an int row
 * count, then a UTF name and an int score for each row. The constructor loads that record, add
 * inserts a score by rank, and save writes the table back. nameAt and scoreAt take ranks counted
 * from 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// a score table, best first, kept in the record store of its name
public final class HighScores
{
	private final String storeName;
	private final String[] names;
	private final int[] scores;
	private int count;

	public HighScores(String storeName, int size) {
		this.storeName = storeName;
		names = new String[size];
		scores = new int[size];
		byte[] data = GameUtil.readRecord(storeName);
		if (data == null) {
			return;
		}
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			for (int rows = input.readInt(); count < rows && count < size; count++) {
				names[count] = input.readUTF();
				scores[count] = input.readInt();
			}
		} catch (Exception ex) {
		}
	}

	public int count() {
		return count;
	}

	// the rank, from 1, that the score would take; 0 where it doesn't make the table
	public int rankOf(int score) {
		int rank = 0;
		// Equal scores stay ahead of a new one, so with 90, 80, 80 a new score of 80 gets rank 4.
		while (rank < count && scores[rank] >= score) {
			rank++;
		}
		return rank < names.length ? rank + 1 : 0;
	}

	public void add(String name, int score) {
		int rank = rankOf(score);
		if (rank == 0) {
			return;
		}
		// When the table is full, count stays the same and the shift below drops the last row.
		if (count < names.length) {
			count++;
		}
		for (int i = count - 1; i >= rank; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		names[rank - 1] = name;
		scores[rank - 1] = score;
	}

	public void save() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		try {
			output.writeInt(count);
			for (int i = 0; i < count; i++) {
				output.writeUTF(names[i]);
				output.writeInt(scores[i]);
			}
			GameUtil.writeRecord(storeName, stream.toByteArray());
		} catch (Exception ex) {
		}
	}

	public String nameAt(int rank) {
		return names[rank - 1];
	}

	public int scoreAt(int rank) {
		return scores[rank - 1];
	}
}
