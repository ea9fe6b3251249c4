package com.garrotia.hemiptera.data;

import java.sql.Timestamp;

/**
 * Represents a note attached to a bug.
 */
public class Note
{
    /** Used to identify this note. */
    public int noteId;

    /** The bug to which this note is attached. */
    public int bugId;

    /** The person who wrote this note. */
    public String author;

    /** The person who last edited this note. */
    public String editor;

    /** The time at which the note was last edited. */
    public Timestamp lastEdited;

    /** The body of the note. */
    public String note;
}
