/*
 * Adapts a transaction manager's XAResource calls onto a BaseImplXAResource while keeping the
 * owning BaseXAConnection's state in step. Each transaction call locks on the connection and
 * validates the Xid. When the implementation sets needsAutoCommitModeForXA, auto-commit mode is
 * forced around the call and released afterward. start and end also switch the connection's
 * global-transaction flag on and off, and SQLExceptions from the connection become XAExceptions
 * carrying the message. recover tracks in endScan whether a single-pass scan has finished, so
 * implementations that return all Xids at once are queried only when a scan starts.
 */
package com.cytelin.drivers.jdbcx.base;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

//------------------------------------------------------------------------
// Title:       com.cytelin.drivers.jdbcx.base.BaseXAResource
//
// Description: The Base implementation of javax.transaction.xa.XAResource.
//
// See also:    BaseXADataSource.java 
// 				BaseXAConnection.java 
// 				BaseImplXAResource.java
//------------------------------------------------------------------------
public class BaseXAResource implements XAResource
{

    private static String footprint = "$Revision:   3.2.1.5  $";

    /**
     * Serves as the lock for every public method here and is the target of the auto-commit and
     * global-transaction switches.
     */
    protected BaseXAConnection xaConnection;
    private BaseImplXAResource implXAResource;
    /**
     * Set once a single-pass recovery scan has been reported finished; a later TMNOFLAGS or
     * TMENDRSCAN then fails until a new TMSTARTRSCAN clears it.
     */
    private boolean endScan;

    /**
     * endScan starts false, so a recovery continuation before any scan start gets one empty array
     * rather than an error.
     */
    BaseXAResource (BaseXAConnection xaConn, BaseImplXAResource implXAResource)
    {
        this.xaConnection = xaConn;
        this.implXAResource = implXAResource;
        endScan = false;
    }


    // --- XAResource interface methods --- 

    public void start (Xid xid, int flags) throws XAException
    {
        synchronized (xaConnection)
        {
            try
            {
                // Validation runs inside the outer try, so an invalid Xid also goes through the
                // undo below, which clears the global-transaction flag and releases auto-commit
                // even though neither was set yet.
                checkXid (xid);
                try
                {
                    // Auto-commit is forced before the global-transaction flag is set; end
                    // reverses both.
                    if (implXAResource.needsAutoCommitModeForXA)
                    {
                        xaConnection.forceAutoCommitMode ();
                    }
                    xaConnection.setGlobalTransaction (true);
                }
                catch (SQLException e)
                {
                    // The new XAException carries only the SQLException's message.
                    throw new XAException (e.getMessage ());
                }
                // If the implementation rejects the start, the catch below resets the connection
                // state set just above.
                implXAResource.start (xid, flags);
            }
            // Undo the global transaction state if an error occurs
            catch (XAException xae)
            {
                // Errors while undoing are ignored so that the original XAException, not a cleanup
                // failure, reaches the caller.
                try
                {
                    xaConnection.setGlobalTransaction (false);
                    if (implXAResource.needsAutoCommitModeForXA)
                    {
                        xaConnection.unforceAutoCommitMode ();
                    }
                }
                catch (SQLException dummy)
                {
                }
                throw xae;
            }
        }
    }

    public void end (Xid xid, int flags) throws XAException
    {
        synchronized (xaConnection)
        {
            checkXid (xid);
            // The implementation ends the branch first; the flag and auto-commit are reset only if
            // that call returns normally, so an XAException from it leaves the connection marked
            // as in a global transaction.
            implXAResource.end (xid, flags);
            
            try
            {
                xaConnection.setGlobalTransaction (false);
                if (implXAResource.needsAutoCommitModeForXA)
                {
                    xaConnection.unforceAutoCommitMode ();
                }
            }
            catch (SQLException e)
            {
                throw new XAException (e.getMessage ());
            }
        }
    }

    public int prepare (Xid xid) throws XAException
    {
        synchronized (xaConnection)
        {
            checkXid (xid);
            try
            {
                if (implXAResource.needsAutoCommitModeForXA)
                {
                    xaConnection.forceAutoCommitMode ();
                }
                // The release below runs only when prepare returns normally; an XAException from
                // it propagates directly with auto-commit still forced.
                int rc = implXAResource.prepare (xid);
                if (implXAResource.needsAutoCommitModeForXA)
                {
                    xaConnection.unforceAutoCommitMode ();
                }
                return rc;
            }
            catch (SQLException e)
            {
                throw new XAException (e.getMessage ());
            }
        }
    }

    public void commit (Xid xid, boolean onePhase) throws XAException
    {
        synchronized (xaConnection)
        {
            checkXid (xid);
            try
            {
                if (implXAResource.needsAutoCommitModeForXA)
                {
                    xaConnection.forceAutoCommitMode ();
                }
                // onePhase is passed through unchanged; this layer does not check whether prepare
                // was called first.
                implXAResource.commit (xid, onePhase);
                if (implXAResource.needsAutoCommitModeForXA)
                {
                    xaConnection.unforceAutoCommitMode ();
                }
            }
            catch (SQLException e)
            {
                throw new XAException (e.getMessage ());
            }
        }
    }

    public void rollback (Xid xid) throws XAException
    {
        synchronized (xaConnection)
        {
            checkXid (xid);
            try
            {
                if (implXAResource.needsAutoCommitModeForXA)
                {
                    xaConnection.forceAutoCommitMode ();
                }
                implXAResource.rollback (xid);
                if (implXAResource.needsAutoCommitModeForXA)
                {
                    xaConnection.unforceAutoCommitMode ();
                }
            }
            catch (SQLException e)
            {
                throw new XAException (e.getMessage ());
            }
        }
    }

