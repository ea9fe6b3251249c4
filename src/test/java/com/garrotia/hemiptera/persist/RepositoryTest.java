/*
 * Exercises ReportRepository and BugRepository against a live database. The provider and
 * repositories are opened once per class and every table is emptied before each test. Each test
 * stores rows through the repositories, then checks them through the repositories' loaders or
 * through direct SQL. The static helpers build reports, log messages, bugs and notes with fixed
 * values, and the raw-SQL helpers share one connection owned by the test. Timestamps are set
 * relative to now with daysAgo, so age cutoffs and orderings can be arranged exactly.
 */
package com.garrotia.hemiptera.persist;

import com.samskivert.jdbc.StaticConnectionProvider;
import com.garrotia.hemiptera.InstallConfig;
import com.garrotia.hemiptera.data.Bug;
import com.garrotia.hemiptera.data.LogMessage;
import com.garrotia.hemiptera.data.Note;
import com.garrotia.hemiptera.data.Report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Runs the repositories' operations against the MariaDB database that bin/setupdb prepares,
 * with the repositories built as a caller builds them.
 */
public class RepositoryTest
{
    /**
     * Runs once for the class, so every test shares the same provider and repositories.
     */
    @BeforeClass
    public static void openRepositories ()
        throws Exception
    {
        _conprov = new StaticConnectionProvider(InstallConfig.getJDBCConfig());
        _reprepo = new ReportRepository(_conprov);
        _bugrepo = new BugRepository(_conprov, _reprepo);
    }

    /**
     * Emptying every table before each test means loads, counts and listings see only rows that
     * test created.
     */
    @Before
    public void clearTables ()
        throws Exception
    {
        for (String table : new String[] {
                "BUGS", "NOTES", "REPORTS", "REPORT_ATTRS", "REPORT_MSGS", "REPORT_MAP" }) {
            sql("delete from " + table);
        }
    }

    @Test
    public void storesAndLoadsReport ()
        throws Exception
    {
        Report report = report(1, Report.PENDING, null);
        report.setAttribute("os", "Linux");
        report.setAttribute("java", "17");
        // The messages are added newest first. The loaded list must put the 1000 message before
        // the 2000 one, so loading orders by timestamp and not by insertion.
        report.messages.add(message(2000L, "later", "trace"));
        report.messages.add(message(1000L, "earlier", null));
        int reportId = _reprepo.insertReport(report);

        assertNotNull(report.submitted);
        Report loaded = _reprepo.loadReport(reportId);
        assertEquals(reportId, loaded.reportId);
        assertEquals("alice", loaded.submitter);
        assertEquals("1.2", loaded.version);
        assertEquals(report.attrs, loaded.attrs);
        assertEquals(2, loaded.messages.size());
        LogMessage first = (LogMessage)loaded.messages.get(0);
        assertEquals("earlier", first.message);
        assertEquals(LogMessage.WARNING, first.level);
        assertEquals("Main.main", first.location);
        assertNull(first.stackTrace);
        assertEquals("trace", ((LogMessage)loaded.messages.get(1)).stackTrace);

        // An id with no row loads as null instead of throwing.
        assertNull(_reprepo.loadReport(reportId + 1));
    }

    @Test
    public void listsReportsByProjectStateAndId ()
        throws Exception
    {
        // The newer report is inserted first, so its id is lower. Getting older before newer shows
        // the listing orders by submission time, not by id. The other project and the discarded
        // report must be left out.
        int newer = _reprepo.insertReport(report(1, Report.PENDING, daysAgo(1)));
        int older = _reprepo.insertReport(report(1, Report.PENDING, daysAgo(2)));
        int other = _reprepo.insertReport(report(2, Report.PENDING, daysAgo(3)));
        _reprepo.insertReport(report(1, Report.DISCARDED, daysAgo(3)));

        assertEquals(Arrays.asList(older, newer), reportIds(_reprepo.loadReports(1, Report.PENDING)));
        // Lookup by ids crosses projects, and only membership is checked because no order is
        // expected.
        ArrayList byId = reportIds(_reprepo.loadReports(new int[] { newer, other }));
        assertEquals(2, byId.size());
        assertTrue(byId.containsAll(Arrays.asList(newer, other)));
    }

