/*
 * Client entry point for creating sqljdemo rows and finding them by id or all together; each call
 * is served by SqljDemoBean's ejbCreate or finder methods.
 */
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * Remote home of the SqljDemo entity bean.
 */
public interface SqljDemoHome extends EJBHome {

    SqljDemo create(String name, Float quantity) throws CreateException, RemoteException;

    Collection findAll() throws FinderException, RemoteException;

    SqljDemo findByPrimaryKey(Integer id) throws FinderException, RemoteException;
}
