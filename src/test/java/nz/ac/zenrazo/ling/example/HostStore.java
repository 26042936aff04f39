/*
 * Gives each test its own database: the constructor creates it, connects a host with one layer
 * manager, and only then runs the sample script. Tests shape the data with sql and layer, which
 * return the store so calls can chain, and end with drop.
 */
package nz.ac.zenrazo.ling.example;

import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;

import nz.ac.zenrazo.TestDatabase;
import nz.ac.zenrazo.ling.layermanager.IUtterance;
import nz.ac.zenrazo.ling.layermanager.IUtteranceCollection;
import nz.ac.zenrazo.ling.layermanager.LayerManager;

/**
 * A test's own store: a new database with the schema and example/store-sample.sql, reached through
 * the host example with one layer manager registered.
 */
public class HostStore
{
   public final TestDatabase db;
   public final LayerManagerHost host;

   public HostStore(String sName, LayerManager manager) throws Exception
   {
      db = new TestDatabase(sName);
      host = new LayerManagerHost(db.url, db.user, db.password, manager);
      db.run("example/store-sample.sql");
   }

   /** Runs SQL statements in the store. */
   public HostStore sql(String... statements) throws Exception
   {
      // All statements share one Statement, closed by try-with-resources; a failing statement
      // throws and the rest are not run.
      try (Statement sql = host.getLabbcat().getConnection().createStatement())
      {
         for (String statement : statements) sql.executeUpdate(statement);
      }
      return this;
   }

   /** Adds a layer of the manager, with its settings, and its table. */
   public HostStore layer(int iLayerId, char cScope, String sType, String sSettings) throws Exception
   {
      try (java.sql.PreparedStatement sql = host.getLabbcat().getConnection().prepareStatement(
              "INSERT INTO layer (layer_id, short_description, type, scope, layer_manager_id, extra) VALUES (?,?,?,?,?,?)"))
      {
         sql.setInt(1, iLayerId);
         // The description is 'layer' plus the id, which shows up in dictionary names such as
         // 'layer103:a.trs' in the frequency test.
         sql.setString(2, "layer" + iLayerId);
         sql.setString(3, sType);
         sql.setString(4, String.valueOf(cScope));
         // The layer is tied to whichever manager the host was built with.
         sql.setString(5, host.getManager().getId());
         sql.setString(6, sSettings);
         sql.executeUpdate();
      }
      host.ensureLayerTable(iLayerId);
      return this;
   }

   public void drop() throws Exception
   {
      // The host's connection is closed before the database is dropped.
      host.getLabbcat().getConnection().close();
      db.drop();
   }

   /** Utterances given by their defining annotations' UIDs. */
   public static IUtteranceCollection utterances(String... uids)
   {
      // A single iterator is shared, so the collection can be walked only once, while size keeps
      // giving the number of UIDs.
      final Iterator<String> i = Arrays.asList(uids).iterator();
      return new IUtteranceCollection()
      {
         public String getName() { return "utterances"; }
         public int size() { return uids.length; }
         public boolean hasNext() { return i.hasNext(); }
         public IUtterance next()
         {
            final String uid = i.next();
            return new IUtterance()
            {
               public String getDefiningAnnotationUid() { return uid; }
               // Anchor ids are 0, so only the UID identifies each utterance.
               public long getStartAnchorId() { return 0; }
               public long getEndAnchorId() { return 0; }
            };
         }
      };
   }
}
