package com.garrotia.hemiptera.persist;

import com.samskivert.io.PersistenceException;
import com.samskivert.jdbc.ConnectionProvider;
import com.samskivert.jdbc.DatabaseLiaison;
import com.samskivert.jdbc.JDBCUtil;
import com.samskivert.jdbc.JORARepository;
import com.samskivert.jdbc.jora.Table;
import com.samskivert.util.ArrayIntSet;
import com.garrotia.hemiptera.data.Bug;
import com.garrotia.hemiptera.data.Note;
import com.garrotia.hemiptera.data.Report;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Contains and manages the persistent data for our bug database.
 */
public class BugRepository extends JORARepository
{
    /**
     * Constructs a new bug repository.
     */
    public BugRepository (ConnectionProvider conprov,
                          ReportRepository reprepo)
        throws PersistenceException
    {
        // Uses the same database ident as ReportRepository, so both repositories work against the
        // same database.
        super(conprov, ReportRepository.HEMIPTERA_DB_IDENT);
        _reprepo = reprepo;
    }

    /**
     * Inserts a bug into the database and fills in the key for the
     * object.
     *
     * @return the id of the inserted bug.
     */
    public int insertBug (Bug bug)
        throws PersistenceException
    {
        return bug.bugId = insert(_btable, bug);
    }

    /**
     * Updates an existing bug and its last modified time.
     */
    public void updateBug (Bug bug)
        throws PersistenceException
    {
        // Stamped on the caller's object before the write, so the caller sees the stored value.
        // loadRecentlyClosedBugs and pruneReports both key off LAST_MODIFIED.
        bug.lastModified = new Timestamp(System.currentTimeMillis());
        update(_btable, bug);
    }

    /**
     * Loads the {@link Bug} object for the specified <code>bugId</code>
     * without its notes or reports.
     */
    public Bug loadBugSummary (int bugId)
        throws PersistenceException
    {
        return (Bug)load(_btable, "where BUG_ID = " + bugId);
    }

    /**
     * Loads a {@link Bug} object and all of its associated {@link Note} and
     * {@link Report} objects.
     */
    public Bug loadBug (final int bugId)
        throws PersistenceException
    {
        final String where = "where BUG_ID = " + bugId;
        Bug bug = (Bug)load(_btable, where);
        // With no bug row, no notes or report mappings are queried, and null is returned.
        if (bug == null) {
            return null;
        }

        // load up our notes and the ids of our reports
        ArrayIntSet repids = (ArrayIntSet)
            execute(new Operation() {
            // Notes and report ids are read in one operation. The reports themselves are loaded
            // afterwards through the report repository.
            public Object invoke (Connection conn, DatabaseLiaison liaison)
                throws SQLException, PersistenceException
            {
                // NOTES also has a BUG_ID column, so the same where clause applies. Notes come
                // back in ascending id order.
                bug.notes = _ntable.select(
                    conn, where + " order by NOTE_ID asc").toArrayList();

                ArrayIntSet repids = new ArrayIntSet();
                Statement stmt = conn.createStatement();
                try {
                    // Each REPORT_MAP row pairs a bug with a report. Collecting ids in a set
                    // collapses any repeated report id.
                    String q = "select REPORT_ID from REPORT_MAP " + where;
                    ResultSet rs = stmt.executeQuery(q);
                    while (rs.next()) {
                        repids.add(rs.getInt(1));
                    }
                } finally {
                    JDBCUtil.close(stmt);
                }
                return repids;
            }
        });

        // and our reports
        if (repids.size() > 0) {
            bug.reports = _reprepo.loadReports(repids.toIntArray());
        } else {
            bug.reports = new ArrayList();
        }

        return bug;
    }

    /**
     * Inserts a new note and fills in its generated note id.
     */
    public int insertNote (Note note)
        throws PersistenceException
    {
        return note.noteId = insert(_ntable, note);
    }

    /**
     * Updates a note. The note id must have been filled in, and must
     * already exist.
     */
    public void updateNote (Note note)
        throws PersistenceException
    {
        // Stamped on the caller's object before the update. editor is written as the caller set
        // it.
        note.lastEdited = new Timestamp(System.currentTimeMillis());
        update(_ntable, note);
    }

    /**
     * Returns a list of all open bugs for the specified project, sorted by
     * priority and then creation time.
     *
     * @see Bug
     */
    public ArrayList loadOpenBugs (final int projectId)
        throws PersistenceException
    {
        return (ArrayList)execute(new Operation() {
            public Object invoke (Connection conn, DatabaseLiaison liaison)
                throws SQLException, PersistenceException
            {
                // Within a priority, the newest bugs come first.
                String q = "where STATE = " + Bug.OPEN +
                    " and PROJECT_ID = " + projectId +
                    " order by PRIORITY desc, CREATED desc";
                return _btable.select(conn, q).toArrayList();
            }
        });
    }

    /**
     * Returns a list of all closed bugs for the specified project, most
     * recently modified first.
     *
     * @see Bug
     */
    public ArrayList loadRecentlyClosedBugs (final int projectId)
        throws PersistenceException
    {
        return (ArrayList)execute(new Operation() {
            public Object invoke (Connection conn, DatabaseLiaison liaison)
                throws SQLException, PersistenceException
            {
                // Every state other than OPEN counts as closed.
                String q = "where STATE != " + Bug.OPEN +
                    " and PROJECT_ID = " + projectId +
                    " order by LAST_MODIFIED desc";
                return _btable.select(conn, q).toArrayList();
            }
        });
    }

    /**
     * Record that the report identified by <code>reportId</code> is
     * associated with the bug identified by <code>bugId</code>.
     */
    public void mapReport (final int bugId, final int reportId)
        throws PersistenceException
    {
        executeUpdate(new Operation() {
            public Object invoke (Connection conn, DatabaseLiaison liaison)
                throws SQLException, PersistenceException
            {
                Statement stmt = conn.createStatement();
                try {
                    // No column list is given, so REPORT_MAP's columns must be in the order bug
                    // id, then report id.
                    stmt.executeUpdate(
                        "insert into REPORT_MAP values(" + bugId + ", " +
                        reportId + ")");
                } finally {
                    JDBCUtil.close(stmt);
                }
                return null;
            }
        });
        // Runs only after the mapping row is inserted. An exception from the insert skips the
        // state change.
        _reprepo.updateReportState(reportId, Report.ASSIGNED);
    }

    // documentation inherited
    protected void createTables ()
    {
        _btable = new Table(Bug.class, "BUGS", "BUG_ID", true);
        _ntable = new Table(Note.class, "NOTES", "NOTE_ID", true);
    }

    protected Table _btable;
    protected Table _ntable;
    protected ReportRepository _reprepo;
}
