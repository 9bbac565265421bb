package com.cytelin.drivers.jdbcx.base;

import com.cytelin.drivers.jdbcspy.SpyLoggerForDataSource;

import java.sql.SQLException;

//
// BaseLog hands spy log lines to the SpyLoggerForDataSource.
//
class BaseLog
{
    static Object GetSpyLoggerForDataSource (BaseDataSource dataSource,
            String spyAttributes) throws SQLException
    {
        return new SpyLoggerForDataSource (spyAttributes);
    }

    static void Println (Object spyLogger, String line)
    {
        ((SpyLoggerForDataSource) spyLogger).println (line);
    }

    // Logs the failure and hands it back to be thrown.
    static SQLException GetSqlException (Object spyLogger, SQLException e)
    {
        Println (spyLogger, "FAILED (" + e + ")");
        return e;
    }
}
