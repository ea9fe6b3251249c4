/*
 * Checks the Report records as plain objects, with no database. A Report written with writeTo is
 * read back with readFrom and compared field by field. The state and priority codes of Bug and
 * Report are matched to their names. The message helper fixes the timestamp, level and text of
 * every LogMessage so the assertions can name those values.
 */
package com.garrotia.hemiptera.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Tests the transfer format and the names and text of the records.
 */
public class RecordTest
{
    @Test
    public void reportReadsBackAsWritten ()
        throws Exception
    {
        // The sent report carries two attributes and two messages, one with a stack trace and one
        // without, so both cases pass through the format.
        Report sent = new Report();
        sent.submitter = "alice";
        sent.summary = "Crash on start";
        sent.version = "1.2";
        sent.setAttribute("os", "Linux");
        sent.setAttribute("java", "17");
        sent.messages.add(message("Main.main", "trace"));
        sent.messages.add(message("Main.run", null));
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        sent.writeTo(new DataOutputStream(bout));

        Report got = new Report();
        got.readFrom(new DataInputStream(new ByteArrayInputStream(bout.toByteArray())));
        assertEquals("alice", got.submitter);
        assertEquals("Crash on start", got.summary);
        assertEquals("1.2", got.version);
        // The attribute maps are compared whole, so keys and values must both survive.
        assertEquals(sent.attrs, got.attrs);
        assertEquals(2, got.messages.size());
        LogMessage first = (LogMessage)got.messages.get(0);
        // The value 1234 comes from the message helper, which stamps every message with it.
        assertEquals(1234L, first.timestamp);
        assertEquals(LogMessage.INFO, first.level);
        assertEquals("Main.main", first.location);
        assertEquals("failed", first.message);
        assertEquals("trace", first.stackTrace);
        assertEquals("Main.run", ((LogMessage)got.messages.get(1)).location);
        // A message sent with no stack trace must read back as null, not as some other value.
        assertNull(((LogMessage)got.messages.get(1)).stackTrace);
    }

    @Test
    public void eachStateAndPriorityHasItsOwnName ()
    {
        // The names sit in the same order as the codes in values, and each index pairs one code
        // with its expected name.
        String[] states = {
            "open", "closed_ignored", "closed_duplicate", "closed_fixed", "closed_notbug" };
        int[] values = { Bug.OPEN, Bug.CLOSED_IGNORED, Bug.CLOSED_DUPLICATE, Bug.CLOSED_FIXED,
                         Bug.CLOSED_NOT_BUG };
        Bug bug = new Bug();
        for (int ii = 0; ii < values.length; ii++) {
            bug.state = values[ii];
            assertEquals(states[ii], bug.getStateString());
        }
        bug.priority = Bug.LOW;
        assertEquals("low", bug.getPriorityString());
        bug.priority = Bug.HIGH;
        assertEquals("high", bug.getPriorityString());

        Report report = new Report();
        report.state = Report.DISCARDED;
        assertEquals("discarded", report.getStateString());
        report.summary = "Crash on start";
        report.messages.add(message("Main.main", null));
        assertTrue(report.toString().contains("summary=Crash on start"));
        // messagesToString gives the number of messages as text: one message added gives "1".
        assertEquals("1", report.messagesToString());
        report.messages = null;
        // With the list set to null the count reads "0" instead of failing.
        assertEquals("0", report.messagesToString());
        assertTrue(message("Main.main", null).toString().contains("location=Main.main"));
    }

    /**
     * Fixed timestamp, level and text let the read-back assertions name exact values. Only
     * location and stack trace vary.
     */
    protected static LogMessage message (String location, String trace)
    {
        LogMessage msg = new LogMessage();
        msg.timestamp = 1234L;
        msg.level = LogMessage.INFO;
        msg.location = location;
        msg.message = "failed";
        msg.stackTrace = trace;
        return msg;
    }
}
