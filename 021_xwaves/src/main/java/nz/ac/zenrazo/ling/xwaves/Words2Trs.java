/*
 * Converts word-alignment text files into transcripts, one output file per input, written next to
 * the input with a .trs extension. main() or a subclass fills the file-name list and the
 * word-per-sync flag, then convert() works through the list, calling the three-argument convert
 * for each file and updating a 0 to 100 progress value. A failure in one file is passed to error()
 * and the loop goes on with the next file. Each file is read line by line into one section holding
 * alternating speaker turns made of syncs, and the whole transcription is written at the end.
 * message() and error() are the only output hooks, so a subclass can send them elsewhere.
 */
package nz.ac.zenrazo.ling.xwaves;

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
import java.util.StringTokenizer;
import java.util.Vector;

import nz.ac.zenrazo.ling.transcriber.Comment;
import nz.ac.zenrazo.ling.transcriber.Event;
import nz.ac.zenrazo.ling.transcriber.Section;
import nz.ac.zenrazo.ling.transcriber.Sync;
import nz.ac.zenrazo.ling.transcriber.TranscriptSpeaker;
import nz.ac.zenrazo.ling.transcriber.Transcription;
import nz.ac.zenrazo.ling.transcriber.Turn;

public class Words2Trs
{
    /**
     * Package-visible so that main() here and in the subclass can set it directly while parsing
     * options; it gates message() output.
     */
    boolean bVerbose = false;
    /**
     * Queue of input paths filled before convert() runs; convert() empties it after its pass.
     */
    private Vector vFileNames = new Vector();
    private String sWordsFile;
    private boolean bOneWordPerSync;
    private File fWords;
    private Transcription trs;
    public File fWordsFolder;
    /**
     * Ranges from 0 to 100 and is updated only by convert().
     */
    private int iPercentProgress;

    /**
     * Replaces everything from the last '.' onward, so "abc.words" gives "abc.trs". A name with no
     * '.' makes substring(0, -1) throw StringIndexOutOfBoundsException, which convert() catches
     * per file.
     */
    public static String TrsFileNameFromWords(String s)
    {
        return s.substring(0, s.lastIndexOf('.')) + ".trs";
    }

    public static void main(String[] arrCmdLine)
    {
        boolean autoStart = false;
        Words2Trs myRun = new Words2Trs();

        // process command line
        if (Array.getLength(arrCmdLine) == 0)
        {
            System.out.println("Command line parameters: ");
            System.out.println(" -verbose");
            System.out.println(" -onewordpersync {true|false}");
        }

        String s;
        for (int i = 0; i < Array.getLength(arrCmdLine); i++)
        {
            s = arrCmdLine[i];
            if (s.equalsIgnoreCase("-verbose"))
            {
                myRun.bVerbose = true;
            } else if (s.equalsIgnoreCase("-onewordpersync"))
            {
                // The option takes the next argument as its value. If that argument starts with
                // '-', it is the next option, so the flag is set true and i is stepped back so the
                // loop reads it again. A missing or empty value throws inside the try, and that
                // also sets the flag true.
                try
                {
                    i++;
                    s = arrCmdLine[i];
                    if (s.charAt(0) == '-')
                    {
                        myRun.setOneWordPerSync(true);
                        i--;
                    } else if (s.equalsIgnoreCase("true") ||
                               s.equalsIgnoreCase("yes") ||
                               s.equalsIgnoreCase("1"))
                        myRun.setOneWordPerSync(true);
                    else
                        myRun.setOneWordPerSync(false);
                } catch (Exception ex)
                {
                    myRun.setOneWordPerSync(true);
                }
            } else
            {
                // any other argument is a .words file to convert
                myRun.getFileNames().add(s);
                // Conversion only starts when at least one file argument was given.
                autoStart = true;
            }
        }

        if (autoStart)
            myRun.convert();
    }

    public Words2Trs()
    {
    }

    public Vector getFileNames()
    {
        return vFileNames;
    }

    public void setFileNames(Vector newFileNames)
    {
        vFileNames = newFileNames;
    }

    public String getWordsFile()
    {
        return sWordsFile;
    }

