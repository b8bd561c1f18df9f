/*
 * Keeps six integers in a named MIDP record store. Every public operation opens the store by name,
 * does its work and closes it again, so callers never manage the handle themselves. A save packs
 * the ints into one 24-byte record and appends it, and a load reads record 1 back into an int
 * array. Deleting works on the name alone. Errors are printed and swallowed, never thrown, so
 * callers cannot tell a failed save or load from a successful one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Wraps a RecordStore to save game data to storage
public class RecordStorage {

    /**
     * Handle set by open(); it stays null until an open succeeds.
     */
    RecordStore gameBase = null;
    /**
     * ID returned by the most recent addRecord in saveValues; -1 until a save succeeds.
     */
    int currentRecord = -1;
    String baseName;

    public RecordStorage(String name) {
        // Set the name to read from/ write to
        this.baseName = name;
    }

    public void open() {

        // The true flag creates the store when it does not exist yet, so the first save on a new
        // device needs no setup.
        try {
            // Create/open a record store with a particular name
            this.gameBase = RecordStore.openRecordStore(this.baseName, true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    public void close() {
        // RMS counts opens of the same store, so each open() in this class is paired with exactly
        // one close().
        try {
            // Close an open record store
            this.gameBase.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public boolean isEmpty() {
        // The store is closed again on both return paths below, so it is left closed whichever
        // answer is given.
        this.open();

        try {
            // If it is empty
            if (this.gameBase.getNumRecords() == 0) {
                this.close();
                return true;
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }
        this.close();
        return false;
    }

    public void delete() {
        // Works by name rather than through gameBase; RMS will not delete a store while it is
        // still open, so no open() may be outstanding here.
        try {
            // Delete the whole record store
            RecordStore.deleteRecordStore(this.baseName);
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    public void saveValues(int value0, int value1, int value2, int value3, int value4, int value5) {
        this.open();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            // DataOutputStream writes each int as four big-endian bytes, giving a 24-byte record
            // that loadValues must read back in the same order.
            out.writeInt(value0);
            out.writeInt(value1);
            out.writeInt(value2);
            out.writeInt(value3);
            out.writeInt(value4);
            out.writeInt(value5);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] data = bytes.toByteArray();

        try {
            bytes.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each call appends a further record rather than overwriting one; in a newly created store
        // the first record gets ID 1, the ID loadValues reads.
        try {
            // Adds a new record into the record store.
            this.currentRecord = this.gameBase.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.close();
    }

    public int[] loadValues() {
        // Starts as six zeros, which is what the caller gets for an empty store; if the record is
        // shorter than 24 bytes, the slots not read stay zero.
        int[] values = new int[6];
        this.open();

        try {
            // Reads the fixed record ID 1, not currentRecord.
            if (this.gameBase.getNumRecords() > 0) {
                // Returns a copy of the data stored in the record.
                byte[] record = this.gameBase.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);

                try {
                    values[0] = in.readInt();
                    values[1] = in.readInt();
                    values[2] = in.readInt();
                    values[3] = in.readInt();
                    values[4] = in.readInt();
                    values[5] = in.readInt();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    in.close();
                    bytes.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.close();
        return values;
    }
}
