package com.cytelin.drivers.jdbcspy;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbcspy.SpyLoggerForDataSource
//
// Description: Writes a data source's spy log to the file of log=FILE.
//------------------------------------------------------------------------
public class SpyLoggerForDataSource
{
    private PrintWriter out;

    public SpyLoggerForDataSource (String spyAttributes) throws SQLException
    {
        if (!spyAttributes.startsWith ("log="))
        {
            throw new SQLException ("Spy attributes name no log file: " + spyAttributes);
        }
        try
        {
            out = new PrintWriter (new FileWriter (spyAttributes.substring (4), true), true);
        }
        catch (IOException e)
        {
            throw new SQLException ("Cannot open the spy log: " + spyAttributes, e);
        }
    }

    public void println (String line)
    {
        out.println (line);
    }

    // Logs the failure and hands it back to be thrown.
    public SQLException failed (SQLException e)
    {
        out.println ("FAILED (" + e + ")");
        return e;
    }
}