    @Test
    public void changesOnlyReportState ()
        throws Exception
    {
        int reportId = _reprepo.insertReport(report(1, Report.PENDING, null));
        // A second report with the same values shows the update touches only the row whose id it
        // is given.
        int otherId = _reprepo.insertReport(report(1, Report.PENDING, null));
        _reprepo.updateReportState(reportId, Report.DISCARDED);

        Report loaded = _reprepo.loadReport(reportId);
        assertEquals(Report.DISCARDED, loaded.state);
        assertEquals("Crash on start", loaded.summary);
        assertEquals(Report.PENDING, _reprepo.loadReport(otherId).state);
    }

    /**
     * Reports are aged 61 or 59 days, and closed bugs are last modified 61 or 59 days ago, so the
     * cutoff lies between those ages. The discarded report older than the cutoff is deleted with
     * its messages and attributes. The report mapped to a bug closed before the cutoff loses only
     * its messages. Pending, open-mapped and recent reports keep everything.
     */
    @Test
    public void prunesOldDiscardedReportsAndClosedBugMessages ()
        throws Exception
    {
        int oldDiscarded = storeWithMessage(Report.DISCARDED, daysAgo(61));
        int newDiscarded = storeWithMessage(Report.DISCARDED, daysAgo(59));
        int oldPending = storeWithMessage(Report.PENDING, daysAgo(61));
        int oldClosed = storeWithMessage(Report.PENDING, daysAgo(61));
        int newClosed = storeWithMessage(Report.PENDING, daysAgo(61));
        int oldOpen = storeWithMessage(Report.PENDING, daysAgo(61));
        _bugrepo.mapReport(storeBug(1, Bug.CLOSED_FIXED, Bug.NORMAL, daysAgo(61)), oldClosed);
        _bugrepo.mapReport(storeBug(1, Bug.CLOSED_FIXED, Bug.NORMAL, daysAgo(59)), newClosed);
        _bugrepo.mapReport(storeBug(1, Bug.OPEN, Bug.NORMAL, daysAgo(61)), oldOpen);

        _reprepo.pruneReports();

        assertNull(_reprepo.loadReport(oldDiscarded));
        assertEquals(0, count("REPORT_MSGS", oldDiscarded) + count("REPORT_ATTRS", oldDiscarded));
        assertEquals(0, count("REPORT_MSGS", oldClosed));
        // The attribute rows of the closed-bug report stay even though its messages are gone.
        assertEquals(1, count("REPORT_ATTRS", oldClosed));
        assertNotNull(_reprepo.loadReport(oldClosed));
        for (int kept : new int[] { newDiscarded, oldPending, newClosed, oldOpen }) {
            assertEquals(1, _reprepo.loadReport(kept).messages.size());
            assertEquals(1, count("REPORT_ATTRS", kept));
        }
    }

    @Test
    public void addsMissingVersionColumnAfterSummary ()
        throws Exception
    {
        // Drops the column and then builds a new repository. The constructor is expected to add
        // the column back, which also leaves the table usable for later tests.
        sql("alter table REPORTS drop column VERSION");
        new ReportRepository(_conprov);

        ArrayList columns = new ArrayList();
        ResultSet rs = query("select COLUMN_NAME from information_schema.COLUMNS " +
                             "where TABLE_SCHEMA = database() and TABLE_NAME = ? " +
                             "order by ORDINAL_POSITION", "REPORTS");
        while (rs.next()) {
            columns.add(rs.getString(1));
        }
        // VERSION must sit right after SUMMARY, for example SUMMARY at position 4 puts VERSION at
        // 5.
        assertEquals(columns.indexOf("SUMMARY") + 1, columns.indexOf("VERSION"));
    }

