package com.cytelin.drivers.jdbcx.base;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbcx.base.BaseImplXAResource
//
// Description: The resource manager's side of BaseXAResource.
//------------------------------------------------------------------------
public abstract class BaseImplXAResource
{
    // True where the server needs the connection in auto-commit mode for XA calls
    protected boolean needsAutoCommitModeForXA;

    protected abstract void start (Xid xid, int flags) throws XAException;

    protected abstract void end (Xid xid, int flags) throws XAException;

    protected abstract int prepare (Xid xid) throws XAException;

    protected abstract void commit (Xid xid, boolean onePhase) throws XAException;

    protected abstract void rollback (Xid xid) throws XAException;

    protected abstract void forget (Xid xid) throws XAException;

    protected abstract Xid[] recover (int flag) throws XAException;

    // True where recover gives every in-doubt Xid in one call
    protected abstract boolean recoverReturnsAllXidsAtOnce ();

    protected abstract boolean setTransactionTimeout (int seconds) throws XAException;

    protected abstract int getTransactionTimeout () throws XAException;

    protected abstract boolean isSameRM (BaseImplXAResource other) throws XAException;
}
