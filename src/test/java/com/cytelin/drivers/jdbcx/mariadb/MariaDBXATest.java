/*
 * Drives MariaDBDataSource against a live server. The helpers build a data source from URL and
 * make a fresh Xid whose global id doubles as a row id. Further helpers run a branch that inserts
 * that row and count the row as seen from a separate plain connection. The tests use these to
 * cover handles, one-phase and two-phase commit, rollback, recovery, XA error codes, timeouts,
 * isSameRM and the spy log. Rows stay in xa_t between runs, and the nanoTime ids keep each
 * branch's row apart.
 */
package com.cytelin.drivers.jdbcx.mariadb;

import static javax.transaction.xa.XAException.*;
import static javax.transaction.xa.XAResource.*;
import static org.junit.Assert.*;

import com.cytelin.drivers.jdbcspy.SpyXAConnection;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.*;
import java.util.Arrays;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

// MariaDBDataSource at work on the server of the db.* settings.
public class MariaDBXATest
{
    static final String URL = "jdbc:mariadb://" + System.getProperty ("db.host", "localhost") + ":"
            + System.getProperty ("db.port", "3306") + "/" + System.getProperty ("db.name", "xatest");
    static final String USER = System.getProperty ("db.user", "xa");
    static final String PASSWORD = System.getProperty ("db.password", "xa");

    @BeforeClass
    public static void createTable () throws SQLException
    {
        DriverManager.getConnection (URL, USER, PASSWORD).createStatement ().execute (
                "CREATE TABLE IF NOT EXISTS xa_t (id BIGINT) ENGINE=InnoDB");
    }

    static MariaDBDataSource dataSource ()
    {
        String[] at = URL.split ("[/:]+");
        MariaDBDataSource ds = new MariaDBDataSource ();
        ds.setServerName (at[2]);
        ds.setPortNumber (Integer.parseInt (at[3]));
        ds.setDatabaseName (at[4]);
        ds.setUser (USER);
        ds.setPassword (PASSWORD);
        return ds;
    }

    // A fresh Xid; its global id is also the id of the row that its branch inserts.
    static Xid xid ()
    {
        // The nanoTime digits let rowOf parse the global id back to a long; the qualifier holds
        // the byte -1, which literal writes as ff and recovery must give back intact.
        return new MariaDBXid (7, Long.toString (System.nanoTime ()).getBytes (), new byte[] { 1, -1 });
    }

    static PreparedStatement rowOf (Connection conn, String sql, Xid xid) throws SQLException
    {
        PreparedStatement stmt = conn.prepareStatement (sql);
        // Turns the digit bytes back into the row id, so a branch and its row share one number.
        stmt.setLong (1, Long.parseLong (new String (xid.getGlobalTransactionId ())));
        return stmt;
    }

    // How many rows of the branch another connection sees
    static int rows (Xid xid) throws SQLException
    {
        // A new plain connection outside any branch, so it counts only committed rows.
        ResultSet rs = rowOf (DriverManager.getConnection (URL, USER, PASSWORD),
                "SELECT COUNT(*) FROM xa_t WHERE id = ?", xid).executeQuery ();
        rs.next ();
        return rs.getInt (1);
    }

    static void work (XAResource xa, Connection conn, Xid xid) throws Exception
    {
        xa.start (xid, TMNOFLAGS);
        rowOf (conn, "INSERT INTO xa_t VALUES (?)", xid).execute ();
        // Inside the branch the handle has to refuse commit, as handle does while the
        // global-transaction flag is set.
        assertThrows (SQLException.class, conn::commit);
        xa.end (xid, TMSUCCESS);
    }

    static XAResource prepared (XAConnection xaConn, Xid xid) throws Exception
    {
        XAResource xa = xaConn.getXAResource ();
        work (xa, xaConn.getConnection (), xid);
        // MariaDBImplXAResource.prepare reports XA_OK after XA PREPARE succeeds.
        assertEquals (XA_OK, xa.prepare (xid));
        return xa;
    }

    static void assertXAError (int errorCode, ThrowingRunnable call)
    {
        assertEquals (errorCode, assertThrows (XAException.class, call).errorCode);
    }

