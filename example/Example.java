/*
 * Shows the order an XA branch needs. The connection handle and the XAResource come from one
 * XAConnection. The SQL run between start and end belongs to the branch, and end must come before
 * prepare, which must come before commit.
 */
import com.cytelin.drivers.jdbcx.mariadb.MariaDBDataSource;
import com.cytelin.drivers.jdbcx.mariadb.MariaDBXid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

// Runs a two-phase XA branch on the local MariaDB that inserts a row, then prints the row.
public class Example
{
    public static void main (String[] args) throws Exception
    {
        MariaDBDataSource ds = new MariaDBDataSource ();
        ds.setServerName ("localhost");
        ds.setPortNumber (3306);
        ds.setDatabaseName ("xatest");
        ds.setUser ("xa");
        ds.setPassword ("xa");
        XAConnection xaConn = ds.getXAConnection ();
        Connection conn = xaConn.getConnection ();
        XAResource xa = xaConn.getXAResource ();
        // Runs before xa.start, so creating the table is not part of the branch.
        conn.createStatement ().execute ("CREATE OR REPLACE TABLE example_t (note VARCHAR(40))");

        // Format id 1 with the global id and qualifier as bytes; MariaDBImplXAResource writes
        // these into its XA statements as hex literals.
        Xid xid = new MariaDBXid (1, "example".getBytes (), "branch-1".getBytes ());
        xa.start (xid, XAResource.TMNOFLAGS);
        PreparedStatement insert = conn.prepareStatement ("INSERT INTO example_t VALUES (?)");
        insert.setString (1, "committed in two phases");
        insert.execute ();
        xa.end (xid, XAResource.TMSUCCESS);
        xa.prepare (xid);
        // false asks for the second phase of a branch that was already prepared, not a one-phase
        // commit.
        xa.commit (xid, false);

        // The same handle reads the row after the branch has committed.
        ResultSet rs = conn.createStatement ().executeQuery ("SELECT note FROM example_t");
        rs.next ();
        System.out.println (rs.getString (1));
        xaConn.close ();
    }
}
