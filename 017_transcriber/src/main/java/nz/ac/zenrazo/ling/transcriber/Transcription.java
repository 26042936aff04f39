package nz.ac.zenrazo.ling.transcriber;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Transcriber transcript (.trs, trans-14.dtd): its speakers, sections, turns and syncs.
 */
public class Transcription
{
   private String sScribe = "";
   private String sAudioFilename = "";
   /**
    * A transcript made in code, rather than read, is written as version "1".
    */
   private String sVersion = "1";
   private String sVersionDate = "";
   private Vector<TranscriptSpeaker> vSpeakers = new Vector<TranscriptSpeaker>();
   private Vector<Section> vSections = new Vector<Section>();
   private Vector<Turn> vTurns = new Vector<Turn>();

   /** Who made the transcript. @param sScribe The scribe. */
   public void setScribe(String sScribe) { this.sScribe = sScribe; }
   /** Who made the transcript. @return The scribe. */
   public String getScribe() { return sScribe; }
   /** The audio file's name, without extension. @param sAudioFilename The name. */
   public void setAudioFilename(String sAudioFilename) { this.sAudioFilename = sAudioFilename; }
   /** The audio file's name, without extension. @return The name. */
   public String getAudioFilename() { return sAudioFilename; }
   /** The transcript's version. @param sVersion The version. */
   public void setVersion(String sVersion) { this.sVersion = sVersion; }
   /** The date of the version, yyMMdd. @param sVersionDate The date. */
   public void setVersionDate(String sVersionDate) { this.sVersionDate = sVersionDate; }
   /** The speakers, in order. @return The speakers. */
   public Vector<TranscriptSpeaker> getSpeakers() { return vSpeakers; }
   /** Adds a speaker. @param speaker The speaker. */
   public void addSpeaker(TranscriptSpeaker speaker) { vSpeakers.add(speaker); }
   /** The sections, in order. @return The sections. */
   public Vector<Section> getSections() { return vSections; }
   /** All turns of all sections, in order. @return The turns. */
   public Vector<Turn> getTurns() { return vTurns; }

   /**
    * Adds a turn to the list of all turns and to its section.
    * @param turn The turn.
    */
   public void addTurn(Turn turn)
   {
      // Goes through the section, so the turn lands once in the section's list and once in this
      // one.
      turn.getSection().addTurn(turn);
   } // end of addTurn()

   /**
    * A time as written in a transcript: seconds with up to six decimals, no trailing zeros.
    * @param dTime The time in seconds.
    * @return e.g. "1.25".
    */
   public static String getTimeString(double dTime)
   {
      // new BigDecimal(double) holds the exact binary value, so it is rounded to six places first.
      // 0.1 gives "0.1", 2.0 gives "2", and 20.0 gives "20", not "2E+1". NaN or infinity throws
      // NumberFormatException.
      return new BigDecimal(dTime).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
   } // end of getTimeString()

