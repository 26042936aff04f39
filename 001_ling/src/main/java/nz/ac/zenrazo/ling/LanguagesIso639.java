package nz.ac.zenrazo.ling;

import java.util.Collection;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The ISO 639-1 languages: their two-letter codes and English names, as the JDK knows them.
 */
public class LanguagesIso639
{
   /**
    * Languages are keyed by English name; the TreeMap gives getNames its alphabetical order.
    */
   private TreeMap<String,String> mCodesByName = new TreeMap<String,String>();

   /**
    * Constructor
    */
   public LanguagesIso639()
   {
      for (String sCode : Locale.getISOLanguages())
      {
         // the JDK lists old codes too ("ji" and "yi"); a Locale gives today's one for either
         mCodesByName.put(new Locale(sCode).getDisplayLanguage(Locale.ENGLISH), new Locale(sCode).getLanguage());
      }
   } // end of constructor

   /**
    * The languages' names, in alphabetical order.
    * @return The names.
    */
   public Collection<String> getNames()
   {
      // This is a view of the map's keys, not a copy.
      return mCodesByName.keySet();
   }

   /**
    * The code of a language.
    * @param sName The language's name, e.g. "English".
    * @return The code, e.g. "en", or null if the name is unknown.
    */
   public String codeFromName(String sName)
   {
      return sName == null ? null : mCodesByName.get(sName);
   }

   /**
    * The name of a language.
    * @param sCode The language's code, e.g. "en", in either case, today's or an old one ("iw").
    * @return The name, e.g. "English", or null if the code is unknown.
    */
   public String nameFromCode(String sCode)
   {
      if (sCode == null) return null;
      Locale locale = new Locale(sCode);
      String sName = locale.getDisplayLanguage(Locale.ENGLISH);
      // A code counts only if its name is a key that maps back to the same current code. An
      // unknown code such as "xx" has no name of its own, so it gives null. Upper case works
      // because Locale lowers it.
      return locale.getLanguage().equals(mCodesByName.get(sName)) ? sName : null;
   }
} // end of class LanguagesIso639
