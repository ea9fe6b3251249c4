package com.garrotia.hemiptera.data;

import com.samskivert.util.StringUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a single log record.
 */
public class LogMessage
{
    /** Used to indicate a level value of unknown. */
    public static byte UNKNOWN = 0;

    /** Used to indicate a level value of debug. */
    public static byte DEBUG = 1;

    /** Used to indicate a level value of info. */
    public static byte INFO = 2;

    /** Used to indicate a level value of warning. */
    public static byte WARNING = 3;

    /** The time at which this log record was initially emitted. */
    public long timestamp;

    /** The level at which this log record was emitted. */
    public byte level;

    /** The location at which the log record was emitted. */
    public String location;

    /** The log message itself. */
    public String message;

    /** A stack trace associated with this log message, if applicable. */
    public String stackTrace;

    /**
     * Returns a string representation of this message record.
     */
    public String toString ()
    {
        return StringUtil.fieldsToString(this);
    }

    /** Helper function to write to a data stream. */
    public void writeTo (DataOutputStream out)
        throws IOException
    {
        // Field order here must match readFrom exactly. Null strings are written as empty strings
        // because writeUTF rejects null. Each string must encode to at most 65535 bytes.
        out.writeLong(timestamp);
        out.writeByte(level);
        out.writeUTF(location == null ? "" : location);
        out.writeUTF(message == null ? "" : message);
        out.writeUTF(stackTrace == null ? "" : stackTrace);
    }

    /** Helper function to read from a data stream. */
    public void readFrom (DataInputStream in)
        throws IOException
    {
        timestamp = in.readLong();
        level = in.readByte();
        location = in.readUTF();
        message = in.readUTF();
        stackTrace = in.readUTF();
        // Only stackTrace turns empty back into null. An empty or null location or message reads
        // back as an empty string.
        if (stackTrace.equals("")) {
            stackTrace = null;
        }
    }
}
