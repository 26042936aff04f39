package nz.ac.zenrazo.ling.frequency;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;
import nz.ac.zenrazo.ling.layermanager.LayerNotConfiguredException;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

/**
 * FrequencyLayerDataGenerator generates count or keyness data for word and 
 * n-gram layers based on other layers in the corpus.
 * @see LayerDataGenerator 
 */
public class FrequencyLayerDataGenerator extends LayerDataGenerator {

   /** SQL table name containing a list of all the layers managed by the frequency layer manager*/
   public static final String DICTIONARIES_TABLE = "Frequency_layers";

   /** Format of SQL table name used by the generator for each layer. */
   public static final MessageFormat DICTIONARY_TABLE = new MessageFormat("Frequency_layer_{0,number,integer}");
   
   /** Format of SQL statement to create a layer's dictionary table.*/
   public static final MessageFormat SQL_CREATE_DICTIONARY_TABLE = new MessageFormat(
      "CREATE TABLE Frequency_layer_{0,number,integer} ("
      +" word varchar(200) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci NOT NULL default '''',"
      +" scope varchar(50) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci NOT NULL default '''',"
      +" frequency int(10) unsigned NOT NULL default 0,"
      +" PRIMARY KEY  (word,scope)"
      +" ) ENGINE=MyISAM;");
   
   /** Format of SQL keyness table name used by the generator for each layer. */
   public static final MessageFormat KEYNESS_TABLE = new MessageFormat("Frequency_layer_keyness_{0,number,integer}");
   
   /** Format of SQL statement to create a layer's keyness table.*/
   public static final MessageFormat SQL_CREATE_KEYNESS_TABLE = new MessageFormat(
      "CREATE TABLE Frequency_layer_keyness_{0,number,integer} ("
      +" word varchar(200) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci NOT NULL default '''',"
      +" scope varchar(50) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci NOT NULL default '''',"
      +" a INTEGER NOT NULL default 0,"
      +" b INTEGER NOT NULL default 0,"
      +" c INTEGER NOT NULL default 0,"
      +" d INTEGER NOT NULL default 0,"
      +" N INTEGER NOT NULL default 0,"
      +" keyness double NOT NULL default 0,"
      +" PRIMARY KEY  (word,scope)"
      +" ) ENGINE=MyISAM;");
   
   /** Format of SQL word-pair table name used by the generator for each layer. */
   public static final MessageFormat WORD_PAIR_TABLE = new MessageFormat("Frequency_layer_pair_{0,number,integer}");
   
   /** Format of SQL statement to create a word-pair table.*/
   public static final MessageFormat SQL_CREATE_WORD_PAIR_TABLE = new MessageFormat(
     "CREATE TABLE Frequency_layer_pair_{0,number,integer} ("
     +" word1 varchar(99) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci NOT NULL default '''',"
     +" word2 varchar(99) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci NOT NULL default '''',"
     +" distance int NOT NULL default 0,"
     +" scope varchar(50) CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci NOT NULL default '''',"
     +" frequency int unsigned NOT NULL default 0,"
     +" PRIMARY KEY  (word1,word2,distance,scope)"
     +" ) ENGINE=MyISAM;");
      
   // Constructor:
   
   /**
    * Constructor.
    * @param oNewLabbcat Labbcat object for database transactions.
    */
   public FrequencyLayerDataGenerator(Labbcat oNewLabbcat) {
      super(oNewLabbcat);
   } // end constructor
   
   //
   // Misc methods
   //

   /**
    * Checks for the existence of a layer table, and creates the table if it does not exist.
    * @param iLayerId The layer ID.
    * @return SQL table name, or null if an error occurred.
    */
   public String ensureDictionaryTableExists(int iLayerId) {
      try {
         Object[] args = { iLayerId };
         String sDictionaryTable = DICTIONARY_TABLE.format(args);

         // This is a probe: any SQLException from selecting a row is taken to mean that the table
         // is absent.
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT * FROM " + sDictionaryTable + " LIMIT 1");
         try {
            sql.executeQuery().close();
         } catch (SQLException x) { // we're expecting this if table does not exist
            sql.close();
            // create new table
            sql = getConnection().prepareStatement(SQL_CREATE_DICTIONARY_TABLE.format(args));
            sql.executeUpdate();
            sql.close();
            
            // add the new layer to the managed layers table
            sql = getConnection().prepareStatement("INSERT IGNORE INTO " + DICTIONARIES_TABLE + " VALUES (?)");
            sql.setInt(1, iLayerId);
            sql.executeUpdate();
         } finally {
            // Closing again is harmless, because JDBC specifies that closing an already closed
            // statement has no effect.
            try { sql.close(); } catch (Throwable t) {}; // ignore        
         }

         return sDictionaryTable;
      } catch (Exception x) {
         // Failures are stored for the caller and reported as a null table name.
         setLastException(x);
         return null;
      }
   }

   /**
    * Checks for the existence of a word pair table, and creates the table if it does not exist.
    * @param iLayerId The layer ID.
    * @return SQL table name, or null if an error occurred.
    */
   public String ensureWordPairListExists(int iLayerId) {
      try {
         Object[] args = { iLayerId };
         String sDictionaryTable = WORD_PAIR_TABLE.format(args);

         // Selecting the distance column specifically means that a table which exists without that
         // column also fails the probe and is rebuilt.
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT distance FROM " + sDictionaryTable + " LIMIT 1");
         try {
            sql.executeQuery().close();
         } catch (SQLException x) { // we're expecting this if table does not exist
            sql.close();
            try { // remove existing table - just in case it's just the table __structure__ that's out of date
               // Dropping the table discards any pair counts it held.
               sql = getConnection().prepareStatement("DROP TABLE " + sDictionaryTable);
               sql.executeUpdate();
            } catch (Exception ignore) { 
               // we can ignore an error here because if the layer 
               // table exists at all, the CREATE statement below will throw 
               // another error that we need to pay attention to
            } finally {
               sql.close();
            }
            
            // create new table
            sql = getConnection().prepareStatement(SQL_CREATE_WORD_PAIR_TABLE.format(args));
            // If the DROP failed and the table remains, this CREATE throws and the method returns
            // null. Unlike dictionary tables, pair tables are not registered in the managed-layers
            // table.
            sql.executeUpdate();
         } finally {
            try { sql.close(); } catch (Throwable t) {}; // ignore
         }

         return sDictionaryTable;
      } catch (Exception x) {
         setLastException(x);
         return null;
      }
   }

   /**
    * Checks for the existence of a keyness table, and creates the table if it does not exist.
    * @param iLayerId The layer ID.
    * @return SQL table name, or null if an error occurred.
    */
   public String ensureKeynessTableExists(int iLayerId) {
      try {
         Object[] args = { iLayerId };

         setStatus("layerId "  + iLayerId);

         String sDictionaryTable = KEYNESS_TABLE.format(args);
         
         setStatus("sDictionaryTable "  + sDictionaryTable);
         
         // The probe selects column N, so a table lacking that column is dropped and recreated
         // with the current columns.
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT N FROM " + sDictionaryTable + " LIMIT 1");
         try {
            sql.executeQuery().close();
         } catch (SQLException x) { // we're expecting this if table does not exist
            sql.close();
            try { // remove existing table - just in case it's just the table __structure__ that's out of date
               sql = getConnection().prepareStatement("DROP TABLE " + sDictionaryTable);
               // Dropping the table discards its keyness rows; generateLayer refills them in its
               // keyness pass.
               sql.executeUpdate();
            } catch (Exception ignore) { 
               // we can ignore an error here because if the layer 
               // table exists at all, the CREATE statement below will throw 
               // another error that we need to pay attention to
            } finally {
               sql.close();
            }
            
            // create new table
            setStatus(SQL_CREATE_KEYNESS_TABLE.format(args));
            sql = getConnection().prepareStatement(SQL_CREATE_KEYNESS_TABLE.format(args));
            sql.executeUpdate();
         } finally {
            try { sql.close(); } catch (Throwable t) {}; // ignore        
         }
         
         return sDictionaryTable;
      } catch (Exception x) {
         setLastException(x);
         setStatus(x.toString());
         return null;
      }
   }

   /**
    * Normalizes a comma-separated list of numeric IDs for use in an SQL IN clause.
    * @param sList The comma-separated list, or null.
    * @return The list of IDs, separated by commas.
    * @throws NumberFormatException If an element of the list is not a number.
    */
   private static String integerList(String sList) {
      StringBuilder list = new StringBuilder();
      if (sList == null) return "";
      // Empty elements, including those left by doubled or trailing commas, are skipped: " 3,
      // ,12," gives "3,12".
      for (String s : sList.split(",")) {
         s = s.trim();
         if (s.length() == 0) continue;
         if (list.length() > 0) list.append(",");
         // Appending the parsed number rather than the text keeps anything other than an integer
         // out of the SQL. It also turns "007" into "7".
         list.append(Long.parseLong(s));
      }
      return list.toString();
   }

   // Data-generator methods
   
