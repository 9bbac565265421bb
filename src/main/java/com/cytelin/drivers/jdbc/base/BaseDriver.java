package com.cytelin.drivers.jdbc.base;

import java.io.PrintWriter;
import java.sql.DriverManager;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbc.base.BaseDriver
//
// Description: What the drivers share: where their debug output goes.
//------------------------------------------------------------------------
public class BaseDriver
{
    // Debug output goes to the JDBC driver log, when DriverManager.setLogWriter has set one
    public static PrintWriter setupDebugging (BaseConnectionProperties props)
    {
        return DriverManager.getLogWriter ();
    }
}
