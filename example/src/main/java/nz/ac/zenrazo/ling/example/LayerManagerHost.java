package nz.ac.zenrazo.ling.example;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.Switch;
import nz.ac.zenrazo.ling.ag.DbGraphFragment;
import nz.ac.zenrazo.ling.ag.GraphFragmentList;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Example that does the store's part for one layer manager: it connects to the store, creates the
 * schema in an empty database, registers the manager, and runs one command.
 * <p>Usage: <code>java -Ddb.url=jdbc:mysql://localhost:3306/store -Ddb.user=root -Ddb.password=
 * LayerManagerHost MANAGER_CLASS COMMAND ...</code>, where COMMAND is one of
 * <ul>
 *  <li><code>install [Name=value ...]</code> - sets the installer's settings and installs</li>
 *  <li><code>uninstall</code></li>
 *  <li><code>generate LAYER_ID</code> - generates the layer and prints each word with its labels</li>
 *  <li><code>transcript LAYER_ID AG_ID</code> - generates the layer for one transcript, as when it
 *      is added or changed, and prints each word with its labels</li>
 *  <li><code>word LAYER_ID WORD_ANNOTATION_ID</code> - the same for one edited word token</li>
 *  <li><code>entry LAYER_ID WORD</code> - the same for the tokens of a word whose dictionary entry
 *      changed</li>
 *  <li><code>utterances LAYER_ID UTTERANCE_UID ...</code> - the same within edited utterances,
 *      given by their UIDs, e.g. <code>em_12_1</code></li>
 *  <li><code>dependencies LAYER_ID</code> - lists the layers that the layer is generated from</li>
 *  <li><code>supports LANGUAGE</code> - says whether the manager supports the language</li>
 *  <li><code>lookup LAYER_ID WORD</code> - looks the word up in the layer's dictionary, or
 *      <code>lookup DICTIONARY_NAME WORD</code> in one of the manager's named dictionaries</li>
 *  <li><code>dictionaries</code> - lists the manager's named dictionaries</li>
 *  <li><code>parameters LAYER_ID</code> - prints the layer configuration applet's parameters,
 *      <code>name=value</code> a line, as the applet example takes them</li>
 * </ul>
 */
public class LayerManagerHost
{
   private Labbcat labbcat;
   private LayerManager manager;

   /**
    * Constructor: connects, creates the schema if the database is empty, and registers the manager.
    * @param sUrl JDBC URL of the store's database.
    * @param sUser Database user.
    * @param sPassword Database password.
    * @param manager The layer manager.
    * @throws Exception If the store can't be reached or set up.
    */
   public LayerManagerHost(String sUrl, String sUser, String sPassword, LayerManager manager) throws Exception
   {
      this.manager = manager;
      labbcat = new Labbcat("com.mysql.jdbc.Driver", sUrl, sUser, sPassword);
      // The schema is made only when no table named layer exists.
      ResultSet tables = labbcat.getConnection().getMetaData().getTables(null, null, "layer", null);
      boolean bEmpty = !tables.next();
      tables.close();
      if (bEmpty) labbcat.createSchema();
      // The manager is registered only after the schema exists.
      labbcat.registerLayerManager(manager);
   } // end of constructor

   /** The store. @return The store. */
   public Labbcat getLabbcat() { return labbcat; }
   /** The layer manager. @return The manager. */
   public LayerManager getManager() { return manager; }

   /**
    * Sets the installer's settings by name (each a {@link Switch} setter), and runs the install.
    * @param settings <code>Name=value</code> settings.
    * @return The installer, with its status, progress and any failure.
    * @throws Exception If a setting is not one of the installer's.
    */
   public LayerManagerInstaller install(String... settings) throws Exception
   {
      LayerManagerInstaller installer = manager.getInstaller(labbcat);
      for (String sSetting : settings)
      {
         // Each setting is split at its first "=", so the value may contain "=". A setting with no
         // "=" throws StringIndexOutOfBoundsException. Name maps to the method setName.
         String sName = sSetting.substring(0, sSetting.indexOf('='));
         String sValue = sSetting.substring(sSetting.indexOf('=') + 1);
         Method setter = null;
         for (Method method : installer.getClass().getMethods())
         {
            // Only one-parameter setters marked @Switch count; of several matches, the last found
            // is used.
            if (method.getName().equals("set" + sName) && method.getParameterCount() == 1
                && method.getAnnotation(Switch.class) != null) setter = method;
         }
         if (setter == null) throw new IllegalArgumentException("No setting called " + sName);
         Class<?> type = setter.getParameterTypes()[0];
         // Types other than those below get the string itself. Boolean.valueOf gives false for
         // anything but "true", ignoring case.
         Object value = sValue;
         if (type == File.class) value = new File(sValue);
         else if (type == Double.class || type == double.class) value = Double.valueOf(sValue);
         else if (type == Integer.class || type == int.class) value = Integer.valueOf(sValue);
         else if (type == Boolean.class || type == boolean.class) value = Boolean.valueOf(sValue);
         setter.invoke(installer, value);
      } // next setting
      // The install runs in this thread. Failures are kept on the installer, not thrown.
      installer.run();
      return installer;
   } // end of install()