   /** 
    * Generates statistics for a particular word. 
    * <p>
    * This method dynamically generates SQL statements to obtain
    * the required statistics, and stores the results in the relevant 
    * layer.
    * @param iLayerId ID of the layer that will hold the data generated.
    * @param iAuxiliary Auxiliary number to use, or null if none specified.
    * @param sWordRepresentation Representation of the word to generate statistics for.
    * @param sScopeLimiter Optional scope limiter.
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   public void generateWordStats(
      int iLayerId, Integer iAuxiliary, String sWordRepresentation,
      String sScopeLimiter)
      throws LayerNotConfiguredException, OperationNotSupportedException,
             Exception {
      // load the current configuration
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      String sSummary = settings.getProperty("Summary"); // Count, LL, MI, etc.
      if (sSummary == null) sSummary = "Count";
      String sReferenceCorpus = settings.getProperty("ReferenceCorpus");
      if (sReferenceCorpus == null || sReferenceCorpus.length() == 0) sReferenceCorpus = "NOT";
      // LayerId is required; a missing value makes parseInt throw.
      int iSourceLayer = Integer.parseInt(settings.getProperty("LayerId"));
      String sScope = settings.getProperty("Scope");

      boolean bMainSpeakerOnly = false;
      // Boolean.parseBoolean does not throw. Only "true", in any letter case, turns this on; a
      // missing property leaves it off.
      try { bMainSpeakerOnly = Boolean.parseBoolean(settings.getProperty("MainSpeakerOnly")); }
      catch (Exception x) {} // do nothing - just means the config didn't have this field

      boolean bAnnotateTokens = true;
      // Only "true", in any letter case, enables annotation here. A missing or different value
      // disables it.
      try { bAnnotateTokens = Boolean.parseBoolean(settings.getProperty("AnnotateTokens")); }
      catch (Exception x) {} // do nothing - just means the config didn't have this field

      // if the summary isn't "Count", tokens can't be annotated
      if (!sSummary.equals("Count")) bAnnotateTokens = false; 
      
      // what about word-pairs?
      boolean bWordPairs = false;
      int iWordPairScope = 0;
      // An empty or missing PauseMarkers means no pause handling in the pair query.
      String sPauseMarkers = settings.getProperty("PauseMarkers");
      if (sPauseMarkers == null) sPauseMarkers = "";
      // escape for use within SQL string literals
      sPauseMarkers = sPauseMarkers.replace("\\", "\\\\").replace("'", "''");
      // Both fields are read in one try. If WordPairScope is missing or not a number, bWordPairs
      // keeps the value already parsed and the distance stays 0, so only adjacent pairs are
      // counted.
      try {
         bWordPairs = Boolean.parseBoolean(settings.getProperty("WordPairs"));
         iWordPairScope = Integer.parseInt(settings.getProperty("WordPairScope"));
      } catch (Exception x) {
         // could be a legacy config without these fields
      }
      String sExcludedTranscriptTypes = settings.getProperty("ExcludedTranscriptTypes");
      if (sExcludedTranscriptTypes == null) sExcludedTranscriptTypes = "";
      // Only numeric IDs reach the NOT IN lists below. A non-numeric entry throws
      // NumberFormatException out of this method.
      sExcludedTranscriptTypes = integerList(sExcludedTranscriptTypes);

      // First, find the number of this word in the limited scope (for 
      // annotating work tokens), and for each level of complete scope (for
      // updating the dictionary).

      int iFilterLayer = -1;
      // Only the exact lowercase text "true" turns exclusion on.
      boolean bExcludeFilter = "true".equals(settings.getProperty("ExcludeFilter"));    	
      String sFilterLayerJoin = "";
      String sFilterClause = ""; 
      // some fields from legacy layer definitions may not exist...
      try {
    	 // A missing or non-numeric FilterLayer makes parseInt throw, which leaves the join and
    	 // the clause empty, so no filtering applies. The join is written for alias tws and
    	 // renamed to stat for the statistics queries. replaceAll also renames tws_start to
    	 // stat_start and so on, which keeps the aliases consistent. A token passes when it lies
    	 // inside a filter annotation of the same transcript: its start offset is at or after the
    	 // filter's start, and its end is at or before the filter's end. A turn-scope filter must
    	 // also have the same turn label.
    	 iFilterLayer = Integer.parseInt(settings.getProperty("FilterLayer"));

	     // prepare a filter layer join expression
	     if (getLabbcat().getLayerScope(iFilterLayer) == 'M')
	     {
	    	 // filter layer is turn scope
	    	 sFilterLayerJoin = 
	 	    	" INNER JOIN anchor tws_start ON tws.start_anchor_id = tws_start.anchor_id" 
		    	+ " INNER JOIN " + getLabbcat().getLayerTableName(11) + " tws_turn ON tws.turn_annotation_id = tws_turn.annotation_id" // turn layer
		    	+ " INNER JOIN anchor tws_end ON tws.end_anchor_id = tws_end.anchor_id"
	    	 	+ (bExcludeFilter?" LEFT OUTER JOIN (":" INNER JOIN (")
	 	    	+ getLabbcat().getLayerTableName(iFilterLayer) +" fil"
	 	    	+ " INNER JOIN " + getLabbcat().getLayerTableName(11) + " fil_turn ON fil.turn_annotation_id = fil_turn.annotation_id" // turn layer
	 	    	+ " INNER JOIN anchor fil_start ON fil.start_anchor_id = fil_start.anchor_id"
		     	+ " INNER JOIN anchor fil_end ON fil.end_anchor_id = fil_end.anchor_id)"
	    	 	+ " ON tws.ag_id = fil.ag_id AND tws_turn.label = fil_turn.label"
	    	 	+ " AND tws_start.offset >= fil_start.offset"
		    	+ " AND tws_end.offset <= fil_end.offset ";
	     }
	     else
	     {
	    	 // filter layer is non-turn scope
	    	 sFilterLayerJoin = 
	 	    	" INNER JOIN anchor tws_start ON tws.start_anchor_id = tws_start.anchor_id" 
	 	    	+ " INNER JOIN anchor tws_end ON tws.end_anchor_id = tws_end.anchor_id"
	    	 	+ (bExcludeFilter?" LEFT OUTER JOIN (":" INNER JOIN (")
		    	+ getLabbcat().getLayerTableName(iFilterLayer) + " fil"
	 	    	+ " INNER JOIN anchor fil_start ON fil.start_anchor_id = fil_start.anchor_id"
		     	+ " INNER JOIN anchor fil_end ON fil.end_anchor_id = fil_end.anchor_id)"
	    	 	+ " ON tws.ag_id = fil.ag_id" // filter layer
	    	 	+ " AND tws_start.offset >= fil_start.offset"
		    	+ " AND tws_end.offset <= fil_end.offset ";
	     }
	     // With ExcludeFilter, the join is a LEFT OUTER JOIN, and this clause keeps only tokens
	     // that no filter annotation encloses.
	     if (bExcludeFilter) sFilterClause = " AND fil.annotation_id IS NULL";
    	 
      } catch (Exception x) {
    	  // legacy layer definition
      }

      // The scope of the layer being written decides which link columns its rows carry. 'S'
      // carries segment, word and turn links, 'W' carries word and turn links, 'M' carries the
      // turn link only, and any other scope carries none. The DELETE match and parent_id follow
      // the same order.
      char layerScope = getLabbcat().getLayerScope(iLayerId);
      boolean includeSegmentFields = layerScope == 'S';
      boolean includeWordFields = layerScope == 'S' || layerScope == 'W';
      boolean includeTurnFields = layerScope == 'S' || layerScope == 'W'
         || layerScope == 'M';
  
      // prepare a statement to get frequency statistics for this word:
      
      // a query for simple aggregates within scope, like Count and Sum
      String sStatisticsQuery =
         "SELECT COUNT(*) AS stat, '' AS scope, '' AS scope_name"
         + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" stat"
         + " USE INDEX (IDX_LABEL)"
         + (!bMainSpeakerOnly?"":
          " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
           + " INNER JOIN transcript_speaker tssq ON tssq.speaker_number = turn.label AND tssq.ag_id = turn.ag_id"
           + " AND tssq.main_speaker = 1")
         + (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = stat.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")")
         + sFilterLayerJoin.replaceAll("tws","stat")
         + " WHERE stat.label = ?" + sFilterClause;

      // and for N-gram statistics, like word pairs
      String sWordPairScope = "''";
      String sWordPairScopeJoin = "";
      
      // some statements we optionally add to the above queries:
      String sScopeLimitClause = "";
      String sMainQueryJoin = "";
      String sGroupBy = "";
      // With MainSpeakerOnly, only tokens in turns of speakers flagged main_speaker in that
      // transcript count. speaker_number is cast to utf8mb4 text with utf8mb4_general_ci, so it is
      // compared with turn.label as a string under one collation.
      if (bMainSpeakerOnly) {
         sWordPairScopeJoin = " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
           + " INNER JOIN transcript_speaker tssq ON CAST(tssq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tssq.ag_id = turn.ag_id" // turn layer
           + " AND tssq.main_speaker = 1";
         sMainQueryJoin = " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
           + " INNER JOIN transcript_speaker tsmq ON CAST(tsmq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tsmq.ag_id = turn.ag_id" // turn layer
           + " AND tsmq.main_speaker = 1";
      }
      if (sExcludedTranscriptTypes.length() > 0) {
         sWordPairScopeJoin = sWordPairScopeJoin + " INNER JOIN transcript t ON t.ag_id = stat.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")";
         sMainQueryJoin = sMainQueryJoin + " INNER JOIN transcript t ON t.ag_id = tws.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")";
      }

      // Each scope below sets pieces that must agree with one another: the statistics query's
      // scope columns, sGroupBy, sMainQueryJoin for the target-layer DELETE and INSERT, the scope
      // limit clause, and the word-pair scope column and join. If Scope is not recognised, all
      // counts go under the empty scope.
      if (sScope.equals("Corpus")) {
         // a query for aggregates at corpus scope, like Count and Sum
         sStatisticsQuery =
            "SELECT COUNT(*) AS stat, t.corpus_name AS scope, t.corpus_name AS scope_name"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" stat"
            + " USE INDEX (IDX_LABEL)"
            + " INNER JOIN transcript t ON stat.ag_id = t.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tssq ON CAST(tssq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tssq.ag_id = turn.ag_id" // turn layer
               + " AND tssq.main_speaker = 1")
            + sFilterLayerJoin.replaceAll("tws","stat")
            + " WHERE stat.label = ?" + sFilterClause;

         sGroupBy = " GROUP BY t.corpus_name";
         sMainQueryJoin = " INNER JOIN transcript t ON tws.ag_id = t.ag_id"
          + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
          + (!bMainSpeakerOnly?"":" INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tsmq ON CAST(tsmq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tsmq.ag_id = turn.ag_id" // turn layer
             + " AND tsmq.main_speaker = 1");
         // The limiter is always the second parameter, after the label, because the clause is
         // appended after the label test.
         if (sScopeLimiter != null)
            sScopeLimitClause = " AND t.corpus_name = ?";
         
         sWordPairScope = "t.corpus_name";
         sWordPairScopeJoin =
            " INNER JOIN transcript t ON stat.ag_id = t.ag_id" 
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + (!bMainSpeakerOnly?"":" INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tswp ON CAST(tswp.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tswp.ag_id = turn.ag_id" // turn layer
               + " AND tswp.main_speaker = 1");

      } else if (sScope.equals("Speaker")) {
         // a query for aggregates at speaker scope, like Count and Sum
         sStatisticsQuery = "SELECT COUNT(*) AS stat, ts.speaker_number AS scope, ts.name AS scope_name"
        	 + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" stat"
        	 + " USE INDEX (IDX_LABEL)"
        	 + " INNER JOIN "+ getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
		     + " INNER JOIN transcript_speaker ts ON CAST(ts.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND ts.ag_id = turn.ag_id"
		     + (bMainSpeakerOnly?" AND ts.main_speaker = 1":"")
		     + (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = stat.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")")
		     + sFilterLayerJoin.replaceAll("tws","stat")
		     + " WHERE stat.label = ?" + sFilterClause;
        
         sGroupBy = " GROUP BY ts.speaker_number, ts.name";
         sMainQueryJoin = " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
         	+ " INNER JOIN transcript_speaker ts ON CAST(ts.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND ts.ag_id = turn.ag_id"
          	+ (bMainSpeakerOnly?" AND ts.main_speaker = 1":"")
          	+ (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = tws.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")");
         // For Speaker scope, the limiter is a speaker number, matching the scope column the
         // statistics query returns.
         if (sScopeLimiter != null)
            sScopeLimitClause = " AND ts.speaker_number = ?";
        
         sWordPairScope = "s.name";
        	sWordPairScopeJoin = " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
         	+ " INNER JOIN speaker s ON CAST(s.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label"
                 // ts is joined always, for the speaker limit and grouping of the pair query
                 + " INNER JOIN transcript_speaker ts ON CAST(ts.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND ts.ag_id = turn.ag_id"
            	 + (bMainSpeakerOnly?" AND ts.main_speaker = 1":"")
            + (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = stat.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")");
         
      } else if (sScope.equals("Series")) {
         // a query for aggregates at series scope, like Count and Sum
         sStatisticsQuery =
            "SELECT COUNT(*) AS stat, f.name AS scope, f.name AS scope_name"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" stat"
            + " USE INDEX (IDX_LABEL)"
            + " INNER JOIN transcript t ON stat.ag_id = t.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + " INNER JOIN transcript_family f ON t.family_id = f.family_id"
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tssq ON CAST(tssq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tssq.ag_id = turn.ag_id" // turn layer
               + " AND tssq.main_speaker = 1")
            + sFilterLayerJoin.replaceAll("tws","stat")
            + " WHERE stat.label = ?" + sFilterClause;
         
         sGroupBy = " GROUP BY f.name";
         sMainQueryJoin = " INNER JOIN transcript t ON tws.ag_id = t.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + " INNER JOIN transcript_family f ON t.family_id = f.family_id"
            + (!bMainSpeakerOnly?"":" INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tsmq ON CAST(tsmq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tsmq.ag_id = turn.ag_id" // turn layer
               + " AND tsmq.main_speaker = 1");
         
         if (sScopeLimiter != null)
            sScopeLimitClause = " AND f.name = ?";
         
         sWordPairScope = "f.name";
         sWordPairScopeJoin = " INNER JOIN transcript t ON stat.ag_id = t.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + " INNER JOIN transcript_family f ON t.family_id = f.family_id"
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tswp ON CAST(tswp.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tswp.ag_id = turn.ag_id" // turn layer
               + " AND tswp.main_speaker = 1");

      } else if (sScope.equals("Transcript")) {
         // a query for aggregates at transcript scope, like Count and Sum
         sStatisticsQuery =
            "SELECT COUNT(*) AS stat, t.ag_id AS scope, t.transcript_id AS scope_name"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
            + " USE INDEX (IDX_LABEL)"
            + " INNER JOIN transcript t ON t.ag_id = tws.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tssq ON CAST(tssq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tssq.ag_id = turn.ag_id" // turn layer
               + " AND tssq.main_speaker = 1")
            + sFilterLayerJoin
            + " WHERE tws.label = ?" + sFilterClause;
         
         // Transcript scope's statistics query keeps the alias tws, so sFilterLayerJoin is used
         // there without renaming.
         sMainQueryJoin =
            (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = tws.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tsmq ON CAST(tsmq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tsmq.ag_id = turn.ag_id" // turn layer
               + " AND tsmq.main_speaker = 1");
         
         sGroupBy = " GROUP BY tws.ag_id";
         
         // For Transcript scope, the limiter is an ag_id.
         if (sScopeLimiter != null)
            sScopeLimitClause = " AND tws.ag_id = ?";

         sWordPairScope = "t.transcript_id";
         // Parts of this join are written against tws. The pair query rewrites tws. to stat.
         // before using it.
         sWordPairScopeJoin =
            " INNER JOIN transcript t ON t.ag_id = stat.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tswp ON CAST(tswp.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tswp.ag_id = turn.ag_id" // turn layer
               + " AND tswp.main_speaker = 1");
      }   
      
      // delete or update first
      String sSql = "DELETE twt FROM "
        + getLabbcat().getLayerTableName(iLayerId)+" twt, "
        +getLabbcat().getLayerTableName(iSourceLayer)+" tws" // source layers
        + sMainQueryJoin
        + sFilterLayerJoin
        + " WHERE " 
        +(includeSegmentFields ? "twt.segment_annotation_id = tws.segment_annotation_id"
        : includeWordFields ? "twt.word_annotation_id = tws.word_annotation_id"
              : "twt.start_anchor_id = tws.start_anchor_id"
                +" AND twt.end_anchor_id = tws.end_anchor_id")
        + " AND tws.label = ?" + sFilterClause
        + sScopeLimitClause;
      // Removes this word's existing tokens on the target layer so that the INSERT below does not
      // duplicate them. Tokens are matched to source tokens by segment ID, by word ID, or by both
      // anchors, depending on the target layer's scope.
      PreparedStatement deleteWord = getConnection().prepareStatement(sSql);
      deleteWord.setString(1,  sWordRepresentation);
      if (sScopeLimitClause.length() > 0)
         deleteWord.setString(2,  sScopeLimiter);
      // The delete runs only when tokens will be rewritten. The parameters are the word and then
      // the limiter, the order in which the label test and the scope clause appear.
      if (bAnnotateTokens) deleteWord.executeUpdate();
      
      // prepare statement for writing to the dictionary
      PreparedStatement insertWordIntoDictionary
         = getConnection().prepareStatement("REPLACE INTO "
         + ensureDictionaryTableExists(iLayerId)+" (word, scope, frequency) VALUES (?,?,?)");
      
      // prepare to write new transcript tokens
      sSql = "INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
        + " (ag_id, label, label_status, start_anchor_id, end_anchor_id" // target layer
        + (includeTurnFields ? ", turn_annotation_id" : "")
        + (includeWordFields ? ", ordinal_in_turn, word_annotation_id" : "")
        + (includeSegmentFields ? ", ordinal_in_word, segment_annotation_id" : "")
        + ", parent_id, ordinal)"
        + " SELECT tws.ag_id, ?, "+50 // ag_id, label, label status 
        + ", tws.start_anchor_id, tws.end_anchor_id"
        + (includeTurnFields ? ", tws.turn_annotation_id" : "")
        + (includeWordFields ? ", tws.ordinal_in_turn, tws.word_annotation_id" : "")
        + (includeSegmentFields ? ", tws.ordinal_in_word, tws.segment_annotation_id" : "")
        + (includeSegmentFields ? ", tws.segment_annotation_id"
           : includeWordFields ? ", tws.word_annotation_id"
           : includeTurnFields ? ", tws.turn_annotation_id" : "tws.ag_id")
        + ", 1" 
        + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws" // source layer
        + sMainQueryJoin
        + sFilterLayerJoin
        + " WHERE tws.label = ?" + sFilterClause
        + sScopeLimitClause;
      
      // Placeholders: 1 is the label to write (the count as text), 2 is the source label, and 3 is
      // the scope value when a limit clause is present. Each token's ordinal is 1.
      PreparedStatement insertWordIntoTranscripts = getConnection().prepareStatement(sSql);

      // add the scope limit clause to the statistics query
      sSql = sStatisticsQuery + sScopeLimitClause + sGroupBy;
      PreparedStatement statistics = getConnection().prepareStatement(sSql);
      statistics.setString(1, sWordRepresentation);
      if (sScopeLimitClause.length() > 0)
         statistics.setString(2, sScopeLimiter);
      
      // iterate through the statistics query results...
      ResultSet rsStatistics = statistics.executeQuery();
      // the pairs are kept under the scope's name, as the dictionary is
      String sScopeName = sScopeLimiter;
      // On cancellation the remaining rows are skipped, so later scopes get no new count or tokens
      // for this word.
      while (rsStatistics.next() && !isCancelling()) {
         String sThisStatistic = rsStatistics.getString("stat");
         String sThisScope = rsStatistics.getString("scope");
         String sThisScopeName = rsStatistics.getString("scope_name");
         sScopeName = sThisScopeName;
         
         // write the word token at transcript scope
         if (bAnnotateTokens) {
            setStatus("Annotating tokens...");
            insertWordIntoTranscripts.setString(1, sThisStatistic);
            insertWordIntoTranscripts.setString(2, sWordRepresentation);
            if (sScopeLimitClause.length() > 0)
               insertWordIntoTranscripts.setString(3, sThisScope);
            insertWordIntoTranscripts.executeUpdate();
         }
         
         // update the global count
         insertWordIntoDictionary.setString(1, sWordRepresentation);
         // The dictionary is keyed by scope_name, while the token insert filters by scope. For
         // Speaker scope these are the speaker's name and number. For Transcript scope they are
         // transcript_id and ag_id. For Corpus and Series scope they are the same value.
         insertWordIntoDictionary.setString(2, sThisScopeName);
         insertWordIntoDictionary.setInt(3, Integer.parseInt(sThisStatistic));
         // REPLACE overwrites the existing (word, scope) row, so a rerun replaces the count rather
         // than adding to it.
         insertWordIntoDictionary.executeUpdate();
      }
      rsStatistics.close();
      statistics.close();
      insertWordIntoDictionary.close();
      insertWordIntoTranscripts.close();
      
      // Pair counts are kept in their own table, keyed by (word1, word2, distance, scope). An
      // empty word1 or word2 stands for a pause or a turn edge. A word's rows are therefore those
      // with it as word1, plus those with an empty word1 and it as word2.
      if (bWordPairs) { // we're also counting pairs/trigrams/etc
         String sTableName = ensureWordPairListExists(iLayerId);
         // Each PauseMarkers character becomes one member of a REGEXP character class, anchored at
         // the end of the right-trimmed label. Markers ".?" give '[.?]$', which matches any label
         // ending in "." or "?". In isword1, a pair is skipped if any word from the first word
         // through distance places on carries such a marker.
         boolean bPauses = sPauseMarkers.length() > 0;
         
         // first, we delete any existing word-pairs this word is included in...
         boolean bOriginalAutoCommit = getConnection().getAutoCommit();
         
         try {
            // turn off autocommit so if anything goes wrong, we can roll back deletions
            getConnection().setAutoCommit(false);

            // Rows are deleted under the limited scope's name, as they are written, or under ''
            // when there is no limiter. The primary key would otherwise reject the reinserted pairs.
            PreparedStatement delete = getConnection().prepareStatement(
               "DELETE FROM " + sTableName
               + " WHERE (word1 = ? OR (word1 = '' AND word2 = ?))"
               + " AND scope = ?");
            delete.setString(1,  sWordRepresentation);
            delete.setString(2,  sWordRepresentation);
            delete.setString(3,  sScopeLimiter == null? "" : sScopeName);
            delete.executeUpdate();
            delete.close();
            
            // For each distance, three SELECTs are joined by UNION. isword1 counts the word
            // followed by another word distance+1 places later in the same turn. An empty
            // following label is written as '[no label]' so that it is not confused with the empty
            // word2 that marks a pause or turn end. isword1blank2 counts the word when the turn's
            // last word lies distance places on (the word itself at distance 0), or, with pause
            // markers, when a word ending in a marker lies there; these rows have word2 ''. The
            // third SELECT counts the word when its ordinal_in_turn equals distance+1, or when a
            // marker-ending word lies distance+1 places before it; these rows have word1 ''. The
            // SELECT column order word1, word2, distance, stat, scope matches the INSERT column
            // list, so the two must change together.
            String sWordPairQuery =
               "INSERT INTO " + sTableName
               + " (word1, word2, distance, frequency, scope)"

               + " SELECT * FROM ("                               // this is a very long UNION query...

                  + " SELECT * FROM ("
                  
                  + "SELECT stat.label AS word1," 
                  + " IF(ow2.label <> '',ow2.label,'[no label]') AS word2,"
                  + " ? AS distance," // distance
                  + " COUNT(*) AS stat," // frequency
                  + " " + sWordPairScope + " AS scope"
                  + " FROM "
                  +getLabbcat().getLayerTableName(iSourceLayer)+" stat"
                  + " USE INDEX (IDX_LABEL)"
                  + " INNER JOIN "+getLabbcat().getLayerTableName(iSourceLayer)+" ow2"
                  + " ON ow2.turn_annotation_id = stat.turn_annotation_id"
                  + " AND ow2.ordinal_in_turn = stat.ordinal_in_turn + ? + 1"
                  + sWordPairScopeJoin.replaceAll("tws\\.","stat.")
                  + " WHERE stat.label = ?"
                  + (!bPauses? "" :
                  "  AND NOT EXISTS (SELECT * FROM " + getLabbcat().getTranscriptTableName() + " pw"
                  + "   WHERE pw.turn_annotation_id = stat.turn_annotation_id"
                  + "   AND pw.ordinal_in_turn >= stat.ordinal_in_turn"
                  + "   AND pw.ordinal_in_turn <= stat.ordinal_in_turn + ?"
                  + "   AND RTRIM(pw.label) REGEXP '["+sPauseMarkers+"]$') ")
                  + sScopeLimitClause.replaceAll("tws\\.", "stat.")
                  + " GROUP BY stat.label, COALESCE(ow2.label, '')" + (sGroupBy.length()==0? "" :
                    "," + sGroupBy.replaceAll("GROUP BY","").replaceAll("tws\\.","stat.")) 
                  + ") isword1"
      
                  + " UNION " // first word known, second silence, probably not under a certain distance
      
                  + " SELECT stat.label AS word1,"
                  + " '' AS word2,"
                  + " ? AS distance," // distance
                  + "  COUNT(*) AS stat," // frequency
                  + " " + sWordPairScope + " AS scope "
                  + " FROM "
                  +  getLabbcat().getLayerTableName(iSourceLayer)+" stat"
                  + " USE INDEX (IDX_LABEL)"
                  + (!bPauses? "" :
                  " LEFT OUTER JOIN " + getLabbcat().getTranscriptTableName() + " tw2"
                  + "  ON stat.turn_annotation_id = tw2.turn_annotation_id"
                  + "  AND stat.ordinal_in_turn + ? = tw2.ordinal_in_turn"
                  + "  AND RTRIM(tw2.label) REGEXP '["+sPauseMarkers+"]$' ")
                  + sWordPairScopeJoin.replaceAll("tws\\.","stat.")
                  + " WHERE stat.label = ? "
                  + " AND (stat.ordinal_in_turn + ? "
                  + " = (SELECT MAX(ordinal_in_turn)"
                  + "     FROM "+getLabbcat().getTranscriptTableName()+" twx"
                  + "     WHERE twx.turn_annotation_id = stat.turn_annotation_id)"
                  + (!bPauses? "" : "   OR tw2.label IS NOT NULL")+")"
                  + (!bPauses? "" :
                  "  AND NOT EXISTS (SELECT * FROM " + getLabbcat().getTranscriptTableName() + " pw"
                  + "   WHERE pw.turn_annotation_id = stat.turn_annotation_id"
                  + "   AND pw.ordinal_in_turn >= stat.ordinal_in_turn"
                  + "   AND pw.ordinal_in_turn < stat.ordinal_in_turn + ?"
                  + "   AND RTRIM(pw.label) REGEXP '["+sPauseMarkers+"]$') ")
                  + sScopeLimitClause.replaceAll("tws\\.", "stat.")
                  + " GROUP BY stat.label" + (sGroupBy.length()==0? "" : 
                    "," + sGroupBy.replaceAll("GROUP BY","").replaceAll("tws\\.","stat.")) 
                  + ") isword1blank2"
      
                  + " UNION" // first word under a certain distance from a pause

                  + " SELECT '' AS word1,"
                  + " stat.label AS word2,"
                  + " ? AS distance," // distance
                  + " COUNT(*) AS stat," // frequency
                  + " " + sWordPairScope + " AS scope"
                  + " FROM "
                  + getLabbcat().getLayerTableName(iSourceLayer)+" stat"
                  + " USE INDEX (IDX_LABEL)"
                  + (!bPauses? "" :
                  " LEFT OUTER JOIN " + getLabbcat().getTranscriptTableName() + " tw"
                  + " ON stat.turn_annotation_id = tw.turn_annotation_id"
                  + " AND stat.ordinal_in_turn - (?+1) = tw.ordinal_in_turn"
                  + " AND RTRIM(tw.label) REGEXP '["+sPauseMarkers+"]$' ")
                  + sWordPairScopeJoin.replaceAll("tws\\.","stat.")
                  + " WHERE stat.label = ? " + sScopeLimitClause.replaceAll("tws\\.", "stat.")
                  + " AND (stat.ordinal_in_turn = (?+1)"
                  + (!bPauses? "" : " OR tw.label IS NOT NULL")+")"
                  + (!bPauses? "" :
                  "  AND NOT EXISTS (SELECT * FROM " + getLabbcat().getTranscriptTableName() + " pw"
                  + "   WHERE pw.turn_annotation_id = stat.turn_annotation_id"
                  + "   AND pw.ordinal_in_turn < stat.ordinal_in_turn"
                  + "   AND pw.ordinal_in_turn > stat.ordinal_in_turn - (?+1)"
                  + "   AND RTRIM(pw.label) REGEXP '["+sPauseMarkers+"]$') ")
                  + " GROUP BY stat.label" + (sGroupBy.length()==0? "" :
                    "," + sGroupBy.replaceAll("GROUP BY","").replaceAll("tws\\.","stat."));
      
            // sGroupBy loses its GROUP BY keyword and is appended after a comma, so " GROUP BY
            // f.name" becomes an extra grouping column in each part of the query.
            statistics = getConnection().prepareStatement(sWordPairQuery);

            // One INSERT runs per distance, from 0 to WordPairScope inclusive. With WordPairScope
            // 2 it runs for distances 0, 1 and 2, pairing the word with the word 1, 2 and 3 places
            // later (ow2.ordinal_in_turn = stat.ordinal_in_turn + distance + 1).
            for (int iCurrentScope = 0; iCurrentScope <= iWordPairScope; iCurrentScope++) {
               int iArg = 1;
      
               statistics.setInt(iArg++,iCurrentScope); // isword1, distance
               statistics.setInt(iArg++,iCurrentScope); // isword1, stat.ordinal_in_turn + distance + 1 = ow2.ordinal_in_turn
               statistics.setString(iArg++,sWordRepresentation); // isword1, stat.label = ?
               if (bPauses) statistics.setInt(iArg++,iCurrentScope); // isword1, pause scope
               if (sScopeLimitClause.length() > 0) statistics.setString(iArg++, sScopeLimiter); // isword1, scope
               
               statistics.setInt(iArg++,iCurrentScope); // isword1blank2, distance
               if (bPauses) statistics.setInt(iArg++,iCurrentScope); // isword1blank2, stat.ordinal_in_turn + distance = tw2.ordinal_in_turn
               statistics.setString(iArg++,sWordRepresentation); // isword1blank2, stat.label = ?
               statistics.setInt(iArg++,iCurrentScope); // isword1blank2, stat.ordinal_in_turn + distance = last ordinal in turn
               if (bPauses) statistics.setInt(iArg++,iCurrentScope); // isword1blank2, pause scope
               if (sScopeLimitClause.length() > 0) statistics.setString(iArg++, sScopeLimiter); // isword1blank2, scope
               
               statistics.setInt(iArg++,iCurrentScope); // isword2blank1, distance
               if (bPauses) statistics.setInt(iArg++,iCurrentScope); // isword2blank1, stat.ordinal_in_turn - (distance+1) = tw.ordinal_in_turn
               statistics.setString(iArg++,sWordRepresentation); // isword2blank1, stat.label = ?
               // In the third SELECT, the scope limit clause comes straight after stat.label = ?
               // and before the turn-start test. The limiter is therefore bound before the
               // distance here, unlike in the first two SELECTs.
               if (sScopeLimitClause.length() > 0) statistics.setString(iArg++, sScopeLimiter); // isword2blank1, scope
               statistics.setInt(iArg++,iCurrentScope); // isword2blank1, stat.ordinal_in_turn = (distance+1)
               if (bPauses) statistics.setInt(iArg++,iCurrentScope); // isword2blank1, pause scope
               
               statistics.executeUpdate();
            }
            statistics.close();
            getConnection().commit();
         } catch (Exception x) {
            getConnection().rollback();
            throw x;
         } finally {
            // Restores the caller's autocommit setting, including when an exception is rethrown.
            getConnection().setAutoCommit(bOriginalAutoCommit);
         }
         
      }
   } // end of generateWordStats()

   /** 
    * Generates statistics for a particular n-gram. 
    * <p>
    * This method dynamically generates SQL statements to obtain
    * the required statistics, and stores the results in the relevant 
    * layer.
    * @param iLayerId ID of the layer that will hold the data generated.
    * @param iAuxiliary Auxiliary number to use, or null if none specified.
    * @param vNgram Vector of strings.
    * @param sScopeLimiter Optional scope limiter.
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   public void generateNgramStats(
      int iLayerId, Integer iAuxiliary, Vector<String> vNgram, 
      String sScopeLimiter)
      throws LayerNotConfiguredException, OperationNotSupportedException,
             Exception {
      // load the current configuration
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      int iSourceLayer = Integer.parseInt(settings.getProperty("LayerId"));
      String sScope = settings.getProperty("Scope");

      boolean bMainSpeakerOnly = false;
      try { bMainSpeakerOnly = Boolean.parseBoolean(settings.getProperty("MainSpeakerOnly")); }
      catch (Exception x) {} // do nothing - just means the config didn't have this field

      boolean bAnnotateTokens = true;
      try { bAnnotateTokens = Boolean.parseBoolean(settings.getProperty("AnnotateTokens")); }
      catch (Exception x) {} // do nothing - just means the config didn't have this field

      // what is the N-gram distance?
      int iNgramDistance = Integer.parseInt(settings.getProperty("WordPairScope"));
      // get transcripts types to be excluded
      String sExcludedTranscriptTypes = settings.getProperty("ExcludedTranscriptTypes");
      if (sExcludedTranscriptTypes == null) sExcludedTranscriptTypes = "";
      sExcludedTranscriptTypes = integerList(sExcludedTranscriptTypes);
      // get pause markers
      String sPauseMarkers = settings.getProperty("PauseMarkers");
      if (sPauseMarkers == null) sPauseMarkers = "";
      // escape for use within SQL string literals
      sPauseMarkers = sPauseMarkers.replace("\\", "\\\\").replace("'", "''");
      boolean bPauses = sPauseMarkers.length() > 0;

      // The n-gram is the first word plus WordPairScope+1 following words. WordPairScope 1 gives a
      // trigram with aliases stat, stat0 and stat1 at ordinals +0, +1 and +2 in the same turn.
      // Unlike in generateWordStats, a missing WordPairScope is not caught and makes parseInt
      // throw.
      String sNgramJoin = "", sNgramWhere = "";
      for (int n = 0; n <= iNgramDistance; n++)
      {
    	  // With pause markers, every word except the last is joined to its transcript word and
    	  // must not end with a marker. A pause may therefore close the n-gram but not break it.
    	  sNgramJoin += " INNER JOIN "+getLabbcat().getLayerTableName(iSourceLayer)+" stat"+n
    	  + " ON stat"+n+".ag_id = stat.ag_id"
    	  + " AND stat"+n+".turn_annotation_id = stat.turn_annotation_id"
    	  + " AND stat"+n+".ordinal_in_turn = stat.ordinal_in_turn + " + (n+1)
    	  + (bPauses&&n<iNgramDistance?" INNER JOIN "+getLabbcat().getTranscriptTableName()+" w"+n
        	  + " ON stat"+n+".word_annotation_id = w"+n+".annotation_id":"");
    	  // Placeholders are added in word order, so the labels are bound from vNgram in that same
    	  // order: first word, then stat0, stat1 and so on.
    	  sNgramWhere += " AND stat" + n + ".label = ?"
    		  +(bPauses&&n<iNgramDistance?" AND NOT RTRIM(w"+n+".label) REGEXP '["+sPauseMarkers+"]$'":"");
      }
      // The dictionary key is the words joined by single spaces; "the", "cat", "sat" gives "the
      // cat sat".
      StringBuffer sNgram = new StringBuffer();
      for (String s : vNgram)
      {
    	  if (sNgram.length()>0) sNgram.append(" ");
    	  sNgram.append(s);
      }
      
      // a query for simple aggregates within scope, like Count and Sum
      String sStatisticsQuery = "SELECT COUNT(*) AS stat, '' AS scope, '' AS scope_name"
    	 + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" stat"
    	 + " USE INDEX (IDX_LABEL)"
    	 + (!bPauses? "" : (" INNER JOIN "+getLabbcat().getTranscriptTableName()+" w"
		 + " ON stat.word_annotation_id = w.annotation_id"))
         + (!bMainSpeakerOnly?"":" INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
           + " INNER JOIN transcript_speaker tssq ON tssq.speaker_number = turn.label AND tssq.ag_id = turn.ag_id"
           + " AND tssq.main_speaker = 1")
         + (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = stat.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
		 + sNgramJoin
		 + " WHERE stat.label = ?"
         + (bPauses?" AND NOT RTRIM(w.label) REGEXP '["+sPauseMarkers+"]$'":"")
         + sNgramWhere;

      // some statements we optionally add to the above queries:
      String sScopeLimitClause = "";
      String sMainQueryJoin = "";
      String sGroupBy = "";
      if (bMainSpeakerOnly) {
         sMainQueryJoin = " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
           + " INNER JOIN transcript_speaker tsmq ON tsmq.speaker_number = turn.label AND tsmq.ag_id = turn.ag_id"
           + " AND tsmq.main_speaker = 1";
      }
      if (sExcludedTranscriptTypes.length() > 0) {
         sMainQueryJoin = sMainQueryJoin + " INNER JOIN transcript t ON t.ag_id = tws.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")";
      }

      if (sScope.equals("Corpus")) {
         // a query for aggregates at corpus scope, like Count and Sum
         sStatisticsQuery = "SELECT COUNT(*) AS stat, t.corpus_name AS scope, t.corpus_name AS scope_name"
         + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" stat"
         + " USE INDEX (IDX_LABEL)"
		 + (!bPauses? "" : (" INNER JOIN "+getLabbcat().getTranscriptTableName()+" w"
		 + " ON stat.word_annotation_id = w.annotation_id"))
         + " INNER JOIN transcript t ON stat.ag_id = t.ag_id"
         + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
         + (!bMainSpeakerOnly?"":
        	 " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
        	 + " INNER JOIN transcript_speaker tssq ON tssq.speaker_number = turn.label AND tssq.ag_id = turn.ag_id"
        	 + " AND tssq.main_speaker = 1")
         + sNgramJoin
         + " WHERE stat.label = ?"
         + (bPauses?" AND NOT RTRIM(w.label) REGEXP '["+sPauseMarkers+"]$'":"")
         + sNgramWhere;

         sGroupBy = " GROUP BY t.corpus_name";
         sMainQueryJoin = " INNER JOIN transcript t ON tws.ag_id = t.ag_id"
          + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
          + (!bMainSpeakerOnly?"":" INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tsmq ON tsmq.speaker_number = turn.label"
             + " AND tsmq.ag_id = turn.ag_id AND tsmq.main_speaker = 1");
         
         if (sScopeLimiter != null)
           sScopeLimitClause = " AND t.corpus_name = ?";
      } else if (sScope.equals("Speaker")) {
         // a query for aggregates at speaker scope, like Count and Sum
         sStatisticsQuery = "SELECT COUNT(*) AS stat, ts.speaker_number AS scope, ts.name AS scope_name"
        	 + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" stat"
        	 + " USE INDEX (IDX_LABEL)"
			 + (!bPauses? "" : (" INNER JOIN "+getLabbcat().getTranscriptTableName()+" w"
			 + " ON stat.word_annotation_id = w.annotation_id"))
        	 + " INNER JOIN "+ getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
		     + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
		     + (bMainSpeakerOnly?" AND ts.main_speaker = 1":"")
		     + (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = stat.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")")
		     + sNgramJoin
		     + " WHERE stat.label = ?"
		     + (bPauses?" AND NOT RTRIM(w.label) REGEXP '["+sPauseMarkers+"]$'":"")
		     + sNgramWhere;
        
         sGroupBy = " GROUP BY ts.speaker_number, ts.name";
         sMainQueryJoin = " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
         	+ " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
          	+ (bMainSpeakerOnly?" AND ts.main_speaker = 1":"")
          	+ (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = tws.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")");
         if (sScopeLimiter != null)
            sScopeLimitClause = " AND ts.speaker_number = ?";
        
      } else if (sScope.equals("Series")) {
         // a query for aggregates at series scope, like Count and Sum
         sStatisticsQuery =
            "SELECT COUNT(*) AS stat, f.name AS scope, f.name AS scope_name"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" stat"
            + " USE INDEX (IDX_LABEL)"
			+ (!bPauses? "" : (" INNER JOIN "+getLabbcat().getTranscriptTableName()+" w"
			 + " ON stat.word_annotation_id = w.annotation_id"))
            + " INNER JOIN transcript t ON stat.ag_id = t.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + " INNER JOIN transcript_family f ON t.family_id = f.family_id"
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tssq ON tssq.speaker_number = turn.label"
               + " AND tssq.ag_id = turn.ag_id AND tssq.main_speaker = 1")
            + sNgramJoin
            + " WHERE stat.label = ?"
            + (bPauses?" AND NOT RTRIM(w.label) REGEXP '["+sPauseMarkers+"]$'":"")
            + sNgramWhere;
         
         sGroupBy = " GROUP BY f.name";
         sMainQueryJoin = " INNER JOIN transcript t ON tws.ag_id = t.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + " INNER JOIN transcript_family f ON t.family_id = f.family_id"
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tsmq ON tsmq.speaker_number = turn.label"
               + " AND tsmq.ag_id = turn.ag_id AND tsmq.main_speaker = 1");
         
         if (sScopeLimiter != null)
            sScopeLimitClause = " AND f.name = ?";
         
      } else if (sScope.equals("Transcript")) {
         // a query for aggregates at transcript scope, like Count and Sum
         sStatisticsQuery =
            "SELECT COUNT(*) AS stat, t.ag_id AS scope, t.transcript_id AS scope_name"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" stat"
            + " USE INDEX (IDX_LABEL)"
   			+ (!bPauses? "" : (" INNER JOIN "+getLabbcat().getTranscriptTableName()+" w"
   			 + " ON stat.word_annotation_id = w.annotation_id"))
            + " INNER JOIN transcript t ON t.ag_id = stat.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tssq ON tssq.speaker_number = turn.label"
               + " AND tssq.ag_id = turn.ag_id AND tssq.main_speaker = 1")
            + sNgramJoin
            + " WHERE stat.label = ?"
            + (bPauses?" AND NOT RTRIM(w.label) REGEXP '["+sPauseMarkers+"]$'":"")
            + sNgramWhere;
         
         sMainQueryJoin =
            (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = tws.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tsmq ON tsmq.speaker_number = turn.label"
               + " AND tsmq.ag_id = turn.ag_id AND tsmq.main_speaker = 1");
         
         sGroupBy = " GROUP BY stat.ag_id";
         
         if (sScopeLimiter != null)
            sScopeLimitClause = " AND stat.ag_id = ?";

      }
      
      // prepare to write new transcript tokens
      sMainQueryJoin += sNgramJoin.replace("stat","tws");
      
      // prepare statement for writing to the dictionary
      PreparedStatement insertWordIntoDictionary
         = getConnection().prepareStatement("REPLACE INTO "
         + ensureDictionaryTableExists(iLayerId)+" (word, scope, frequency) VALUES (?,?,?)");
      
      // The n-gram's tokens within the scope, which the DELETE and the INSERT below both select.
      // String.replace renames stat to tws throughout, turning stat0 into tws0 and so on.
      String sNgramTokens = " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
        + (!bPauses? "" : (" INNER JOIN "+getLabbcat().getTranscriptTableName()+" w"
		 + " ON tws.word_annotation_id = w.annotation_id"))
        + sMainQueryJoin
        + " WHERE tws.label = ?"
        + (bPauses?" AND NOT RTRIM(w.label) REGEXP '["+sPauseMarkers+"]$'":"")
        + sNgramWhere.replace("stat", "tws")
        + sScopeLimitClause.replace("stat","tws");

      // Each token spans from the first word's start anchor to the last word's end anchor. With
      // vNgram.size() words, the last alias is tws(size-2); for a trigram that is tws1. The token
      // is parented to the turn and ordered by the first word's ordinal_in_turn. Existing tokens
      // of this n-gram within the scope are deleted below before inserting.
      String sSql = "INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
        + " (ag_id, label, label_status, start_anchor_id, end_anchor_id" // target layer
        + ", turn_annotation_id, parent_id, ordinal)"
        + " SELECT tws.ag_id, ?, "+50 // ag_id, label, label status 
        + ", tws.start_anchor_id, tws"+(vNgram.size()-2)+".end_anchor_id"
        + ", tws.turn_annotation_id, tws.turn_annotation_id"
        + ", tws.ordinal_in_turn"
        + sNgramTokens;
      
      PreparedStatement insertWordIntoTranscripts = getConnection().prepareStatement(sSql);

      // remove existing tokens of this n-gram within the scope, so that they are not duplicated
      if (bAnnotateTokens) {
         PreparedStatement deleteNgram = getConnection().prepareStatement(
            "DELETE twt FROM "+getLabbcat().getLayerTableName(iLayerId)+" twt"
            + " INNER JOIN (SELECT tws.start_anchor_id, tws"+(vNgram.size()-2)+".end_anchor_id"
            + sNgramTokens + ") ngram"
            + " ON twt.start_anchor_id = ngram.start_anchor_id AND twt.end_anchor_id = ngram.end_anchor_id");
         int iDeleteArg = 1;
         for (String s : vNgram)
            deleteNgram.setString(iDeleteArg++, s);
         if (sScopeLimitClause.length() > 0)
            deleteNgram.setString(iDeleteArg++, sScopeLimiter);
         deleteNgram.executeUpdate();
         deleteNgram.close();
      }

      // truncate word if necessary
      String sqlSafeNGram = sNgram.toString();
      // The dictionary's word column holds 200 characters, so longer n-grams are cut to fit.
      // N-grams that share their first 200 characters then share one row.
      if (sqlSafeNGram.length() > 200) {
          sqlSafeNGram = sqlSafeNGram.substring(0, 200);
      }
      
      // The word is bound once because it is the same for every scope row.
      insertWordIntoDictionary.setString(1, sqlSafeNGram);

      // add the scope limit clause to the statistics query
      sSql = sStatisticsQuery + sScopeLimitClause + sGroupBy;
      PreparedStatement statistics = getConnection().prepareStatement(sSql);
      int iArg = 1;
      for (String s : vNgram)
          statistics.setString(iArg++, s);
      if (sScopeLimitClause.length() > 0)
         statistics.setString(iArg++, sScopeLimiter);
      
      // iterate through the statistics query results...
      ResultSet rsStatistics = statistics.executeQuery();
      while (rsStatistics.next() && !isCancelling()) {
         String sThisStatistic = rsStatistics.getString("stat");
         String sThisScope = rsStatistics.getString("scope");
         String sThisScopeName = rsStatistics.getString("scope_name");
         
         // update the global count
         insertWordIntoDictionary.setString(2, sThisScopeName);
         insertWordIntoDictionary.setInt(3, Integer.parseInt(sThisStatistic));
         insertWordIntoDictionary.executeUpdate();

         // write the N-gram token at transcript scope
         if (bAnnotateTokens) {
            iArg = 1;
            insertWordIntoTranscripts.setString(iArg++, sThisStatistic);
            for (String s : vNgram)
               insertWordIntoTranscripts.setString(iArg++, s);
            // The limiter is bound from the row's scope column, after the label and every n-gram
            // word.
            if (sScopeLimitClause.length() > 0)
               insertWordIntoTranscripts.setString(iArg++, sThisScope);
            insertWordIntoTranscripts.executeUpdate();
         }
      }
      rsStatistics.close();
      statistics.close();
      insertWordIntoDictionary.close();
      insertWordIntoTranscripts.close();
   } // end of generateNgramStats()
   
   /** 
    * Retrieves the total frequency of all words within the given scope.
    * @param iLayerId ID of the layer that will hold the data generated.
    * @param iAuxiliary Auxiliary number to use, or null if none specified.
    * @param sScopeLimiter Optional scope limiter.
    * @return The total, or -1 if the summary type has no total.
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   public long getTotalScope(int iLayerId, Integer iAuxiliary, String sScopeLimiter)
     throws LayerNotConfiguredException, OperationNotSupportedException, Exception {

      // load the current configuration
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      String sSummary = settings.getProperty("Summary");

      // Count is just a count of tokens, so there is no total to compute
      if (sSummary == null || sSummary.equals("Count")) {
         // Count or an unset Summary throws here. Summaries other than LL return -1.
         throw new OperationNotSupportedException("generateKeynessStats with summary = "+sSummary);
      }

      String sReferenceCorpus = settings.getProperty("ReferenceCorpus");
      if (sReferenceCorpus == null || sReferenceCorpus.length() == 0) sReferenceCorpus = "NOT";
      
      Object[] args = { iLayerId };
      String sKeynessTable = KEYNESS_TABLE.format(args);
      String sFrequencyTable = DICTIONARY_TABLE.format(args);
      // sums for LL
      if (sSummary.equals("LL")) {
         String sSql;
         // SUM over a scope with no rows is SQL NULL, which getLong reads as 0. Example: rows for
         // scope A holding 10 and 5, and for scope B holding 7, give 15 for A here and 7 from
         // getTotalReference.
         sSql = "SELECT SUM(frequency) FROM "+sFrequencyTable+" WHERE scope = ?";
         
         PreparedStatement sql = getConnection().prepareStatement(sSql);
         // A null limiter means the empty scope, under which unscoped counts are stored.
         sql.setString(1, sScopeLimiter == null? "" : sScopeLimiter);
         ResultSet rs = sql.executeQuery();
         rs.next();
         long total = rs.getLong(1);
         rs.close();
         sql.close();
         return total;
      } else {
         return -1;
      }
   }
   
   /** 
    * Retrieves the total frequency of all words not within the given scope.
    * <p>
    * Relates to {@link #getTotalScope(int,Integer,String)}
    * @param iLayerId ID of the layer that will hold the data generated.
    * @param iAuxiliary Auxiliary number to use, or null if none specified.
    * @param sScopeLimiter Optional scope limiter.
    * @return The total, or -1 if the summary type has no total.
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   public long getTotalReference(int iLayerId, Integer iAuxiliary, String sScopeLimiter)
     throws LayerNotConfiguredException, OperationNotSupportedException, Exception {

      // load the current configuration
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      String sSummary = settings.getProperty("Summary");

      // Count is just a count of tokens, so there is no total to compute
      if (sSummary == null || sSummary.equals("Count")) {
         throw new OperationNotSupportedException("generateKeynessStats with summary = "+sSummary);
      }

      String sReferenceCorpus = settings.getProperty("ReferenceCorpus");
      if (sReferenceCorpus == null || sReferenceCorpus.length() == 0) sReferenceCorpus = "NOT";
      
      Object[] args = { iLayerId };
      String sKeynessTable = KEYNESS_TABLE.format(args);
      String sFrequencyTable = DICTIONARY_TABLE.format(args);
      // sums for LL
      if (sSummary.equals("LL")) {
         String sSql;
         // The reference is every other scope, that is, the rest of the layer's own dictionary.
         sSql = "SELECT SUM(frequency) FROM "+sFrequencyTable+" WHERE scope <> ?";
         
         PreparedStatement sql = getConnection().prepareStatement(sSql);
         sql.setString(1, sScopeLimiter == null? "" : sScopeLimiter);
         ResultSet rs = sql.executeQuery();
         rs.next();
         long total = rs.getLong(1);
         rs.close();
         sql.close();
         return total;
      } else {
         return -1;
      }
   }
   
   /** 
    * Generates keyness statistics for a particular word, compared to the 
    * entire dictionary. 
    * <p>
    * This method dynamically generates SQL statements to obtain
    * the required statistics, and stores them in the relevant 
    * layer.
    * @param iLayerId ID of the layer that will hold the data generated.
    * @param iAuxiliary Auxiliary number to use, or null if none specified.
    * @param sWordRepresentation Representation of the word to generate statistics for.
    * @param sScopeLimiter Optional scope limiter.
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   public void generateKeynessStats(
      int iLayerId, Integer iAuxiliary, String sWordRepresentation,
      String sScopeLimiter, 
      // total number of tokens of this scope,
      long totalScope,
      // reference corpus dictionary,
      // or null if sReferenceCorpus = NOT so that the reference corpus is the other scopes
      LayerDictionary referenceDictionary,
      // total number of tokens not in the scope,
      // or total number of tokens of the reference corpus
      long totalReference)
      throws LayerNotConfiguredException, OperationNotSupportedException,
             Exception {
         
      // load the current configuration
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      // Count has no keyness and throws here. Of the other summaries, only LL writes a keyness row
      // below.
      String sSummary = settings.getProperty("Summary");

      // Count is just a count of tokens, so there is no keyness to compute
      if (sSummary == null || sSummary.equals("Count")) { 
         throw new OperationNotSupportedException("generateKeynessStats with summary = "+sSummary);
      }

      String sReferenceCorpus = settings.getProperty("ReferenceCorpus");
      if (sReferenceCorpus == null || sReferenceCorpus.length() == 0) sReferenceCorpus = "NOT";
      int iSourceLayer = Integer.parseInt(settings.getProperty("LayerId"));
      String sScope = settings.getProperty("Scope");
      boolean bMainSpeakerOnly = false;
      try { bMainSpeakerOnly = Boolean.parseBoolean(settings.getProperty("MainSpeakerOnly")); }
      catch (Exception x) {} // do nothing - just means the config didn't have this field
      boolean bAnnotateTokens = true;
      try { bAnnotateTokens = Boolean.parseBoolean(settings.getProperty("AnnotateTokens")); }
      catch (Exception x) {} // do nothing - just means the config didn't have this field
      String sExcludedTranscriptTypes = settings.getProperty("ExcludedTranscriptTypes");
      if (sExcludedTranscriptTypes == null) sExcludedTranscriptTypes = "";
      sExcludedTranscriptTypes = integerList(sExcludedTranscriptTypes);

      // This is the same filter-layer join as in generateWordStats. In this method it affects only
      // the token DELETE and INSERT, not the LL figures, which come from the dictionary.
      int iFilterLayer = -1;
      boolean bExcludeFilter = "true".equals(settings.getProperty("ExcludeFilter"));    	
      String sFilterLayerJoin = "";
      String sFilterClause = ""; 
      // some fields from legacy layer definitions may not exist...
      try {
    	 iFilterLayer = Integer.parseInt(settings.getProperty("FilterLayer"));
	
	     // prepare a filter layer join expression
	     if (getLabbcat().getLayerScope(iFilterLayer) == 'M')
	     {
	    	 // filter layer is turn scope
	    	 sFilterLayerJoin = 
	 	    	" INNER JOIN anchor tws_start ON tws.start_anchor_id = tws_start.anchor_id" 
		    	+ " INNER JOIN " + getLabbcat().getLayerTableName(11) + " tws_turn ON tws.turn_annotation_id = tws_turn.annotation_id" // turn layer
		    	+ " INNER JOIN anchor tws_end ON tws.end_anchor_id = tws_end.anchor_id"
	    	 	+ (bExcludeFilter?" LEFT OUTER JOIN (":" INNER JOIN (")
	 	    	+ getLabbcat().getLayerTableName(iFilterLayer) +" fil"
	 	    	+ " INNER JOIN " + getLabbcat().getLayerTableName(11) + " fil_turn ON fil.turn_annotation_id = fil_turn.annotation_id" // turn layer
	 	    	+ " INNER JOIN anchor fil_start ON fil.start_anchor_id = fil_start.anchor_id"
		     	+ " INNER JOIN anchor fil_end ON fil.end_anchor_id = fil_end.anchor_id)"
	    	 	+ " ON tws.ag_id = fil.ag_id AND tws_turn.label = fil_turn.label"
	    	 	+ " AND tws_start.offset >= fil_start.offset"
		    	+ " AND tws_end.offset <= fil_end.offset ";
	     }
	     else
	     {
	    	 // filter layer is non-turn scope
	    	 sFilterLayerJoin = 
	 	    	" INNER JOIN anchor tws_start ON tws.start_anchor_id = tws_start.anchor_id" 
	 	    	+ " INNER JOIN anchor tws_end ON tws.end_anchor_id = tws_end.anchor_id"
	    	 	+ (bExcludeFilter?" LEFT OUTER JOIN (":" INNER JOIN (")
		    	+ getLabbcat().getLayerTableName(iFilterLayer) + " fil"
	 	    	+ " INNER JOIN anchor fil_start ON fil.start_anchor_id = fil_start.anchor_id"
		     	+ " INNER JOIN anchor fil_end ON fil.end_anchor_id = fil_end.anchor_id)"
	    	 	+ " ON tws.ag_id = fil.ag_id" // filter layer
	    	 	+ " AND tws_start.offset >= fil_start.offset"
		    	+ " AND tws_end.offset <= fil_end.offset ";
	     }
	     if (bExcludeFilter) sFilterClause = " AND fil.annotation_id IS NULL";
    	 
      } catch (Exception x) {
    	  // legacy layer definition
      }
    
      // Evaluated only when the JVM runs with assertions enabled. Without them, nothing here stops
      // a zero totalScope.
      assert totalScope != 0 : "totalScope != 0 - "+sWordRepresentation;
      
      char layerScope = getLabbcat().getLayerScope(iLayerId);
      boolean includeSegmentFields = layerScope == 'S';
      boolean includeWordFields = layerScope == 'S' || layerScope == 'W';
      boolean includeTurnFields = layerScope == 'S' || layerScope == 'W'
         || layerScope == 'M';
   
        
      // prepare a statement to get frequency statistics for this word:
      
      // some statements we optionally add to the queries below:
      String sWordPairScope = "''";
      String sWordPairScopeJoin = "";
      String sScopeLimitClause = "";
      String sMainQueryJoin = "";
      String sGroupBy = "";
      if (bMainSpeakerOnly) {
         sWordPairScopeJoin = " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
           + " INNER JOIN transcript_speaker tssq ON CAST(tssq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tssq.ag_id = turn.ag_id" // turn layer
           + " AND tssq.main_speaker = 1";
         sMainQueryJoin = " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
           + " INNER JOIN transcript_speaker tsmq ON CAST(tsmq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tsmq.ag_id = turn.ag_id" // turn layer
           + " AND tsmq.main_speaker = 1";
      }
      if (sExcludedTranscriptTypes.length() > 0) {
         sWordPairScopeJoin = sWordPairScopeJoin + " INNER JOIN transcript t ON t.ag_id = stat.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")";
         sMainQueryJoin = sMainQueryJoin + " INNER JOIN transcript t ON t.ag_id = tws.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")";
      }

      if (sScope.equals("Corpus")) {
         // corpus scope
         sGroupBy = "GROUP BY t.corpus_name";
         sMainQueryJoin = " INNER JOIN transcript t ON tws.ag_id = t.ag_id"
          + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")")
          + (!bMainSpeakerOnly?"":" INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tsmq ON CAST(tsmq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tsmq.ag_id = turn.ag_id" // turn layer
             + " AND tsmq.main_speaker = 1");
         if (sScopeLimiter != null)
            sScopeLimitClause = " AND t.corpus_name = ?";
         
         sWordPairScope = "t.corpus_name";
         sWordPairScopeJoin =
            " INNER JOIN transcript t ON stat.ag_id = t.ag_id" 
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")")
            + (!bMainSpeakerOnly?"":" INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tswp ON CAST(tswp.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tswp.ag_id = turn.ag_id" // turn layer
               + " AND tswp.main_speaker = 1");
         
      } else if (sScope.equals("Speaker")) {
         // speaker scope
         sGroupBy = " GROUP BY ts.speaker_number, ts.name";
         sMainQueryJoin = " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
         	+ " INNER JOIN transcript_speaker ts ON CAST(ts.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND ts.ag_id = turn.ag_id"
          	+ (bMainSpeakerOnly?" AND ts.main_speaker = 1":"")
          	+ (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = tws.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")");
         if (sScopeLimiter != null)
            // the keyness table, like the dictionary, is keyed by the speaker's name
            sScopeLimitClause = " AND ts.name = ?";
        
         sWordPairScope = "s.name";
         sWordPairScopeJoin = " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
         	+ " INNER JOIN speaker s ON CAST(s.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label"
                 // ts is joined always, for the speaker limit and grouping of the pair query
                 + " INNER JOIN transcript_speaker ts ON CAST(ts.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND ts.ag_id = turn.ag_id"
            	 + (bMainSpeakerOnly?" AND ts.main_speaker = 1":"")
            	+ (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = stat.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")");
         
      } else if (sScope.equals("Series")) {
         // series scope
         sGroupBy = " GROUP BY f.name";
         sMainQueryJoin = " INNER JOIN transcript t ON tws.ag_id = t.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + " INNER JOIN transcript_family f ON t.family_id = f.family_id"
            + (!bMainSpeakerOnly?"":" INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tsmq ON CAST(tsmq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tsmq.ag_id = turn.ag_id" // turn layer
               + " AND tsmq.main_speaker = 1");
         
         if (sScopeLimiter != null)
            sScopeLimitClause = " AND f.name = ?";
         
         sWordPairScope = "f.name";
         sWordPairScopeJoin = " INNER JOIN transcript t ON stat.ag_id = t.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + " INNER JOIN transcript_family f ON t.family_id = f.family_id"
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON stat.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tswp ON CAST(tswp.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tswp.ag_id = turn.ag_id" // turn layer
               + " AND tswp.main_speaker = 1");

      } else if (sScope.equals("Transcript")) {
         // transcript scope
         sMainQueryJoin =
            (sExcludedTranscriptTypes.length() <= 0? "" : " INNER JOIN transcript t ON t.ag_id = tws.ag_id AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tsmq ON CAST(tsmq.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tsmq.ag_id = turn.ag_id" // turn layer
               + " AND tsmq.main_speaker = 1");
         
         sGroupBy = " GROUP BY tws.ag_id";
         
         if (sScopeLimiter != null)
            // the keyness table, like the dictionary, is keyed by the transcript_id
            sScopeLimitClause = " AND tws.ag_id = (SELECT ag_id FROM transcript WHERE transcript_id = ?)";

         sWordPairScope = "t.transcript_id";
         sWordPairScopeJoin =
            " INNER JOIN transcript t ON t.ag_id = stat.ag_id"
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layers
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker tswp ON CAST(tswp.speaker_number AS CHAR CHARACTER SET utf8mb4) COLLATE utf8mb4_general_ci = turn.label AND tswp.ag_id = turn.ag_id" // turn layer
               + " AND tswp.main_speaker = 1");
      }  
      
      Object[] args = { iLayerId };
      String sKeynessTable = KEYNESS_TABLE.format(args);
      String sFrequencyTable = DICTIONARY_TABLE.format(args);
      // statistics for LL
      if (sSummary.equals("LL")) {
      
         // update the keyness table by first deleting any entry for 'this' word:
         String sSql = "DELETE FROM "+sKeynessTable+" WHERE scope = ? AND word = ?";
         // The keyness table's primary key is (word, scope), so the old row must be removed before
         // the INSERT below can add the new one.
         PreparedStatement sql = getConnection().prepareStatement(sSql);
         sql.setString(1, sScopeLimiter == null? "" : sScopeLimiter);
         sql.setString(2, sWordRepresentation);
         sql.executeUpdate();
         sql.close();
         
         // then adding the up-to-date information
         if (sReferenceCorpus.equals("NOT")) {
            // the reference corpus is the other scopes,
            // so the reference frequencies come from the dictionary
            String sReferenceSelect =
               "SELECT SUM(frequency) FROM "+sFrequencyTable+" corpus2"
               + " WHERE corpus2.scope <> target.scope";
            String sReferenceField = "corpus2.word";
            // Builds one log-likelihood row from a two-by-two table. a is the word's frequency in
            // this scope and b its frequency in the reference. c = totalScope - a, d =
            // totalReference - b, and N = totalScope + totalReference. LL = 2(a ln a + b ln b + c
            // ln c + d ln d + N ln N - (a+b)ln(a+b) - (a+c)ln(a+c) - (b+d)ln(b+d) - (c+d)ln(c+d)).
            // The sign is negative when the word's share of the scope, a/(a+c), is below its share
            // of the reference, b/(b+d). A zero b, c, d or totalReference is replaced by 1e-18 so
            // that no logarithm is taken of zero. Example: a=10, b=10, totalScope=100,
            // totalReference=100 gives c=d=90 and N=200, equal shares of 0.1, and an LL of 0. A
            // wider gap between the shares gives a larger magnitude. Here b sums the word over
            // every other scope in the layer's own dictionary, and COALESCE turns a word found in
            // no other scope into 1e-18.
            sSql = "INSERT INTO "+sKeynessTable
               + " (scope, word, a, b, c, d, N, keyness)"
               + " SELECT scope, word, a, b, c, d, N, "
               + "IF(a/(a+c)<b/(b+d),-1,1) * 2 * ( a * LN(a) + b * LN(b) + c * LN(c) + d * LN(d) + N * LN(N)"
               + " - (a+b) * LN(a+b) - (a+c) * LN(a+c) - (b+d) * LN(b+d) - (c+d) * LN(c+d) ) AS LL"
               + " FROM (SELECT scope, word, a, IF(totalScope <> a, totalScope - a, 0.000000000000000001) AS c,"
               + " b, IF(totalReference <> b, totalReference - b, 0.000000000000000001) AS d, totalScope + totalReference AS N"
               + " FROM (SELECT scope, word,"
               + " (SELECT SUM(frequency) FROM "+sFrequencyTable+" corpus1"
               +  " WHERE corpus1.scope = target.scope AND corpus1.word = target.word) AS a,"
               + " COALESCE(("+sReferenceSelect+" AND "+sReferenceField+" = target.word), 0.000000000000000001) AS b,"
               + " ? AS totalScope, IF(? > 0,? , 0.000000000000000001) AS totalReference"
               + " FROM "+sFrequencyTable+" target"
               + " WHERE target.scope = ? AND target.word = ?) ABTOTALS) LL";
            sql = getConnection().prepareStatement(sSql);
      
            // Bindings follow the placeholders in text order: totalScope, then totalReference
            // twice for IF(? > 0, ?, ...), then the scope ('' when there is no limiter) and the
            // word. The scope and word select the target dictionary row, so if the dictionary has
            // no entry for this word in this scope, nothing is inserted.
            sql.setLong(1, totalScope);
            sql.setLong(2, totalReference);
            sql.setLong(3, totalReference);
            sql.setString(4, sScopeLimiter == null? "" : sScopeLimiter);
            sql.setString(5, sWordRepresentation);
         } else { // the reference corpus is a separate dictionary
            sSql = "INSERT INTO "+sKeynessTable
               + " (scope, word, a, b, c, d, N, keyness)"
               + " SELECT scope, word, a, b, c, d, N, "
               + "IF(a/(a+c)<b/(b+d),-1,1) * 2 * ( a * LN(a) + b * LN(b) + c * LN(c) + d * LN(d) + N * LN(N)"
               + " - (a+b) * LN(a+b) - (a+c) * LN(a+c) - (b+d) * LN(b+d) - (c+d) * LN(c+d) ) AS LL"
               + " FROM (SELECT scope, word, a, IF(totalScope <> a, totalScope - a, 0.000000000000000001) AS c,"
               + " b, IF(totalReference <> b, totalReference - b, 0.000000000000000001) AS d, totalScope + totalReference AS N"
               + " FROM (SELECT scope, word,"
               + " (SELECT SUM(frequency) FROM "+sFrequencyTable+" corpus1"
               +  " WHERE corpus1.scope = target.scope AND corpus1.word = target.word) AS a,"
               + " IF(? > 0, ?, 0.000000000000000001) AS b,"
               + " ? AS totalScope, IF(? > 0, ?, 0.000000000000000001) AS totalReference"
               + " FROM "+sFrequencyTable+" target"
               + " WHERE target.scope = ? AND target.word = ?) ABTOTALS) LL";
            // look up the word's frequency in the reference corpus
            long freqReference = 0;
            // A failed lookup or a non-numeric definition is recorded with setLastException and
            // not thrown. The keyness is then computed from whatever was summed before the
            // failure, or 0 if nothing was, which the SQL turns into 1e-18. Null and empty
            // definitions are skipped.
            try {
               Vector<String> entries = referenceDictionary.lookupAllEntries(sWordRepresentation);
               if (entries != null)
                  for (String definition : entries) {
                     if (sWordRepresentation.equals("i")) setStatus("i: "+definition);
                     if (definition != null && definition.length() > 0)
                        freqReference += Long.parseLong(definition);
                  }
            } catch (Throwable t) {
               setLastException(t);
            }
            // Seven placeholders here, in this order: freqReference twice for b, totalScope,
            // totalReference twice, then the scope and the word.
            sql = getConnection().prepareStatement(sSql);
            sql.setLong(1, freqReference);
            sql.setLong(2, freqReference);
            sql.setLong(3, totalScope);
            sql.setLong(4, totalReference);
            sql.setLong(5, totalReference);
            sql.setString(6, sScopeLimiter == null? "" : sScopeLimiter);
            sql.setString(7, sWordRepresentation);
         } // reference corpus is a separate dictionary
         sql.executeUpdate();
         sql.close();
      } // LL scoring
      
      // Tokens written here are labelled with the keyness value read back from the keyness table,
      // not with a count. This word's tokens in the scope are removed first and then rewritten.
      if (bAnnotateTokens) {
         // prepare to write new transcript tokens
         String sSql = "DELETE twt FROM "
        		+ getLabbcat().getLayerTableName(iLayerId)+" twt, "
        		+ getLabbcat().getLayerTableName(iSourceLayer)+" tws" // source layers
        				+ sMainQueryJoin
        				+ sFilterLayerJoin
        				+ " WHERE " 
        				+ (includeSegmentFields ? "twt.segment_annotation_id = tws.segment_annotation_id"
        						: includeWordFields ? "twt.word_annotation_id = tws.word_annotation_id"
        								: "twt.start_anchor_id = tws.start_anchor_id"
        								+" AND twt.end_anchor_id = tws.end_anchor_id")
        								+ " AND tws.label = ?" + sFilterClause
        								+ sScopeLimitClause;
         PreparedStatement deleteWord = getConnection().prepareStatement(sSql);
         deleteWord.setString(1,  sWordRepresentation);
         if (sScopeLimitClause.length() > 0)
            deleteWord.setString(2,  sScopeLimiter);
         deleteWord.executeUpdate();

         // now write the new token annotations
         sSql = "INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
           + " (ag_id, label, label_status, start_anchor_id, end_anchor_id" // target layer
           + (includeTurnFields ? ", turn_annotation_id" : "")
           + (includeWordFields ? ", ordinal_in_turn, word_annotation_id" : "")
           + (includeSegmentFields ? ", ordinal_in_word, segment_annotation_id" : "")
           + ", parent_id, ordinal)"
           + " SELECT tws.ag_id, ?, "+50 // ag_id, label, label status 
           + ", tws.start_anchor_id, tws.end_anchor_id"
           + (includeTurnFields ? ", tws.turn_annotation_id" : "")
           + (includeWordFields ? ", tws.ordinal_in_turn, tws.word_annotation_id" : "")
           + (includeSegmentFields ? ", tws.ordinal_in_word, tws.segment_annotation_id" : "")
           + (includeSegmentFields ? ", tws.segment_annotation_id"
              : includeWordFields ? ", tws.word_annotation_id"
              : includeTurnFields ? ", tws.turn_annotation_id" : "tws.ag_id")
           + ", 1" 
           + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws" // source layer
 		   + sMainQueryJoin
           + sFilterLayerJoin
           + " WHERE tws.label = ?" + sFilterClause
           + sScopeLimitClause;
         PreparedStatement insertWordIntoTranscripts = getConnection().prepareStatement(sSql);

         // select the keyness statistic to insert as a token for this word
         sSql = "SELECT keyness, scope FROM "+sKeynessTable+" WHERE scope = ? AND word = ?";
         PreparedStatement statistics = getConnection().prepareStatement(sSql);
         statistics.setString(1,  sScopeLimiter == null? "" : sScopeLimiter);
         statistics.setString(2, sWordRepresentation);
         ResultSet rsStatistics = statistics.executeQuery();
         // (word, scope) is the keyness table's primary key, so this yields at most one row. It
         // yields none when the LL block inserted nothing.
         while (rsStatistics.next() && !isCancelling()) { // should be 1
            String sThisStatistic = rsStatistics.getString("keyness");
            String sThisScope = rsStatistics.getString("scope");
            
            // write the word token at transcript scope
            if (bAnnotateTokens) {
               insertWordIntoTranscripts.setString(1, sThisStatistic);
               insertWordIntoTranscripts.setString(2, sWordRepresentation);
               if (sScopeLimitClause.length() > 0)
                  insertWordIntoTranscripts.setString(3, sThisScope);
               insertWordIntoTranscripts.executeUpdate();
            }
         }
         rsStatistics.close();
         statistics.close();
         insertWordIntoTranscripts.close();
      } // bAnnotateTokens
   }
   
   /**
    * Generate layer data from scratch 
    * @param iLayerId ID of the layer to generate.
    * @param iAuxiliary Auxiliary number to use, or null if none specified.
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   public void generateLayer(int iLayerId, Integer iAuxiliary)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception {
      // fetch the layer configuration
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      int iSourceLayer = Integer.parseInt(settings.getProperty("LayerId"));
      char cSourceLayerScope = getLabbcat().getLayerScope(iLayerId);
      String sSummary = settings.getProperty("Summary"); // Count, LL, MI, etc.
      if (sSummary == null) sSummary = "Count";
      String sReferenceCorpus = settings.getProperty("ReferenceCorpus");
      if (sReferenceCorpus == null || sReferenceCorpus.length() == 0) sReferenceCorpus = "NOT";

      // are we N-gramming?
      int iNgramDistance = 0;
      try {
         iNgramDistance = Integer.parseInt(settings.getProperty("WordPairScope"));
      } catch (Exception x) {
         // could be a legacy config without these fields
      }
      boolean bWordPairs = false;
      try {
         bWordPairs = Boolean.parseBoolean(settings.getProperty("WordPairs"));
      } catch (Exception x) {
         // could be a legacy config without these fields
      }
      // N-gram mode needs both WordPairs and a generated layer of scope 'M'. Despite its name,
      // cSourceLayerScope holds the scope of iLayerId, the layer being generated.
      boolean bNgrams = (cSourceLayerScope == 'M' || cSourceLayerScope == 'M') && bWordPairs;

      String sScope = settings.getProperty("Scope");
      String sCorpusId = settings.getProperty("CorpusId");
      // CorpusId is used only in n-gram mode and is spliced into the SQL as a quoted literal,
      // hence the escaping below.
      if ("".equals(sCorpusId) || !bNgrams) sCorpusId = null;
      // escape for use within SQL string literals
      if (sCorpusId != null) sCorpusId = sCorpusId.replace("\\", "\\\\").replace("'", "''");

      boolean bMainSpeakerOnly = false;
      try {
         bMainSpeakerOnly = Boolean.parseBoolean(settings.getProperty("MainSpeakerOnly"));
      } catch (Exception x) {
         // could be a legacy config without these fields
      }
      String sExcludedTranscriptTypes = settings.getProperty("ExcludedTranscriptTypes");
      if (sExcludedTranscriptTypes == null) sExcludedTranscriptTypes = "";

      boolean bLog = "true".equals(settings.getProperty("Log"));
       
      setStatus(
         "GenerateLayer " + iLayerId + ": " + sSummary
         + " Source: " + iSourceLayer
         + " Scope: " + sScope + ((bNgrams) ? " " + (iNgramDistance + 2) + "-gram" : ""));

      sExcludedTranscriptTypes = integerList(sExcludedTranscriptTypes);

      setStatus("Delete existing layer data");
      
      // delete all annotations for layer
      getLabbcat().clearLayer(iLayerId);

      // remove all current dictionary data for this layer
      PreparedStatement deleteDictionary
         = getConnection().prepareStatement("DELETE FROM "
            + ensureDictionaryTableExists(iLayerId));
      // All three tables are emptied before regeneration, so after a cancelled run the layer holds
      // only what was regenerated before cancelling.
      deleteDictionary.executeUpdate();
      deleteDictionary.close();

      // we also store word-pairs in their own table
      deleteDictionary = getConnection().prepareStatement("DELETE FROM "
         + ensureWordPairListExists(iLayerId));
      deleteDictionary.executeUpdate();
      deleteDictionary.close();

      // we also store keyness types in their own table
      deleteDictionary = getConnection().prepareStatement("DELETE FROM "
         + ensureKeynessTableExists(iLayerId));
      deleteDictionary.executeUpdate();
      deleteDictionary.close();
      
      String sNgramSelect = "";
      String sNgramJoin = "";
      if (bNgrams) {
    	  // Each extra n-gram word gets an alias tws0, tws1, ... at ordinal +1, +2, ... in the
    	  // same turn. It is selected as label0, label1, ..., which the loop below reads back.
    	  for (int n = 0; n <= iNgramDistance; n++)
    	  {
    		  sNgramSelect += ", tws"+n+".label AS label"+n;
    		  sNgramJoin += " INNER JOIN "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"+n +
    		  	" ON tws"+n+".turn_annotation_id = tws.turn_annotation_id" +
    		  	" AND tws"+n+".ordinal_in_turn = tws.ordinal_in_turn + "+(n+1);
    	  }
      }
      
   // prepare statements
      String sSql;
      
      // a query for all distinct words in the corpus:
      sSql = "SELECT DISTINCT tws.label, NULL AS scope"+sNgramSelect
         + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
         + (!bMainSpeakerOnly?"":" INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
         + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id" // speaker layer
         + " AND ts.main_speaker = 1")
         + (sExcludedTranscriptTypes.length() <= 0 && sCorpusId == null ? "" : 
            " INNER JOIN transcript t ON t.ag_id = tws.ag_id" // source layer
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layer
            + (sCorpusId == null ? "" :
            " INNER JOIN corpus ON t.corpus_name = corpus.corpus_name AND corpus.corpus_id = '"+sCorpusId+"'") // source layer
         )
         + sNgramJoin
         + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109"
         + " ORDER BY scope, tws.label";
      // Each scope variant lists distinct (label, scope) pairs ordered by scope, and the scope
      // value becomes the limiter passed to generateWordStats or generateNgramStats. Empty labels
      // are skipped, as are labels whose MySQL LENGTH, a byte count, is 109 or more.
      if (sScope.equals("Corpus")) {
         sSql = "SELECT DISTINCT tws.label, COALESCE(t.corpus_name,'(none)') AS scope"+sNgramSelect + " FROM "
           + getLabbcat().getLayerTableName(iSourceLayer) // source layer
           + " tws INNER JOIN transcript t ON tws.ag_id = t.ag_id" // source layer
           + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layer
           + (sCorpusId == null ? "" :
               " INNER JOIN corpus ON t.corpus_name = corpus.corpus_name AND corpus.corpus_id = '"+sCorpusId+"'") // source layer
           + (!bMainSpeakerOnly?"":
              " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
        	  + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id" // speaker layer
              + " AND ts.main_speaker = 1")
              + sNgramJoin
           + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109"
           + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Speaker")) {
         sSql = "SELECT DISTINCT tws.label, COALESCE(speaker_number,'(none)') AS scope"+sNgramSelect + " FROM "
           + getLabbcat().getLayerTableName(iSourceLayer) // source layer
           + " tws INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
              + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
              + (!bMainSpeakerOnly?"":
              " AND ts.main_speaker = 1")
              + (sExcludedTranscriptTypes.length() <= 0 && sCorpusId == null ? "" : 
                 " INNER JOIN transcript t ON t.ag_id = tws.ag_id" // source layer
                 + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layer
                 + (sCorpusId == null ? "" :
                 " INNER JOIN corpus ON t.corpus_name = corpus.corpus_name AND corpus.corpus_id = '"+sCorpusId+"'") // source layer
              )
              + sNgramJoin
           + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109"
           + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Series")) {
         sSql = "SELECT DISTINCT tws.label, COALESCE(f.name,'(none)') AS scope"+sNgramSelect+" FROM "
           + getLabbcat().getLayerTableName(iSourceLayer) // source layer
           + " tws INNER JOIN transcript t ON tws.ag_id = t.ag_id" // source layer
           + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layer
        	+ (sCorpusId == null ? "" :
            " INNER JOIN corpus ON t.corpus_name = corpus.corpus_name AND corpus.corpus_id = '"+sCorpusId+"'") // source layer
        	+ " INNER JOIN transcript_family f ON t.family_id = f.family_id"
           + (!bMainSpeakerOnly?"":
              " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
        	  + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id" // speaker layer
              + " AND ts.main_speaker = 1")
              + sNgramJoin
           + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109"
           + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Transcript")) {
         sSql = "SELECT DISTINCT tws.label, tws.ag_id AS scope"+sNgramSelect+" FROM "
           + getLabbcat().getLayerTableName(iSourceLayer)+" tws" // source layer
           + (sExcludedTranscriptTypes.length() <= 0 && sCorpusId == null ? "" : 
              " INNER JOIN transcript t ON t.ag_id = tws.ag_id" // source layer
              + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layer
              + (sCorpusId == null ? "" :
              " INNER JOIN corpus ON t.corpus_name = corpus.corpus_name AND corpus.corpus_id = '"+sCorpusId+"'") // source layer
        	)
           + (!bMainSpeakerOnly?"":
              " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id" // speaker layer
               + " AND ts.main_speaker = 1")
              + sNgramJoin
           + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109"
           + " ORDER BY scope, tws.label";
      }

      setStatus("Counting distinct "+((bNgrams)?""+(iNgramDistance+2)+"-gram":"word")+"s");
      // first work out how many to go through...
      PreparedStatement sqlDistinctWords;
      ResultSet rsWords;
      // The count query is derived from the listing query by text edits, and their order matters.
      // Example: "SELECT DISTINCT tws.label, NULL AS scope, tws0.label AS label0 FROM ..." becomes
      // "SELECT COUNT(DISTINCT tws.label,'', tws0.label) AS wordCount FROM ...". Aliases are
      // stripped before " AS wordCount" is added, so that alias survives. Every " FROM " is
      // rewritten, so the listing query must contain exactly one. Because scope expressions stay
      // inside COUNT(DISTINCT ...), the count equals the number of (label, scope) rows the loop
      // below visits.
      sqlDistinctWords = getConnection()
        .prepareStatement(sSql
          .replaceAll("SELECT DISTINCT","SELECT COUNT(DISTINCT")
          .replaceAll(" NULL AS scope","'' AS scope")
          .replaceAll(" AS \\w+","")
          .replaceAll(" FROM ",") AS wordCount FROM ")
          .replaceAll("ORDER BY scope, tws.label",""));
      rsWords = sqlDistinctWords.executeQuery();
      rsWords.next();
      int iWordCount = rsWords.getInt("wordCount");

      // now go through them
      setStatus("Updating " + iWordCount + " distinct "
         + ((bNgrams)?" "+(iNgramDistance+2)+"-gram":"word")+((iWordCount == 1) ? "" : "s"));
      rsWords.close();
      sqlDistinctWords.close();
      
      // now get a list of the distinct words
      sqlDistinctWords = getConnection().prepareStatement(sSql);
      rsWords = sqlDistinctWords.executeQuery();
      // iterate through the words found...
      int iWord = 0;
      String sLastScope = "this will never match anything";
      long lTotal = -1;
      // Count layers do a single pass worth 100%. Other summaries split progress 50/50 between the
      // counting pass and the keyness pass. Status text is also updated every iPercentFactor
      // words. Example: 200 words under LL put word 100 at 25%.
      int iPercentFactor = sSummary.equals("Count") ? 100 : 50;
      while (rsWords.next() && !isCancelling()) {
         String sRepresentation = rsWords.getString("label");
         String sScopeLimiter = rsWords.getString("scope");

         if (bNgrams) {
        	 Vector<String> vNgram = new Vector<String>();
             vNgram.add(sRepresentation);
        	 // The first label plus label0..labelN make WordPairScope+2 words.
        	 for (int n = 0; n <= iNgramDistance; n++)
        		 vNgram.add(rsWords.getString("label"+n));
        	 generateNgramStats(iLayerId, iAuxiliary, vNgram, sScopeLimiter);
         } else {
        	 // A NULL scope from the unscoped query becomes a null limiter, which means no scope
        	 // clause is added.
        	 generateWordStats(iLayerId, iAuxiliary, sRepresentation, sScopeLimiter);
         }
         
         // update status occasionally
         iWord++;
         iPercentComplete = iWord * iPercentFactor / iWordCount;
         if ((iWord % iPercentFactor) == 0)
            setStatus("Counted " + iWord + " of " + iWordCount
               + " distinct " + ((bNgrams)?" "+(iNgramDistance+2)+"-gram":"word") + ((iWordCount == 1) ? "" : "s") + "...");
      } // get next word
      rsWords.close();
      sqlDistinctWords.close();

      // now, if necessary, calculate keyness statistics
      if (!sSummary.equals("Count")) {
         iWord = 0;
         // the frequency dictionary is filled in first,
         // because we need the total frequency for whatever scope
         // before working out whether a word is 'key' within that scope
         sqlDistinctWords = getConnection().prepareStatement("SELECT scope, word FROM "
            + ensureDictionaryTableExists(iLayerId) + " ORDER BY scope, word");
         rsWords = sqlDistinctWords.executeQuery();
         String currentScope = null;
         long totalScope = 0, totalReference = 0;
         LayerDictionary referenceDictionary = null;
         // ReferenceCorpus names another dictionary as layerManagerId|dictionaryName. Without a
         // '|', indexOf gives -1 and substring throws. That dictionary's total is read once for
         // all scopes, and the aggregateValues("SUM") result must parse as a long.
         if (!sReferenceCorpus.equals("NOT")) { // separate reference dictionary
            // unpack layerManagerId|dictionaryName
            int delimiter = sReferenceCorpus.indexOf('|');
            String layerManagerId = sReferenceCorpus.substring(0, delimiter);
            String dictionaryName = sReferenceCorpus.substring(delimiter + 1);
            referenceDictionary = getLabbcat().getNamedDictionary(layerManagerId, dictionaryName);
            totalReference = Long.parseLong(referenceDictionary.aggregateValues("SUM"));
         }
         // iterate through the words found...
         while (rsWords.next() && !isCancelling()) {
            String sRepresentation = rsWords.getString("word");
            String sScopeLimiter = rsWords.getString("scope");
            // Unscoped dictionary rows have scope '', and '' is passed on so that the totals and
            // keyness queries select those rows.
            if (sScopeLimiter == null) sScopeLimiter = "";
            if (!sScopeLimiter.equals(currentScope)) { // entered a new scope...
               // recalculate frequency totals
               currentScope = sScopeLimiter;
               totalScope = getTotalScope(iLayerId, iAuxiliary, sScopeLimiter);
               // if the reference corpus is the other scopes, its total depends on the scope
               if (sReferenceCorpus.equals("NOT"))
                  totalReference = getTotalReference(iLayerId, iAuxiliary, sScopeLimiter);
            } // entered a new scope...

            generateKeynessStats(iLayerId, iAuxiliary, sRepresentation, sScopeLimiter, 
               totalScope, referenceDictionary, totalReference);
            
            // update status occasionally
            iWord++;
            // The keyness pass starts at iPercentFactor, 50%, and fills the upper half.
            iPercentComplete = iPercentFactor + (iWord * iPercentFactor / iWordCount);
            if (iWord % iPercentFactor == 0)
               setStatus("Keyness " + iWord + " of " + iWordCount + " distinct words...");
         } // get next word
         rsWords.close();
         sqlDistinctWords.close();
      } // fill in derived statistics (which are all somewhat misleadingly called keyness)
      if (!isCancelling()) {
         setStatus("Layer complete, " + iWordCount + " distinct "
            + ((bNgrams)?" "+(iNgramDistance+2)+"-gram":"word") + ((iWordCount == 1) ? "" : "s"));
      }

      // close the connection
      closeConnection();
   } // end of generateLayer()
   
   /**
    * Generate layer data for a specified transcript. 
    * @param iLayerId the layer to generate distributional statistic data for.
    * @param iAuxiliary Auxiliary number to use, or null if none specified.
    * @param iAgId Persistent ID of the transcript for which to generate data.
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   public void generateTranscript(int iLayerId, Integer iAuxiliary, int iAgId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception {

      // fetch the layer configuration
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      String sSummary = settings.getProperty("Summary");
      if (sSummary == null) sSummary = "Count";
      // Only Count layers can be updated one transcript at a time; other summaries throw.
      if (!sSummary.equals("Count")) {
         throw new OperationNotSupportedException("generateTranscript with summary = "+sSummary);
      }
      int iSourceLayer = Integer.parseInt(settings.getProperty("LayerId"));
      char cSourceLayerScope = getLabbcat().getLayerScope(iLayerId);

      // are we N-gramming?
      boolean bWordPairs = false;
      try {
         bWordPairs = Boolean.parseBoolean(settings.getProperty("WordPairs"));
      } catch (Exception x) {
         // could be a legacy config without these fields
      }
      boolean bNgrams = (cSourceLayerScope == 'M' || cSourceLayerScope == 'M') && bWordPairs;
      
      int iNgramDistance = 0;
      try {
         iNgramDistance = Integer.parseInt(settings.getProperty("WordPairScope"));
      } catch (Exception x) {
         // could be a legacy config without these fields
      }
      String sScope = settings.getProperty("Scope");
      String sCorpusId = settings.getProperty("CorpusId");
      if ("".equals(sCorpusId) || !bNgrams) sCorpusId = null;

      boolean bMainSpeakerOnly = false;
      try {
         bMainSpeakerOnly = Boolean.parseBoolean(settings.getProperty("MainSpeakerOnly"));
      } catch (Exception x) {
         // could be a legacy config without these fields
      }
      String sExcludedTranscriptTypes = settings.getProperty("ExcludedTranscriptTypes");
      if (sExcludedTranscriptTypes == null) sExcludedTranscriptTypes = "";

      boolean bLog = "true".equals(settings.getProperty("Log"));
       
      // When CorpusId applies, a transcript outside that corpus returns before any of its tokens
      // are deleted. CorpusId must be numeric here.
      if (sCorpusId != null) { // corpus limit specified...
         PreparedStatement sql = getConnection().prepareStatement(
           "SELECT transcript.corpus_name"
           + " FROM transcript"
           + " INNER JOIN corpus ON transcript.corpus_name = corpus.corpus_name"
           + " AND corpus.corpus_id = ?"
           + " WHERE ag_id = ?"
         );
         sql.setInt(1,Integer.parseInt(sCorpusId));
         sql.setInt(2, iAgId);
         ResultSet rs = sql.executeQuery();
         try {
            if (!rs.next()) {
               setStatus(
                  "GenerateTranscript " + iLayerId + ", " + iAgId + ": excluded as not"
                  + " in targeted corpus (" + sCorpusId + ")");
               return;
            } // not in this corpus
         } finally {
            rs.close();
            sql.close();
         }
      } // corpus limit specified
      
      setStatus(
         "GenerateTranscript " + iLayerId + ", " + iAgId + ":"
         + " Source: " + iSourceLayer + " Scope: " + sScope
         + ((bNgrams) ? " " + (iNgramDistance + 2) + "-gram" : ""));

      sExcludedTranscriptTypes = integerList(sExcludedTranscriptTypes);

      setStatus("Deleting annotations...");
      
      // delete all annotations for transcript/layer
      deleteTranscriptWords(iLayerId, iAgId);
      
      // now iterate through the unique set of words for this source layer

      String sNgramSelect = "";
      String sNgramJoin = "";
      if (bNgrams) {
    	  for (int n = 0; n <= iNgramDistance; n++)
    	  {
    		  sNgramSelect += ", tws"+n+".label AS label"+n;
    		  sNgramJoin += " INNER JOIN "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"+n +
    		  	" ON tws"+n+".turn_annotation_id = tws.turn_annotation_id" +
    		  	" AND tws"+n+".ordinal_in_turn = tws.ordinal_in_turn + "+(n+1);
    	  }
      }
      
   // prepare statements
      String sSql;
      
      // a query for all distinct words in the transcript:
      sSql = "SELECT DISTINCT tws.label, NULL AS scope"+sNgramSelect
         + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
         + (!bMainSpeakerOnly?"":" INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
         + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id" // speaker layer
         + " AND ts.main_speaker = 1")
         + (sExcludedTranscriptTypes.length() <= 0 ? "" : 
            " INNER JOIN transcript t ON t.ag_id = tws.ag_id" // source layer
            + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layer
         )
         + sNgramJoin
         + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109 AND tws.ag_id = ?"
         + " ORDER BY scope, tws.label";
      if (sScope.equals("Corpus")) {
         sSql = "SELECT DISTINCT tws.label, COALESCE(t.corpus_name,'(none)') AS scope"+sNgramSelect + " FROM "
           + getLabbcat().getLayerTableName(iSourceLayer) // source layer
           + " tws INNER JOIN transcript t ON tws.ag_id = t.ag_id" // source layer
           + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layer
           + (!bMainSpeakerOnly?"":
              " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
        	  + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id" // speaker layer
              + " AND ts.main_speaker = 1")
              + sNgramJoin
           + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109 AND tws.ag_id = ?"
           + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Speaker")) {
         sSql = "SELECT DISTINCT tws.label, COALESCE(speaker_number,'(none)') AS scope"+sNgramSelect + " FROM "
           + getLabbcat().getLayerTableName(iSourceLayer) // source layer
           + " tws INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
              + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
              + (!bMainSpeakerOnly?"":
              " AND ts.main_speaker = 1")
              + (sExcludedTranscriptTypes.length() <= 0 ? "" : 
                 " INNER JOIN transcript t ON t.ag_id = tws.ag_id" // source layer
                 + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layer
              )
              + sNgramJoin
           + " WHERE tws.label IS NOT NULL AND tws.label != '' AND tws.ag_id = ?"
           + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Series")) {
         sSql = "SELECT DISTINCT tws.label, COALESCE(f.name,'(none)') AS scope"+sNgramSelect+" FROM "
           + getLabbcat().getLayerTableName(iSourceLayer) // source layer
           + " tws INNER JOIN transcript t ON tws.ag_id = t.ag_id" // source layer
           + (sExcludedTranscriptTypes.length() <= 0? "" : " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")") // source layer
        	+ " INNER JOIN transcript_family f ON t.family_id = f.family_id"
           + (!bMainSpeakerOnly?"":
              " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
        	  + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id" // speaker layer
              + " AND ts.main_speaker = 1")
              + sNgramJoin
           + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109 AND tws.ag_id = ?"
           + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Transcript")) {
         sSql = "SELECT DISTINCT tws.label, tws.ag_id AS scope"+sNgramSelect+" FROM "
           + getLabbcat().getLayerTableName(iSourceLayer)+" tws" // source layer
           + (sExcludedTranscriptTypes.length() <= 0? "" : 
              " INNER JOIN transcript t ON t.ag_id = tws.ag_id" // source layer
              + " AND t.type_id NOT IN ("+sExcludedTranscriptTypes+")" // source layer
        	)
           + (!bMainSpeakerOnly?"":
              " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id" // speaker layer
               + " AND ts.main_speaker = 1")
              + sNgramJoin
           + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109 AND tws.ag_id = ?"
           + " ORDER BY scope, tws.label";
      }

      setStatus("Counting distinct "+((bNgrams)?""+(iNgramDistance+2)+"-gram":"word")+"s");
      // first work out how many to go through...
      PreparedStatement sqlDistinctWords;
      ResultSet rsWords;
      sqlDistinctWords = getConnection()
        .prepareStatement(sSql
          .replaceAll("SELECT DISTINCT","SELECT COUNT(DISTINCT")
          .replaceAll(" NULL AS scope","'' AS scope")
          .replaceAll(" AS \\w+","")
          .replaceAll(" FROM ",") AS wordCount FROM ")
          .replaceAll("ORDER BY scope, tws.label",""));
      // The ag_id is the only placeholder in every variant, so it is bound as parameter 1.
      sqlDistinctWords.setInt(1, iAgId);
      rsWords = sqlDistinctWords.executeQuery();
      rsWords.next();
      int iWordCount = rsWords.getInt("wordCount");

      // now go through them
      setStatus("Updating " + iWordCount + " distinct "
         + ((bNgrams)?" "+(iNgramDistance+2)+"-gram":"word")+((iWordCount == 1) ? "" : "s"));
      rsWords.close();
      sqlDistinctWords.close();
      
      // now get a list of the distinct words
      sqlDistinctWords = getConnection().prepareStatement(sSql);
      sqlDistinctWords.setInt(1, iAgId);
      rsWords = sqlDistinctWords.executeQuery();
      // iterate through the words found...
      int iWord = 0;
      String sLastScope = "this will never match anything";
      long lTotal = -1;
      // Each label found in this transcript is recounted across its whole scope, because
      // generateWordStats and generateNgramStats receive only the label and the scope. Counts and
      // tokens for that label in other transcripts of the same scope are rewritten too.
      while (rsWords.next() && !isCancelling()) {
         String sRepresentation = rsWords.getString("label");
         String sScopeLimiter = rsWords.getString("scope");

         if (bNgrams) {
        	 Vector<String> vNgram = new Vector<String>();
             vNgram.add(sRepresentation);
        	 for (int n = 0; n <= iNgramDistance; n++)
        		 vNgram.add(rsWords.getString("label"+n));
        	 generateNgramStats(iLayerId, iAuxiliary, vNgram, sScopeLimiter);
         } else {
        	 generateWordStats(iLayerId, iAuxiliary, sRepresentation, sScopeLimiter);
         }
         
         // update the status occasionally
         iWord++;
         iPercentComplete = iWord * 100 / iWordCount;
         if ((iWord % 100) == 0)
            setStatus("Updated " + iWord + " of " + iWordCount
               + " distinct " + ((bNgrams)?" "+(iNgramDistance+2)+"-gram":"word") + ((iWordCount == 1) ? "" : "s") + "...");
      } // get next word
      if (!isCancelling()) {
         setStatus("Layer complete, " + iWordCount + " distinct "
            + ((bNgrams)?" "+(iNgramDistance+2)+"-gram":"word") + ((iWordCount == 1) ? "" : "s"));
      }
      // close the connection
      closeConnection();
   } // end of generateTranscript()

   /**
    * Generate layer data for a specified token (i.e. the given word 
    * is used in one or more tokens). 
    * @param iLayerId The layer to generate distributional statistic data for.
    * @param iAuxiliary Auxiliary number to use, or null if none specified.
    * @param lWordAnnotationId Persistent ID of token word for which to generate data.
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   public void generateWord(int iLayerId, Integer iAuxiliary, long lWordAnnotationId)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception {

      // fetch the layer configuration
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      int iSourceLayer = Integer.parseInt(settings.getProperty("LayerId"));
      char cSourceLayerScope = getLabbcat().getLayerScope(iLayerId);
      boolean bNgrams =
        (cSourceLayerScope == 'M' || cSourceLayerScope == 'M');
      // Layers of scope 'M' throw here whether or not WordPairs is set.
      if (bNgrams) {
         throw new OperationNotSupportedException("GenerateWord(), but layer is a spanning layer");
      }
      String sScope = settings.getProperty("Scope");

      boolean bMainSpeakerOnly = false;
      try {
         bMainSpeakerOnly = Boolean.parseBoolean(settings.getProperty("MainSpeakerOnly"));
      } catch (Exception x) {
         // could be a legacy config without these fields
      }
      
      boolean bLog = "true".equals(settings.getProperty("Log"));

      setStatus(
         "GenerateWord " + iLayerId + ", " + lWordAnnotationId + ":"
         + " Source: " + iSourceLayer + " Scope: " + sScope);

      // prepare statements
      String sSql = "SELECT DISTINCT tws.label, NULL AS scope"
         + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
         + (!bMainSpeakerOnly?"":
              " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
              + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
              + " AND ts.main_speaker = 1")
         + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109 AND tws.word_annotation_id = ?"
         + " ORDER BY scope, tws.label";
      if (sScope.equals("Corpus")) {
         sSql =
            "SELECT DISTINCT tws.label, COALESCE(corpus_name,'(none)') AS scope"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
            + " INNER JOIN transcript t ON tws.ag_id = t.ag_id"
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
              + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
              + " AND ts.main_speaker = 1")
            + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109 AND tws.word_annotation_id = ?"
            + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Speaker")) {
         sSql =
            "SELECT DISTINCT tws.label, COALESCE(speaker_number,'(none)') AS scope"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
            + " INNER JOIN "+getLabbcat().getLayerTableName(11)+" turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
            + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
            + (!bMainSpeakerOnly?"":" AND ts.main_speaker = 1")
            + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109 AND tws.word_annotation_id = ?"
            + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Series")) {
         sSql =
            "SELECT DISTINCT tws.label, COALESCE(f.name,'(none)') AS scope"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
            + " INNER JOIN transcript t ON tws.ag_id = t.ag_id"
            + " INNER JOIN transcript_family f ON t.family_id = f.family_id"
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
               + " AND ts.main_speaker = 1")
            + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109 AND tws.word_annotation_id = ?"
            + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Transcript")) {
         sSql =
            "SELECT DISTINCT tws.label, tws.ag_id AS scope"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
               + " AND ts.main_speaker = 1")
            + " WHERE tws.label IS NOT NULL AND tws.label <> '' AND LENGTH(tws.label) < 109 AND tws.word_annotation_id = ?"
            + " ORDER BY scope, tws.label";
      }

      // first work out how many to go through...
      PreparedStatement sqlDistinctWords = getConnection().prepareStatement(
         sSql.replaceAll("SELECT DISTINCT","SELECT COUNT(DISTINCT")
         .replaceAll(" NULL AS scope","'' AS scope")
         .replaceAll(" AS scope",") AS wordCount")
         .replaceAll("ORDER BY scope, tws.label","")
      );
      // In the count query above, " AS scope" itself becomes the closing parenthesis. "SELECT
      // DISTINCT tws.label, COALESCE(corpus_name,'(none)') AS scope FROM" becomes "SELECT
      // COUNT(DISTINCT tws.label, COALESCE(corpus_name,'(none)')) AS wordCount FROM". The NULL
      // replacement must run first so that the unscoped form still contains " AS scope". The
      // annotation ID is the only placeholder.
      sqlDistinctWords.setLong(1, lWordAnnotationId);
      ResultSet rsWords = sqlDistinctWords.executeQuery();
      rsWords.next();
      int iWordCount = rsWords.getInt("wordCount");

      // now go through them
      setStatus("Updating " + iWordCount + " distinct word"+((iWordCount == 1)?"":"s"));
      rsWords.close();
      sqlDistinctWords.close();
      
      // now get a list of the distinct words
      sqlDistinctWords = getConnection().prepareStatement(sSql);
      sqlDistinctWords.setLong(1, lWordAnnotationId);
      rsWords = sqlDistinctWords.executeQuery();
      // iterate through the words found...
      int iWord = 0;
      String sLastScope = "this will never match anything";
      long lTotal = -1;
      while (rsWords.next() && !isCancelling()) {
         String sRepresentation = rsWords.getString("label");
         String sScopeLimiter = rsWords.getString("scope");

         // Each row is one (label, scope) pair for the token's label, and the label is recounted
         // across that whole scope.
         generateWordStats(iLayerId, iAuxiliary, sRepresentation, sScopeLimiter);
         
         // update the status occasionally
         iWord++;
         iPercentComplete = iWord * 100 / iWordCount;
         if ((iWord % 100) == 0)
            setStatus("Updated " + iWord + " of " + iWordCount
               + " distinct word" + ((iWordCount == 1) ? "" : "s") + "...");
      } // get next word
      if (!isCancelling()) {
         setStatus("Layer complete, " + iWordCount + " distinct word"
            + ((iWordCount == 1) ? "" : "s"));
      }
      // close the connection
      closeConnection();
   }

   /**
    * Generate layer data for a specified word type. 
    * @param iLayerId The layer to generate distributional statistic data for.
    * @param iAuxiliary Auxiliary number to use, or null if none specified.
    * @param sWordOrthography The orthographic version of the word for which to generate statistics.
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   public void generateWord(int iLayerId, Integer iAuxiliary, String sWordOrthography)
      throws LayerNotConfiguredException, OperationNotSupportedException, Exception {
      // fetch the layer configuration
      Properties settings = loadSettings(iLayerId, iAuxiliary);
      int iSourceLayer = Integer.parseInt(settings.getProperty("LayerId"));
      char cSourceLayerScope = getLabbcat().getLayerScope(iLayerId);
      boolean bNgrams =
        (cSourceLayerScope == 'M' || cSourceLayerScope == 'M');
      if (bNgrams) {
         throw new OperationNotSupportedException("GenerateWord(), but layer is a spanning layer");
      }
      String sScope = settings.getProperty("Scope");

      boolean bMainSpeakerOnly = false;
      try {
         bMainSpeakerOnly = Boolean.parseBoolean(settings.getProperty("MainSpeakerOnly"));
      } catch (Exception x) {
         // could be a legacy config without these fields
      }
      
      boolean bLog = "true".equals(settings.getProperty("Log"));

      setStatus(
         "GenerateWord " + iLayerId + ", " + sWordOrthography + ":"
         + " Source: " + iSourceLayer + " Scope: " + sScope);

      setStatus(
         "Updating all instances of '" + sWordOrthography
         + "'...");

      // prepare statements
      String sSql = "SELECT DISTINCT tws.label, NULL AS scope"
         + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
         + (!bMainSpeakerOnly?"":
              " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
              + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
              + " AND ts.main_speaker = 1")
         + " WHERE tws.label = ?"
         + " ORDER BY scope, tws.label";
      if (sScope.equals("Corpus")) {
         sSql =
            "SELECT DISTINCT tws.label, COALESCE(corpus_name,'(none)') AS scope"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
            + " INNER JOIN transcript t ON tws.ag_id = t.ag_id"
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
               + " AND ts.main_speaker = 1")
            + " WHERE tws.label = ?"
            + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Speaker")) {
         sSql =
            "SELECT DISTINCT tws.label, COALESCE(speaker_number,'(none)') AS scope"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
            + " INNER JOIN "+getLabbcat().getLayerTableName(11)+" turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
            + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
            + (!bMainSpeakerOnly?"":" AND ts.main_speaker = 1")
            + " WHERE tws.label = ?"
            + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Series")) {
         sSql =
            "SELECT DISTINCT tws.label, COALESCE(f.name,'(none)') AS scope"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
            + " INNER JOIN transcript t ON tws.ag_id = t.ag_id"
            + " INNER JOIN transcript_family f ON t.family_id = f.family_id"
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
               + " AND ts.main_speaker = 1")
            + " WHERE tws.label = ?"
            + " ORDER BY scope, tws.label";
      } else if (sScope.equals("Transcript")) {
         sSql =
            "SELECT DISTINCT tws.label, tws.ag_id AS scope"
            + " FROM "+getLabbcat().getLayerTableName(iSourceLayer)+" tws"
            + (!bMainSpeakerOnly?"":
               " INNER JOIN " + getLabbcat().getLayerTableName(11) + " turn ON tws.turn_annotation_id = turn.annotation_id" // turn layer
               + " INNER JOIN transcript_speaker ts ON ts.speaker_number = turn.label AND ts.ag_id = turn.ag_id"
               + " AND ts.main_speaker = 1")
            + " WHERE tws.label = ?"
            + " ORDER BY scope, tws.label";
      }

      // first work out how many to go through...
      PreparedStatement sqlDistinctWords = getConnection().prepareStatement(
         sSql.replaceAll("SELECT DISTINCT","SELECT COUNT(DISTINCT")
         .replaceAll(" NULL AS scope","'' AS scope")
         .replaceAll(" AS scope",") AS wordCount")
         .replaceAll("ORDER BY scope, tws.label","")
      );
      // The count query is derived exactly as in the other generateWord. The label is the only
      // placeholder.
      sqlDistinctWords.setString(1, sWordOrthography);
      ResultSet rsWords = sqlDistinctWords.executeQuery();
      rsWords.next();
      int iWordCount = rsWords.getInt("wordCount");

      // now go through them
      setStatus("Updating " + iWordCount + " distinct word"+((iWordCount == 1)?"":"s"));
      rsWords.close();
      sqlDistinctWords.close();
      
      // now get a list of the distinct words
      sqlDistinctWords = getConnection().prepareStatement(sSql);
      sqlDistinctWords.setString(1, sWordOrthography);
      rsWords = sqlDistinctWords.executeQuery();
      // iterate through the words found...
      int iWord = 0;
      String sLastScope = "this will never match anything";
      long lTotal = -1;
      while (rsWords.next() && !isCancelling()) {
         String sRepresentation = rsWords.getString("label");
         String sScopeLimiter = rsWords.getString("scope");

         // Every token with this label is recounted and re-annotated within each scope where the
         // label occurs.
         generateWordStats(iLayerId, iAuxiliary, sRepresentation, sScopeLimiter);
         
         // update the status occasionally
         iWord++;
         iPercentComplete = iWord * 100 / iWordCount;
         if ((iWord % 100) == 0)
            setStatus("Updated " + iWord + " of " + iWordCount
               + " distinct word" + ((iWordCount == 1) ? "" : "s") + "...");
      } // get next word
      if (!isCancelling()) {
         setStatus("Layer complete, " + iWordCount + " distinct word"
            + ((iWordCount == 1) ? "" : "s"));
      }
      // close the connection
      closeConnection();
   }

   /**
    * Lists other source layers this layer depends upon.
    * @param iLayerId The ID of the layer to list dependencies for.
    * @param iAuxiliary Auxiliary number to use, or null if none specified.
    * @return A set of layer IDs.
    */
   public Set<Integer> layerDependencies(
      int iLayerId, Integer iAuxiliary) {
      
      TreeSet<Integer> layers = new TreeSet<Integer>();
      try {
         Properties settings = loadSettings(iLayerId, iAuxiliary);
         // A missing LayerId makes the Integer constructor throw, and the empty set is returned.
         layers.add(new Integer(settings.getProperty("LayerId"))); // source layer
      } catch (Throwable t) {
         // we may be finding dependencies for a layer whose settings have not
         // been configured yet
      }
      return layers;
   }
   
