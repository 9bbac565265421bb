package com.cytelin.drivers.jdbcx.base;

import com.cytelin.drivers.jdbc.base.BaseConnection;

//
// BaseClassUtilityX creates the connection objects of the XA data sources.
//
class BaseClassUtilityX
{
    static BaseConnection getConnection (BaseXADataSource dataSource)
    {
        return new BaseConnection ();
    }
}
