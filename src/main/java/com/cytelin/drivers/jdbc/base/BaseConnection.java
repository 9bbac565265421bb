/*
 * Opens and keeps the one physical JDBC connection that an XA connection works on. open takes the
 * url from the properties it is given and passes the same properties to DriverManager.
 * prepareForXA only changes what open writes to the debug log. getConnection returns null until
 * open has run.
 */
package com.cytelin.drivers.jdbc.base;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.function.Function;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbc.base.BaseConnection
//
// Description: Holds the physical connection.
//------------------------------------------------------------------------
public class BaseConnection
{
    private Connection connection;
    private boolean forXA;

    // Marks the connection as the physical connection of an XAConnection
    public void prepareForXA ()
    {
        forXA = true;
    }

    public void open (BaseConnectionProperties props,
            Function<String, SQLException> exceptions, PrintWriter debug)
            throws SQLException
    {
        // The url arrives as a property; a driver's data source puts it there, as
        // MariaDBDataSource does in getConnectionProperties.
        String url = props.getProperty ("url");
        if (debug != null)
        {
            debug.println ("BaseConnection.open " + url + (forXA ? " for XA" : ""));
        }
        // The whole property set goes to the driver, so user and password travel with the url key;
        // a failure from DriverManager reaches the caller unchanged.
        connection = DriverManager.getConnection (url, props);
    }

    public Connection getConnection ()
    {
        return connection;
    }
}
