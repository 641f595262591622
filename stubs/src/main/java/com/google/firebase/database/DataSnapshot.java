// Stand-in for the Firebase Realtime Database SDK (com.google.firebase.database.DataSnapshot),
// which no registry here serves. Holds the value at a location when a listener is called.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * The stored value, or null when nothing is there.
     */
    public Object getValue() {
        return value;
    }
}
