package nz.ac.zenrazo.ling.example;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;

import nz.ac.zenrazo.ling.IMessageHandler;
import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.ag.DbGraphFragment;
import nz.ac.zenrazo.ling.ag.GraphFragmentList;
import nz.ac.zenrazo.ling.htk.RecSp2Words;

/**
 * Example that does the caller's part for RecSp2Words: it loads the store's utterances (layer 12)
 * as graph fragments, and has RecSp2Words set the times of their words from an HTK alignment
 * (MLF) file.
 * <p>Usage: <code>java -Ddb.url=... -Ddb.user=... -Ddb.password= AlignUtterances ALIGNMENT.mlf
 * PHONEME_LAYER_ID|-1 META_LAYER_ID|-1</code>
 */
public class AlignUtterances implements IMessageHandler
{
   /** Prints a message. */
   public void message(String sMessage) { System.out.println(sMessage); }
   /** Prints an error. */
   public void error(String sError) { System.err.println("ERROR: " + sError); }

   /**
    * The store's utterances, as graph fragments.
    * @param labbcat The store.
    * @return The utterances.
    * @throws Exception On a database error.
    */
   public static GraphFragmentList utterances(Labbcat labbcat) throws Exception
   {
      GraphFragmentList utterances = new GraphFragmentList("utterances");
      Statement sql = labbcat.getConnection().createStatement();
      // Ordered by annotation ID, so the utterances come in the same order on every run.
      ResultSet rs = sql.executeQuery("SELECT annotation_id FROM " + labbcat.getLayerTableName(12) + " ORDER BY annotation_id");
      while (rs.next()) utterances.add(new DbGraphFragment(labbcat.getConnection(), 12, rs.getLong(1)));
      rs.close();
      sql.close();
      return utterances;
   } // end of utterances()

   /**
    * Aligns the store's utterances.
    * @param args ALIGNMENT.mlf PHONEME_LAYER_ID META_LAYER_ID
    */
   public static void main(String[] args) throws Exception
   {
      // Exactly three arguments are needed; -1 for a layer ID means no such layer.
      if (args.length != 3)
      {
         System.err.println("Usage: java -Ddb.url=... -Ddb.user=... -Ddb.password= AlignUtterances ALIGNMENT.mlf PHONEME_LAYER_ID|-1 META_LAYER_ID|-1");
         System.exit(1);
      }
      Labbcat labbcat = new Labbcat("com.mysql.jdbc.Driver", System.getProperty("db.url"),
                                    System.getProperty("db.user"), System.getProperty("db.password", ""));
      int iPhonemeLayerId = Integer.parseInt(args[1]);
      int iMetaLayerId = Integer.parseInt(args[2]);
      for (int iLayerId : new int[] { iPhonemeLayerId, iMetaLayerId })
      {
         // Only real layer IDs get their tables made, before the converter writes to them.
         if (iLayerId >= 0) LayerManagerHost.ensureLayerTable(labbcat, iLayerId);
      }
      AlignUtterances handler = new AlignUtterances();
      RecSp2Words converter = new RecSp2Words();
      converter.setMessageHandler(handler);
      try
      {
         converter.convert(utterances(labbcat), new File(args[0]).getAbsoluteFile(), iPhonemeLayerId, 0, iMetaLayerId);
      }
      catch (Exception exception)
      { // e.g. an alignment of an utterance that is not in the store
         // Any failure ends with status 1 after printing its message.
         handler.error(exception.getMessage());
         System.exit(1);
      }
   } // end of main()
} // end of class AlignUtterances