    @Test
    public void filesAndEditsBug ()
        throws Exception
    {
        Bug bug = bug(1, Bug.OPEN, Bug.HIGH, null);
        int bugId = _bugrepo.insertBug(bug);
        // insertBug returns the new id and also stores it on the object passed in.
        assertEquals(bugId, bug.bugId);

        bug.summary = "Crash on start under Linux";
        _bugrepo.updateBug(bug);
        Bug loaded = _bugrepo.loadBugSummary(bugId);
        assertEquals("Crash on start under Linux", loaded.summary);
        assertEquals(Bug.HIGH, loaded.priority);
        // The bug began with a null lastModified, so updateBug must set it on the object. The
        // stored time may differ from it by up to one second.
        assertEquals(bug.lastModified.getTime(), loaded.lastModified.getTime(), 1000);
    }

    @Test
    public void addsAndEditsNotes ()
        throws Exception
    {
        int bugId = storeBug(1, Bug.OPEN, Bug.NORMAL, null);
        Note first = note(bugId, "first");
        Note second = note(bugId, "second");
        int firstId = _bugrepo.insertNote(first);
        _bugrepo.insertNote(second);
        assertEquals(firstId, first.noteId);
        // Note ids rise with each insert, and insertNote writes the id back onto the Note.
        assertTrue(second.noteId > first.noteId);

        first.note = "first, edited";
        // The editor and lastEdited are expected to be written by updateNote, and the notes of a
        // bug come back in insertion order.
        first.editor = "carol";
        _bugrepo.updateNote(first);
        ArrayList notes = _bugrepo.loadBug(bugId).notes;
        assertEquals(2, notes.size());
        Note loaded = (Note)notes.get(0);
        assertEquals("first, edited", loaded.note);
        assertEquals("carol", loaded.editor);
        assertNotNull(loaded.lastEdited);
        assertEquals("second", ((Note)notes.get(1)).note);
    }

    @Test
    public void mapsReportToBug ()
        throws Exception
    {
        int reportId = _reprepo.insertReport(report(1, Report.PENDING, null));
        int bugId = storeBug(1, Bug.OPEN, Bug.NORMAL, null);
        int bareId = storeBug(1, Bug.OPEN, Bug.NORMAL, null);
        _bugrepo.mapReport(bugId, reportId);

        ResultSet rs = query("select BUG_ID from REPORT_MAP where REPORT_ID = ?", reportId);
        assertTrue(rs.next());
        assertEquals(bugId, rs.getInt(1));
        // Mapping a report to a bug also moves the report to ASSIGNED.
        assertEquals(Report.ASSIGNED, _reprepo.loadReport(reportId).state);
        assertEquals(Arrays.asList(reportId), reportIds(_bugrepo.loadBug(bugId).reports));
        // A bug with no mapped reports gives an empty list, not null, while a missing bug id gives
        // null.
        assertTrue(_bugrepo.loadBug(bareId).reports.isEmpty());
        assertNull(_bugrepo.loadBug(bareId + 1));
    }

    @Test
    public void listsOpenAndClosedBugs ()
        throws Exception
    {
        int lowOld = storeBug(1, Bug.OPEN, Bug.LOW, null);
        int highOld = storeBug(1, Bug.OPEN, Bug.HIGH, null);
        int highNew = storeBug(1, Bug.OPEN, Bug.HIGH, null);
        storeBug(2, Bug.OPEN, Bug.HIGH, null);
        int fixed = storeBug(1, Bug.CLOSED_FIXED, Bug.NORMAL, daysAgo(2));
        int notBug = storeBug(1, Bug.CLOSED_NOT_BUG, Bug.NORMAL, daysAgo(1));
        storeBug(2, Bug.CLOSED_FIXED, Bug.NORMAL, daysAgo(1));

        // Open bugs of project 1 come highest priority first and, within a priority, newest
        // created first. highNew was created a second after highOld, so it leads. The other
        // project and closed bugs are left out.
        assertEquals(Arrays.asList(highNew, highOld, lowOld),
                     bugIds(_bugrepo.loadOpenBugs(1)));
        // Closed bugs come most recently modified first: the one modified 1 day ago before the one
        // modified 2 days ago.
        assertEquals(Arrays.asList(notBug, fixed), bugIds(_bugrepo.loadRecentlyClosedBugs(1)));
    }

