/*
 * Hands out XA connections built from this data source's configuration. Each getXAConnection call
 * creates a fresh BaseConnection, prepares it for XA, opens it with the connection properties, and
 * wraps it in a BaseXAConnection that receives the data source's exceptions object. When spy
 * attributes are set, the first call creates a spy logger that stays on the instance and the call
 * is logged. A failing SQLException is then passed through the logger before being rethrown, and
 * the client gets a SpyXAConnection wrapper instead of the raw connection.
 */
package com.cytelin.drivers.jdbcx.base;

import com.cytelin.drivers.jdbc.base.BaseConnection;
import com.cytelin.drivers.jdbc.base.BaseConnectionProperties;
import com.cytelin.drivers.jdbc.base.BaseDriver;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbcx.base.BaseXADataSource
//
// Description: The Base implementation of javax.sql.XADataSource
//
// See also:    BaseXAConnection.java 
// 				BaseXAResource.java 
// 				BaseImplXAResource.java
//------------------------------------------------------------------------
public class BaseXADataSource extends BaseDataSource
        implements XADataSource
{
    private static String footprint = "$Revision:   3.3.1.0  $";

    /**
     * Uses only the properties already configured on this data source, with no explicit
     * credentials.
     */
    public XAConnection getXAConnection () throws SQLException
    {
        // Create the spy logger lazily if spy attributes are configured
        //
        if (spyLogger == null && spyAttributes != null)
        {
            // The logger is kept in the field, so later calls on this data source reuse it instead
            // of creating another.
            spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
        }
        if (spyLogger != null)
        {
            BaseLog.Println(spyLogger, "\nDataSource.getXAConnection()");
        }
        
        // end spy stuff
        //
        BaseXAConnection xaConn = null;

        try
        {
            BaseConnection baseConn = getBaseConnectionPreparedForXA ();
            // If preparing or opening the connection fails, no BaseXAConnection is built and the
            // exception goes to the catch below.
            xaConn = new BaseXAConnection (this, baseConn, exceptions);
        }
        catch (SQLException xe)
        {
            if (spyLogger != null)
            {
                // The logger may hand back a different exception; whichever it returns is the one
                // the caller sees.
                xe = BaseLog.GetSqlException(spyLogger, xe);
            } 
            throw xe;
        }

        if (spyLogger == null)
        return xaConn;

        // Spy returns its own XAConnection object
        //
        XAConnection sxa = BaseXALog.GetSpyXAConnection(xaConn, spyLogger);
        BaseLog.Println(spyLogger, "OK (" + sxa + ")");
        return sxa;
    }

    public XAConnection getXAConnection (String user, String password)
            throws SQLException
    {
        // Create the spy logger lazily if spy attributes are configured
        //
        if (spyLogger == null && spyAttributes != null)
        {
            spyLogger = BaseLog.GetSpyLoggerForDataSource(this, spyAttributes);
        }
        if (spyLogger != null)
        {
            BaseLog.Println(spyLogger, "\nDataSource.getXAConnection(String user, String password)");
            BaseLog.Println(spyLogger, "user = " + user);
            // The password is never written to the spy log; only a fixed mask is printed.
            BaseLog.Println(spyLogger, "password = " + "********");
        }            

        // end spy stuff
        //
        BaseXAConnection xaConn = null;
        try
        {
            BaseConnection baseConn =
                    getBaseConnectionPreparedForXA (user, password);
            xaConn = new BaseXAConnection (this, baseConn, exceptions);
        }
        catch (SQLException xe)
        {
            if (spyLogger != null)
            {
                xe = BaseLog.GetSqlException(spyLogger, xe);
            } 
            throw xe;
        }

        if (spyLogger == null)
            return xaConn;

        // Spy returns its own XAConnection object
        //
        XAConnection sxa = BaseXALog.GetSpyXAConnection(xaConn, spyLogger);
        BaseLog.Println(spyLogger, "OK (" + sxa + ")");
        return sxa;
    }

    protected BaseImplXAResource createImplXAResource (BaseConnection
            baseConn) throws SQLException
    {
        return null;        // Subclass should implement
    }

    // --- private methods ---------------------------------------

    //
    // Gets a baseConnection with XA specific characteristics.
    //

    private BaseConnection getBaseConnectionPreparedForXA () throws
            SQLException
    {
        // Called first, before the exceptions field is handed to open below.
        setupExceptionHandling ();

        BaseConnection baseConn = BaseClassUtilityX.getConnection (this);
        BaseConnectionProperties props = getConnectionProperties (baseConn);
        // Debug settings come from the same properties the connection opens with and are stored on
        // the data source, so each new connection replaces the previous value.
        debug = BaseDriver.setupDebugging (props);
        // The XA preparation is applied before open, so the connection opens with its XA
        // characteristics in place.
        baseConn.prepareForXA ();
        baseConn.open (props, exceptions, debug);

        return (baseConn);
    }

    private BaseConnection getBaseConnectionPreparedForXA (
            String user, String password) throws SQLException
    {
        setupExceptionHandling ();

        BaseConnection baseConn = BaseClassUtilityX.getConnection (this);
        BaseConnectionProperties props = getConnectionProperties (baseConn);
        // Explicit credentials are written into the property set before debugging setup and open
        // read it.
        props.put ("user", user);
        props.put ("password", password);
        debug = BaseDriver.setupDebugging (props);
        baseConn.prepareForXA ();
        baseConn.open (props, exceptions, debug);
        return (baseConn);
    }
}
