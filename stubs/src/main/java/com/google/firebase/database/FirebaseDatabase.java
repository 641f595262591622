// Stand-in for the Firebase Realtime Database SDK (com.google.firebase.database.FirebaseDatabase),
// which no registry here serves. The server can't be had, so values live in this process only.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        return new DatabaseReference(DatabaseReference.trimSlashes(url));
    }
}