   /**
    * Escapes text for XML.
    * @param s The text, or null.
    * @return The escaped text, "" for null.
    */
   static String escape(String s)
   {
      if (s == null) return "";
      // & is replaced first, so the entities added after it are not escaped twice. Apostrophes are
      // left alone because attributes are always written in double quotes.
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   /**
    * Reads the transcript from a parsed .trs document.
    * @param document The document.
    * @param sFileName The name of the file it came from.
    * @throws Exception If the document is not a transcript.
    */
   protected void build(Document document, String sFileName) throws Exception
   {
      Element trans = document.getDocumentElement();
      if (!trans.getTagName().equals("Trans")) throw new Exception(sFileName + " is not a Transcriber transcript");
      setScribe(trans.getAttribute("scribe"));
      setAudioFilename(trans.getAttribute("audio_filename"));
      setVersion(trans.getAttribute("version"));
      setVersionDate(trans.getAttribute("version_date"));
      // getElementsByTagName searches at any depth, in document order, and that order gives the
      // speaker numbers.
      NodeList speakers = trans.getElementsByTagName("Speaker");
      for (int s = 0; s < speakers.getLength(); s++)
      {
         Element e = (Element)speakers.item(s);
         TranscriptSpeaker speaker = new TranscriptSpeaker(this);
         speaker.setId(e.getAttribute("id"));
         speaker.setName(e.getAttribute("name"));
         speaker.setSpeakerNumber(s + 1);
         addSpeaker(speaker);
      } // next speaker
      NodeList sections = trans.getElementsByTagName("Section");
      for (int s = 0; s < sections.getLength(); s++)
      {
         Element e = (Element)sections.item(s);
         Section section = new Section(this);
         if (e.hasAttribute("type")) section.setType(e.getAttribute("type"));
         // getAttribute gives "" for a missing attribute, and Section reads "" as "take the time
         // from the turns".
         section.setStartTime(e.getAttribute("startTime"));
         section.setEndTime(e.getAttribute("endTime"));
         getSections().add(section);
         NodeList turns = e.getElementsByTagName("Turn");
         for (int t = 0; t < turns.getLength(); t++)
         {
            // buildTurn does not add the turn; addTurn here puts it in both the section and this
            // transcript.
            section.addTurn(buildTurn(section, (Element)turns.item(t)));
         }
      } // next section
   } // end of build()

   /**
    * Reads one turn: its syncs, their text, events and comments, and simultaneous speech.
    */
   private Turn buildTurn(Section section, Element e)
   {
      Turn turn = new Turn(section);
      turn.setSpeakerId(e.getAttribute("speaker"));
      turn.setStartTime(e.getAttribute("startTime"));
      turn.setEndTime(e.getAttribute("endTime"));
      // Splits on single spaces, so "spk1 spk2" gives two ids and "" gives one empty id.
      String[] aSpeakerIds = turn.getSpeakerId().split(" ");
      Sync sync = null;
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      {
         String sName = n.getNodeName();
         // A sync starts at each Sync element, and also before any content that comes ahead of the
         // first Sync, so that content is kept.
         if (sync == null || sName.equals("Sync"))
         {
            // Whitespace before the first Sync does not start a sync.
            if (!sName.equals("Sync") && n.getNodeType() != Node.ELEMENT_NODE
                && n.getTextContent().trim().length() == 0) continue;
            sync = new Sync(turn);
            sync.setTime(sName.equals("Sync") ? ((Element)n).getAttribute("time")
                         : getTimeString(turn.getStartTimeAsDouble()));
            turn.addSync(sync);
            // A Sync element has no content of its own.
            if (sName.equals("Sync")) continue;
         }
         if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
         {
            // Runs of whitespace, line breaks included, become one space, e.g. " hello\n  there "
            // gives "hello there".
            String sText = n.getNodeValue().replaceAll("\\s+", " ").trim();
            if (sText.length() > 0) sync.appendText(sText);
         }
         else if (sName.equals("Who"))
         {
            // nb counts from 1 into the turn's speaker list, and an nb past the end gives an empty
            // id. A missing or non-numeric nb throws NumberFormatException, and nb 0 throws
            // ArrayIndexOutOfBoundsException.
            int iNb = Integer.parseInt(((Element)n).getAttribute("nb"));
            sync.addWho(iNb <= aSpeakerIds.length ? aSpeakerIds[iNb - 1] : "");
         }
         else if (sName.equals("Event"))
         {
            Element event = (Element)n;
            sync.addEvent(new Event(event.getAttribute("desc"), event.getAttribute("type"),
                                    event.getAttribute("extent")));
         }
         else if (sName.equals("Comment"))
         {
            sync.addEvent(new Comment(((Element)n).getAttribute("desc")));
         }
      } // next child
      // each sync ends where the next starts, the last where the turn ends
      Vector<Sync> vSyncs = turn.getSyncs();
      // With no endTime on the turn, the last sync's end is "", so its length falls back to 0.
      for (int s = 0; s < vSyncs.size(); s++)
      {
         vSyncs.elementAt(s).setEndTime(s + 1 < vSyncs.size() ? vSyncs.elementAt(s + 1).getTime()
                                        : e.getAttribute("endTime"));
      }
      return turn;
   } // end of buildTurn()

   /**
    * Writes the transcript as a Transcriber .trs file.
    * @param writer Where to write.
    * @throws IOException On a write error.
    */
   public void writeText(Writer writer) throws IOException
   {
      // The declaration names ISO-8859-1, so the writer passed in must encode that way for the
      // file to read back correctly.
      writer.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
      writer.write("<!DOCTYPE Trans SYSTEM \"trans-14.dtd\">\n");
      writer.write("<Trans scribe=\"" + escape(sScribe) + "\" audio_filename=\"" + escape(sAudioFilename)
                   + "\" version=\"" + escape(sVersion) + "\" version_date=\"" + escape(sVersionDate) + "\">\n");
      writer.write("<Speakers>\n");
      for (TranscriptSpeaker speaker : vSpeakers)
      {
         // Only id and name come from the speaker; the other attributes are written with the same
         // values for every speaker.
         writer.write("<Speaker id=\"" + escape(speaker.getId()) + "\" name=\"" + escape(speaker.getName())
                      + "\" check=\"no\" dialect=\"native\" accent=\"\" scope=\"local\"/>\n");
      }
      writer.write("</Speakers>\n");
      writer.write("<Episode>\n");
      for (Section section : vSections)
      {
         // Section times are worked out here, so a section with no times set takes them from its
         // turns.
         writer.write("<Section type=\"" + escape(section.getType()) + "\" startTime=\""
                      + getTimeString(section.getStartTimeAsDouble()) + "\" endTime=\""
                      + getTimeString(section.getEndTimeAsDouble()) + "\">\n");
         for (Turn turn : section.getTurns())
         {
            writeTurn(writer, turn);
         }
         writer.write("</Section>\n");
      } // next section
      writer.write("</Episode>\n");
      writer.write("</Trans>\n");
      writer.flush();
   } // end of writeText()

   /**
    * Writes one turn; a sync that ends before the next one starts is followed by an empty sync
    * at its end time.
    */
   private void writeTurn(Writer writer, Turn turn) throws IOException
   {
      List<String> speakerIds = Arrays.asList(turn.getSpeakerId().split(" "));
      double dEnd = turn.getEndTimeAsDouble();
      writer.write("<Turn" + (turn.getSpeakerId().length() > 0 ? " speaker=\"" + escape(turn.getSpeakerId()) + "\"" : "")
                   + " startTime=\"" + getTimeString(turn.getStartTimeAsDouble())
                   + "\" endTime=\"" + getTimeString(dEnd) + "\">\n");
      Vector<Sync> vSyncs = turn.getSyncs();
      for (int s = 0; s < vSyncs.size(); s++)
      {
         Sync sync = vSyncs.elementAt(s);
         // The time is written as it was read or set, not reformatted through getTimeString.
         writer.write("<Sync time=\"" + escape(sync.getTime()) + "\"/>\n");
         if (sync.isSimultaneousSpeech())
         {
            for (SimultaneousSync who : sync.getSimultaneousSyncs())
            {
               // A speaker id missing from the turn's list gives nb 0, since indexOf returns -1.
               writer.write("<Who nb=\"" + (speakerIds.indexOf(who.getWho()) + 1) + "\"/>\n");
               writeContent(writer, who);
            }
         }
         else
         {
            writeContent(writer, sync);
         }
         // For example, a sync ending at 4.2 and followed by one at 5.0 gets an empty Sync at 4.2
         // marking the gap. Syncs read by buildTurn end where the next starts, so they get none.
         double dNext = s + 1 < vSyncs.size() ? vSyncs.elementAt(s + 1).getTimeAsDouble() : dEnd;
         // A sync with no end set never gets the extra Sync.
         if (sync.getEndTime().length() > 0 && sync.getEndTimeAsDouble() < dNext)
         {
            writer.write("<Sync time=\"" + escape(sync.getEndTime()) + "\"/>\n");
         }
      } // next sync
      writer.write("</Turn>\n");
   } // end of writeTurn()

   /**
    * Writes the text and events of a sync, in order.
    */
   private void writeContent(Writer writer, Sync sync) throws IOException
   {
      for (Object o : sync.getContent())
      {
         if (o instanceof Event)
         {
            writer.write(((Event)o).toXml() + "\n");
         }
         else if (o.toString().trim().length() > 0)
         {
            writer.write(escape(o.toString().trim()) + "\n");
         }
      }
   } // end of writeContent()
} // end of class Transcription