    protected static Report report (int projectId, int state, Timestamp submitted)
    {
        Report report = new Report();
        report.projectId = projectId;
        report.state = state;
        report.submitter = "alice";
        report.submitted = submitted;
        report.summary = "Crash on start";
        report.version = "1.2";
        return report;
    }

    /**
     * All messages share the WARNING level and location, so tests vary only time, text and stack
     * trace.
     */
    protected static LogMessage message (long timestamp, String text, String trace)
    {
        LogMessage msg = new LogMessage();
        msg.timestamp = timestamp;
        msg.level = LogMessage.WARNING;
        msg.location = "Main.main";
        msg.message = text;
        msg.stackTrace = trace;
        return msg;
    }

    /** Stores a report with one log message and one attribute. */
    protected static int storeWithMessage (int state, Timestamp submitted)
        throws Exception
    {
        Report report = report(1, state, submitted);
        report.messages.add(message(1000L, "failed", null));
        report.setAttribute("os", "Linux");
        return _reprepo.insertReport(report);
    }

    /** Each bug is created a second after the one before, so creation order is well defined. */
    protected static Bug bug (int projectId, int state, int priority, Timestamp lastModified)
    {
        Bug bug = new Bug();
        bug.projectId = projectId;
        bug.state = state;
        bug.priority = priority;
        // The static counter adds one second per bug, so the first bug is created ten days ago
        // plus 1 s and the second plus 2 s. The counter is never reset, so the order holds across
        // tests too.
        bug.created = new Timestamp(daysAgo(10).getTime() + 1000L * ++_created);
        bug.creator = "bob";
        bug.summary = "Crash on start";
        bug.lastModified = lastModified;
        return bug;
    }

    protected static int storeBug (int projectId, int state, int priority, Timestamp lastModified)
        throws Exception
    {
        return _bugrepo.insertBug(bug(projectId, state, priority, lastModified));
    }

    protected static Note note (int bugId, String text)
    {
        Note note = new Note();
        note.bugId = bugId;
        note.author = "bob";
        note.note = text;
        return note;
    }

    protected static Timestamp daysAgo (int days)
    {
        // The day count is turned into seconds as an int, then multiplied by a long. For example,
        // 61 days is 5,270,400 s and then 5,270,400,000 ms, which only fits in a long.
        return new Timestamp(System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L);
    }

    protected static ArrayList reportIds (ArrayList reports)
    {
        // Ids are boxed as Integer, so the list compares equal to Arrays.asList of the ints
        // returned by the repositories.
        ArrayList ids = new ArrayList();
        for (Object report : reports) {
            ids.add(((Report)report).reportId);
        }
        return ids;
    }

    protected static ArrayList bugIds (ArrayList bugs)
    {
        ArrayList ids = new ArrayList();
        for (Object bug : bugs) {
            ids.add(((Bug)bug).bugId);
        }
        return ids;
    }

    protected static int count (String table, int reportId)
        throws Exception
    {
        // Counts the rows of the named table that belong to one report, and is used to see what
        // pruning removed.
        ResultSet rs = query("select count(*) from " + table + " where REPORT_ID = ?", reportId);
        rs.next();
        return rs.getInt(1);
    }

    protected static ResultSet query (String query, Object param)
        throws Exception
    {
        // Binds a single parameter, so every query it runs has exactly one placeholder.
        PreparedStatement stmt = connection().prepareStatement(query);
        stmt.setObject(1, param);
        return stmt.executeQuery();
    }

    protected static void sql (String update)
        throws Exception
    {
        connection().createStatement().executeUpdate(update);
    }

    /** A connection of the test's own, beside the repositories' ones. */
    protected static Connection connection ()
        throws Exception
    {
        // The connection is fetched on first use and then reused by every raw query and update for
        // the rest of the run.
        if (_conn == null) {
            _conn = _conprov.getConnection(ReportRepository.HEMIPTERA_DB_IDENT, false);
        }
        return _conn;
    }

    protected static StaticConnectionProvider _conprov;
    protected static ReportRepository _reprepo;
    protected static BugRepository _bugrepo;
    protected static Connection _conn;
    /**
     * Counts bugs built so far and sets each bug's creation time one second past the one before.
     */
    protected static int _created;
}
