package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The phone's record store: each store named here keeps one record (id 1).
 */
public final class RecordStorage {

    /**
     * Writes data as the record of the store name, creating the store if needed
     */
    public static final void saveRecord(String name, ByteArrayOutputStream data) throws RecordStoreException {
        byte[] bytes = data.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Reads the record of the store name; RecordStoreNotFoundException when it was never saved
     */
    public static final byte[] loadRecord(String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
