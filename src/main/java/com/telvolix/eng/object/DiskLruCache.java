package com.telvolix.eng.object;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded disk cache. Value i of a key is the file "key.i" in the directory; an edit writes
 * "key.i.tmp" files, which replace the values on commit. Entries are kept in access order, carried
 * across opens by the files' last-modified times, and the least recently used are deleted once the
 * total size passes maxSize. Keys must be valid file names, such as "Abc_w800.jpg".
 */
public class DiskLruCache {
    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private long size = 0;
    /** Last-modified time given to the latest used entry, kept increasing so the order is strict. */
    private long lastStamp = 0;
    /** Size in bytes of each complete entry, least recently used first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    private final Map<String, Editor> editors = new HashMap<String, Editor>();

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it if needed, and reads back the entries already there,
     * oldest first. Leftover temporary files and entries missing a value are deleted. appVersion is
     * accepted for compatibility and not used.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cannot create " + directory);
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        File[] files = directory.listFiles();
        if (files == null) throw new IOException("cannot list " + directory);
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(a.lastModified(), b.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".tmp")) {
                file.delete();
            } else if (name.endsWith(".0") && name.length() > 2) {
                // Every value of an entry is stamped together, so value 0 stands for the entry.
                String key = name.substring(0, name.length() - 2);
                long length = cache.entryLength(key);
                if (length < 0) {
                    cache.deleteFiles(key);
                } else {
                    cache.entries.put(key, length);
                    cache.size += length;
                    cache.lastStamp = Math.max(cache.lastStamp, file.lastModified());
                }
            }
        }
        cache.trimToSize();
        return cache;
    }

    /**
     * Returns the entry's values, or null when there is none, and makes it the most recently used.
     */
    public synchronized Snapshot get(String key) throws IOException {
        if (entries.get(key) == null) return null; // get, unlike containsKey, updates the order
        InputStream[] ins = new InputStream[valueCount];
        for (int i = 0; i < valueCount; i++) ins[i] = new FileInputStream(valueFile(key, i));
        touch(key);
        return new Snapshot(ins);
    }

    /**
     * Starts an edit of key, or returns null while another edit of key is open.
     */
    public synchronized Editor edit(String key) throws IOException {
        if (editors.containsKey(key)) return null;
        Editor editor = new Editor(key);
        editors.put(key, editor);
        return editor;
    }

    /**
     * Values are written through on commit, so this only enforces the size limit.
     */
    public synchronized void flush() throws IOException {
        trimToSize();
    }

    private File valueFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File tempFile(String key, int index) {
        return new File(directory, key + "." + index + ".tmp");
    }

    /** Total size of the entry's value files, or -1 when one is missing. */
    private long entryLength(String key) {
        long length = 0;
        for (int i = 0; i < valueCount; i++) {
            File file = valueFile(key, i);
            if (!file.isFile()) return -1;
            length += file.length();
        }
        return length;
    }

    private void touch(String key) {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        for (int i = 0; i < valueCount; i++) valueFile(key, i).setLastModified(lastStamp);
    }

    private void deleteFiles(String key) {
        for (int i = 0; i < valueCount; i++) valueFile(key, i).delete();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> eldest = entries.entrySet().iterator();
        while (size > maxSize && eldest.hasNext()) {
            Map.Entry<String, Long> entry = eldest.next();
            size -= entry.getValue();
            eldest.remove();
            deleteFiles(entry.getKey());
        }
    }

    /**
     * Ends an edit. A commit moves the written values in place; an abort deletes them.
     */
    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        editors.remove(editor.key);
        String key = editor.key;
        for (int i = 0; i < valueCount; i++) {
            File temp = tempFile(key, i);
            if (!success || !temp.renameTo(valueFile(key, i))) {
                temp.delete();
            }
        }
        long length = entryLength(key);
        if (!success || length < 0) return;
        Long old = entries.remove(key);
        if (old != null) size -= old;
        entries.put(key, length);
        size += length;
        touch(key);
        trimToSize();
    }

    /**
     * The values of one entry as they were when get was called. Close it when done.
     */
    public final class Snapshot {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        public void close() {
            for (InputStream in : ins) {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the values of one entry. get sees none of them until commit; abort discards them.
     */
    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return new FileOutputStream(tempFile(key, index));
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        /**
         * Does nothing when the edit has already ended.
         */
        public void abort() throws IOException {
            synchronized (DiskLruCache.this) {
                if (editors.get(key) == this) completeEdit(this, false);
            }
        }
    }
}