    @Test
    public void handleRunsSqlAndClosingItLeavesThePhysicalConnectionOpen () throws Exception
    {
        XAConnection xaConn = dataSource ().getXAConnection ();
        // An array so that the anonymous listener can change the count.
        int[] closed = { 0 };
        xaConn.addConnectionEventListener (new ConnectionEventListener ()
        {
            public void connectionClosed (ConnectionEvent event)
            {
                closed[0]++;
            }

            public void connectionErrorOccurred (ConnectionEvent event)
            {
            }
        });
        Connection conn = xaConn.getConnection ();
        conn.createStatement ().execute ("CREATE OR REPLACE TABLE handle_t (a INT)");
        // The second close must not produce a second event.
        conn.close ();
        conn.close ();
        assertEquals (1, closed[0]);
        assertTrue (conn.isClosed ());
        // A new handle still runs SQL, which shows that closing the first handle left the physical
        // connection open.
        xaConn.getConnection ().createStatement ().execute ("INSERT INTO handle_t VALUES (5)");
        xaConn.close ();
        // Closing the XAConnection closes the physical connection, so no further handle is given.
        assertThrows (SQLException.class, xaConn::getConnection);
    }

    @Test
    public void callersUserAndPasswordAreUsed () throws Exception
    {
        MariaDBDataSource ds = dataSource ();
        ds.setUser ("nobody");
        ds.setPassword ("none");
        // The data source's own user and password are set to other values, so success shows the
        // arguments were used; a wrong password must then fail with the authorization subclass of
        // SQLException.
        ds.getXAConnection (USER, PASSWORD).getConnection ().createStatement ().execute ("SELECT 1");
        assertThrows (SQLInvalidAuthorizationSpecException.class, () -> ds.getXAConnection (USER, "wrong"));
    }

    @Test
    public void twoPhaseCommitInEachModeOfTheHandle () throws Exception
    {
        // auto-commit on, auto-commit off, and the handle closed before commit
        for (int mode = 0; mode < 3; mode++)
        {
            XAConnection xaConn = dataSource ().getXAConnection ();
            // Mode 1 turns auto-commit off, and modes 0 and 2 keep it on; this runs before start,
            // while the handle still allows setAutoCommit.
            xaConn.getConnection ().setAutoCommit (mode != 1);
            Xid xid = xid ();
            XAResource xa = prepared (xaConn, xid);
            if (mode == 2)
            {
                // Closes a fresh handle, which leaves the prepared branch on the physical
                // connection.
                xaConn.getConnection ().close ();
            }
            // The branch is prepared but not committed, so the other connection sees no row.
            assertEquals (0, rows (xid));
            xa.commit (xid, false);
            assertEquals (1, rows (xid));
            xaConn.close ();
        }
    }

    @Test
    public void onePhaseCommit () throws Exception
    {
        XAConnection xaConn = dataSource ().getXAConnection ();
        XAResource xa = xaConn.getXAResource ();
        Xid xid = xid ();
        work (xa, xaConn.getConnection (), xid);
        // One-phase commit straight after end, with no prepare.
        xa.commit (xid, true);
        assertEquals (1, rows (xid));
    }

    @Test
    public void rollbackBeforeAndAfterPrepare () throws Exception
    {
        XAConnection xaConn = dataSource ().getXAConnection ();
        XAResource xa = xaConn.getXAResource ();
        Xid xid = xid ();
        work (xa, xaConn.getConnection (), xid);
        xa.rollback (xid);
        Xid next = xid ();
        prepared (xaConn, next).rollback (next);
        // Neither branch may leave a row, so the sum must be 0.
        assertEquals (0, rows (xid) + rows (next));
    }

