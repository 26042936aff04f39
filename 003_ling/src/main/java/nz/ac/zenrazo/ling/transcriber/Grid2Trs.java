/*
 * Converts Praat TextGrid files to transcript (.trs) files. main collects .grid/.textgrid names
 * from the command line into a shared list, and convertList derives each output name by swapping
 * the extension, calls convert, then empties the list. convert reads the TextGrid, makes one
 * speaker per tier, and repeatedly asks getNextSync for the earliest non-blank interval start
 * across all tiers. Intervals starting at that same time are merged into one sync, and consecutive
 * syncs with the same speaker set share a turn. Each tier's position is kept in a
 * TierSyncIterator, which getNextSync and convert both advance.
 */
package nz.ac.zenrazo.ling.transcriber;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import nz.ac.zenrazo.ling.praat.Interval;
import nz.ac.zenrazo.ling.praat.IntervalTier;
import nz.ac.zenrazo.ling.praat.TextGrid;

public class Grid2Trs
{
    /**
     * When false, message prints nothing; error output is printed regardless.
     */
    protected boolean bVerbose = false;

    private String sTextGridFileName;
    private String sTranscriptFileName;
    private Vector vFileNames = new Vector();
    private int iPercentProgress;

    /**
     * Replaces everything from the last dot on, e.g. "rec/a1.TextGrid" becomes "rec/a1.trs"; names
     * reaching here from main always end in .grid or .textgrid, so a dot is present.
     */
    public static String trsFileNameFromGrid( String gridFileName )
    {
        return gridFileName.substring( 0, gridFileName.lastIndexOf('.') ) + ".trs";
    }


    public static void main( String[] args )
    {
        // parse command line
        Grid2Trs converter = new Grid2Trs();
        boolean bConvert = false;
        // Arguments are handled in order and matched case-insensitively; any argument that is
        // neither -verbose nor a grid name is stored as the transcript name, but convertList
        // overwrites that name for every file it converts.
        for ( int i=0; i<Array.getLength(args); i++ )
        {
            String s = args[i];
            if ( s.equalsIgnoreCase("-verbose") )
            {
                converter.bVerbose = true;
            }
            else
            {
                if ( s.toLowerCase().endsWith(".grid") ||
                        s.toLowerCase().endsWith(".textgrid") )
                {
                    converter.getFileNames().add(s);
                    bConvert = true;
                }
                else
                {
                    converter.setTranscriptFileName( s );
                }
            }
        }

        // Nothing is converted unless at least one grid name was given.
        if ( bConvert )
            converter.convertList();
    }

    public String getTextGridFileName()
    {
        return sTextGridFileName;
    }

    public void setTextGridFileName( String sTextGridFileName )
    {
        this.sTextGridFileName = sTextGridFileName;
    }

    public String getTranscriptFileName()
    {
        return sTranscriptFileName;
    }

    public void setTranscriptFileName( String sTranscriptFileName )
    {
        this.sTranscriptFileName = sTranscriptFileName;
    }

    public Vector getFileNames()
    {
        return vFileNames;
    }

    public void setFileNames( Vector vFileNames )
    {
        this.vFileNames = vFileNames;
    }

    public int getPercentProgress()
    {
        return iPercentProgress;
    }

    public void setPercentProgress( int iPercentProgress )
    {
        this.iPercentProgress = iPercentProgress;
    }

    /**
     * Adds to the same list that convertList walks and then clears.
     */
    public void addFile( String file )
    {
        getFileNames().add( file );
    }

    public void message( String s )
    {
        if ( bVerbose )
            System.out.println( s );
    }

