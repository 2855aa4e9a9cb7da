/*
 * Keeps one sqljdemo row in memory as id, name and quantity, and moves it between the bean and the
 * database through JDBC. The container calls ejbCreate to pick the next id and insert a row, and
 * the finders to return primary keys. It calls ejbLoad and ejbStore to read and write the row
 * named by the context's primary key, and ejbRemove to delete it. Every database step opens its
 * own connection through connect and binds its parameters with prepare. failover1, failover2 and
 * serTest answer from a fresh read or from a serialized handle of the bean.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Entity bean with bean-managed persistence: one row of table sqljdemo, reached through the
 * resource reference jdbc/SqljDemoDS.
 */
public class SqljDemoBean implements EntityBean {

    /**
     * Set by the container; ejbLoad reads the primary key from it and serTest the remote object.
     */
    private EntityContext context;
    private Integer id;
    private String name;
    private Float quantity;

    public Integer ejbCreate(String name, Float quantity) throws CreateException {
        try (Connection con = connect()) {
            // The new id is one above the largest stored id, or 1 on an empty table because
            // COALESCE turns the missing MAX into 0; with ids 3 and 7 stored it yields 8.
            ResultSet rs = prepare(con, "SELECT COALESCE(MAX(id), 0) + 1 FROM sqljdemo").executeQuery();
            rs.next();
            id = rs.getInt(1);
            prepare(con, "INSERT INTO sqljdemo (id, name, quantity) VALUES (?, ?, ?)", id, name, quantity).executeUpdate();
        } catch (SQLException | NamingException e) {
            throw new CreateException(e.getMessage());
        }
        // The other fields are assigned only once the insert has gone through.
        this.name = name;
        this.quantity = quantity;
        return id;
    }

    public void ejbPostCreate(String name, Float quantity) {
    }

    /**
     * Returns the given key unchanged when a matching row exists; a missing row raises
     * ObjectNotFoundException, and a database or lookup failure raises a plain FinderException.
     */
    public Integer ejbFindByPrimaryKey(Integer key) throws FinderException {
        try (Connection con = connect()) {
            if (!prepare(con, "SELECT id FROM sqljdemo WHERE id = ?", key).executeQuery().next()) {
                throw new ObjectNotFoundException("No SqljDemo " + key);
            }
            return key;
        } catch (SQLException | NamingException e) {
            throw new FinderException(e.getMessage());
        }
    }

    public Collection ejbFindAll() throws FinderException {
        try (Connection con = connect()) {
            // Ids come back in ascending order; an empty table gives an empty collection.
            ResultSet rs = prepare(con, "SELECT id FROM sqljdemo ORDER BY id").executeQuery();
            Collection ids = new ArrayList();
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            return ids;
        } catch (SQLException | NamingException e) {
            throw new FinderException(e.getMessage());
        }
    }

    public void ejbLoad() {
        // The key is taken from the context rather than the field, because a pooled instance may
        // be loaded for a different row than it last held.
        id = (Integer) context.getPrimaryKey();
        try (Connection con = connect()) {
            ResultSet rs = prepare(con, "SELECT name, quantity FROM sqljdemo WHERE id = ?", id).executeQuery();
            rs.next();
            name = rs.getString(1);
            // getFloat returns 0 for SQL NULL, so a null quantity loads as 0.0, not null.
            quantity = rs.getFloat(2);
        } catch (SQLException | NamingException e) {
            throw new EJBException(e);
        }
    }

    public void ejbStore() {
        // The values follow the placeholder order: name, quantity, then id for the WHERE clause.
        update("UPDATE sqljdemo SET name = ?, quantity = ? WHERE id = ?", name, quantity, id);
    }

    public void ejbRemove() {
        update("DELETE FROM sqljdemo WHERE id = ?", id);
    }

    public void setEntityContext(EntityContext context) {
        this.context = context;
    }

    public void unsetEntityContext() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Float getQuantity() {
        return quantity;
    }

    public String failover1() {
        return readThroughDataSource("failover1");
    }

    public String failover2() {
        return readThroughDataSource("failover2");
    }

    public String serTest() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                // The handle is written to an in-memory byte array, not to a file or the network.
                out.writeObject(context.getEJBObject().getHandle());
            }
            // Reads the same bytes back and then resolves the handle to a remote object, showing
            // that the primary key survives the round trip.
            Handle handle = (Handle) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            return "serTest: handle of " + name + " serialized to " + bytes.size()
                    + " bytes, restored with primary key " + handle.getEJBObject().getPrimaryKey();
        } catch (IOException | ClassNotFoundException e) {
            throw new EJBException(e);
        }
    }

    // Each call looks the data source up afresh, so after a failover it is the new server's.
    private String readThroughDataSource(String step) {
        try (Connection con = connect()) {
            ResultSet rs = prepare(con, "SELECT name, quantity FROM sqljdemo WHERE id = ?", id).executeQuery();
            rs.next();
            // The runtime MXBean name identifies the JVM that ran the query, so comparing the two
            // failover calls shows which server answered.
            return step + ": read " + rs.getString(1) + " " + rs.getFloat(2) + " on " + ManagementFactory.getRuntimeMXBean().getName();
        } catch (SQLException | NamingException e) {
            throw new EJBException(e);
        }
    }

    private void update(String sql, Object... values) {
        try (Connection con = connect()) {
            prepare(con, sql, values).executeUpdate();
        } catch (SQLException | NamingException e) {
            // Any SQL or naming failure surfaces as an EJBException.
            throw new EJBException(e);
        }
    }

    private Connection connect() throws NamingException, SQLException {
        // The lookup goes through the component's environment name, so the deployment decides
        // which data source is bound there.
        return ((DataSource) new InitialContext().lookup("java:comp/env/jdbc/SqljDemoDS")).getConnection();
    }

    /**
     * Binds values in order to placeholders 1 to n with setObject, so callers must pass them in
     * the order the question marks appear.
     */
    private static PreparedStatement prepare(Connection con, String sql, Object... values) throws SQLException {
        PreparedStatement statement = con.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
