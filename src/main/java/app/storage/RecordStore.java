/*
 * Keeps numbered byte records in memory and persists them as one private app file: a record count,
 * then each record's length and bytes, written with DataOutputStream. Records are numbered from 1,
 * so ID n is array slot n-1. Changes stay in memory until save rewrites the whole file.
 */
package app.storage;

import android.content.Context;

import com.norlelix.millionaire.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class RecordStore {
	private String name;
	private byte[][] records;

	/**
	 * Any read failure, including a missing or truncated file, is swallowed and leaves records
	 * empty, so a new store has zero records.
	 */
	private RecordStore(String name) {
		this.name = name;
		records = new byte[0][];
		try (FileInputStream stream = MainActivity.instance.openFileInput(name);
				DataInputStream distream = new DataInputStream(stream)) {
			this.records = new byte[distream.readInt()][];
			for (int i = 0; i < this.records.length; i++) {
				this.records[i] = new byte[distream.readInt()];
				distream.readFully(this.records[i]);
			}
		} catch (Exception e) {
			records = new byte[0][];
		}
	}

	public static RecordStore open(String recordName, boolean createIfNecessary)
			throws RecordNotFoundException {
		// Without permission to create, the name must already be in the app's file list; otherwise
		// RecordNotFoundException is thrown.
		if (!createIfNecessary) {
			String[] names = MainActivity.instance.fileList();
			int i = 0;
			for (; i < names.length; i++) {
				if (recordName.compareTo(names[i]) == 0)
					break;
			}
			if (i >= names.length) {
				throw new RecordNotFoundException();
			}
		}
		return new RecordStore(recordName);
	}

	/**
	 * Grows the array by one, copies the first offset bytes of data into the new slot and returns
	 * its ID, the new count: a store of 2 records returns 3.
	 */
	public final int addRecord(byte[] data, int offset) {
		byte[][] v = this.records;
		this.records = new byte[v.length + 1][];
		System.arraycopy(v, 0, this.records, 0, v.length);
		this.records[v.length] = new byte[offset];
		System.arraycopy(data, 0, this.records[v.length], 0, offset);
		return v.length + 1;
	}

	public final void save() throws StoreWriteException {
		try (FileOutputStream stream = MainActivity.instance.openFileOutput(
					this.name, Context.MODE_PRIVATE);
				DataOutputStream distream = new DataOutputStream(stream)) {
			distream.writeInt(this.records.length);
			for (int i = 0; i < this.records.length; i++) {
				distream.writeInt(this.records[i].length);
				distream.write(this.records[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new StoreWriteException();
		}
	}

	/**
	 * IDs outside 1 to getRecordCount() throw ArrayIndexOutOfBoundsException.
	 */
	public final void setRecord(int recordId, byte[] data, int offset) {
		this.records[recordId - 1] = new byte[offset];
		System.arraycopy(data, 0, this.records[recordId - 1], 0, offset);
	}

	public final byte[] getRecord(int recordId) {
		// Returns a copy, so caller edits do not change the stored record.
		byte[] copy = new byte[this.records[recordId - 1].length];
		System.arraycopy(this.records[recordId - 1], 0, copy, 0, copy.length);
		return copy;
	}

	public final int getRecordCount() {
		return this.records.length;
	}

	/**
	 * Equals the ID the next addRecord call will return.
	 */
	public final int getNextRecordId() {
		return this.records.length + 1;
		}
		}
