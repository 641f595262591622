/*
 * Plain data holder for a word's voice and translation strings, plus its dictionary entries of
 * speech, definition and example.
 */
package com.telvolix.eng.object;

import java.util.ArrayList;

public class Word {
    public String voice;
    public String translate;
    /**
     * Starts as an empty list, so entries can be added without a null check.
     */
    public ArrayList<Dictionary> dictionaries = new ArrayList<Dictionary>();

    /**
     * Non-static inner class, so each entry can only be created through an existing Word instance.
     */
    public class Dictionary {
        public String speech;
        public String definition;
        public String example;
    }
}
