import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the SqljDemo entity bean: one row of table sqljdemo.
 */
public interface SqljDemo extends EJBObject {

    Integer getId() throws RemoteException;

    String getName() throws RemoteException;

    Float getQuantity() throws RemoteException;

    String failover1() throws RemoteException;

    String failover2() throws RemoteException;

    String serTest() throws RemoteException;
}
