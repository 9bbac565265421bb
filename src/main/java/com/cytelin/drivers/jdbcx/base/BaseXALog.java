package com.cytelin.drivers.jdbcx.base;

import com.cytelin.drivers.jdbcspy.SpyLoggerForDataSource;
import com.cytelin.drivers.jdbcspy.SpyXAConnection;

import javax.sql.XAConnection;

//
// BaseXALog handles the broadcasting of
// BaseXADataSource, BaseXAConnection,
// and DataSource method calls to the logger.
//
class BaseXALog extends BaseLog
{
   private static final String footprint = "$Revision:   3.1.4.0  $";
   
    //
    // Takes an XAConnection returned by the factory 
    // and returns an XAConnection to pass to the client.
    //
   
   static XAConnection
   GetSpyXAConnection (XAConnection xaconn, Object spyLogger)
   {
      // spyLogger must be a SpyLoggerForDataSource; any other type throws ClassCastException here.
      return new SpyXAConnection(xaconn, (SpyLoggerForDataSource) spyLogger);
   }

}
