package com.garrotia.hemiptera.persist;

import com.samskivert.io.PersistenceException;
import com.samskivert.jdbc.ConnectionProvider;
import com.samskivert.jdbc.DatabaseLiaison;
import com.samskivert.jdbc.JDBCUtil;
import com.samskivert.jdbc.JORARepository;
import com.samskivert.jdbc.jora.Table;
import com.samskivert.util.StringUtil;
import com.garrotia.hemiptera.data.Bug;
import com.garrotia.hemiptera.data.LogMessage;
import com.garrotia.hemiptera.data.Report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains and manages a persistent collection of submitted bug reports.
 */
public class ReportRepository extends JORARepository
{
    /** The identifier for the hemiptera database. */
    public static final String HEMIPTERA_DB_IDENT = "hemipteradb";

    /**
     * Creates a report repository to manage the submitted reports for
     * our hemiptera database.
     *
     * @param conprov The connection provider via which we will obtain
     * our database connections.
     */
    public ReportRepository (ConnectionProvider conprov)
        throws PersistenceException
    {
        // Uses the same database ident as BugRepository. pruneReports joins against BUGS and
        // REPORT_MAP in this database.
        super(conprov, HEMIPTERA_DB_IDENT);
    }

    // documentation inherited
    protected void migrateSchema (Connection conn, DatabaseLiaison liaison)
        throws SQLException, PersistenceException
    {
        // Adds VERSION after SUMMARY in REPORTS. The column is NOT NULL, so a report's version
        // must be non-null when it is inserted.
        JDBCUtil.addColumn(conn, "REPORTS", "VERSION", "VARCHAR(256) NOT NULL",
                           "SUMMARY");
    }

    /**
     * Loads and returns a {@link Report} instance that contains the
     * persistent data associated with the specified submission.
     *
     * @param reportId The reportId of the report to look up.
     *
     * @return The persistent report object or null if no report exists
     * with the specified id.
     *
     * @exception PersistenceException thrown if a database error occurs
     * while querying the database.
     */
    public Report loadReport (final int reportId)
        throws PersistenceException
    {
        // The same REPORT_ID clause selects the report row, its attributes and its messages.
        final String where = "where REPORT_ID = " + reportId;

        // All three queries run in one operation on the same connection.
        return (Report)execute(new Operation() {
            public Object invoke (Connection conn, DatabaseLiaison liaison)
                throws SQLException, PersistenceException
            {
                // load up the base report object
                Report report = (Report)_rtable.select(conn, where).get();

                // load up the report attributes
                String aquery = "select NAME, VALUE from REPORT_ATTRS " +
                    where;
                Statement astmt = conn.createStatement();
                try {
                    ResultSet rs = astmt.executeQuery(aquery);
                    while (rs.next()) {
                        // For a duplicate attribute name, the last row read wins.
                        report.setAttribute(rs.getString(1), rs.getString(2));
                    }
                } finally {
                    JDBCUtil.close(astmt);
                }

                // load up the log messages
                String lquery = "select TIMESTAMP, LOCATION, LEVEL, " +
                    "MESSAGE, STACK_TRACE from REPORT_MSGS " + where +
                    " order by TIMESTAMP asc";
                // Messages come back oldest first.
                Statement lstmt = conn.createStatement();
                try {
                    ResultSet rs = lstmt.executeQuery(lquery);
                    while (rs.next()) {
                        LogMessage msg = new LogMessage();
                        msg.timestamp = rs.getLong(1);
                        msg.location = rs.getString(2);
                        // This select lists LOCATION before LEVEL, unlike the insert in
                        // insertReport, so positions 2 and 3 follow this query's order.
                        msg.level = rs.getByte(3);
                        msg.message = rs.getString(4);
                        // A SQL NULL stack trace stays null, matching what LogMessage.readFrom
                        // yields for an empty trace.
                        msg.stackTrace = rs.getString(5);
                        report.messages.add(msg);
                    }
                } finally {
                    JDBCUtil.close(lstmt);
                }

                return report;
            }
        });
    }

