package nz.ac.zenrazo.ling.cmu.dict;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDictionary;

/**
 * The CMU Pronouncing Dictionary, as CmuDictInstaller loads it: a word's pronunciations in one
 * field, <code>pron_disc</code> (DISC) or <code>pron_orig</code> (ARPAbet). Read-only.
 */
public class CmuDictionary extends LayerDictionary
{
   private String sField;

   /**
    * Constructor
    * @param labbcat The store.
    * @param sField The field of the pronunciations: "pron_disc" (the default, for null) or "pron_orig".
    * @throws IllegalArgumentException For another field.
    */
   public CmuDictionary(Labbcat labbcat, String sField)
   {
      super(labbcat);
      // A null field means pron_disc. Only the two known column names get past this check, because
      // the field is pasted into the SQL as a column name.
      this.sField = sField == null ? "pron_disc" : sField;
      if (!this.sField.equals("pron_disc") && !this.sField.equals("pron_orig"))
      {
         throw new IllegalArgumentException("No such field: " + sField);
      }
   } // end of constructor

   /**
    * The word's pronunciations, one for each alternative, ignoring case.
    * @param sWord The word.
    * @return The pronunciations, or null when there are none.
    */
   public Vector<String> lookupAllEntries(String sWord) throws Exception
   {
      PreparedStatement sql = getConnection().prepareStatement(
         "SELECT " + sField + " FROM " + CmuDictInstaller.TABLE + " WHERE word = ? ORDER BY variant");
      // Lower-cased so that "Cat" and "cat" are looked up alike. A null word throws here.
      sql.setString(1, sWord.toLowerCase());
      ResultSet rs = sql.executeQuery();
      Vector<String> vEntries = new Vector<String>();
      while (rs.next()) vEntries.add(rs.getString(1));
      rs.close();
      sql.close();
      // No rows gives null rather than an empty vector, so callers must test for null.
      return vEntries.size() == 0 ? null : vEntries;
   } // end of lookupAllEntries()
} // end of class CmuDictionary