    public void setWordsFile(String newWordsFile)
    {
        sWordsFile = newWordsFile;
    }

    public boolean getOneWordPerSync()
    {
        return bOneWordPerSync;
    }

    public void setOneWordPerSync(boolean newOneWordPerSync)
    {
        bOneWordPerSync = newOneWordPerSync;
    }

    /**
     * Prints the exception summary and then its full stack trace to standard error; the trace is
     * built in a StringWriter so it goes out in one print.
     */
    public void error(Exception ex)
    {
    	System.err.println("Exception: " + ex.toString());
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	try
    	{
        	ex.printStackTrace(pw);
        	System.err.print(sw);
    	}
    	catch (Exception e)
    	{    		
    	}
    	finally
    	{
    		try { sw.close(); } catch (IOException iox) {}
    		pw.close();
    	}
     }

    public void message(String s)
    {
        if (bVerbose)
            System.out.println(s);
    }

    public int getPercentProgress()
    {
        return iPercentProgress;
    }

    public void setPercentProgress(int iNewPercentProgress)
    {
        iPercentProgress = iNewPercentProgress;
    }

    /**
     * Each file counts toward progress even when it failed. With three files progress goes 33, 66,
     * 100, because the division is on ints. An empty list skips the loop, so there is no division
     * by zero, and progress is simply set to 100. The list is cleared at the end so a second call
     * does not convert the same files again.
     */
    protected void convert()
    {
        message("converting...");
        setPercentProgress(0);
        int iFilesProcessed = 0;
        int iFilesToProcess = getFileNames().size();
        String s;
        for (Enumeration e = getFileNames().elements();
             e.hasMoreElements(); )
        {
            s = (String) e.nextElement();
            try
            {
                convert(new File(s),
                        new File(TrsFileNameFromWords(s)),
                        getOneWordPerSync());
            } catch (Exception ex)
            {
                error(ex);
            }
            iFilesProcessed++;
            setPercentProgress(100 * iFilesProcessed / iFilesToProcess);
        }
        getFileNames().clear();
        setPercentProgress(100);
    }