    /**
     * Return an <code>ArrayList</code> containing the {@link Report}
     * objects for all reports filed by the specified project with the specified
     * state.
     *
     * @throws PersistenceException if a database error occurs while reading
     * the reports.
     */
    public ArrayList loadReports (int projectId, int state)
        throws PersistenceException
    {
        // The oldest submissions come first.
        String where = "where STATE = " + state +
            " and PROJECT_ID = " + projectId +
            " order by SUBMITTED asc";
        return loadReportsWhere(where);
    }

    /**
     * Used to load reports by id. The reports will be returned in an
     * arbitrary order.
     *
     * @param reportIds the ids of the reports to load.
     *
     * @throws PersistenceException thrown if a database error occurs while
     * reading the reports from the database.
     */
    public ArrayList loadReports (int[] reportIds)
        throws PersistenceException
    {
        // Ids {3, 7} give "where REPORT_ID in (3, 7)". An empty array would give "in ()", which
        // is not valid SQL, so loadBug never calls this with no ids.
        String where = "where REPORT_ID in " +
            StringUtil.toString(reportIds, "(", ")");
        return loadReportsWhere(where);
    }

    /** Helper for the above methods. */
    protected ArrayList loadReportsWhere (final String where)
        throws PersistenceException
    {
        return (ArrayList)execute(new Operation() {
            public Object invoke (Connection conn, DatabaseLiaison liaison)
                throws SQLException, PersistenceException
            {
                return _rtable.select(conn, where).toArrayList();
            }
        });
    }

    /**
     * Inserts information associated with a new report into the
     * database.
     *
     * @param report the report.
     *
     * @return the assigned report id.
     *
     * @exception PersistenceException thrown if a database error occurs
     * storing the report.
     */
    public int insertReport (final Report report)
        throws PersistenceException
    {
        // Only a missing submission time is filled in; a caller-supplied one is kept. pruneReports
        // compares SUBMITTED with its cutoff.
        if (report.submitted == null) {
            report.submitted = new Timestamp(System.currentTimeMillis());
        }

        // first insert the report itself
        final int reportId = insert(_rtable, report);

        // then insert all of the log message records
        executeUpdate(new Operation() {
            public Object invoke (Connection conn, DatabaseLiaison liaison)
                throws SQLException, PersistenceException
            {
                // Every message row carries the id generated by the report insert above, so the
                // report row must be written first.
                String ilog = "insert into REPORT_MSGS (REPORT_ID, " +
                    "TIMESTAMP, LEVEL, LOCATION, MESSAGE, STACK_TRACE) " +
                    "values (?, ?, ?, ?, ?, ?)";
                // One prepared statement serves every message. Parameter 1 is bound once, and
                // parameters 2 to 6 are rebound for each row. An empty message list inserts
                // nothing.
                PreparedStatement stmt = conn.prepareStatement(ilog);
                try {
                    stmt.setInt(1, reportId);
                    Iterator iter = report.messages.iterator();
                    while (iter.hasNext()) {
                        LogMessage msg = (LogMessage) iter.next();
                        stmt.setLong(2, msg.timestamp);
                        stmt.setByte(3, msg.level);
                        stmt.setString(4, msg.location);
                        stmt.setString(5, msg.message);
                        stmt.setString(6, msg.stackTrace);
                        stmt.executeUpdate();
                    }
                } finally {
                    JDBCUtil.close(stmt);
                }
                return null;
            }
        });

        // then insert all of our report attributes
        executeUpdate(new Operation() {
            public Object invoke (Connection conn, DatabaseLiaison liaison)
                throws SQLException, PersistenceException
            {
                String iattr =
                    "insert into REPORT_ATTRS (REPORT_ID, NAME, VALUE) " +
                    "values (?, ?, ?)";
                PreparedStatement stmt = conn.prepareStatement(iattr);
                try {
                    stmt.setInt(1, reportId);
                    // Keys and values must be Strings because of the casts. Names are unique
                    // because they come from a map.
                    Iterator iter = report.attrs.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        stmt.setString(2, (String) entry.getKey());
                        stmt.setString(3, (String) entry.getValue());
                        stmt.executeUpdate();
                    }
                } finally {
                    JDBCUtil.close(stmt);
                }
                return null;
            }
        });

