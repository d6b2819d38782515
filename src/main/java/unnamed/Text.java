/*
 * Loads "key value" tables from UTF-8 resources and serves settings and texts from them on first
 * use. It also reads and writes the first record of small record stores, keeps button labels, and
 * holds a flag for whether play runs. readTable feeds the lazy caches of getSetting and getText.
 * freeResources drops only the text cache, so the next getText reads /text.txt again. A button
 * label is looked up from the texts when the button is registered.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Settings, texts, button labels and small records. */
public final class Text {

    /** Settings from /settings.txt, read once */
    static Hashtable settings;
    /** Texts from /text.txt, dropped by freeResources */
    private static Hashtable texts;
    /** Button labels by button id */
    private static Hashtable buttons = new Hashtable();
    /** Whether play runs */
    private static boolean enabled = true;

    /** Reads a UTF-8 resource of "key value" lines split at the first separator. */
    static Hashtable readTable(String path, char separator) {
        // A read that fails with IOException returns the empty table, so later lookups give null
        // instead of failing.
        Hashtable table = new Hashtable();
        String data;
        try {
            InputStream in = Text.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads 1 KB at a time until read reports no more bytes, then decodes the whole file
            // at once so multi-byte characters are never split across buffers.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            data = new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return table;
        }
        int start = 0;
        while (start < data.length()) {
            int end = data.indexOf('\n', start);
            if (end < 0) {
                end = data.length();
            }
            String line = data.substring(start, end);
            // Drops a trailing carriage return so files with CRLF line ends give the same keys and
            // values.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int cut = line.indexOf(separator);
            // Lines without the separator, or starting with it, are skipped. The value keeps
            // everything after the first separator, so "12=a=b" maps "12" to "a=b". A repeated key
            // keeps its last line.
            if (cut > 0) {
                table.put(line.substring(0, cut), line.substring(cut + 1));
            }
            start = end + 1;
        }
        return table;
    }

    public static String getSetting(int id) {
        if (settings == null) {
            settings = readTable("/settings.txt", '=');
        }
        // Ids are looked up as decimal strings, so id 7 reads the line keyed "7"; an absent id
        // gives null.
        return (String) settings.get(String.valueOf(id));
    }

    public static String getText(int id) {
        if (texts == null) {
            texts = readTable("/text.txt", '=');
        }
        return (String) texts.get(String.valueOf(id));
    }

    /** Replaces {0}, {1}... with the arguments. */
    public static String format(String text, String[] args) {
        // Fills each placeholder {i} with args[i]. The search resumes after the inserted text, so
        // an argument that itself contains a placeholder is not replaced again. For example, "{0}
        // of {1}" with {"3", "5"} gives "3 of 5". Placeholders with no matching argument stay as
        // they are.
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at = 0;
            while ((at = text.indexOf(key, at)) >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
                at += args[i].length();
            }
        }
        return text;
    }

    public static void freeResources() {
        texts = null;
    }

    public static int getWidth() {
        return DeviceInfo.getWidth();
    }

    public static int getHeight() {
        return DeviceInfo.getHeight();
    }

    /** Record 1 of the named record store, or null when there is none. */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // An empty store gives null. A store that does not exist makes openRecordStore throw,
            // which also returns null.
            byte[] record = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return record;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /** Writes record 1 of the named record store. */
    public static void saveRecord(String name, byte[] data, int length) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // Overwrites record 1 if the store has one, otherwise adds it; only the first length
            // bytes of data are written. A RecordStoreException is printed and the save is
            // dropped.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, length);
            } else {
                rs.addRecord(data, 0, length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static void registerButton(int id, int textId, Image icon, int flags) {
        // The label is resolved from textId now, so getButtonLabel returns the text as it read at
        // registration.
        buttons.put(new Integer(id), getText(textId));
    }

    static String getButtonLabel(int id) {
        return (String) buttons.get(new Integer(id));
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    static boolean isEnabled() {
        return enabled;
    }
}
