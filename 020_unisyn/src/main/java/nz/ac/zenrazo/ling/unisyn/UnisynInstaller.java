/*
 * Creates and removes the database tables that list lexicons and map each lexicon's phonemes to
 * CELEX DISC symbols. install creates unisyn_lexicon and unisyn_phoneme_map only when a probe
 * query on each fails. It then visits every registered lexicon that has no mapping rows, uses
 * isSampa to choose between the Unisyn and SAMPA defaults, and inserts them. uninstall reads the
 * lexicon list to drop each per-lexicon table, whose name is built from its lexicon_id, and then
 * drops the list and map tables. Progress goes to the caller through iPercentComplete and
 * setStatus.
 */
package nz.ac.zenrazo.ling.unisyn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Labbcat installer.
 */
public class UnisynInstaller extends LayerManagerInstaller {
   public UnisynInstaller(Labbcat store) {
      super(store, "unisyn", true);
   } // end of constructor

   /**
    * Runs in three checkpointed phases, with progress at 10, 30, 50 and finally 100. It can be run
    * again, because tables are only created when missing and defaults are only added to lexicons
    * with zero mapping rows, so existing mappings are left as they are. If an exception escapes,
    * iPercentComplete keeps its last checkpoint and never reaches 100.
    */
   protected void install() throws Exception {
      iPercentComplete = 10;
      
      // unisyn_lexicon table records information about the available lexicon tables.  
      // The lexicon tables themselves are named:
      //  unisyn_lexicon_1  (for lexicon_id=1)
      //  unisyn_lexicon_2  (for lexicon_id=2)
      //  ... etc
      // unisyn_phoneme_map records how each lexicon's phonemes map to CELEX DISC encoding
 
      try {
         setStatus("Checking for existing lexicon table...");
   
         // check if there's an existing lexicon table
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT COUNT(*) AS theCount FROM unisyn_lexicon");
         // Existence probe: the COUNT query succeeds whenever the table exists, even if it is
         // empty. Any SQLException, whatever its cause, is read as the table being absent and
         // leads to the CREATE below.
         try {
            ResultSet rsCheck = sql.executeQuery();
            rsCheck.close();
         } catch (SQLException exception) {
            // The probe statement is closed here because sql is about to be reassigned and the
            // reference to it would otherwise be lost.
            sql.close();
   
            setStatus("Creating lexicons table");
   
            // lexicon_id is auto-incremented, and its value also names the lexicon's own table (id
            // 3 gives unisyn_lexicon_3), which isSampa and uninstall both rely on.
            sql = getConnection().prepareStatement(
               "CREATE TABLE unisyn_lexicon ( lexicon_id INTEGER UNSIGNED NOT NULL AUTO_INCREMENT COMMENT 'ID which is appended to unisyn to compute the lexicon table name', name varchar(50) CHARACTER SET utf8 COLLATE utf8_general_ci NULL COMMENT 'Identifying name for the lexicon', PRIMARY KEY (lexicon_id)) ENGINE=MyISAM;");
            sql.executeUpdate();
         } // end try creating tables
   
         // Closes whatever sql now holds: the probe statement if the table already existed, or the
         // CREATE statement if it was just made.
         sql.close();
         iPercentComplete = 30;
   
         // check if there's an existing map table
         setStatus("Checking for existing mapping table...");
         sql = getConnection().prepareStatement(
            "SELECT COUNT(*) AS theCount FROM unisyn_phoneme_map");
         try {
            ResultSet rsCheck = sql.executeQuery();
            rsCheck.close();
         } catch (SQLException exception) {
            sql.close();
   
            setStatus("Creating mapping table");
   
            // The primary key (lexicon_id, phoneme_orig) allows one row per original phoneme in
            // each lexicon, while phoneme_disc may repeat. utf8_bin makes keys case-sensitive,
            // which the SAMPA defaults need so that "O:" and "o:", or "OI" and "oI", can be stored
            // side by side.
            sql = getConnection().prepareStatement(
               "CREATE TABLE unisyn_phoneme_map ( lexicon_id INTEGER UNSIGNED NOT NULL COMMENT 'ID of the lexicon', phoneme_orig varchar(10) CHARACTER SET utf8 COLLATE utf8_bin NOT NULL DEFAULT '' COMMENT 'The phoneme as represented in the original file', phoneme_disc varchar(10) CHARACTER SET utf8 COLLATE utf8_bin NULL COMMENT 'The phoneme as represented in CELEX DISC encoding', note varchar(100) CHARACTER SET utf8 COLLATE utf8_general_ci NULL COMMENT 'Notes', PRIMARY KEY (lexicon_id,phoneme_orig)) ENGINE=MyISAM;");
            sql.executeUpdate();
         } // end try creating tables
         
         sql.close();
         iPercentComplete = 50;
   
         // check if there's any existing mappings
         setStatus("Checking for mappings for existing lexicons...");
         // Three statements are prepared once and reused across every lexicon in the loop, with
         // only their parameters rebound.
         sql = getConnection().prepareStatement("SELECT * FROM unisyn_lexicon");
         PreparedStatement sqlPhonemeCount = getConnection().prepareStatement("SELECT COUNT(*) FROM unisyn_phoneme_map WHERE lexicon_id = ?");         
         PreparedStatement sqlMap = getConnection().prepareStatement("INSERT INTO unisyn_phoneme_map (lexicon_id, phoneme_orig, phoneme_disc, note) VALUES (?,?,?,?)");
         
         ResultSet rsLexicon = sql.executeQuery();
         while (rsLexicon.next()) {
        	 String sName = rsLexicon.getString("name");
        	 int iId = rsLexicon.getInt("lexicon_id");
        	 setStatus("Checking for mappings for lexicon: "+sName);
        	 // The count query is rebound per lexicon, and its result set is closed at the end of
        	 // each pass.
        	 sqlPhonemeCount.setInt(1, iId);
        	 ResultSet rsPhonemeCount = sqlPhonemeCount.executeQuery();
        	 // COUNT(*) always returns exactly one row, so next() is called without checking its
        	 // result.
        	 rsPhonemeCount.next();
        	 // Defaults are only installed when a lexicon has no mapping rows at all. A lexicon
        	 // with even one existing row is skipped completely, so partial or hand-edited
        	 // mappings are never overwritten or extended.
        	 if (rsPhonemeCount.getInt(1) == 0) {
        		 // no mappings are defined for this lexicon
        		 sqlMap.setInt(1, iId);

        		 // isSampa reads the lexicon's own table, so if unisyn_lexicon_<id> does not
        		 // exist, its SQLException propagates out of install.
        		 boolean bSampa = isSampa(getConnection(), iId);
        		 setStatus("Installing default "+(bSampa?"SAMPA":"Unisyn")+" mappings for lexicon: "+sName);
        		 if (!bSampa) {
            		 // load the default Unisyn >> Celex mappings
					 sqlMap.setString(2, "*"); sqlMap.setString(3, "'"); sqlMap.setString(4, "primary stress"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "~"); sqlMap.setString(3, "\""); sqlMap.setString(4, "secondary stress"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "-"); sqlMap.setString(3, ","); sqlMap.setString(4, "tertiary stress"); sqlMap.executeUpdate();
					 // Suprasegmental marks are mapped as well as segments, so stress and
					 // syllable-boundary symbols are converted to their DISC equivalents along
					 // with the phonemes.
					 sqlMap.setString(2, "."); sqlMap.setString(3, "-"); sqlMap.setString(4, "syllable boundary"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "e"); sqlMap.setString(3, "E"); sqlMap.setString(4, "DRESS"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "a"); sqlMap.setString(3, "{"); sqlMap.setString(4, "TRAP"); sqlMap.executeUpdate();
					 // Symbols are matched as whole strings, so "ou", "oul", "ouw" and "our" are
					 // separate keys even though they share a prefix, and each needs its own row.
					 sqlMap.setString(2, "ou"); sqlMap.setString(3, "5"); sqlMap.setString(4, "GOAT - but a monophthong for edi"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "o"); sqlMap.setString(3, "Q"); sqlMap.setString(4, "LOT"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ah"); sqlMap.setString(3, "#"); sqlMap.setString(4, "BATH"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "oo"); sqlMap.setString(3, "$"); sqlMap.setString(4, "THOUGHT (but a diphthong in some en-US)"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ii"); sqlMap.setString(3, "i"); sqlMap.setString(4, "FLEECE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "i"); sqlMap.setString(3, "I"); sqlMap.setString(4, "KIT"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "@"); sqlMap.setString(3, "@"); sqlMap.setString(4, "schwa"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "uh"); sqlMap.setString(3, "V"); sqlMap.setString(4, "STRUT"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "u"); sqlMap.setString(3, "U"); sqlMap.setString(4, "FOOT"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "uu"); sqlMap.setString(3, "u"); sqlMap.setString(4, "GOOSE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ei"); sqlMap.setString(3, "1"); sqlMap.setString(4, "FACE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ai"); sqlMap.setString(3, "2"); sqlMap.setString(4, "PRICE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "oi"); sqlMap.setString(3, "4"); sqlMap.setString(4, "CHOICE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ow"); sqlMap.setString(3, "6"); sqlMap.setString(4, "MOUTH"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "i@"); sqlMap.setString(3, "7"); sqlMap.setString(4, "NEAR"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "@@r"); sqlMap.setString(3, "3"); sqlMap.setString(4, "NURSE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "eir"); sqlMap.setString(3, "8"); sqlMap.setString(4, "SQUARING (actually a monophthong in many)"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ur"); sqlMap.setString(3, "9"); sqlMap.setString(4, "JURY"); sqlMap.executeUpdate();
					 // Several originals may share one DISC symbol. "o", "ar", "aa", "oou" and
					 // "au" all become "Q", which the key on phoneme_orig alone permits.
					 sqlMap.setString(2, "ar"); sqlMap.setString(3, "Q"); sqlMap.setString(4, "start -> PALM -> LOT (US) (but BATH (RP))"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "aa"); sqlMap.setString(3, "Q"); sqlMap.setString(4, "PALM -> LOT (US)  (but BATH (RP))"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "oa"); sqlMap.setString(3, "{"); sqlMap.setString(4, "BANANA -> TRAP (US) (but BATH (RP))"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ao"); sqlMap.setString(3, "#"); sqlMap.setString(4, "MAZDA -> BATH (but TRAP (NZ))"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "our"); sqlMap.setString(3, "$"); sqlMap.setString(4, "FORCE -> THOUGHT"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "eh"); sqlMap.setString(3, "{"); sqlMap.setString(4, "ann use TRAP"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "oul"); sqlMap.setString(3, "5"); sqlMap.setString(4, "goal - post vocalic GOAT"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ouw"); sqlMap.setString(3, "5"); sqlMap.setString(4, "KNOW -> GOAT (except for Abergave)"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "oou"); sqlMap.setString(3, "Q"); sqlMap.setString(4, "adios -> LOT"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "au"); sqlMap.setString(3, "Q"); sqlMap.setString(4, "CLOTH -> LOT (but a diphthong in some en-US)"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "or"); sqlMap.setString(3, "$"); sqlMap.setString(4, "r-coloured THOUGHT"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "iy"); sqlMap.setString(3, "i"); sqlMap.setString(4, "HAPPY - I for some varieties"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ie"); sqlMap.setString(3, "i"); sqlMap.setString(4, "HARRIET - Leeds only"); sqlMap.executeUpdate();
					 // A trailing ";" gives a distinct key: "ii", "ii;" and "i" are three rows,
					 // with "ii" and "ii;" both mapping to "i" and "i" mapping to "I".
					 sqlMap.setString(2, "ii;"); sqlMap.setString(3, "i"); sqlMap.setString(4, "AGREED -> FLEECE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "@r"); sqlMap.setString(3, "@"); sqlMap.setString(4, "r-coloured schwa"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "iu"); sqlMap.setString(3, "u"); sqlMap.setString(4, "BLEW -> GOOSE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "uu;"); sqlMap.setString(3, "u"); sqlMap.setString(4, "brewed -> GOOSE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "uw"); sqlMap.setString(3, "u"); sqlMap.setString(4, "louise -> GOOSE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "uul"); sqlMap.setString(3, "u"); sqlMap.setString(4, "goul - post-vocalic GOOSE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ee"); sqlMap.setString(3, "1"); sqlMap.setString(4, "WASTE -> FACE (except for abercrave)"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ae"); sqlMap.setString(3, "2"); sqlMap.setString(4, "TIED -> PRICE (except Edi and Aberdeen)"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "aer"); sqlMap.setString(3, "2"); sqlMap.setString(4, "FIRE - r-coloured PRICE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "aai"); sqlMap.setString(3, "2"); sqlMap.setString(4, "TIME -> PRICE (except S. Carolina)"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "oir"); sqlMap.setString(3, "2"); sqlMap.setString(4, "COIR - r-coloured PRICE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "owr"); sqlMap.setString(3, "6"); sqlMap.setString(4, "HOUR - r-coloured MOUTH"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "oow"); sqlMap.setString(3, "6"); sqlMap.setString(4, "HOUR -> MOUTH (exception S. Carolina)"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ir"); sqlMap.setString(3, "i"); sqlMap.setString(4, "NEARING - r-coloured NEAR -> FLEECE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ir;"); sqlMap.setString(3, "i"); sqlMap.setString(4, "near - scots-long NEAR -> FLEECE"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "iir"); sqlMap.setString(3, "7"); sqlMap.setString(4, "beard -> NEAR (except en-AU)"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "er"); sqlMap.setString(3, "E"); sqlMap.setString(4, "r-coloured DRESS in scots en"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ur;"); sqlMap.setString(3, "9"); sqlMap.setString(4, "CURE - scots-long JURY"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "iur"); sqlMap.setString(3, "9"); sqlMap.setString(4, "curious - JURY exception in Cardiff & Abercrave"); sqlMap.executeUpdate();
					 // The consonant rows from here on map digraphs to single DISC characters,
					 // such as "ch" to "J" and "sh" to "S", and their notes are either empty or an
					 // example word.
					 sqlMap.setString(2, "y"); sqlMap.setString(3, "j"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ch"); sqlMap.setString(3, "J"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "jh"); sqlMap.setString(3, "_"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "sh"); sqlMap.setString(3, "S"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "zh"); sqlMap.setString(3, "Z"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "th"); sqlMap.setString(3, "T"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "dh"); sqlMap.setString(3, "D"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "t^"); sqlMap.setString(3, "L"); sqlMap.setString(4, "butter/merry flap"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "m!"); sqlMap.setString(3, "F"); sqlMap.setString(4, "chasm"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "n!"); sqlMap.setString(3, "H"); sqlMap.setString(4, "mission"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ng"); sqlMap.setString(3, "N"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "l!"); sqlMap.setString(3, "P"); sqlMap.setString(4, "cattle"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "ll"); sqlMap.setString(3, "l"); sqlMap.setString(4, "llandudno (for Cardiff and Abercrave, this is different)"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "lw"); sqlMap.setString(3, "l"); sqlMap.setString(4, "feel - dark l"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "hw"); sqlMap.setString(3, "w"); sqlMap.setString(4, "which"); sqlMap.executeUpdate();
        		 } else {
            		 // load the default SAMPA >> Celex mappings
					 sqlMap.setString(2, "i:"); sqlMap.setString(3, "i"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "A:"); sqlMap.setString(3, "#"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "O:"); sqlMap.setString(3, "$"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "u:"); sqlMap.setString(3, "u"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "3:"); sqlMap.setString(3, "3"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "eI"); sqlMap.setString(3, "1"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "aI"); sqlMap.setString(3, "2"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "OI"); sqlMap.setString(3, "4"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "@U"); sqlMap.setString(3, "5"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "aU"); sqlMap.setString(3, "6"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "I@"); sqlMap.setString(3, "7"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "E@"); sqlMap.setString(3, "8"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "U@"); sqlMap.setString(3, "9"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "{~"); sqlMap.setString(3, "c"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "A~:"); sqlMap.setString(3, "q"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "{~:"); sqlMap.setString(3, "0"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "O~:"); sqlMap.setString(3, "~"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "}:"); sqlMap.setString(3, "}"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 // The regional variants named in the notes map to the same DISC symbol as the
					 // general form. For example, "eI" and "{I" both give "1", and "@U", "oU",
					 // "@}" and "VU" all give "5".
					 sqlMap.setString(2, "{I"); sqlMap.setString(3, "1"); sqlMap.setString(4, "en-AU"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "Ae"); sqlMap.setString(3, "2"); sqlMap.setString(4, "en-AU"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "AI"); sqlMap.setString(3, "2"); sqlMap.setString(4, "en-NZ"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "oI"); sqlMap.setString(3, "4"); sqlMap.setString(4, "en-AU"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "oU"); sqlMap.setString(3, "5"); sqlMap.setString(4, "en-US"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "@}"); sqlMap.setString(3, "5"); sqlMap.setString(4, "en-AU"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "VU"); sqlMap.setString(3, "5"); sqlMap.setString(4, "en-NZ"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "{O"); sqlMap.setString(3, "6"); sqlMap.setString(4, "en-AU"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "{U"); sqlMap.setString(3, "6"); sqlMap.setString(4, "en-NZ"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "e:"); sqlMap.setString(3, "8"); sqlMap.setString(4, "en-AU"); sqlMap.executeUpdate();
					 sqlMap.setString(2, "a:"); sqlMap.setString(3, "#"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "o:"); sqlMap.setString(3, "$"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "tS"); sqlMap.setString(3, "J"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "dZ"); sqlMap.setString(3, "_"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "r*"); sqlMap.setString(3, "R"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 // In the Java literal "r\\", the doubled backslash is an escape, so the
					 // stored key is the two characters r and backslash.
					 sqlMap.setString(2, "r\\"); sqlMap.setString(3, "r"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "5"); sqlMap.setString(3, "l"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "N="); sqlMap.setString(3, "C"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "m="); sqlMap.setString(3, "F"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "n="); sqlMap.setString(3, "H"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
					 sqlMap.setString(2, "l="); sqlMap.setString(3, "P"); sqlMap.setString(4, ""); sqlMap.executeUpdate();
        		 }
        	 }
        	 // Only the per-lexicon result set is closed here, because the prepared count
        	 // statement is still needed for the next lexicon.
        	 rsPhonemeCount.close();
         }
         // These closes run only when install succeeds. On an exception, control goes straight to
         // the finally block.
         rsLexicon.close();
         sql.close();
         sqlPhonemeCount.close();
         sqlMap.close();
      } finally {
         // The finally block runs whether install succeeds or fails, so the connection is closed
         // even when a CREATE or an insert throws.
         closeConnection();
      }

      // 100 is set only after the try block completes without an exception.
      iPercentComplete = 100;
   } // end of install()
   
   /**
    * Drops every per-lexicon table first, then the list table, then the map table. The list must
    * still exist while the loop runs, because it is the only source of the lexicon ids. There is
    * no try/finally, so the first failing DROP stops the rest and leaves the later tables in
    * place.
    */
   public void uninstall() throws Exception {

      // delete any lexicon tables
      PreparedStatement sql = getConnection().prepareStatement("SELECT lexicon_id, name FROM unisyn_lexicon ORDER BY name");
      ResultSet rs = sql.executeQuery();  
      while (rs.next()) {
    	  String sName = rs.getString("name");
    	  // The table name is derived from lexicon_id in the same way as in isSampa, so id 7 gives
    	  // unisyn_lexicon_7.
    	  String sLexiconTable = "unisyn_lexicon_"+rs.getInt("lexicon_id");
    	  // delete the table
          PreparedStatement deleteLexicon = getConnection().prepareStatement("DROP TABLE "+sLexiconTable);
          deleteLexicon.executeUpdate();
          deleteLexicon.close();
          setStatus("Deleted lexicon: "+sName);
      } // next table

      // delete the lexicon list table
      PreparedStatement deleteLexicon = getConnection().prepareStatement(
        "DROP TABLE unisyn_lexicon");
      // The list table is dropped only after the loop, since the loop is still reading rows from
      // it until then.
      deleteLexicon.executeUpdate();
      deleteLexicon.close();
      setStatus("Deleted lexicons table");

      // delete the map table
      PreparedStatement deleteMap = getConnection().prepareStatement(
        "DROP TABLE unisyn_phoneme_map");
      // The map table is dropped last and all at once, which removes the mappings for every
      // lexicon, including any added by hand.
      deleteMap.executeUpdate();
      deleteMap.close();
      setStatus("Deleted mapping table");
   } // end of uninstall()

   /**
    * Whether a lexicon is SAMPA rather than Unisyn.
    * @param connection The store's connection.
    * @param iId The lexicon's ID.
    * @return true when none of its pronunciations has the Unisyn stress mark "*".
    * @throws SQLException On a database error.
    */
   static boolean isSampa(Connection connection, int iId) throws SQLException {
		 // determine whether this is a SAMPA lexicon or not based on whether there's an asterisk anywhere in the phoneme column
		 String sLexiconTable = "unisyn_lexicon_"+iId;
		 // The table name is concatenated from an int, so it contains only "unisyn_lexicon_" and
		 // digits. LIKE '%*%' matches a "*" anywhere in pron_orig, and rows whose pron_orig is
		 // NULL are not counted.
		 PreparedStatement sqlUnisynOrSampa = connection.prepareStatement("SELECT COUNT(*) FROM "+sLexiconTable+" WHERE pron_orig LIKE '%*%'");
		 ResultSet rsUnisynOrSampa = sqlUnisynOrSampa.executeQuery();
		 // COUNT(*) yields exactly one row, so the unchecked next() always lands on it. For
		 // example, a single matching row gives a count of 1, so bSampa is false.
		 rsUnisynOrSampa.next();
		 // A lexicon counts as Unisyn if any pronunciation contains "*", the Unisyn
		 // primary-stress mark mapped in install, and as SAMPA if none does. An empty lexicon
		 // table therefore gets the SAMPA defaults.
		 boolean bSampa = rsUnisynOrSampa.getInt(1) == 0;
		 // The result set and statement are closed before returning, but only on this normal path.
		 // The caller's connection is left open for its own use.
		 rsUnisynOrSampa.close();
		 sqlUnisynOrSampa.close();
		 return bSampa;
   }
} // end of class UnisynInstaller