        return reportId;
    }

    /**
     * Update the state of an existing report.
     */
    public void updateReportState (final int reportId, final int state)
        throws PersistenceException
    {
        executeUpdate(new Operation() {
            public Object invoke (Connection conn, DatabaseLiaison liaison)
                throws SQLException, PersistenceException
            {
                Statement stmt = conn.createStatement();
                try {
                    // Changes only STATE. An unknown reportId updates no rows and raises nothing.
                    String q = "update REPORTS set STATE = " + state +
                        " where REPORT_ID = " + reportId;
                    stmt.executeUpdate(q);
                } finally {
                    JDBCUtil.close(stmt);
                }
                return null;
            }
        });
    }

    /**
     * Removes old discarded reports and reports attached to closed bugs.
     */
    public void pruneReports ()
        throws PersistenceException
    {
        executeUpdate(new Operation() {
            public Object invoke (Connection conn, DatabaseLiaison liaison)
                throws SQLException, PersistenceException
            {
                // PRUNE_AGE * ONE_DAY = 60 * 86,400,000 = 5,184,000,000 ms. That exceeds int
                // range, so ONE_DAY being a long keeps the product from overflowing. The cutoff is
                // quoted into the SQL in Timestamp.toString form.
                Timestamp cutoff = new Timestamp(
                    System.currentTimeMillis() - (PRUNE_AGE * ONE_DAY));
                Statement stmt = conn.createStatement();
                try {
                    // prune discarded report messages
                    String q = "delete REPORT_MSGS from REPORT_MSGS, REPORTS " +
                        "where REPORT_MSGS.REPORT_ID = REPORTS.REPORT_ID " +
                        "and REPORTS.SUBMITTED < '" + cutoff + "' " +
                        "and REPORTS.STATE = " + Report.DISCARDED;
                    stmt.executeUpdate(q);

                    // prune discarded report attributes
                    q = "delete REPORT_ATTRS from REPORT_ATTRS, REPORTS " +
                        "where REPORT_ATTRS.REPORT_ID = REPORTS.REPORT_ID " +
                        "and REPORTS.SUBMITTED < '" + cutoff + "' " +
                        "and REPORTS.STATE = " + Report.DISCARDED;
                    stmt.executeUpdate(q);

                    // prune discarded reports
                    q = "delete from REPORTS " +
                        "where REPORTS.SUBMITTED < '" + cutoff + "' " +
                        "and REPORTS.STATE = " + Report.DISCARDED;
                    // Report rows go last. The two deletes above find their rows by joining on
                    // REPORTS and would match nothing once these rows were gone.
                    stmt.executeUpdate(q);

                    // prune messages for old closed bugs
                    q = "delete REPORT_MSGS " +
                        "from REPORTS, BUGS, REPORT_MAP, REPORT_MSGS " +
                        "where REPORTS.REPORT_ID = REPORT_MAP.REPORT_ID " +
                        "and BUGS.BUG_ID = REPORT_MAP.BUG_ID " +
                        "and REPORTS.REPORT_ID = REPORT_MSGS.REPORT_ID " +
                        "and BUGS.STATE != " + Bug.OPEN + " " +
                        "and BUGS.LAST_MODIFIED < '" + cutoff + "'";
                    // For closed bugs last modified before the cutoff, only the message rows are
                    // deleted. The reports, their attributes and their REPORT_MAP rows remain.
                    stmt.executeUpdate(q);

                } finally {
                    JDBCUtil.close(stmt);
                }
                return null;
            }
        });
    }

    // documentation inherited
    protected void createTables ()
    {
        // REPORTS is keyed by REPORT_ID, the id that insertReport returns.
        _rtable = new Table(Report.class, "REPORTS", "REPORT_ID", true);
    }

    protected Table _rtable;

    /** The number of ms in a day. */
    protected static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    /** The number of days after which old reports are pruned. */
    protected static final int PRUNE_AGE = 60;
}
