/*
 * Implements an XAConnection over a single BaseConnection. getConnection hands out proxy handles
 * over the physical connection. Closing a handle tells the registered listeners once and leaves
 * the physical connection open, while close on the XAConnection closes the physical connection
 * itself. getXAResource pairs a new BaseXAResource with a resource manager object that the data
 * source makes for the same physical connection. The package-private forceAutoCommitMode,
 * unforceAutoCommitMode and setGlobalTransaction set state that handle reads on each call.
 */
package com.cytelin.drivers.jdbcx.base;

import com.cytelin.drivers.jdbc.base.BaseConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbcx.base.BaseXAConnection
//
// Description: The Base implementation of javax.sql.XAConnection.
//------------------------------------------------------------------------
public class BaseXAConnection implements XAConnection
{
    private BaseXADataSource dataSource;
    private BaseConnection baseConn;
    private Function<String, SQLException> exceptions;
    /**
     * Copy-on-write, so a listener that removes itself while handle is telling listeners of a
     * close does not break that loop.
     */
    private List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<> ();
    private boolean globalTransaction;
    /**
     * True only while forceAutoCommitMode has switched auto-commit on, so unforceAutoCommitMode
     * turns it off only when it was off before.
     */
    private boolean autoCommitForced;

    public BaseXAConnection (BaseXADataSource dataSource, BaseConnection baseConn,
            Function<String, SQLException> exceptions)
    {
        this.dataSource = dataSource;
        this.baseConn = baseConn;
        this.exceptions = exceptions;
    }

    // The handle hands each call on to the physical connection, but its close only tells the
    // listeners, and a global transaction refuses commit, rollback and setAutoCommit.
    public Connection getConnection () throws SQLException
    {
        Connection conn = baseConn.getConnection ();
        // Once close has closed the physical connection, no further handle is handed out.
        if (conn.isClosed ())
        {
            throw exceptions.apply ("XAConnection is closed");
        }
        // Each handle gets its own flag, held in an array so the lambda can change it; closing one
        // handle leaves the others open.
        boolean[] closed = { false };
        // The proxy implements only the Connection interface, so a handle cannot be cast to the
        // driver's own connection class.
        return (Connection) Proxy.newProxyInstance (Connection.class.getClassLoader (),
                new Class<?>[] { Connection.class }, (proxy, method, args) ->
                        handle (conn, closed, method, args));
    }

    private Object handle (Connection conn, boolean[] closed, Method method, Object[] args)
            throws Throwable
    {
        String name = method.getName ();
        if (name.equals ("close"))
        {
            // A second close does nothing, so listeners hear one event per handle; the test counts
            // one event for two closes.
            if (!closed[0])
            {
                closed[0] = true;
                for (ConnectionEventListener listener : listeners)
                {
                    listener.connectionClosed (new ConnectionEvent (this));
                }
            }
            return null;
        }
        // After close, every call except close and isClosed fails; isClosed answers true without
        // asking the physical connection.
        if (closed[0])
        {
            if (name.equals ("isClosed"))
            {
                return true;
            }
            throw exceptions.apply ("Connection handle is closed");
        }
        // The check goes by method name, so each overload of these methods is refused,
        // setAutoCommit(false) included.
        if (globalTransaction && name.matches ("commit|rollback|setAutoCommit"))
        {
            throw exceptions.apply (name + " is not allowed in a global transaction");
        }
        try
        {
            // args is null for methods that take no parameters, and Method.invoke accepts that.
            return method.invoke (conn, args);
        }
        catch (InvocationTargetException e)
        {
            // Unwrapping gives the caller the driver's own SQLException, not an
            // InvocationTargetException.
            throw e.getCause ();
        }
    }

    public XAResource getXAResource () throws SQLException
    {
        // Each call makes a new BaseXAResource and a new resource manager object, both working on
        // this connection's physical connection.
        return new BaseXAResource (this, dataSource.createImplXAResource (baseConn));
    }

    public void close () throws SQLException
    {
        // Closes the physical connection without telling the listeners; getConnection's isClosed
        // check then refuses further handles.
        baseConn.getConnection ().close ();
    }

    public void addConnectionEventListener (ConnectionEventListener listener)
    {
        listeners.add (listener);
    }

    public void removeConnectionEventListener (ConnectionEventListener listener)
    {
        listeners.remove (listener);
    }

    // No statements are pooled, so there are no statement events to tell.
    public void addStatementEventListener (StatementEventListener listener)
    {
    }

    public void removeStatementEventListener (StatementEventListener listener)
    {
    }

    // Puts the physical connection into auto-commit mode for an XA call.
    void forceAutoCommitMode () throws SQLException
    {
        Connection conn = baseConn.getConnection ();
        if (!conn.getAutoCommit ())
        {
            // Example: with auto-commit off, this turns it on and records the change; with it
            // already on, nothing changes and unforce leaves it on.
            conn.setAutoCommit (true);
            autoCommitForced = true;
        }
    }

    // Gives the application back the mode it had before forceAutoCommitMode.
    void unforceAutoCommitMode () throws SQLException
    {
        if (autoCommitForced)
        {
            baseConn.getConnection ().setAutoCommit (false);
            autoCommitForced = false;
        }
    }

    void setGlobalTransaction (boolean globalTransaction) throws SQLException
    {
        // While this is true, every handle of this connection refuses commit, rollback and
        // setAutoCommit.
        this.globalTransaction = globalTransaction;
    }
}
