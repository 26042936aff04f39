package nz.ac.zenrazo.ling.cmu.dict;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.Switch;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/**
 * Installs the CMU Pronouncing Dictionary: loads a dictionary file that the user names
 * (<code>WORD  P R AH0 N</code> lines, <code>WORD(2)</code> for alternatives, <code>;;;</code>
 * comments) into the table {@link #TABLE}, with each pronunciation in ARPAbet
 * (<code>pron_orig</code>) and in DISC (<code>pron_disc</code>).
 */
public class CmuDictInstaller extends LayerManagerInstaller
{
   /** The dictionary's table. */
   public static final String TABLE = "cmudict";

   /** DISC symbols for ARPAbet phonemes; stress is not kept. */
   static final Map<String,String> ARPABET_TO_DISC = new HashMap<String,String>();
   static
   {
      // Pairs of ARPAbet phoneme without stress, then its DISC symbol.
      String[] aMap = {
         "AA", "#", "AE", "{", "AH", "V", "AO", "$", "AW", "6", "AY", "2", "EH", "E", "ER", "3",
         "EY", "1", "IH", "I", "IY", "i", "OW", "5", "OY", "4", "UH", "U", "UW", "u",
         "B", "b", "CH", "J", "D", "d", "DH", "D", "F", "f", "G", "g", "HH", "h", "JH", "_",
         "K", "k", "L", "l", "M", "m", "N", "n", "NG", "N", "P", "p", "R", "r", "S", "s",
         "SH", "S", "T", "t", "TH", "T", "V", "v", "W", "w", "Y", "j", "Z", "z", "ZH", "Z" };
      // Even indexes are keys and odd ones their symbols, so the array must have an even length.
      for (int i = 0; i < aMap.length; i += 2) ARPABET_TO_DISC.put(aMap[i], aMap[i + 1]);
   }

   private File fFile;

   /**
    * Constructor
    * @param labbcat The store.
    */
   public CmuDictInstaller(Labbcat labbcat)
   {
      super(labbcat, CmuDictManager.ID, true);
   } // end of constructor

   /**
    * The CMU Pronouncing Dictionary file.
    * @param fFile The file.
    */
   @Switch(value = "The CMU Pronouncing Dictionary file, e.g. cmudict-0.7b", compulsory = true, label = "Dictionary file")
   public void setFile(File fFile) { this.fFile = fFile; }

   /**
    * Converts an ARPAbet pronunciation to DISC: unstressed AH and ER are schwa.
    * @param sArpabet e.g. "R AH1 N IH0 NG".
    * @return e.g. "rVnIN".
    * @throws IllegalArgumentException For a phoneme that is not ARPAbet.
    */
   public static String arpabetToDisc(String sArpabet)
   {
      StringBuilder disc = new StringBuilder();
      // Trimming and splitting on runs of whitespace avoids empty phonemes. An empty pronunciation
      // still gives one "" and throws.
      for (String sPhoneme : sArpabet.trim().split("\\s+"))
      {
         // Only one trailing stress digit is removed, e.g. "AH1" becomes "AH".
         String sBase = sPhoneme.replaceAll("[0-9]$", "");
         // Only stress 0 gives '@'. "AH1" and "ER1" take their symbols from the table.
         if ((sBase.equals("AH") || sBase.equals("ER")) && sPhoneme.endsWith("0"))
         {
            disc.append('@');
         }
         else if (ARPABET_TO_DISC.containsKey(sBase))
         {
            disc.append(ARPABET_TO_DISC.get(sBase));
         }
         else
         {
            throw new IllegalArgumentException("Not an ARPAbet phoneme: " + sPhoneme);
         }
      }
      return disc.toString();
   } // end of arpabetToDisc()

   /**
    * Creates the dictionary table, and loads the file into it.
    */
   protected void install() throws Exception
   {
      // Checked before the table is dropped, so no file leaves the installed dictionary as it was.
      if (fFile == null) throw new Exception("No dictionary file given");
      // opened before the installed dictionary is dropped, so a wrong name leaves it as it was
      BufferedReader reader = new BufferedReader(
         new InputStreamReader(new FileInputStream(fFile), StandardCharsets.ISO_8859_1));
      setStatus("Creating " + TABLE);
      Statement sql = getConnection().createStatement();
      // The old table is dropped first, so installing again replaces its contents. The _bin
      // collation makes word and pron_disc compare byte by byte, so case and accents count.
      sql.executeUpdate("DROP TABLE IF EXISTS " + TABLE);
      sql.executeUpdate("CREATE TABLE " + TABLE + " ("
                        + " word VARCHAR(100) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL,"
                        + " variant INT NOT NULL DEFAULT 1,"
                        + " pron_orig VARCHAR(200) NOT NULL,"
                        + " pron_disc VARCHAR(100) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL,"
                        + " PRIMARY KEY (word, variant))");
      sql.close();
      PreparedStatement insert = getConnection().prepareStatement(
         "INSERT INTO " + TABLE + " (word, variant, pron_orig, pron_disc) VALUES (?,?,?,?)");
      // At least 1, so an empty file can't divide by zero.
      long lSize = Math.max(1, fFile.length());
      long lRead = 0;
      int iWords = 0;
      try
      {
         for (String sLine = reader.readLine(); sLine != null && !isCancelling(); sLine = reader.readLine())
         {
            // One char is one byte in ISO-8859-1, plus one for the newline. The scale is 99, so
            // e.g. 500 of 1000 bytes gives 49 and reading never reports 100.
            lRead += sLine.length() + 1;
            iPercentComplete = (int)(lRead * 99 / lSize);
            // Comments are recognised only at the start of a line.
            if (sLine.startsWith(";;;") || sLine.trim().length() == 0) continue;
            // Limit 2 keeps the pronunciation whole, e.g. "ABOUT(2)  AH0 B AW1 T" splits into
            // "ABOUT(2)" and "AH0 B AW1 T". A line with a word but no pronunciation throws.
            String[] aParts = sLine.trim().split("\\s+", 2);
            String sWord = aParts[0];
            int iVariant = 1;
            // e.g. "ABOUT(2)" gives variant 2 and word "ABOUT". ".+" needs a word before the
            // brackets.
            if (sWord.matches(".+\\([0-9]+\\)"))
            { // an alternative, e.g. WORD(2)
               iVariant = Integer.parseInt(sWord.substring(sWord.lastIndexOf('(') + 1, sWord.length() - 1));
               sWord = sWord.substring(0, sWord.lastIndexOf('('));
            }
            // Words are stored lower-case, so two entries that differ only in case and share a
            // variant break the (word, variant) key and the insert fails.
            insert.setString(1, sWord.toLowerCase());
            insert.setInt(2, iVariant);
            insert.setString(3, aParts[1]);
            // An unknown phoneme throws and ends the install; rows already inserted stay.
            insert.setString(4, arpabetToDisc(aParts[1]));
            insert.executeUpdate();
            iWords++;
         } // next line
      }
      finally
      {
         // Closed even when a line fails part way.
         reader.close();
         insert.close();
      }
      // Reported after a cancel as well, so the count shows where loading stopped.
      setStatus("Loaded " + iWords + " pronunciations");
   } // end of install()

   /**
    * Drops the dictionary table.
    */
   public void uninstall() throws Exception
   {
      Statement sql = getConnection().createStatement();
      // IF EXISTS lets uninstall run when nothing was installed.
      sql.executeUpdate("DROP TABLE IF EXISTS " + TABLE);
      sql.close();
      closeConnection();
   } // end of uninstall()
} // end of class CmuDictInstaller