    /**
     * Prints the exception and then its full stack trace to standard error, unlike message, which
     * depends on bVerbose.
     */
    public void error( Exception e )
    {
        System.err.println( "Exception: "+e.toString() );

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );
        try
        {
            e.printStackTrace( pw );

            System.err.print( sw );

        }
        catch (Exception e2) {}
        finally
        {
            try
            {
                sw.close();
            }
            catch( IOException e3 ) {}
            pw.close();
        }
    }

    /**
     * Files are converted one after another; an exception while handling one file is reported
     * through error and the loop goes on to the next.
     */
    public void convertList()
    {
        // convert from grid to trs
        message( "converting list of files..." );
        setPercentProgress( 0 );
        int nFiles = getFileNames().size();
        int count = 0;

        Enumeration elements = getFileNames().elements();
        while ( elements.hasMoreElements() )
        {
            String file = (String)elements.nextElement();
            try
            {
                setTextGridFileName( file );
                setTranscriptFileName( Grid2Trs.trsFileNameFromGrid( getTextGridFileName() ) );

                textGridFile = new File( getTextGridFileName() );
                transcriptFile = new File( getTranscriptFileName() );
                convert( textGridFile, transcriptFile );
            }
            catch ( Exception e )
            {
                error( e );
            }

            count++;
            // Progress is the share of files done, rounded down, e.g. with 3 files it goes 33, 66,
            // 100; an empty list never enters the loop, so nFiles is never zero here.
            setPercentProgress( 100*count / nFiles );
        }

        // Cleared afterwards so a second call does not convert the same files again.
        getFileNames().clear();
    }

    private File transcriptFile;
    private File textGridFile;

    /**
     * The transcript's scribe is this class's name and its version date is today as yyMMdd. The
     * output file is opened before the TextGrid is read, so it is created even if reading fails;
     * all exceptions go to error and the writer is closed in every case.
     */
    public void convert( File textGridFile, File transcriptFile )
    {
        Writer writer = null;
        Transcription trs = new Transcription();

        trs.setScribe( getClass().getName() );
        trs.setAudioFilename("");
        trs.setVersion("1");
        trs.setVersionDate( new SimpleDateFormat( "yyMMdd" ).format( new Date() ) );

        try
        {
            writer = new FileWriter( transcriptFile );

            // open the file
            TextGrid tg = new TextGrid();
            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader( new FileReader( textGridFile ) );
                tg.readText( reader );

                // one speaker per tier
                Vector tierSyncs = new Vector();
                Enumeration tiers = tg.getTiers().elements();
                int spkno = 1;
                String spkid = "spk";
                while ( tiers.hasMoreElements() )
                {
                    // Every tier must be an interval tier; any other kind fails this cast and the
                    // conversion is reported through error. Speakers are numbered from 1 in tier
                    // order, giving ids spk1, spk2 and so on.
                    IntervalTier tier =(IntervalTier) tiers.nextElement();

                    TranscriptSpeaker speaker = new TranscriptSpeaker( trs );
                    speaker.setName(tier.getName());
                    speaker.setId(spkid+spkno);
                    speaker.setSpeakerNumber(spkno);
                    trs.addSpeaker(speaker);

                    // Each iterator is already positioned on its tier's first non-blank interval
                    // when created.
                    tierSyncs.addElement( new TierSyncIterator( speaker, tier ) );
                    spkno++;
                }

                // now step through tier, processing intervals
                // that occur at the same time. We need to know how many
                // intervals are the same time, and actually may not
                // need to know which tier at all, just the text and the
                // speaker

                // Create section
                Section section = new Section( trs );
                trs.getSections().addElement(section);
                Turn turn = new Turn( section );
                // The placeholder id differs from every spkN id, so the first sync always opens a
                // new turn.
                turn.setSpeakerId("This will never match a speaker id");
                Vector syncs = getNextSync( tierSyncs );
                // getNextSync returns null only when every tier has run out of non-blank
                // intervals, which ends the loop.
                while ( syncs != null )
                {
                    if (syncs.size()==1)
                    {
                        // A single sync: therefore, single turn
                        TierSyncIterator intvls = (TierSyncIterator) syncs.firstElement();
                        // A new turn starts only when the speaker changes, so consecutive
                        // intervals from the same tier stay in one turn.
                        if ( !intvls.speaker.getId().equals( turn.getSpeakerId() ) )
                        {
                            turn = new Turn( section );
                            turn.setSpeakerId( intvls.speaker.getId() );
                            trs.addTurn( turn );
                        }
                        Sync sync = new Sync( turn );
                        sync.setTime( Transcription.getTimeString(intvls.getInterval().getXmin()) );
                        sync.setEndTime( Transcription.getTimeString(intvls.getInterval().getXmax()) );
                        sync.appendText( intvls.getInterval().getText() );
                        turn.addSync( sync );
                        // Only this tier advances; the others keep their current interval for the
                        // next getNextSync.
                        intvls.moveNext();
                    }
                    else
                    {
                        // Multiple tiers, so a single sync, single turn
                        // with potentially multiple speakers
                        Enumeration iterators = syncs.elements();
                        // Builds a space-separated id list such as "spk1 spk3" in tier order; a
                        // turn is shared only by syncs whose coincident speaker set is exactly the
                        // same.
                        String who = "";
                        while ( iterators.hasMoreElements() )
                        {
                            TierSyncIterator intvls = (TierSyncIterator)iterators.nextElement();
                            if ( who.length() > 0 ) who += " ";
                            who += intvls.speaker.getId();
                        }
                        if ( !who.equals( turn.getSpeakerId() ) )
                        {
                            turn = new Turn( section );
                            turn.setSpeakerId( who );
                            trs.addTurn( turn );
                        }
                        Sync sync = new Sync( turn );
                        // The coincident intervals share a start time, so the first one's start is
                        // used; its end time is taken for the whole sync, even if other tiers'
                        // intervals end elsewhere.
                        TierSyncIterator intvl = (TierSyncIterator)syncs.firstElement();
                        sync.setTime( Transcription.getTimeString(intvl.getInterval().getXmin()) );
                        sync.setEndTime( Transcription.getTimeString(intvl.getInterval().getXmax()) );

                        iterators = syncs.elements();
                        while ( iterators.hasMoreElements() )
                        {
                            TierSyncIterator intvls = (TierSyncIterator) iterators.nextElement();
                            sync.addWho( intvls.speaker.getId() );
                            sync.appendText( intvls.getInterval().getText() );
                            // Every coincident tier is advanced past the interval just written.
                            intvls.moveNext();
                        }
                        turn.addSync( sync );
                    }
                    syncs = getNextSync( tierSyncs );
                }

                message( "writing trs file" );
                trs.writeText( writer );
                message( "finished conversion" );
            }
            finally
            {
               if ( reader != null ) reader.close();
            }

        }
        catch ( Exception e )
        {
            error( e );
        }
        finally
        {
            try
            {
                if ( writer != null ) writer.close();
            }
            catch ( Exception e )
            {
            }
        }
    }


    /**
     * Example: with current starts of 1.0, 0.5 and 0.5 on tiers 1 to 3, the result holds the
     * iterators of tiers 2 and 3, in tier order. Ties need exactly equal xmin values, and a later
     * tier with an earlier start discards the vector built so far.
     */
    private Vector getNextSync( Vector tierSyncs )
    {
        // scans the intervals in each tier, and returns one which
        // is earliest, and which are coincident
        TierSyncIterator firstsync = null;

        Vector sync = null;
        Enumeration iterators = tierSyncs.elements();
        while ( iterators.hasMoreElements() )
        {
            TierSyncIterator tier = (TierSyncIterator)iterators.nextElement();
            // Also skips blank intervals, so the returned iterators all point at intervals with
            // non-empty text.
            if ( tier.findNextNonBlankInterval() )
            {
                if ( firstsync == null )
                {
                    firstsync = tier;
                    sync = new Vector();
                    sync.addElement( tier );
                }
                else
                {
                    if ( tier.getInterval().getXmin() == firstsync.getInterval().getXmin() )
                    {
                        sync.addElement( tier );
                    }
                    else if ( tier.getInterval().getXmin() < firstsync.getInterval().getXmin() )
                    {
                        firstsync = tier;
                        sync = new Vector();
                        sync.addElement( tier );
                    }
                }
            }
        }
        return sync;
    }

    /**
     * Holds one tier, its speaker and the index of the interval currently looked at; iInterval
     * starts at 0.
     */
    private class TierSyncIterator
    {
        public TranscriptSpeaker speaker;
        public IntervalTier tier;
        public int iInterval;

        public TierSyncIterator( TranscriptSpeaker speaker, IntervalTier tier )
        {
            this.speaker = speaker;
            this.tier = tier;
            findNextNonBlankInterval();
        }

        public Interval getInterval()
        {
            return (Interval)tier.getIntervals().elementAt(iInterval);
        }

        public boolean findNextNonBlankInterval()
        {
            try
            {
                // Reading past the last interval throws, and the handler then parks the index at
                // the list size, so this call and any later call return false.
                while ( iInterval <= tier.getIntervals().size() )
                {
                    if ( getInterval().getText().length() > 0 ) return true;
                    iInterval++;
                }
                return false;
            }
            catch( Exception e )// out of range exceptions etc.
            {
                iInterval = tier.getIntervals().size();
                return false;
            }
        }

        /**
         * Moves past the current interval without checking it; blank intervals are skipped on the
         * next findNextNonBlankInterval.
         */
        public void moveNext()
        {
            iInterval++;
        }
    }
}