   /**
    * Makes the tables of a layer that has none yet: its annotation table, like those of its
    * scope's standard layer, and for a participant (M) or transcript (F) layer the table of its
    * values for each participant or transcript.
    * @param iLayerId Layer ID.
    * @throws Exception On a database error.
    */
   public void ensureLayerTable(int iLayerId) throws Exception
   {
      ensureLayerTable(labbcat, iLayerId);
   } // end of ensureLayerTable()

   /**
    * Makes the tables of a store's layer that has none yet.
    * @param labbcat The store.
    * @param iLayerId Layer ID.
    * @throws Exception On a database error.
    */
   public static void ensureLayerTable(Labbcat labbcat, int iLayerId) throws Exception
   {
      char cScope = labbcat.getLayerScope(iLayerId);
      // Scope 'S' copies layer 1's table and every other scope copies layer 2's.
      int iModelLayerId = cScope == 'S' ? 1 : 2;
      Statement sql = labbcat.getConnection().createStatement();
      // Both CREATE statements use IF NOT EXISTS, so running this again on a layer that has tables
      // changes nothing.
      if (iLayerId != iModelLayerId)
      { // a standard layer whose table is its own model has it already
         sql.executeUpdate("CREATE TABLE IF NOT EXISTS " + labbcat.getLayerTableName(iLayerId)
                           + " LIKE " + labbcat.getLayerTableName(iModelLayerId));
      }
      if (cScope == 'M')
      {
         sql.executeUpdate("CREATE TABLE IF NOT EXISTS " + labbcat.getLayerTableName(iLayerId, 'H')
                           + " (speaker_number INT NOT NULL, variant INT NOT NULL DEFAULT 0,"
                           + " representation TEXT CHARACTER SET utf8mb4, PRIMARY KEY (speaker_number, variant))");
      }
      else if (cScope == 'F')
      {
         sql.executeUpdate("CREATE TABLE IF NOT EXISTS " + labbcat.getLayerTableName(iLayerId, 'A')
                           + " (ag_id INT NOT NULL PRIMARY KEY, representation TEXT CHARACTER SET utf8mb4)");
      }
      sql.close();
   } // end of ensureLayerTable()

   /**
    * Generates a layer.
    * @param iLayerId Layer ID.
    * @return The generator, with its status and progress.
    * @throws Exception If the generation fails.
    */
   public LayerDataGenerator generate(int iLayerId) throws Exception
   {
      // The layer's tables must exist before the generator writes to them.
      ensureLayerTable(iLayerId);
      LayerDataGenerator generator = manager.getLayerDataGenerator(labbcat);
      generator.generateLayer(iLayerId, null);
      return generator;
   } // end of generate()

   /**
    * Each word token of the store with its labels on a layer, a line each:
    * "word: label1 label2...", in order of transcript, turn and word, and the labels of a word in
    * order of segment.
    * @param iLayerId Layer ID.
    * @return The lines.
    * @throws Exception On a database error.
    */
   public Vector<String> wordLabels(int iLayerId) throws Exception
   {
      Vector<String> vLines = new Vector<String>();
      Statement sql = labbcat.getConnection().createStatement();
      // The outer join keeps words with no labels; their line is just "word:".
      ResultSet rs = sql.executeQuery(
         "SELECT w.label, GROUP_CONCAT(l.label ORDER BY l.ordinal_in_word, l.ordinal SEPARATOR ' ')"
         + " FROM " + labbcat.getTranscriptTableName() + " w"
         + " LEFT OUTER JOIN " + labbcat.getLayerTableName(iLayerId) + " l ON l.word_annotation_id = w.annotation_id"
         + " GROUP BY w.annotation_id ORDER BY w.ag_id, w.turn_annotation_id, w.ordinal_in_turn, w.annotation_id");
      while (rs.next()) vLines.add(rs.getString(1) + ":" + (rs.getString(2) == null ? "" : " " + rs.getString(2)));
      rs.close();
      sql.close();
      return vLines;
   } // end of wordLabels()

