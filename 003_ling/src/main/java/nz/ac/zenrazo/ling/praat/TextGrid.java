package nz.ac.zenrazo.ling.praat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * A Praat TextGrid: a time span and its tiers. Reads Praat's text files, long or short, and writes
 * the long text format (<code>File type = "ooTextFile"</code>, <code>Object class = "TextGrid"</code>).
 */
public class TextGrid
{
   private double xmin = 0.0;
   private double xmax = 0.0;
   private Vector<Tier> vTiers = new Vector<Tier>();

   /**
    * Start time.
    * @return The start time in seconds.
    */
   public double getXmin() { return xmin; }
   /**
    * Start time.
    * @param xmin The start time in seconds.
    */
   public void setXmin(double xmin) { this.xmin = xmin; }
   /**
    * End time.
    * @return The end time in seconds.
    */
   public double getXmax() { return xmax; }
   /**
    * End time.
    * @param xmax The end time in seconds.
    */
   public void setXmax(double xmax) { this.xmax = xmax; }
   /**
    * The tiers, in order.
    * @return The tiers.
    */
   public Vector<Tier> getTiers() { return vTiers; }
   /**
    * Adds a tier after the others.
    * @param tier The tier.
    */
   public void addTier(Tier tier) { vTiers.add(tier); }

   /**
    * The values of a Praat text file in order: numbers, strings and &lt;flags&gt;. The labels of
    * the long format (<code>xmin =</code>, <code>item [1]:</code> ...) are skipped, so the long
    * and short formats give the same values.
    */
   static class Tokens
   {
      private String sText;
      private int iPosition = 0;
      private boolean bQuoted = false;

      Tokens(String sText) { this.sText = sText; }

      /**
       * The next value: a String for a quoted string, a Double for a number, or a flag such as
       * "&lt;exists&gt;".
       */
      Object next() throws IOException
      {
         // Reset on every call, so nextString accepts only a value read from quotes, not a flag
         // such as <exists>, which is also a String.
         bQuoted = false;
         while (iPosition < sText.length())
         {
            char c = sText.charAt(iPosition);
            if (Character.isWhitespace(c))
            {
               iPosition++;
            }
            else if (c == '"')
            { // a string: "" inside it stands for "
               StringBuilder s = new StringBuilder();
               iPosition++;
               while (true)
               {
                  // Praat doubles a quote inside a string, e.g. the text "say ""hi""" reads as say
                  // "hi".
                  int iQuote = sText.indexOf('"', iPosition);
                  if (iQuote < 0) throw new IOException("Unterminated string");
                  s.append(sText, iPosition, iQuote);
                  iPosition = iQuote + 1;
                  // A quote followed by another quote is an escaped quote, and the string goes on.
                  if (iPosition < sText.length() && sText.charAt(iPosition) == '"')
                  {
                     s.append('"');
                     iPosition++;
                  }
                  else
                  {
                     bQuoted = true;
                     return s.toString();
                  }
               } // next part of the string
            }
            else
            { // a word: a number, a flag, or a label to skip
               int iStart = iPosition;
               // A word stops at whitespace or a quote, so text="a" gives a label and then a
               // string.
               while (iPosition < sText.length()
                      && !Character.isWhitespace(sText.charAt(iPosition))
                      && sText.charAt(iPosition) != '"') iPosition++;
               String sWord = sText.substring(iStart, iPosition);
               if (sWord.startsWith("<") && sWord.endsWith(">")) return sWord;
               try
               {
                  // Labels such as xmin, = or [1]: don't parse as numbers and are skipped.
                  return Double.valueOf(sWord);
               }
               catch (NumberFormatException exception)
               { // a label
               }
            }
         } // next character
         // A file cut short fails here, and tiers already read stay in the TextGrid.
         throw new IOException("Unexpected end of TextGrid");
      } // end of next()

      /** The next value, which must be a number. */
      double nextNumber() throws IOException
      {
         Object o = next();
         if (o instanceof Double) return (Double)o;
         throw new IOException("Expected a number but found: " + o);
      }

