package nz.ac.zenrazo.ling.transcriber;

import java.util.Vector;

/**
 * A stretch of a turn that starts at a sync time: its text and events, in order, or, for
 * simultaneous speech, one SimultaneousSync for each speaker.
 */
public class Sync
{
   private Turn turn;
   private String sTime = "";
   private String sEndTime = "";
   /** Text (String) and events (Event), in order. */
   private Vector<Object> vContent = new Vector<Object>();
   private Vector<SimultaneousSync> vSimultaneousSyncs = new Vector<SimultaneousSync>();

   /**
    * Constructor; the sync is not added to the turn until the turn's addSync is called.
    * @param turn The turn the sync belongs to.
    */
   public Sync(Turn turn)
   {
      this.turn = turn;
   } // end of constructor

   /**
    * The turn the sync belongs to.
    * @return The turn.
    */
   public Turn getTurn() { return turn; }
   /**
    * Start time.
    * @return The time in seconds, as written.
    */
   public String getTime() { return sTime; }
   /**
    * Start time.
    * @param sTime The time in seconds.
    */
   public void setTime(String sTime) { this.sTime = sTime; }
   /**
    * End time, "" when it has not been set.
    * @return The time in seconds, as written.
    */
   public String getEndTime() { return sEndTime; }
   /**
    * End time.
    * @param sEndTime The time in seconds.
    */
   public void setEndTime(String sEndTime) { this.sEndTime = sEndTime; }

   /**
    * Start time.
    * @return The time in seconds, 0 when it has not been set.
    */
   public double getTimeAsDouble()
   {
      // An empty time counts as 0. Any other text must parse as a number, or NumberFormatException
      // is thrown.
      return getTime().length() == 0 ? 0.0 : Double.parseDouble(getTime());
   }

   /**
    * End time.
    * @return The time in seconds, the start time when no end has been set.
    */
   public double getEndTimeAsDouble()
   {
      // With no end set, the sync has length 0.
      return getEndTime().length() == 0 ? getTimeAsDouble() : Double.parseDouble(getEndTime());
   }

   /**
    * Appends text; after addWho, the text goes to that speaker's SimultaneousSync.
    * @param sText The text.
    */
   public void appendText(String sText)
   {
      // After addWho, nothing more goes into this sync's own content; text goes to the speaker
      // added last.
      if (vSimultaneousSyncs.size() > 0) vSimultaneousSyncs.lastElement().appendText(sText);
      else vContent.add(sText);
   }

   /**
    * The text of the sync, without its events.
    * @return The text.
    */
   public String getText()
   {
      // For simultaneous speech this holds only the text added before the first addWho; each
      // speaker's text is in their SimultaneousSync.
      StringBuilder s = new StringBuilder();
      for (Object o : vContent)
      {
         if (!(o instanceof String)) continue;
         String sText = (String)o;
         // chunks are kept apart by a space
         if (s.length() > 0 && sText.length() > 0
             && !Character.isWhitespace(s.charAt(s.length() - 1))
             && !Character.isWhitespace(sText.charAt(0))) s.append(' ');
         // For example, "ok" then "so" gives "ok so", and "ok " then "so" gives "ok so" with no
         // second space.
         s.append(sText);
      }
      return s.toString();
   }

   /**
    * Adds an event or comment after the text so far.
    * @param event The event.
    */
   public void addEvent(Event event)
   {
      // Routed like appendText, so an event that comes after a Who belongs to that speaker.
      if (vSimultaneousSyncs.size() > 0) vSimultaneousSyncs.lastElement().addEvent(event);
      else vContent.add(event);
   }

   /**
    * The text and events, in order.
    * @return Strings and Events.
    */
   public Vector<Object> getContent() { return vContent; }

   /**
    * Starts the words of another speaker speaking at the same time; the text and events that
    * follow are theirs.
    * @param sSpeakerId The speaker's id.
    */
   public void addWho(String sSpeakerId)
   {
      // Each call starts a new part, even for a speaker already added, so one id may have several
      // parts.
      vSimultaneousSyncs.add(new SimultaneousSync(this, sSpeakerId));
   }

   /**
    * Whether the sync holds the speech of several speakers.
    * @return true if addWho has been called.
    */
   public boolean isSimultaneousSpeech() { return vSimultaneousSyncs.size() > 0; }

   /**
    * Each speaker's part of simultaneous speech.
    * @return The SimultaneousSyncs.
    */
   public Vector<SimultaneousSync> getSimultaneousSyncs() { return vSimultaneousSyncs; }
} // end of class Sync
