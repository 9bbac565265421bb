/*
 * Holds the format id, global transaction id and branch qualifier of an Xid. The arrays are stored
 * and returned as they are, so changing one afterwards changes the Xid. equals is Object's, so two
 * MariaDBXids with equal parts are not equal, and callers must compare the parts.
 */
package com.cytelin.drivers.jdbcx.mariadb;

import javax.transaction.xa.Xid;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbcx.mariadb.MariaDBXid
//
// Description: An Xid of its three parts.
//------------------------------------------------------------------------
public class MariaDBXid implements Xid
{
    private int formatId;
    private byte[] globalTransactionId;
    private byte[] branchQualifier;

    public MariaDBXid (int formatId, byte[] globalTransactionId, byte[] branchQualifier)
    {
        this.formatId = formatId;
        this.globalTransactionId = globalTransactionId;
        this.branchQualifier = branchQualifier;
    }

    public int getFormatId ()
    {
        return formatId;
    }

    public byte[] getGlobalTransactionId ()
    {
        return globalTransactionId;
    }

    public byte[] getBranchQualifier ()
    {
        return branchQualifier;
    }
}
