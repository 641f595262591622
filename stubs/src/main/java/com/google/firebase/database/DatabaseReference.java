// Stand-in for the Firebase Realtime Database SDK (com.google.firebase.database.DatabaseReference),
// which no registry here serves. Values and listeners are kept by location (URL + path) in static
// maps for the life of the process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private static final Map<String, Object> VALUES = new HashMap<String, Object>();
    private static final Map<String, List<ValueEventListener>> LISTENERS =
            new HashMap<String, List<ValueEventListener>>();

    /**
     * URL and path joined by single slashes, without leading or trailing slashes, so
     * "https://x/" + child("a") and "https://x/a" are the same location.
     */
    private final String location;

    DatabaseReference(String location) {
        this.location = location;
    }

    static String trimSlashes(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && s.charAt(start) == '/') {
            start++;
        }
        while (end > start && s.charAt(end - 1) == '/') {
            end--;
        }
        return s.substring(start, end);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(location + "/" + trimSlashes(path));
    }

    /**
     * Registers the listener and calls it at once with the current value (null when nothing is
     * there). It is called again on every later setValue at this location.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Object current;
        synchronized (VALUES) {
            List<ValueEventListener> list = LISTENERS.get(location);
            if (list == null) {
                list = new ArrayList<ValueEventListener>();
                LISTENERS.put(location, list);
            }
            list.add(listener);
            current = VALUES.get(location);
        }
        listener.onDataChange(new DataSnapshot(current));
        return listener;
    }

    /**
     * Stands for the owner publishing a value: stores it and calls every listener on this
     * location with it.
     */
    public void setValue(Object value) {
        List<ValueEventListener> copy;
        synchronized (VALUES) {
            VALUES.put(location, value);
            List<ValueEventListener> list = LISTENERS.get(location);
            copy = list == null ? new ArrayList<ValueEventListener>()
                    : new ArrayList<ValueEventListener>(list);
        }
        for (ValueEventListener listener : copy) {
            listener.onDataChange(new DataSnapshot(value));
        }
    }
}
