/*
 * Holds the settings shared by the XA data sources: the server, port, database, user, password and
 * spy attributes, plus the CommonDataSource log writer and login timeout. Subclasses read the
 * protected fields directly. getConnectionProperties gives a driver the user and password, and the
 * driver adds its url to them. setupExceptionHandling builds the function that turns a message
 * into an SQLException naming the data source class.
 */
package com.cytelin.drivers.jdbcx.base;

import com.cytelin.drivers.jdbc.base.BaseConnection;
import com.cytelin.drivers.jdbc.base.BaseConnectionProperties;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.sql.CommonDataSource;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbcx.base.BaseDataSource
//
// Description: Where a data source connects, and its spy attributes.
//------------------------------------------------------------------------
public class BaseDataSource implements CommonDataSource
{
    protected String serverName;
    protected int portNumber;
    protected String databaseName;
    protected String user;
    protected String password;
    protected String spyAttributes;
    /**
     * Typed as Object; BaseLog casts it to SpyLoggerForDataSource for every line, so any other
     * object stored here fails with ClassCastException there.
     */
    protected Object spyLogger;     // a SpyLoggerForDataSource, made from spyAttributes
    /**
     * Null until setupExceptionHandling has run.
     */
    protected Function<String, SQLException> exceptions;
    protected PrintWriter debug;
    /**
     * Read and written through the CommonDataSource methods; BaseDriver.setupDebugging takes
     * DriverManager's log writer, not this one.
     */
    private PrintWriter logWriter;
    private int loginTimeout;

    public void setServerName (String serverName)
    {
        this.serverName = serverName;
    }

    public void setPortNumber (int portNumber)
    {
        this.portNumber = portNumber;
    }

    public void setDatabaseName (String databaseName)
    {
        this.databaseName = databaseName;
    }

    public void setUser (String user)
    {
        this.user = user;
    }

    public void setPassword (String password)
    {
        this.password = password;
    }

    // e.g. "log=spy.log": the spy log goes to that file
    public void setSpyAttributes (String spyAttributes)
    {
        this.spyAttributes = spyAttributes;
    }

    public PrintWriter getLogWriter ()
    {
        return logWriter;
    }

    public void setLogWriter (PrintWriter out)
    {
        logWriter = out;
    }

    public void setLoginTimeout (int seconds)
    {
        loginTimeout = seconds;
    }

    public int getLoginTimeout ()
    {
        return loginTimeout;
    }

    public Logger getParentLogger () throws SQLFeatureNotSupportedException
    {
        // These data sources have no java.util.logging logger, so this CommonDataSource call is
        // refused.
        throw new SQLFeatureNotSupportedException ();
    }

    // The exceptions of this data source's connections name it in their message.
    protected void setupExceptionHandling ()
    {
        // getClass gives the runtime class, so the exceptions of a MariaDBDataSource begin with
        // [MariaDBDataSource].
        String name = getClass ().getSimpleName ();
        // Example: the message XAConnection is closed becomes [MariaDBDataSource] XAConnection is
        // closed, with no SQLState set.
        exceptions = message -> new SQLException ("[" + name + "] " + message);
    }

    // Each driver's data source adds the url of its physical connection.
    protected BaseConnectionProperties getConnectionProperties (BaseConnection baseConn)
    {
        BaseConnectionProperties props = new BaseConnectionProperties ();
        // A null user or password is left out, because Properties, being a Hashtable, throws
        // NullPointerException on a null value.
        if (user != null)
        {
            props.put ("user", user);
        }
        if (password != null)
        {
            props.put ("password", password);
        }
        return props;
    }
}
