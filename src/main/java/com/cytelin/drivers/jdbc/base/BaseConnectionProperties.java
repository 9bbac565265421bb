package com.cytelin.drivers.jdbc.base;

import java.util.Properties;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbc.base.BaseConnectionProperties
//
// Description: What a BaseConnection opens with: url, user, password.
//------------------------------------------------------------------------
public class BaseConnectionProperties extends Properties
{
}
