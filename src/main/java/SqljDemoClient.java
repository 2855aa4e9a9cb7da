/*
 * Creates four entity beans through a remote home interface found by JNDI, lists every bean the
 * home's findAll returns, and then runs optional tests on the last bean created. Each command-line
 * argument picks a test: "failover" calls failover1, waits for a line on stdin, then calls
 * failover2; "serTest" calls serTest. Progress and test results go to stderr, while the bean
 * listing and its count go to stdout. Any checked exception from lookup, creation, finding, the
 * remote calls or stdin ends the run with a single stderr message, and the remaining steps are
 * skipped.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class SqljDemoClient extends Thread {

    public static void main(String[] args) {
        try {
            //---------------------------------------------------------------------------------------
            // Locate the server
            //---------------------------------------------------------------------------------------
            InitialContext ctx = new InitialContext();
            // PortableRemoteObject.narrow checks and converts the looked-up object to the home
            // interface, which RMI-IIOP stubs need in place of a plain cast.
            SqljDemoHome home = (SqljDemoHome)PortableRemoteObject.narrow(ctx.lookup("java:comp/env/SqljDemoEJB"), SqljDemoHome.class );

            //---------------------------------------------------------------------------------------
            // Test Various Data Sources With EJB Creation, Store, Load etc
            //---------------------------------------------------------------------------------------
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

            System.err.println("*** Test Various Data Sources With EJB Creation, Store, Load ect ***");
            String name = "sqljdemo1";
            float quantity = 200.0f;
            System.err.println("****** Create EJB <" + name + ", " + quantity + ">");
            // create takes a Float wrapper, so the float is boxed, and the remote result is
            // narrowed to the bean interface just as the home was.
            SqljDemo sj = (SqljDemo)PortableRemoteObject.narrow(home.create(name, new Float(quantity)), SqljDemo.class);

            name = "sqljdemo2";
            quantity = 400.0f;
            System.err.println("****** Create EJB <" + name + ", " + quantity + ">");
            sj = (SqljDemo)PortableRemoteObject.narrow(home.create(name, new Float(quantity)), SqljDemo.class);

            name = "sqljdemo3";
            quantity = 600.0f;
            System.err.println("****** Create EJB <" + name + ", " + quantity + ">");
            // Each create overwrites sj, so only the last bean stays referenced.
            sj = (SqljDemo)PortableRemoteObject.narrow(home.create(name, new Float(quantity)), SqljDemo.class);

            name = "sqljdemo4";
            quantity = 800.0f;
            System.err.println("****** Create EJB <" + name + ", " + quantity + ">");
            // After this call sj holds the bean <sqljdemo4, 800.0>, and the failover and
            // serialization tests below run against it.
            sj = (SqljDemo)PortableRemoteObject.narrow(home.create(name, new Float(quantity)), SqljDemo.class);

            System.err.println("****** Find All EJBs with SQLJ Data Sources");
            Collection all = home.findAll();
            // The count printed after the loop comes from all.size(), so it matches however many
            // elements findAll returned rather than the four created above.
            Iterator et = all.iterator();
            int i = 0;
            while (et.hasNext()) {
                SqljDemo row = (SqljDemo)PortableRemoteObject.narrow(et.next(), SqljDemo.class);
                // Each getter is a separate remote call; i numbers rows from 0 in iteration order,
                // so four rows print as row-0 to row-3.
                System.out.println("row-" + i++ + " " +  row.getId() + " " + row.getName() + " " + row.getQuantity());
            }
            System.out.println("****** SqljDemo.findAll(): found " + all.size() + " SqljDemos");

            System.err.println("*** End Test Various Data Sources With EJB Creation, Store, Load ect ***");

            //---------------------------------------------------------------------------------------
            // Parse input arguments and launch test(s) on the last created bean
            //---------------------------------------------------------------------------------------
            for(int idx=0; idx<args.length; idx++){
              // Arguments are compared ignoring case, and unmatched ones are skipped silently.
              // Repeating an argument runs its test again on the same bean, in the order given.
              if(args[idx].equalsIgnoreCase("failover")) {
                System.err.println("*** Start Failover Test  ***");
                System.err.println("Look up a datasource");
                System.err.println(sj.failover1());
                System.err.println("Kill the server that handles the last request");
                System.err.println("Service will be taken over by another server");
                System.err.println("Press any key to continue...");
                // Blocks until a byte arrives on stdin. This gives time to stop the server between
                // the two calls, so failover2 reaches a different server than failover1.
                // Reads the whole line, leaving none of it for the next pause.
                br.readLine();
                System.err.println(sj.failover2());
                System.err.println("*** End Failover Test  ***");
              } else if(args[idx].equalsIgnoreCase("serTest")) {
                System.err.println("*** Serialization Test  ***");
                // The string returned by the bean is printed as it is.
                System.err.println(sj.serTest());
                System.err.println("*** End Serialization Test  ***");
              }
            }
        }
        catch (NumberFormatException nfe) {
            System.err.println("Invalid number specified");
        }
        catch (RemoteException re) {
            // Covers a failure in any remote call, including the getters in the listing and the
            // test methods, so output can stop partway.
            System.err.println("System/communication error: " + re.getMessage());
        }
        catch (IOException ioe) {
            // In the shown code, only the readLine pause in the failover test reads from stdin.
            System.err.println("IO Error: " + ioe.getMessage());
        }
        catch (NamingException ne) {
            // Raised by creating the InitialContext or by the lookup of the home.
            System.err.println("Communication error: " + ne.getMessage());
        }
        catch (CreateException cre) {
            // Any of the four create calls can raise this, which leaves the beans created before
            // it in place and skips the listing.
            System.err.println("Error creating SqljDemos: " + cre.getMessage());
        }
        catch(FinderException fe) {
            System.err.println("Error SqljDemo.findAll(): " + fe.getMessage());
        }
    }
}
