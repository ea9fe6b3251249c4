package com.garrotia.hemiptera.data;

import com.samskivert.util.StringUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a single report from a user of our system.
 */
public class Report
{
    /** This report's assigned id. */
    public int reportId;

    /** The id of the project for which this report was filed. */
    public int projectId;

    /** The state of this report. */
    public int state;

    /** The state of unattended reports. */
    public static final int PENDING = 0;

    /** The state of reports assigned to bugs. */
    public static final int ASSIGNED = 1;

    /** The state of discarded reports. */
    public static final int DISCARDED = 2;

    /** The valid report states. */
    public static final Constant[] STATES = {
        new Constant(PENDING, "pending"),
        new Constant(ASSIGNED, "assigned"),
        new Constant(DISCARDED, "discarded"),
    };

    /** The ident of the user that submitted this report. */
    public String submitter;

    /** The time at which this report was submitted. */
    public Timestamp submitted;

    /** The summary string of this report. */
    public String summary;

    /** The version of the code on which this bug occurred. */
    public String version;

    /** Attributes associated with this report. */
    public transient HashMap attrs = new HashMap();

    /** Log messages associated with this report. */
    public transient ArrayList messages = new ArrayList();

    /**
     * Configure an attribute for this report.
     */
    public void setAttribute (String name, String value)
    {
        // A later value replaces an earlier one with the same name, so duplicate names keep only
        // the last value.
        attrs.put(name, value);
    }

    /**
     * Returns the state of this report as a string.
     */
    public String getStateString ()
    {
        // state must be PENDING, ASSIGNED or DISCARDED, since STATES is indexed by value.
        return STATES[state].name;
    }

    /**
     * Returns a string representation of this report.
     */
    public String toString ()
    {
        return StringUtil.fieldsToString(this);
    }

    /**
     * Returns a string describing the number of messages attached to this
     * report, or "0" if no messages are loaded.
     */
    public String messagesToString ()
    {
        return (messages == null) ? "0" : String.valueOf(messages.size());
    }

    /** Helper function to write to a data stream. */
    public void writeTo (DataOutputStream out)
        throws IOException
    {
        // Layout: submitter, summary and version, then an attribute count with name/value pairs,
        // then a message count with each LogMessage. readFrom must read the same order. reportId,
        // projectId, state and submitted are not written. Null strings become empty, and a null
        // map or list is written as a zero count.
        out.writeUTF(submitter == null ? "" : submitter);
        out.writeUTF(summary == null ? "" : summary);
        out.writeUTF(version == null ? "" : version);
        if (attrs != null) {
            out.writeInt(attrs.size());
            Iterator iter = attrs.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                out.writeUTF((String) entry.getKey());
                // Keys and values must be non-null Strings, since each is cast and passed to
                // writeUTF.
                out.writeUTF((String) entry.getValue());
            }
        } else {
            out.writeInt(0);
        }
        if (messages != null) {
            out.writeInt(messages.size());
            for (int ii = 0; ii < messages.size(); ii++) {
                ((LogMessage) messages.get(ii)).writeTo(out);
            }
        } else {
            out.writeInt(0);
        }
    }

    /** Helper function to read from a data stream. */
    public void readFrom (DataInputStream in)
        throws IOException
    {
        submitter = in.readUTF();
        summary = in.readUTF();
        version = in.readUTF();
        // Entries are added to the existing collections rather than replacing them, so reading
        // into a used instance accumulates entries. attrs and messages must not be null here.
        int acount = in.readInt();
        for (int ii = 0; ii < acount; ii++) {
            setAttribute(in.readUTF(), in.readUTF());
        }
        int mcount = in.readInt();
        for (int ii = 0; ii < mcount; ii++) {
            LogMessage msg = new LogMessage();
            msg.readFrom(in);
            messages.add(msg);
        }
    }
}
