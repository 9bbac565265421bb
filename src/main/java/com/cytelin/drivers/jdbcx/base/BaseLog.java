/*
 * Lets the data source classes create and use a spy logger that they hold as Object. Each call
 * casts that object to SpyLoggerForDataSource.
 */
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

    /**
     * Writes FAILED for e and returns e itself, for the caller to throw.
     */
    static SQLException GetSqlException (Object spyLogger, SQLException e)
    {
        return ((SpyLoggerForDataSource) spyLogger).failed (e);
    }
}
