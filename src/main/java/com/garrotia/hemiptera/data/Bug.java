package com.garrotia.hemiptera.data;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Represents a single bug in the bug database.
 */
public class Bug
{
    /** Used to identify this bug. */
    public int bugId;

    /** The id of the project for which this bug was filed. */
    public int projectId;

    /** The timestamp when this bug was reported. */
    public Timestamp created;

    /** The original reporter of this bug. */
    public String creator;

    /** The current state of this bug. */
    public int state;
    /**
     * These values are stored in the STATE column. The bug queries treat every value other than
     * OPEN as closed.
     */
    public static int OPEN = 0;
    public static int CLOSED_IGNORED = 1;
    public static int CLOSED_DUPLICATE = 2;
    public static int CLOSED_FIXED = 3;
    public static int CLOSED_NOT_BUG = 4;

    /** The valid bug states. */
    public static final Constant[] STATES = {
        new Constant(OPEN, "open"),
        new Constant(CLOSED_IGNORED, "closed_ignored"),
        new Constant(CLOSED_DUPLICATE, "closed_duplicate"),
        new Constant(CLOSED_FIXED, "closed_fixed"),
        new Constant(CLOSED_NOT_BUG, "closed_notbug"),
    };

    /** This bug's priority. */
    public int priority = NORMAL;
    /**
     * Priorities rise with importance, so sorting PRIORITY descending lists HIGH (2) before LOW
     * (0).
     */
    public static int LOW = 0;
    public static int NORMAL = 1;
    public static int HIGH = 2;

    /** The valid priorities. */
    public static final Constant[] PRIORITIES = {
        new Constant(LOW, "low"),
        new Constant(NORMAL, "normal"),
        new Constant(HIGH, "high"),
    };

    /** The person to whom this bug is assigned. */
    public String assignedTo;

    /** The summary string of this bug. */
    public String summary;

    /** The last time this bug was modified. */
    public Timestamp lastModified;

    /** Any notes associated with this bug. */
    public transient ArrayList notes;

    /** Any reports associated with this bug. */
    public transient ArrayList reports;

    /**
     * Returns a string describing the current bug state.
     */
    public String getStateString ()
    {
        // STATES is indexed by the state value, so state must lie in 0 to 4 or this throws
        // ArrayIndexOutOfBoundsException.
        return STATES[state].name;
    }

    /**
     * Returns a string describing the current priority.
     */
    public String getPriorityString ()
    {
        // priority must be 0 to 2; PRIORITIES is ordered so that each index equals its value.
        return PRIORITIES[priority].name;
    }
}
