/*
 * Persists one string per named record store. save opens the store, creating it if absent, then
 * overwrites the record with the given id, or adds a record when that id does not exist, and
 * closes it; in a new store the first added record gets id 1. load returns the record's bytes as a
 * string, or the default as decimal text on any failure.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class SaveData {

    private static RecordStore rsFile;

    private static void open(String fileName) {
        try {
            rsFile = RecordStore.openRecordStore(fileName, true);
        } catch (Exception e) {
        }
    }

    private static void close() {
        try {
            if (rsFile != null) {
                rsFile.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void save(String fileName, String str, int id) {
        byte[] bytes = str.getBytes();
        try {
            open(fileName);
            try {
                rsFile.setRecord(id, bytes, 0, bytes.length);
            } catch (InvalidRecordIDException e) {
                rsFile.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {

        }
        close();
    }

    public static String load(String fileName, int id, int def) {
        String data = "0";

        try {
            open(fileName);
            data = new String(rsFile.getRecord(id));

        } catch (Exception e) {
            data = "" + def;
        }
        close();
        return data;
    }
}
