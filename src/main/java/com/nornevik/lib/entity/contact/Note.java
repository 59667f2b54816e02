/*
 * A Property whose value is the note text. Its label stays unset unless setPropertyLabel is
 * called.
 */
package com.nornevik.lib.entity.contact;

// A note.
public class Note extends Property {
    public Note(String value) {
        super(value);
    }
}