      /** The next value, which must be a string. */
      String nextString() throws IOException
      {
         Object o = next();
         if (o instanceof String && bQuoted) return (String)o;
         throw new IOException("Expected a string but found: " + o);
      }
   } // end of class Tokens

   /**
    * Reads a TextGrid in Praat's long or short text format, adding its tiers to this one.
    * @param reader The file.
    * @throws IOException If the file can't be read or is not a text TextGrid.
    */
   public void readText(BufferedReader reader) throws IOException
   {
      StringBuilder s = new StringBuilder();
      for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine())
      {
         s.append(sLine).append('\n');
      }
      Tokens tokens = new Tokens(s.toString());
      // The header labels are skipped, so the first two strings must be ooTextFile and TextGrid.
      if (!"ooTextFile".equals(tokens.nextString()) || !"TextGrid".equals(tokens.nextString()))
      {
         throw new IOException("Not a TextGrid text file");
      }
      setXmin(tokens.nextNumber());
      setXmax(tokens.nextNumber());
      // Any value but <exists>, e.g. <absent>, means no tiers; xmin and xmax have still been set.
      if (!"<exists>".equals(tokens.next())) return; // no tiers
      // The long format's "item []:" after the size is only labels and is skipped.
      int iTiers = (int)tokens.nextNumber();
      for (int t = 0; t < iTiers; t++)
      {
         String sClass = tokens.nextString();
         Tier tier;
         if (sClass.equals("IntervalTier")) tier = new IntervalTier();
         else if (sClass.equals("TextTier")) tier = new TextTier();
         else throw new IOException("Unknown tier class: " + sClass);
         tier.setName(tokens.nextString());
         tier.setXmin(tokens.nextNumber());
         tier.setXmax(tokens.nextNumber());
         // Class, name and times are read here; the subclass reads the rest.
         tier.readContent(tokens);
         addTier(tier);
      } // next tier
   } // end of readText()

   /**
    * Writes the TextGrid in Praat's long text format.
    * @param writer Where to write.
    * @throws IOException On a write error.
    */
   public void writeText(Writer writer) throws IOException
   {
      writer.write("File type = \"ooTextFile\"\n");
      writer.write("Object class = \"TextGrid\"\n\n");
      writer.write("xmin = " + number(getXmin()) + " \n");
      writer.write("xmax = " + number(getXmax()) + " \n");
      if (vTiers.size() == 0)
      {
         // <absent> when there are no tiers, so readText stops before a tier count.
         writer.write("tiers? <absent> \n");
      }
      else
      {
         writer.write("tiers? <exists> \n");
         writer.write("size = " + vTiers.size() + " \n");
         writer.write("item []: \n");
         // Praat numbers items from 1.
         int i = 1;
         for (Tier tier : vTiers)
         {
            writer.write("    item [" + (i++) + "]:\n");
            writer.write("        class = " + string(tier.getClassName()) + " \n");
            writer.write("        name = " + string(tier.getName()) + " \n");
            writer.write("        xmin = " + number(tier.getXmin()) + " \n");
            writer.write("        xmax = " + number(tier.getXmax()) + " \n");
            tier.writeContent(writer);
         } // next tier
      }
      // Flushed, not closed: the caller owns the writer.
      writer.flush();
   } // end of writeText()

   /**
    * A number as Praat writes it: no trailing zeros, e.g. "0", "2.5".
    */
   static String number(double d)
   {
      // This goes through Double.toString, so e.g. 2.50 gives "2.5", 3.0 gives "3" and 1.0E-7
      // gives "0.0000001". NaN and infinities throw NumberFormatException.
      return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
   }

   /**
    * A string as Praat writes it: in quotes, with " doubled.
    */
   static String string(String s)
   {
      // e.g. a"b becomes "a""b".
      return "\"" + s.replace("\"", "\"\"") + "\"";
   }
} // end of class TextGrid