    public void forget (Xid xid) throws XAException
    {
        synchronized (xaConnection)
        {
            checkXid (xid);
            try
            {
                if (implXAResource.needsAutoCommitModeForXA)
                {
                    xaConnection.forceAutoCommitMode ();
                }
                // Same force, call and release sequence as commit and rollback.
                implXAResource.forget (xid);
                if (implXAResource.needsAutoCommitModeForXA)
                
                {
                    xaConnection.unforceAutoCommitMode ();
                }
            }
            catch (SQLException e)
            {
                throw new XAException (e.getMessage ());
            }
        }
    }


    // Brain dead recovery scan continuation is done here 
    // (e.g., filtered out) - no need to bother the lower layers 
    //

    public Xid[] recover (int flag) throws XAException
    {
        synchronized (xaConnection)
        {
            try
            {
                if (implXAResource.needsAutoCommitModeForXA)
                {
                    xaConnection.forceAutoCommitMode ();
                }
                // For single-pass implementations, only a scan start reaches the implementation.
                // For example, TMSTARTRSCAN returns its Xids with endScan false, a following
                // TMNOFLAGS returns an empty array and sets endScan, and a second TMNOFLAGS throws
                // XAER_INVAL.
                if (implXAResource.recoverReturnsAllXidsAtOnce ())
                {
                    // A combined TMSTARTRSCAN|TMENDRSCAN request is treated as a start that also
                    // ends the scan.
                    if ((flag == XAResource.TMSTARTRSCAN) ||
                            (flag == (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)))
                    {
                        // Cleared here so a new scan can begin after an earlier one finished.
                        endScan = false;
                        Xid[] xids = implXAResource.recover (flag);

                        // We start returning immediately. This avoids a 
                        // zero elem. Xid[] set to be returned to indicate
                        // end of scan.
                        //

                        if ((flag & XAResource.TMENDRSCAN) != 0)
                            endScan = true;

                        if (implXAResource.needsAutoCommitModeForXA)
                        {
                            xaConnection.unforceAutoCommitMode ();
                        }
                        return xids;
                    }
                    else if ((flag == XAResource.TMNOFLAGS) ||
                            (flag == XAResource.TMENDRSCAN))
                    {
                        // A finished scan has no further results, so continuation is refused with
                        // XAER_INVAL.
                        if (endScan)
                            throw new XAException (
                                    XAException.XAER_INVAL);
                        else
                        {
                            // The empty array tells the caller there are no more Xids, and endScan
                            // marks the scan as over.
                            Xid[] xids = new Xid[0];
                            endScan = true;
                            if (implXAResource.needsAutoCommitModeForXA)
                            {
                                xaConnection.unforceAutoCommitMode ();
                            }
                            return xids;
                        }
                    }
                }
                else
                {
                    // Multipass recover, just pass through to underlying
                    // implementation.
                    //
                    if ((flag == XAResource.TMSTARTRSCAN) ||
                            (flag == (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) ||
                            (flag == XAResource.TMNOFLAGS) ||
                            (flag == XAResource.TMENDRSCAN))
                    {
                        // Multi-pass implementations see each of the four accepted flags and track
                        // scan position themselves; endScan is not touched on this path.
                        Xid[] xids = implXAResource.recover (flag);

                        if (implXAResource.needsAutoCommitModeForXA)
                        {
                            xaConnection.unforceAutoCommitMode ();
                        }
                        return xids;
                    }
                }

                // Reached only for a flag that matched no branch, such as TMJOIN, which is
                // rejected with XAER_INVAL after auto-commit is released.
                if (implXAResource.needsAutoCommitModeForXA)
                {
                    xaConnection.unforceAutoCommitMode ();
                }
            }
            catch (SQLException e)
            {
                throw new XAException (e.getMessage ());
            }

            throw new XAException (XAException.XAER_INVAL);
        }
    }

    public boolean setTransactionTimeout (int seconds) throws XAException
    {
        synchronized (xaConnection)
        {
            // The timeout is neither checked nor converted here; the implementation's result is
            // returned unchanged.
            return implXAResource.setTransactionTimeout (seconds);
        }
    }

    public int getTransactionTimeout () throws XAException
    {
        synchronized (xaConnection)
        {
            return implXAResource.getTransactionTimeout ();
        }
    }


    public boolean isSameRM (XAResource xa) throws XAException
    {
        synchronized (xaConnection)
        {
            try
            {
                // Compares the underlying implementations, so two wrappers over the same resource
                // manager can match; any XAResource that is not a BaseXAResource yields false
                // through the ClassCastException.
                return implXAResource.isSameRM (
                        ((BaseXAResource) xa).implXAResource);
            }
            catch (ClassCastException cce)
            {
                return false;
            }
        }
    }

    // --- private methods --- 

    /**
     * @throws XAException if xid is null, empty or too long
     */

    private void checkXid (Xid xid) throws XAException
    {
        if (xid == null)
            throw new XAException (XAException.XAER_INVAL);

        // Both parts need at least one byte and are bounded by the Xid limits, MAXGTRIDSIZE for
        // the global id and MAXBQUALSIZE for the branch qualifier; for example, a 65-byte global
        // id exceeds the 64-byte limit and is rejected.
        byte[] id = xid.getGlobalTransactionId ();
        if (id == null || id.length == 0 || id.length > Xid.MAXGTRIDSIZE)
            throw new XAException (XAException.XAER_INVAL);

        id = xid.getBranchQualifier ();
        if (id == null || id.length == 0 || id.length > Xid.MAXBQUALSIZE)
            throw new XAException (XAException.XAER_INVAL);
    }

}  // End of BaseXAResource class
