/*
 * Keeps each key's value as the text of record 1 in a record store named after the key. write
 * creates the store if needed, read opens only an existing one, and hasKey checks for it by name
 * first.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A small key/value store on RMS: one record store for each key, holding its value as text.
 */
public final class SaveData {

	public static boolean hasKey(String key) {
		String[] stores = RecordStore.listRecordStores();
		
		// listRecordStores returns null when the suite owns no record stores.
		for (int i = 0; stores != null && i < stores.length; i++) {
			if (stores[i].equals(key)) {
				return true;
			}
		}
		
		return false;
	}

	public static String read(String key) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(key, false);
		
		try {
			byte[] data = store.getRecord(1);
			// An empty record comes back as null, read as "".
			return data == null ? "" : new String(data);
		} finally {
			store.closeRecordStore();
		}
	}

	public static void write(String value, String key) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(key, true);
		
		try {
			byte[] data = value.getBytes();
			// In a new store the first added record gets ID 1, which later writes replace.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	public static void write(long value, String key) throws RecordStoreException {
		write(Long.toString(value), key);
	}

	/**
	 * Throws NumberFormatException on non-numeric text, including "".
	 */
	public static long toLong(String value) {
		return Long.parseLong(value);
	}
}