   /**
    * Runs a command.
    * @param args MANAGER_CLASS COMMAND ...
    */
   public static void main(String[] args) throws Exception
   {
      if (args.length < 2)
      {
         System.err.println("Usage: java -Ddb.url=... -Ddb.user=... -Ddb.password=... LayerManagerHost MANAGER_CLASS"
                            + " install [Name=value ...] | uninstall | generate LAYER_ID | transcript LAYER_ID AG_ID"
                            + " | word LAYER_ID WORD_ANNOTATION_ID | entry LAYER_ID WORD | utterances LAYER_ID UTTERANCE_UID ..."
                            + " | dependencies LAYER_ID | supports LANGUAGE | lookup LAYER_ID|DICTIONARY_NAME WORD"
                            + " | dictionaries | parameters LAYER_ID");
         System.exit(1);
      }
      LayerManager manager = (LayerManager)Class.forName(args[0]).getDeclaredConstructor().newInstance();
      LayerManagerHost host = new LayerManagerHost(System.getProperty("db.url"), System.getProperty("db.user"),
                                                   System.getProperty("db.password", ""), manager);
      String sCommand = args[1];
      LayerDataGenerator generator = null;
      // Commands that need a generator fail up front if the manager has none, so the branches
      // below can use it.
      if (sCommand.matches("generate|transcript|word|entry|utterances|dependencies|parameters"))
      {
         generator = manager.getLayerDataGenerator(host.getLabbcat());
         if (generator == null)
         {
            System.err.println(manager.getId() + " has no layer data generator");
            System.exit(1);
         }
      }
      if (sCommand.equals("install"))
      {
         LayerManagerInstaller installer = host.install(java.util.Arrays.copyOfRange(args, 2, args.length));
         System.out.println("Status: " + installer.getStatus() + " (" + installer.getPercentComplete() + "%)");
         if (installer.getLastException() != null)
         {
            installer.getLastException().printStackTrace();
            System.exit(1);
         }
      }
      else if (sCommand.equals("uninstall"))
      {
         manager.getInstaller(host.getLabbcat()).uninstall();
         PreparedStatement sql = host.getLabbcat().getConnection().prepareStatement(
            "UPDATE layer_manager SET installed = 0 WHERE layer_manager_id = ?");
         sql.setString(1, manager.getId());
         sql.executeUpdate();
         sql.close();
         System.out.println("Uninstalled " + manager.getId());
      }
      else if (sCommand.matches("generate|transcript|word|entry|utterances"))
      {
         int iLayerId = Integer.parseInt(args[2]);
         host.ensureLayerTable(iLayerId);
         // "entry" passes the word as a String, and "word" passes an annotation ID as a long; they
         // are different generateWord overloads.
         if (sCommand.equals("generate")) generator.generateLayer(iLayerId, null);
         else if (sCommand.equals("transcript")) generator.generateTranscript(iLayerId, null, Integer.parseInt(args[3]));
         else if (sCommand.equals("word")) generator.generateWord(iLayerId, null, Long.parseLong(args[3]));
         else if (sCommand.equals("entry")) generator.generateWord(iLayerId, null, args[3]);
         else
         {
            GraphFragmentList utterances = new GraphFragmentList("utterances");
            for (int i = 3; i < args.length; i++)
            { // em_LAYER_ANNOTATION
               // For example, "em_12_1" gives layer 12 and annotation 1.
               String[] uid = args[i].split("_");
               utterances.add(new DbGraphFragment(host.getLabbcat().getConnection(), Integer.parseInt(uid[1]), Long.parseLong(uid[2])));
            }
            generator.generateUtterances(iLayerId, null, utterances);
         }
         System.out.println("Status: " + generator.getStatus());
         if (generator.getLastException() != null)
         {
            generator.getLastException().printStackTrace();
            System.exit(1);
         }
         for (String sLine : host.wordLabels(iLayerId)) System.out.println(sLine);
      }
      else if (sCommand.equals("dependencies"))
      {
         System.out.println("Layer " + args[2] + " is generated from layers " + generator.layerDependencies(Integer.parseInt(args[2]), null));
      }
      else if (sCommand.equals("supports"))
      {
         System.out.println(args[2] + (manager.supportsLanguage(args[2]) ? " is supported" : " is not supported"));
      }
      else if (sCommand.equals("dictionaries"))
      {
         java.util.Set<String> names = manager.getDictionaryNames(host.getLabbcat());
         if (names != null) for (String sName : names) System.out.println(sName);
      }
      else if (sCommand.equals("parameters"))
      {
         int iLayerId = Integer.parseInt(args[2]);
         java.util.Properties parameters = generator.configurationAppletParameters(iLayerId, null);
         if (parameters != null)
         {
            for (String sName : parameters.stringPropertyNames()) System.out.println(sName + "=" + parameters.getProperty(sName));
         }
         String sConfiguration = generator.getConfigurationString(iLayerId, null);
         // Newlines are replaced so the configuration stays one name=value line.
         System.out.println("configuration=" + (sConfiguration == null ? "" : sConfiguration.replace("\n", "-newline-")));
      }
      else if (sCommand.equals("lookup"))
      {
         // An argument that is all digits is taken as a layer ID; anything else is a dictionary
         // name.
         LayerDictionary dictionary = args[2].matches("[0-9]+")
            ? manager.getLayerDictionary(host.getLabbcat(), Integer.parseInt(args[2]), null)
            : manager.getNamedDictionary(host.getLabbcat(), args[2]);
         if (dictionary == null)
         {
            System.out.println("No dictionary");
         }
         else
         {
            Vector<String> vEntries = dictionary.lookupAllEntries(args[3]);
            // A dictionary returns null when it has no entries for the word.
            System.out.println(args[3] + ": " + (vEntries == null ? "(none)" : String.join(" ", vEntries)));
         }
      }
      else
      {
         System.err.println("Unknown command: " + sCommand);
         System.exit(1);
      }
   } // end of main()
} // end of class LayerManagerHost