    @Test
    public void recoverAPreparedBranchOfAClosedConnection () throws Exception
    {
        XAConnection gone = dataSource ().getXAConnection ();
        Xid xid = xid ();
        prepared (gone, xid);
        // The test expects the prepared branch to outlive the physical connection, so that a new
        // connection's recover can find it.
        gone.close ();

        XAResource xa = dataSource ().getXAConnection ().getXAResource ();
        // Other prepared branches may be on the server, so this Xid is picked out by its global
        // id; recover builds new Xid objects, which equals would not match.
        Xid found = Arrays.stream (xa.recover (TMSTARTRSCAN)).filter (x -> Arrays.equals (
                x.getGlobalTransactionId (), xid.getGlobalTransactionId ())).findFirst ().get ();
        assertEquals (xid.getFormatId (), found.getFormatId ());
        assertArrayEquals (xid.getBranchQualifier (), found.getBranchQualifier ());
        // The start scan returned every Xid, so the follow-up call gets none; the call after that
        // is expected to fail with XAER_INVAL.
        assertEquals (0, xa.recover (TMNOFLAGS).length);
        assertXAError (XAER_INVAL, () -> xa.recover (TMNOFLAGS));
        // Commits through the recovered Xid on a connection that never ran the branch.
        xa.commit (found, false);
        assertEquals (1, rows (xid));
    }

    @Test
    public void errorsGiveTheirXAErrorCodes () throws Exception
    {
        XAResource xa = dataSource ().getXAConnection ().getXAResource ();
        XAResource other = dataSource ().getXAConnection ().getXAResource ();
        Xid xid = xid ();
        // Commit gets XAER_NOTA through the server's SQLSTATE, while forget throws it directly.
        assertXAError (XAER_NOTA, () -> xa.commit (xid, false));
        assertXAError (XAER_NOTA, () -> xa.forget (xid));
        xa.start (xid, TMNOFLAGS);
        // Starting an Xid that another connection holds must give XAER_DUPID.
        assertXAError (XAER_DUPID, () -> other.start (xid, TMNOFLAGS));
        // 65 bytes is over Xid.MAXGTRIDSIZE of 64, so the start must give XAER_INVAL.
        assertXAError (XAER_INVAL, () -> xa.start (new MariaDBXid (7, new byte[65], new byte[1]), TMNOFLAGS));
    }

    @Test
    public void transactionTimeoutIsTheServers () throws Exception
    {
        XAResource xa = dataSource ().getXAConnection ().getXAResource ();
        // Sets MariaDB's idle_transaction_timeout, and the getter reads it back from the server.
        assertTrue (xa.setTransactionTimeout (77));
        assertEquals (77, xa.getTransactionTimeout ());
    }

    @Test
    public void sameRMOnlyForResourcesOfTheServer () throws Exception
    {
        XAResource xa = dataSource ().getXAConnection ().getXAResource ();
        // A proxy XAResource that answers null to every call plays a resource of another kind, for
        // which isSameRM must answer false.
        XAResource other = (XAResource) Proxy.newProxyInstance (getClass ().getClassLoader (),
                new Class<?>[] { XAResource.class }, (proxy, method, args) -> null);
        // Two connections of one data source reach the same host and port.
        assertTrue (xa.isSameRM (dataSource ().getXAConnection ().getXAResource ()));
        assertFalse (xa.isSameRM (other));
    }

    @Test
    public void spyLogsEachCallAndHandsItOn () throws Exception
    {
        File log = File.createTempFile ("spy", ".log");
        log.deleteOnExit ();
        MariaDBDataSource ds = dataSource ();
        // log= followed by the temp file path, which SpyLoggerForDataSource opens for appending.
        ds.setSpyAttributes ("log=" + log);
        XAConnection xaConn = ds.getXAConnection ();
        // With spy attributes set, the test expects the data source to return the spy wrapper.
        assertTrue (ds.getXAConnection (USER, PASSWORD) instanceof SpyXAConnection);
        assertThrows (SQLInvalidAuthorizationSpecException.class, () -> ds.getXAConnection (USER, "wrong"));
        Xid xid = xid ();
        prepared (xaConn, xid).commit (xid, false);
        xaConn.close ();
        assertEquals (1, rows (xid));

        String text = Files.readString (log.toPath ());
        // Each expected text marks one entry: the getXAConnection result, the user, the masked
        // password, the failed login, and the three XAConnection calls made through log.
        for (String line : new String[] { "getXAConnection()\nOK (" + SpyXAConnection.class.getName (),
                "user = " + USER, "password = ********", "FAILED (", "XAConnection.getConnection()\nOK (",
                "XAConnection.getXAResource()\nOK (", "XAConnection.close()\nOK (" })
        {
            assertTrue (line, text.contains (line));
        }
        // The real password must never appear on a password line.
        assertFalse (text.contains ("password = " + PASSWORD + "\n"));
    }
}
