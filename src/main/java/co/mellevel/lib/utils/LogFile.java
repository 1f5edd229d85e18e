/*
 * Appends timestamped lines to vpn.log in the app's files dir, one call per line, serialized
 * across threads by the class lock.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFile {
    /**
     * 256 KB; the size is checked before each write, so the file can grow past it by one line.
     */
    private static final long MAX_SIZE = 256 * 1024;
    private static File file;

    public static void init(Context context) {
        file = new File(context.getFilesDir(), "vpn.log");
    }

    /**
     * Appends one stamped line; the file starts over once it passes MAX_SIZE. Nothing is written
     * before init.
     */
    public static synchronized void write(String text) {
        if (file == null) {
            return;
        }
        try {
            // Append mode only while under MAX_SIZE; otherwise the writer opens without append,
            // which truncates the file.
            FileWriter writer = new FileWriter(file, file.length() < MAX_SIZE);
            try {
                // The stamp uses the device's local time zone.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                writer.write(time + " " + text + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
