// Stand-in for the Firebase Realtime Database SDK (com.google.firebase.database.DatabaseError),
// which no registry here serves. Never produced, since the in-process store cannot fail.
package com.google.firebase.database;

public class DatabaseError {
}
