package com.cytelin.drivers.jdbcx.mariadb;

import com.cytelin.drivers.jdbc.base.BaseConnection;
import com.cytelin.drivers.jdbcx.base.BaseImplXAResource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbcx.mariadb.MariaDBImplXAResource
//
// Description: Runs XA branches on a MariaDB server with its XA statements.
//------------------------------------------------------------------------
public class MariaDBImplXAResource extends BaseImplXAResource
{
    private BaseConnection baseConn;

    MariaDBImplXAResource (BaseConnection baseConn)
    {
        this.baseConn = baseConn;
        // MariaDB runs XA statements in either mode and refuses SET autocommit=1 while a
        // branch is idle or prepared, so the application's mode is left as it is.
        needsAutoCommitModeForXA = false;
    }

    protected void start (Xid xid, int flags) throws XAException
    {
        run ("XA START " + literal (xid) + (flags == XAResource.TMJOIN ? " JOIN"
                : flags == XAResource.TMRESUME ? " RESUME" : ""));
    }

    protected void end (Xid xid, int flags) throws XAException
    {
        run ("XA END " + literal (xid) + (flags == XAResource.TMSUSPEND ? " SUSPEND" : ""));
    }

    protected int prepare (Xid xid) throws XAException
    {
        run ("XA PREPARE " + literal (xid));
        return XAResource.XA_OK;
    }

    protected void commit (Xid xid, boolean onePhase) throws XAException
    {
        run ("XA COMMIT " + literal (xid) + (onePhase ? " ONE PHASE" : ""));
    }

    protected void rollback (Xid xid) throws XAException
    {
        run ("XA ROLLBACK " + literal (xid));
    }

    // MariaDB keeps no heuristically completed branches.
    protected void forget (Xid xid) throws XAException
    {
        throw new XAException (XAException.XAER_NOTA);
    }

    // Each row of XA RECOVER has formatID, gtrid_length, bqual_length and data, the global
    // id followed by the qualifier.
    protected Xid[] recover (int flag) throws XAException
    {
        List<Xid> xids = new ArrayList<> ();
        try (PreparedStatement stmt = baseConn.getConnection ().prepareStatement ("XA RECOVER");
                ResultSet rs = stmt.executeQuery ())
        {
            while (rs.next ())
            {
                byte[] data = rs.getBytes (4);
                int gtridLength = rs.getInt (2);
                xids.add (new MariaDBXid (rs.getInt (1), Arrays.copyOf (data, gtridLength),
                        Arrays.copyOfRange (data, gtridLength, gtridLength + rs.getInt (3))));
            }
        }
        catch (SQLException e)
        {
            throw xaException (e);
        }
        return xids.toArray (new Xid[0]);
    }

    protected boolean recoverReturnsAllXidsAtOnce ()
    {
        return true;
    }

    protected boolean setTransactionTimeout (int seconds) throws XAException
    {
        run ("SET @@idle_transaction_timeout = ?", seconds);
        return true;
    }

    protected int getTransactionTimeout () throws XAException
    {
        return Integer.parseInt (run ("SELECT @@idle_transaction_timeout"));
    }

    // Two resources are on the same server when it gives the same host name and port.
    protected boolean isSameRM (BaseImplXAResource other) throws XAException
    {
        String server = "SELECT CONCAT(@@hostname, ':', @@port)";
        return run (server).equals (((MariaDBImplXAResource) other).run (server));
    }

    // MariaDB's XA statements take no parameters: the Xid goes in as hex literals.
    private static String literal (Xid xid)
    {
        HexFormat hex = HexFormat.of ();
        return "X'" + hex.formatHex (xid.getGlobalTransactionId ()) + "',X'"
                + hex.formatHex (xid.getBranchQualifier ()) + "'," + xid.getFormatId ();
    }

    // Runs a statement on the physical connection; a query gives its first value.
    private String run (String sql, Object... parameters) throws XAException
    {
        try (PreparedStatement stmt = baseConn.getConnection ().prepareStatement (sql))
        {
            for (int i = 0; i < parameters.length; i++)
            {
                stmt.setObject (i + 1, parameters[i]);
            }
            if (!stmt.execute ())
            {
                return null;
            }
            ResultSet rs = stmt.getResultSet ();
            rs.next ();
            return rs.getString (1);
        }
        catch (SQLException e)
        {
            throw xaException (e);
        }
    }

    // The XA error code is the one the server's SQLSTATE names: XAE04 is XAER_NOTA (-4),
    // XA100 XA_RBROLLBACK (100); any other error is XAER_RMERR.
    private static XAException xaException (SQLException e)
    {
        String state = String.valueOf (e.getSQLState ());
        XAException xae = new XAException (e.getMessage ());
        xae.errorCode = state.startsWith ("XAE") ? -Integer.parseInt (state.substring (3))
                : state.startsWith ("XA") ? Integer.parseInt (state.substring (2))
                : XAException.XAER_RMERR;
        xae.initCause (e);
        return xae;
    }
}
