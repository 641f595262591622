/*
 * Holds the database file name and the SQL text that creates and drops the single Download table,
 * used by DatabaseHelper.
 */
package com.telvolix.eng.DB;

public class VOALearningEnglish_DB {
    static final String DB_NAME = "DB";

    static final String T_download = "create table Download (downloadId INTEGER PRIMARY KEY  DEFAULT (null) ,"
            + "title VARACHAR NOT NULL ,description CHAR,"
            + "link CHAR  ,guid CHAR,pubDate CHAR, enclosure CHAR,category CHAR,mp3 CHAR, "
            + "content TEXT, mp3DiskLink CHAR,saved CHAR, dateTime CHAR,isNewArticle Char,level Char,isAudio Char);";

    /**
     * The "create table Download (" prefix and the last two characters ");" are cut off, which
     * leaves only the comma-separated column definitions.
     */
    static final String T_download_COLUMS = T_download.substring("create table Download (".length(),
            T_download.length() - 2);
    static final String DROP_TABLES = "DROP TABLE IF EXISTS Download;";
}