    /**
     * bWordPerLine true makes one sync per data line; false collects words into a sync until a
     * silence or interviewer marker closes it. The audio name and speaker 1's name come from the
     * source file name, and these calls are outside the try. A name without '.' or shorter than
     * three characters therefore throws straight to the caller.
     */
    public void convert(File wdSrcFile, File trsDstFile,
                        boolean bWordPerLine)
    {
        BufferedReader wd = null;
        Writer trs = null;
        String sSeparator;
        Event newEvent;
        Comment newComment;
        Transcription t = new Transcription();
        t.setScribe(getClass().getName());
        t.setAudioFilename(wdSrcFile.getName().substring(0,
                wdSrcFile.getName().lastIndexOf('.')));
        t.setVersion("1");
        Section theSec = new Section(t);
        theSec.setStartTime("0");
        t.getSections().addElement(theSec);
        TranscriptSpeaker spk1 = new TranscriptSpeaker(t);
        spk1.setName(wdSrcFile.getName().substring(0, 3));
        spk1.setId("spk1");
        t.addSpeaker(spk1);
        TranscriptSpeaker spk2 = new TranscriptSpeaker(t);
        spk2.setName("Interviewer");
        spk2.setId("spk2");
        t.addSpeaker(spk2);
        Turn curTurn = new Turn(theSec);
        curTurn.setSpeakerId("spk1");
        curTurn.setStartTime("0");
        // Version date is today's date in the yyMMdd pattern.
        t.setVersionDate(new SimpleDateFormat("yyMMdd").format(
                new Date()));
        try
        {
            wd = new BufferedReader(new FileReader(wdSrcFile));
            trs = new FileWriter(trsDstFile);
            // Default separator, which ends every marker token such as "<SIL>;". It is applied
            // with replaceAll and so is read as a regular expression. The exact-match markers
            // below always compare against a literal ';'.
            sSeparator = ";";
            String l = wd.readLine();
            Sync curSync = null;
            // In phrase mode one sync is open from time 0. In word-per-line mode curSync stays
            // null until the first data line. That first line only opens a sync at its time,
            // because the token block below needs a non-null sync.
            if (!bWordPerLine)
            {
                curSync = new Sync(curTurn);
                curSync.setTime("0");
            }
            boolean bAppend = true;
            while (l != null)
            {
                // "signal " is 7 characters, so "signal abc.wav" sets the audio name to "abc". A
                // malformed line is ignored and the earlier name is kept.
                if (l.startsWith("signal"))
                {
                    try
                    {
                        String s = l.substring(7);
                        t.setAudioFilename(s.substring(0, s.lastIndexOf('.')));
                    } catch (Exception eeuy)
                    {
                    }
                    message("Signal: " + t.getAudioFilename());
                } else if (l.startsWith("separator"))
                {
                    // "separator " is 10 characters. A bare "separator" line throws here and ends
                    // the whole file through the outer catch.
                    sSeparator = l.substring(10);
                    message("Separator: " + sSeparator);
                } else if ((l.trim().length() > 0) &&
                           (Character.isDigit(l.trim().charAt(0))))
                {
                    message("Line: " + l);
                    // Fields are split on whitespace. The first field is used as the time, the
                    // second is only echoed, and the third is the token. A line with fewer than
                    // three fields throws NoSuchElementException and aborts the file.
                    StringTokenizer st = new StringTokenizer(l);
                    String tokStartTime = st.nextToken();
                    String tokEndTime = st.nextToken();
                    String tokToken = st.nextToken();
                    message(tokStartTime + " " + tokEndTime + " " +
                            tokToken);
                    String tok = tokToken;
                    // Only the interviewer marker clears this, because that branch has already
                    // added the sync to a turn.
                    bAppend = true;

                    if (curSync != null)
                    {
                        message("here: " + curSync);
                        // In phrase mode a silence closes the open sync at the silence's time,
                        // gives it a " . " placeholder if it has no text, and opens the next sync
                        // at that same time. In word-per-line mode only the event is recorded.
                        if (tok.equals("<SIL>;"))
                        {
                            newEvent = new Event("SIL", "noise", "previous");
                            curSync.addEvent(newEvent);
                            if (!bWordPerLine)
                            {
                                curSync.setEndTime(tokStartTime);
                                if (curSync.getText().trim().length() == 0)
                                    curSync.appendText(" . ");
                                curTurn.addSync(curSync);
                                curSync = new Sync(curTurn);
                                curSync.setTime(tokStartTime);
                            }

                        } else if (tok.equals("<NOISE>;"))
                        {
                            newEvent = new Event("NOISE", "noise", "previous");
                            curSync.addEvent(newEvent);
                        } else if (tok.equals("<IVER>;"))
                        {
                            // Splits off an interviewer turn. In phrase mode the open sync
                            // finishes the speaker 1 turn. The interviewer sync runs from that
                            // sync's end time, or "0" if it has none, to this token's time, and
                            // carries only the IVER comment. A fresh speaker 1 turn then starts at
                            // this token's time. In word-per-line mode the sync already open
                            // becomes the interviewer sync.
                            if (!bWordPerLine)
                                curTurn.addSync(curSync);
                            String tokenStartTime = curSync.getEndTime();
                            if (tokenStartTime.length() == 0)
                                tokenStartTime = "0";
                            // A turn whose end time is not after its start time is never added to
                            // the section.
                            if (curTurn.getEndTimeAsDouble() - curTurn.getStartTimeAsDouble() > 0.0)
                                theSec.addTurn(curTurn);
                            curTurn = new Turn(theSec);
                            curTurn.setSpeakerId("spk2");
                            if (!bWordPerLine)
                            {
                                if (curSync.getText().trim().length() == 0)
                                    curSync.appendText(" . ");
                                curSync = new Sync(curTurn);
                                curSync.setTime(tokenStartTime);
                            }
                            curSync.setEndTime(tokStartTime);
                            newComment = new Comment("IVER");
                            curSync.addEvent(newComment);
                            curTurn.addSync(curSync);
                            if (curTurn.getEndTimeAsDouble() - curTurn.getStartTimeAsDouble() > 0.0)
                                theSec.addTurn(curTurn);
                            curTurn = new Turn(theSec);
                            curTurn.setSpeakerId("spk1");
                            if (!bWordPerLine)
                            {
                                if (curSync.getText().trim().length() == 0)
                                    curSync.appendText(" . ");
                                curSync = new Sync(curTurn);
                                curSync.setTime(tokStartTime);
                            }
                            bAppend = false;
                        } else if (tok.startsWith("<IVER-"))
                        {
                            // Dropping '<' and stripping the separator and '>' turns "<IVER-xyz>;"
                            // into the comment "IVER-xyz"; no transcript text is added.
                            String s = tok.substring(1);
                            s = s.replaceAll(sSeparator, "");
                            s = s.replaceAll(">", "");
                            newComment = new Comment(s);
                            curSync.addEvent(newComment);
                            if (!bWordPerLine)
                                curSync.appendText(" ");
                        } else if (tok.equals("<VOCNOISE>;"))
                        {
                            newEvent = new Event("VOCNOISE",
                                                 "noise", "previous");
                            curSync.addEvent(newEvent);
                        } else if (tok.matches("<EXCLUDE-.*>;"))
                        {
                            // The excluded content is not copied; the text gets a run of
                            // underscores plus a PRIVATE event.
                            curSync.appendText("_______");
                            newEvent = new Event("PRIVATE",
                                                 "noise", "previous");
                            curSync.addEvent(newEvent);
                        } else if (tok.equals("<LAUGH>;"))
                        {
                            newEvent = new Event("LAUGH",
                                                 "noise", "previous");
                            curSync.addEvent(newEvent);
                        } else if (tok.equals("<UNKNOWN>;"))
                        {
                            newEvent = new Event("UNKNOWN",
                                                 "lexical", "previous");
                            curSync.addEvent(newEvent);
                        } else if (tok.startsWith("<UNKNOWN-"))
                        {
                            String s = tok.substring(1);
                            s = s.replaceAll(sSeparator, "");
                            s = s.replaceAll(">", "");
                            newComment = new Comment(s);
                            curSync.addEvent(newComment);
                            if (!bWordPerLine)
                                curSync.appendText(" ");
                        } else if (tok.startsWith("<EXT-"))
                        {
                            // Each substring index equals the length of its prefix, here "<EXT-"
                            // with 5 characters. The rest of the token, with the separator and '>'
                            // removed, goes into the text, and the marker becomes a comment or
                            // event after it. The same holds for the branches that follow.
                            String s = tok.substring(5);
                            s = s.replaceAll(sSeparator, "");
                            s = s.replaceAll(">", "");
                            curSync.appendText(s);
                            newComment = new Comment("EXT");
                            curSync.addEvent(newComment);
                            if (!bWordPerLine)
                                curSync.appendText(" ");
                        } else if (tok.startsWith("<NOISE-"))
                        {
                            String s = tok.substring(7);
                            s = s.replaceAll(sSeparator, "");
                            s = s.replaceAll(">", "");
                            curSync.appendText(s);
                            newEvent = new Event("NOISE", "noise", "previous");
                            curSync.addEvent(newEvent);
                            if (!bWordPerLine)
                                curSync.appendText(" ");
                        } else if (tok.startsWith("<VOCNOISE-"))
                        {
                            String s = tok.substring(10);
                            s = s.replaceAll(sSeparator, "");
                            s = s.replaceAll(">", "");
                            curSync.appendText(s);
                            newEvent = new Event("VOCNOISE",
                                                 "noise", "previous");
                            curSync.addEvent(newEvent);
                            if (!bWordPerLine)
                                curSync.appendText(" ");
                        } else if (tok.startsWith("<ERROR-"))
                        {
                            String s = tok.substring(7);
                            s = s.replaceAll(sSeparator, "");
                            s = s.replaceAll(">", "");
                            String sLexEvent = "";
                            // Text before '=' is kept as the word and text after it becomes a
                            // lexical event, so "<ERROR-wnet=went>;" gives "wnet" plus the event
                            // "went". An '=' at position 0 is not split because the check is > 0.
                            int iEqualsPos = s.indexOf('=');
                            if (iEqualsPos >0)
                            {
                              sLexEvent =s.substring(iEqualsPos+1);
                              s=s.substring(0,iEqualsPos);
                            }
                            curSync.appendText(s);
                            newComment = new Comment("ERROR");
                            curSync.addEvent(newComment);
                            if (sLexEvent.length()>0)
                            {
                              newEvent = new Event(sLexEvent, "lexical", "previous");
                              curSync.addEvent(newEvent);
                            }
                            if (!bWordPerLine)
                                curSync.appendText(" ");
                        } else if (tok.startsWith("<CUTOFF-"))
                        {
                            String s = tok.substring(8);
                            s = s.replaceAll(sSeparator, "");
                            s = s.replaceAll(">", "");
                            String sLexEvent = "";
                            int iEqualsPos = s.indexOf('=');
                            if (iEqualsPos >0)
                            {
                              sLexEvent =s.substring(iEqualsPos+1);
                              s=s.substring(0,iEqualsPos);
                            }
                            curSync.appendText(s);
                            newComment = new Comment("CUTOFF");
                            curSync.addEvent(newComment);
                            if (sLexEvent.length()>0)
                            {
                              newEvent = new Event(sLexEvent, "lexical", "previous");
                              curSync.addEvent(newEvent);
                            }
                            if (!bWordPerLine)
                                curSync.appendText(" ");
                        } else if (tok.startsWith("<HES-"))
                        {
                            String s = tok.substring(5);
                            s = s.replaceAll(sSeparator, "");
                            s = s.replaceAll(">", "");
                            curSync.appendText(s);
                            newComment = new Comment("HES");
                            curSync.addEvent(newComment);
                            if (!bWordPerLine)
                                curSync.appendText(" ");
                        } else if (tok.startsWith("<LAUGH-"))
                        {
                            String s = tok.substring(7);
                            s = s.replaceAll(sSeparator, "");
                            s = s.replaceAll(">", "");
                            curSync.appendText(s);
                            newComment = new Comment("LAUGH");
                            curSync.addEvent(newComment);
                            if (!bWordPerLine)
                                curSync.appendText(" ");
                        } else
                        {
                            // A plain word with the separator removed is appended. Tokens
                            // beginning with '{' are dropped. A token made only of the separator
                            // appends nothing, apart from the trailing space in phrase mode.
                            String s = tok.replaceAll(sSeparator, "");
                            if (
                                    (s.length() == 0) || (s.charAt(0) != '{'))
                            {
                                curSync.appendText(s);
                                if (!bWordPerLine)
                                    curSync.appendText(" ");
                            }
                        }
                        // Every data line moves the open sync's end to this line's time. In
                        // word-per-line mode a sync therefore spans from the previous data line's
                        // time to this one's and holds this line's token.
                        curSync.setEndTime(tokStartTime);
                        // The sync from the interviewer branch is not added here, because it
                        // already belongs to the interviewer turn.
                        if (bAppend && bWordPerLine)
                        {
                            curTurn.addSync(curSync);
                        }
                    }
                    // The finished sync, already in its turn, gets the " . " placeholder if it is
                    // empty, and the next sync opens at this line's time.
                    if (bWordPerLine)
                    {
                        if (curSync != null)
                        {
                            message("here: " + curSync + " " + curTurn);
                            if (curSync.getText().trim().length() == 0)
                                curSync.appendText(" . ");
                        }
                        curSync = new Sync(curTurn);
                        curSync.setTime(tokStartTime);
                    }
                }
                message("here: " + curSync);
                l = wd.readLine();
            }
            // The sync still open at end of file is added to the last turn, which is kept only if
            // it spans positive time.
            curTurn.addSync(curSync);
            if (curTurn.getEndTimeAsDouble() - curTurn.getStartTimeAsDouble() > 0.0)
                theSec.addTurn(curTurn);
            message("writing trs file");
            t.writeText(trs);
            message("finished conversion");
        } catch (Exception ex)
        {
            error(ex);
        } finally
        {
            // The two streams are closed in separate try blocks, so a failure closing one still
            // lets the other close; close errors are ignored.
            try
            {
                if (trs != null)
                    trs.close();
            } catch (Exception e3)
            {
            }
            try
            {
                if (wd != null)
                    wd.close();
            } catch (Exception e4)
            {
            }
        }
    }
}
