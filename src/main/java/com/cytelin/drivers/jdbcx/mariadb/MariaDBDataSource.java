/*
 * Fits the XA data source to MariaDB. The physical connection opens a jdbc:mariadb url built from
 * the server, port and database settings. Each XA resource is a MariaDBImplXAResource that runs
 * MariaDB's XA statements on that same physical connection.
 */
package com.cytelin.drivers.jdbcx.mariadb;

import com.cytelin.drivers.jdbc.base.BaseConnection;
import com.cytelin.drivers.jdbc.base.BaseConnectionProperties;
import com.cytelin.drivers.jdbcx.base.BaseImplXAResource;
import com.cytelin.drivers.jdbcx.base.BaseXADataSource;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbcx.mariadb.MariaDBDataSource
//
// Description: The XADataSource of a MariaDB server.
//------------------------------------------------------------------------
public class MariaDBDataSource extends BaseXADataSource
{
    protected BaseConnectionProperties getConnectionProperties (BaseConnection baseConn)
    {
        BaseConnectionProperties props = super.getConnectionProperties (baseConn);
        props.put ("url", "jdbc:mariadb://" + serverName + ":" + portNumber + "/" + databaseName);
        return props;
    }

    protected BaseImplXAResource createImplXAResource (BaseConnection baseConn)
    {
        return new MariaDBImplXAResource (baseConn);
    }
}
