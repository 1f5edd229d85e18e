package com.velvovia.vpn.util;

import com.velvovia.vpn.ad.platform.vpn.model.AdItem;
import com.velvovia.vpn.app.AppContext;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Text files are addressed by full path; serialized lists by a file name in the app's files
 * directory.
 */
public class FileUtils {

    public static String readFile(String path, String charset) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            // The buffer is sized once, from the length at open. Later growth is not read.
            byte[] data = new byte[(int) in.getChannel().size()];
            int offset = 0;
            while (offset < data.length) {
                int count = in.read(data, offset, data.length - offset);
                // If the file shrank, stop at end of file and decode only the bytes read.
                if (count < 0) {
                    break;
                }
                offset += count;
            }
            return new String(data, 0, offset, charset);
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the whole file.
     */
    public static void writeFile(String path, String content, String charset) throws IOException {
        // FileOutputStream truncates the existing file before anything is written.
        Writer writer = new OutputStreamWriter(new FileOutputStream(path), charset);
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    /**
     * Never null: a missing or unreadable file gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> readSerializedList(String fileName) {
        // Also empty after a failed save, because a truncated file cannot be read back.
        ArrayList<T> list = (ArrayList<T>) readObject(fileName);
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * Null when there is no readable cache.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<AdItem> readAdItems(String fileName) {
        return (ArrayList<AdItem>) readObject(fileName);
    }

    /**
     * Errors are only printed; a null list is stored as null and reads back as no list.
     */
    public static void saveList(List<? extends Serializable> list, String fileName) {
        try {
            // Opening truncates the old cache first, so a write error leaves no readable list.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(AppContext.getFilePath(fileName)));
            try {
                // Every element must be Serializable, or the write fails and is only printed.
                out.writeObject(list);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Object readObject(String fileName) {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(AppContext.getFilePath(fileName)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, including a class that no longer matches the stored data, is treated as
            // no file.
            return null;
        }
    }
}
