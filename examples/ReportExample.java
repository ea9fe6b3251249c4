/*
 * Walks one error report through the library from end to end. A client-side Report is serialized
 * into a byte buffer and read back as a server would receive it, then stored through
 * ReportRepository. It is then filed as a Bug through BugRepository, which links the report,
 * attaches a note and reloads the bug with its notes and reports. Both repositories share one
 * StaticConnectionProvider built from the install's JDBC settings, and BugRepository also receives
 * the ReportRepository. Each step feeds the next: the report id from insertReport and the bug id
 * that insertBug fills in are used by the mapping, the note and the loads.
 */
import com.samskivert.jdbc.StaticConnectionProvider;

import com.garrotia.hemiptera.InstallConfig;
import com.garrotia.hemiptera.data.Bug;
import com.garrotia.hemiptera.data.LogMessage;
import com.garrotia.hemiptera.data.Note;
import com.garrotia.hemiptera.data.Report;
import com.garrotia.hemiptera.persist.BugRepository;
import com.garrotia.hemiptera.persist.ReportRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.Timestamp;

/**
 * Does what a caller of the library does: receives a submitted report, stores it, files a bug
 * for it and lists the project's open bugs.
 */
public class ReportExample
{
    public static void main (String[] args)
        throws Exception
    {
        // One provider serves both repositories, so they draw connections from the same JDBC
        // settings.
        StaticConnectionProvider conprov =
            new StaticConnectionProvider(InstallConfig.getJDBCConfig());
        ReportRepository reprepo = new ReportRepository(conprov);
        BugRepository bugrepo = new BugRepository(conprov, reprepo);

        // a client writes its report, and the server reads it off the wire
        Report sent = new Report();
        sent.submitter = "alice";
        sent.summary = "Crash on start";
        sent.version = "1.2";
        sent.setAttribute("os", "Linux");
        sent.setAttribute("java", "17");
        sent.messages.add(message(LogMessage.INFO, "Starting up.", null));
        sent.messages.add(message(LogMessage.WARNING, "Failed to start.",
                                  "java.lang.NullPointerException"));
        // Writing to a byte buffer and reading it into a fresh Report copies only what the
        // transfer format carries, as a server would see it.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        sent.writeTo(new DataOutputStream(bout));
        Report report = new Report();
        report.readFrom(new DataInputStream(
                            new ByteArrayInputStream(bout.toByteArray())));
        // The project is assigned after reading, on the receiving side, before the report is
        // stored.
        report.projectId = 1;

        int reportId = reprepo.insertReport(report);
        System.out.println("Stored report: " + reprepo.loadReport(reportId));

        Bug bug = new Bug();
        bug.projectId = 1;
        bug.created = new Timestamp(System.currentTimeMillis());
        bug.creator = "bob";
        bug.summary = report.summary;
        // insertBug fills in bug.bugId, which the mapping, the note and the reload below depend
        // on.
        bugrepo.insertBug(bug);
        bugrepo.mapReport(bug.bugId, reportId);

        Note note = new Note();
        note.bugId = bug.bugId;
        note.author = "bob";
        note.note = "Seen on Linux only.";
        bugrepo.insertNote(note);

        // Reloading the bug picks up the notes and mapped reports added since it was inserted. The
        // notes list holds plain Objects, hence the cast below.
        bug = bugrepo.loadBug(bug.bugId);
        System.out.println("Bug " + bug.bugId + " [" + bug.getStateString() + ", " +
                           bug.getPriorityString() + "]: " + bug.summary);
        System.out.println("  note: " + ((Note)bug.notes.get(0)).note);
        System.out.println("  reports: " + bug.reports);
        for (Object open : bugrepo.loadOpenBugs(1)) {
            System.out.println("Open bug " + ((Bug)open).bugId + ": " + ((Bug)open).summary);
        }
        // Closes the provider's connections once all repository work is done.
        conprov.shutdown();
    }

    /**
     * Builds a log message stamped with the current time and a fixed location, so only level, text
     * and stack trace vary between calls.
     */
    protected static LogMessage message (byte level, String text, String trace)
    {
        LogMessage msg = new LogMessage();
        msg.timestamp = System.currentTimeMillis();
        msg.level = level;
        msg.location = "Main.main";
        msg.message = text;
        msg.stackTrace = trace;
        return msg;
    }
}