   /**
    * Parameters for the applet used to configure the layer. 
    * These correspond to class properties.
    * @param iLayerId The ID of the layer to configure.
    * @param iAuxiliary Auxiliary number to use, or null if none specified.
    * @return Mappings from parameter name to parameter value.
    */
   public Properties configurationAppletParameters(
      int iLayerId, Integer iAuxiliary) {
      Properties parameters = new Properties();
      String sLayerIds = "";
      String sLayerNames = "";
      String sCorpusIds = "";
      String sCorpusNames = "";
      String sTranscriptTypeIds = "";
      String sTranscriptTypes = "";
      String sTranscriptCorpusIds = "";
      String sTranscriptCorpusNames = "";
      boolean bSpanningLayer = false;

      try {
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT scope FROM layer WHERE layer_id = ?");
         sql.setInt(1, iLayerId);
         ResultSet rs = sql.executeQuery();
         rs.next();
         String sScope = rs.getString("scope");
         // If the layer row is missing, rs.getString fails after next() returns false. All lists
         // then stay empty and SpanningLayer is false.
         bSpanningLayer = sScope.equals("M")|| sScope.equals("F");
         rs.close();
         sql.close();

         // get a list of source layers:
         sql = getConnection().prepareStatement(
            "SELECT * FROM layer WHERE COALESCE(layer_manager_id,'') <> ? ORDER BY short_description"); // anything but frequency layers
         // COALESCE lets layers with no manager pass the <> test, which a NULL would fail.
         sql.setString(1, "Frequency");
         rs = sql.executeQuery();
         while(rs.next()) {
            if (sLayerIds.length() > 0) {
               sLayerIds += ",";
               sLayerNames += ",";
            }
            sLayerIds += rs.getString("layer_id");
            // Commas inside names become spaces, so each name list splits into exactly as many
            // items as its ID list.
            sLayerNames += rs.getString("short_description").replaceAll(",", " ");
         } // next layer
         rs.close();
         sql.close();
         
         // get a list of transcript types
         sql = getConnection().prepareStatement(
            "SELECT * FROM transcript_type ORDER BY transcript_type");
         rs = sql.executeQuery();
         while(rs.next()) {
            if (sTranscriptTypeIds.length() > 0) {
               sTranscriptTypeIds += ",";
               sTranscriptTypes += ",";
            }
            sTranscriptTypeIds += rs.getString("type_id");
            sTranscriptTypes += rs.getString("transcript_type").replaceAll(",", " ");
         } // next type
         rs.close();
         sql.close();
         
         // get a list of corpora
         sql = getConnection().prepareStatement(
            "SELECT * FROM corpus ORDER BY corpus_name");
         rs = sql.executeQuery();
         while(rs.next()) {
            if (sCorpusIds.length() > 0) {
               sCorpusIds += ",";
               sCorpusNames += ",";
            }

            sCorpusIds += rs.getString("corpus_id");
            sCorpusNames += rs.getString("corpus_name").replaceAll(",", " ");
         } // next corpus
         rs.close();
         sql.close();
      } catch (Exception x) {
         // ignore
      }
      // After a failure part way through, the lists read so far are returned and the rest stay
      // empty.
      parameters.setProperty("LayerIds", sLayerIds);
      parameters.setProperty("LayerNames", sLayerNames);
      parameters.setProperty("TranscriptTypeIds", sTranscriptTypeIds);
      parameters.setProperty("TranscriptTypes", sTranscriptTypes);
      parameters.setProperty("SpanningLayer", new Boolean(bSpanningLayer).toString());
      parameters.setProperty("CorpusIds", sCorpusIds);
      parameters.setProperty("CorpusNames", sCorpusNames);
      return parameters;
   }
} // end of class FrequencyLayerDataGenerator
