/*
 * Wraps an XAConnection so that each call is written to a SpyLoggerForDataSource before it reaches
 * the wrapped connection. getConnection, getXAResource and close go through log, which writes the
 * call, runs it, and writes either OK with the result or FAILED with the exception before
 * rethrowing it. The listener methods only write the call and pass it on. Results are not wrapped,
 * so callers get the wrapped connection's own Connection and XAResource.
 */
package com.cytelin.drivers.jdbcspy;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbcspy.SpyXAConnection
//
// Description: Logs each call and its result, and hands it on.
//------------------------------------------------------------------------
public class SpyXAConnection implements XAConnection
{
    private XAConnection xaConn;
    private SpyLoggerForDataSource logger;

    /**
     * A supplier that may throw SQLException, so method references such as xaConn::getConnection
     * fit it.
     */
    private interface Call<T>
    {
        T run () throws SQLException;
    }

    public SpyXAConnection (XAConnection xaConn, SpyLoggerForDataSource logger)
    {
        this.xaConn = xaConn;
        this.logger = logger;
    }

    public Connection getConnection () throws SQLException
    {
        return log ("getConnection()", xaConn::getConnection);
    }

    public XAResource getXAResource () throws SQLException
    {
        return log ("getXAResource()", xaConn::getXAResource);
    }

    public void close () throws SQLException
    {
        // Returns null so that close fits Call; its log entry then reads OK (null).
        log ("close()", () ->
        {
            xaConn.close ();
            return null;
        });
    }

    public void addConnectionEventListener (ConnectionEventListener listener)
    {
        // The leading newline starts a separate entry in the log for each call.
        logger.println ("\nXAConnection.addConnectionEventListener(" + listener + ")");
        xaConn.addConnectionEventListener (listener);
    }

    public void removeConnectionEventListener (ConnectionEventListener listener)
    {
        logger.println ("\nXAConnection.removeConnectionEventListener(" + listener + ")");
        xaConn.removeConnectionEventListener (listener);
    }

    public void addStatementEventListener (StatementEventListener listener)
    {
        logger.println ("\nXAConnection.addStatementEventListener(" + listener + ")");
        xaConn.addStatementEventListener (listener);
    }

    public void removeStatementEventListener (StatementEventListener listener)
    {
        logger.println ("\nXAConnection.removeStatementEventListener(" + listener + ")");
        xaConn.removeStatementEventListener (listener);
    }

    /**
     * Example: getConnection writes a blank line and XAConnection.getConnection(), then OK with
     * the handle's toString. A failing call writes FAILED with the exception and rethrows that
     * same exception, because failed returns its argument.
     */
    private <T> T log (String call, Call<T> c) throws SQLException
    {
        logger.println ("\nXAConnection." + call);
        try
        {
            T result = c.run ();
            logger.println ("OK (" + result + ")");
            return result;
        }
        catch (SQLException e)
        {
            throw logger.failed (e);
        }
    }
}
