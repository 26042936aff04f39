/*
 * Converts a Transcriber transcript (.trs) into a Praat TextGrid with one interval tier per
 * speaker. convert(String, String) loads the transcript through a LazyTranscriptionLoader and
 * turns every sync into a timed interval on its speaker's tier. It then pads gaps and tier ends so
 * each tier spans the grid's full time range, and writes the grid as text. main sorts its
 * arguments into queued inputs and an optional output name; convert() handles one queued file and
 * convertList() each queued file in turn. Progress, messages and errors go through overridable
 * methods, so a subclass can show them elsewhere.
 */
package nz.ac.zenrazo.ling.transcriber;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import nz.ac.zenrazo.ling.TextConverter;
import nz.ac.zenrazo.ling.praat.Interval;
import nz.ac.zenrazo.ling.praat.IntervalTier;
import nz.ac.zenrazo.ling.praat.TextGrid;

/**
 * Trs2Grid converts a Transcriber Project file (.trs) to a
 * Praat Text Grid file (.TextGrid).  It can be used as a
 * command line tool ( java -jar Trs2Grid input.trs output.TextGrid ),
 * or embedded in a GUI application (see Trs2GridAwt and related
 * classes).
 *
 */

public class Trs2Grid
{
	/** The running application instance */
	protected  static Trs2Grid application;

	// when true, progress messages are shown
	protected boolean  bVerbose = false;

	// used to tell error messages to pop up or go to the console
	protected boolean  bInteractive = false;
	
	// input
	private String                        sTranscriptFileName;
	/**
	 * Queued transcript paths; convertList() empties this queue once every file has been tried.
	 */
	private Vector                        vFiles = new Vector();
	

	// output
	private String                      sTextGridFileName;

	// other attributes
	private int                iPercentProgress;

	
	/**
	 * Replaces everything after the last dot with ".TextGrid", so "a/b.c.trs" gives
	 * "a/b.c.TextGrid"; a name with no dot makes lastIndexOf return -1, and substring then throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String gridFileNameFromTrs(String sTranscriptFileName)
	{
		return sTranscriptFileName.substring(0, sTranscriptFileName.lastIndexOf('.')) + ".TextGrid";
	}
	
	
	public static void main(String[] args)
	{		
		application = new Trs2Grid();
		
		boolean  bTrsFound = false;
		
		// With no arguments only the usage text is printed; the loop below then runs zero times
		// and nothing is converted.
		if (Array.getLength(args) == 0)
		{
			System.out.println("usage:\t[-verbose] file1.trs file1.TextGrid");
			System.out.println("or:\t[-verbose] file1.trs file2.trs file3.trs...");
		}
		
		// Arguments ending in ".trs" are queued as inputs, and any other argument except the flag
		// becomes the output name, with the last such argument winning.
		for (int i = 0; i < Array.getLength(args); i++)
				{
						String sArgument = args[i];
						if (sArgument.equalsIgnoreCase("-verbose"))
								{
										application.bVerbose       = true;
								}
						else if (sArgument.endsWith(".trs"))
								{
										application.addFile(sArgument);
										bTrsFound = true;
								}
						else
								{
										application.setTextGridFileName(sArgument);
								}
				}

		// Without a transcript argument the run counts as interactive, which a subclass's error()
		// uses to decide whether to pop up a dialog.
		if (!bTrsFound)
				{
						application.bInteractive = true;
				}

		if (bTrsFound)
				{
						// With one input, any output name given on the command line is used; with
						// several inputs it is ignored and each output name is derived by
						// gridFileNameFromTrs.
						if (application.getFiles().size() == 1)
								{
										application.convert();
								}
						else
								{
									application.convertList();
								}
				}

	}
	
	
	/**
	 * Return the value of the TranscriptFileName attribute.
	 */
	public String getTranscriptFileName()
	{
		return sTranscriptFileName;
	}

	/**
	 * Assign a value to the TranscriptFileName attribute.
	 */
	public void setTranscriptFileName(String sTranscriptFileName)
	{
		this.sTranscriptFileName = sTranscriptFileName;
	}


	public Vector  getFiles()
	{
		return vFiles;
	}


	public void  setFiles(Vector  vFiles)
	{
		this.vFiles = vFiles;
	}

	/**
	 * Return the value of the TextGridFileName attribute.
	 */
	public String getTextGridFileName()
	{
		return sTextGridFileName;
	}

	/**
	 * Assign a value to the TextGridFileName attribute.
	 */
	public void setTextGridFileName(String sTextGridFileName)
	{
		this.sTextGridFileName = sTextGridFileName;
	}


	public int getPercentProgress()
	{
		return iPercentProgress;
	}
	

	public void  setPercentProgress(int  iPercentProgress)
	{
		this.iPercentProgress = iPercentProgress;
	}
	

	/**
	 * Add another input file to the list.
	 */
	public void  addFile(String sFileName)
	{
		getFiles().add(sFileName);
	}

	
	/**
	 * A caller can only see this if the verbose flag is true.
	 */
	public void  message(String sMessage)
	{
		if (bVerbose)
			{
				System.out.println(sMessage);
			}
	}

	/**
	 * Reports only to standard error; both conversion methods route the exceptions they catch
	 * here.
	 */
	public void  error(Throwable  t)
	{
		System.err.println(t.toString());
	}		
	
	
	
	
	
	// process contents of Transcriber output into a text grid
	
	private TranscriptionLoader  loader;
	private File                 transcript;
	private File                 textGrid;

	private Connection connection = null;
	/**
	 * Optional; when set, every sync's text passes through it before being stored, and when null
	 * the text is kept as read.
	 */
	private TextConverter textConverter = null;
	
	public void setConnection(Connection connection) { this.connection = connection; }
	public void setTextConverter(TextConverter textConverter) { this.textConverter = textConverter; }
	
	public Trs2Grid()
	{
		super();
	}

	/**
	 * Returns normally even on failure: any Throwable goes to error(), and the writer is closed in
	 * the finally block.
	 */
	public void  convert(String sTranscriptFileName, String sTextGridFileName)
	{
		message("convert " + sTranscriptFileName + " -> " + sTextGridFileName);
		
		message("opening transcript");
		transcript = new File(sTranscriptFileName);
		message("opening text grid");
		textGrid   = new File(sTextGridFileName);

		Writer  writer = null;
		
		try
		{
			// The output file is opened before the transcript is parsed, so it is created or
			// truncated even when loading fails.
			writer = new FileWriter(textGrid);
			
			message("Parsing XML");
			loader = new LazyTranscriptionLoader();
			loader.open(transcript);

			message("Traversing XML");
			Enumeration  turnEnum;

			// make a tier for each speaker
			TextGrid  textGrid = new TextGrid();
			// Tiers are keyed by speaker id; the local TextGrid declared above shadows the
			// textGrid File field for the rest of the try block.
			Hashtable  tiers = new Hashtable();
			Enumeration speakerEnum = loader.getSpeakers().elements();
			while (speakerEnum.hasMoreElements())
			{
				TranscriptSpeaker  speaker = (TranscriptSpeaker)speakerEnum.nextElement();

				IntervalTier tier = new IntervalTier();
				tier.setName(speaker.getName());
				textGrid.addTier(tier);
				// Declared speakers get tiers in declaration order, each named by the speaker's
				// name but looked up by the speaker's id.
				tiers.put(speaker.getId(), tier);
			}

			int  iTurn = 0;
			int  iTurns = loader.getTurns().size();
			
			// add an interval to the appropriate tier for each sync tag
			Turn  turn;
			setPercentProgress(0);
			IntervalTier  tier = null; // tier of the current speaker
			for (turnEnum = loader.getTurns().elements(); turnEnum.hasMoreElements();)
			{
				turn = (Turn)turnEnum.nextElement();
				
				String sLastTag       = "";
				String sCurrentTag    = "";
				iTurn += 1;
				// Progress counts whole turns, with integer division: turn 3 of 8 gives 300/8 = 37
				// percent.
				setPercentProgress((100*iTurn) / iTurns);
				
				Enumeration syncEnum = turn.getSyncs().elements();
				while (syncEnum.hasMoreElements())
				{
					Sync sync = (Sync)syncEnum.nextElement();
					Vector  children = new Vector();
					
					// Simultaneous speech is split into its child syncs so each can go to its own
					// speaker's tier; a plain sync is handled as a one-element list.
					if (sync.isSimultaneousSpeech()) {
						children = sync.getSimultaneousSyncs();
					} else {
						children.addElement(sync);
					}
					
					for (Enumeration childEnum = children.elements();
						 childEnum.hasMoreElements();)
					{
							sync = (Sync)childEnum.nextElement();
							String  who = turn.getSpeakerId();
							// Children of simultaneous speech carry their own speaker id, which
							// overrides the turn's speaker.
							if (sync instanceof SimultaneousSync)
							{
									who = ((SimultaneousSync)sync).getWho();
							}
							
							tier = (IntervalTier) tiers.get(who);
							// A speaker id missing from the speaker list gets a new tier named by
							// the id itself, added after the declared tiers.
							if (tier == null)
							{
									tier = new IntervalTier();
									tier.setName(who);
									textGrid.addTier(tier);
									tiers.put(who, tier);
							}
							Interval  interval = new Interval();
							interval.setXmin(sync.getTimeAsDouble());
							interval.setXmax(sync.getEndTimeAsDouble());
							interval.setText(sync.getText());
							
							if (textConverter!= null) {
								interval.setText(textConverter.convert(interval.getText()));
							}
							
							// Before each interval that does not start at zero, a gap is inserted
							// from the end of the tier's last interval up to this start; for
							// example, a last end of 2.5 and a next start of 3.0 give a 2.5 to 3.0
							// gap. On an empty tier lastElement throws, and the catch leaves the
							// gap's xmin as a new Interval has it. Zero-length gaps are skipped.
							if (interval.getXmin() > 0)
							{
									Interval  gap = new Interval();
									try
									{
											gap.setXmin(((Interval)tier.getIntervals().lastElement()).getXmax());
									}
									catch (NoSuchElementException e)
									{
									}
										gap.setXmax(interval.getXmin());
										if (gap.getXmin() != gap.getXmax()) {
											tier.addInterval(gap);
										}
							}
							tier.addInterval(interval);

							// The grid's xmax tracks the latest end time across all tiers, and the
							// padding loop below extends every tier to that value.
							if (textGrid.getXmax() < interval.getXmax())
							{
									textGrid.setXmax(interval.getXmax());
							}

					}
					
				}

			}

			// fill in the end of lines
			Interval  interval = null;
			// Pads each tier from its last interval's end to the grid's xmax; for example, a tier
			// ending at 10.0 in a grid ending at 12.4 gets a 10.0 to 12.4 interval. A tier with no
			// intervals gets 0.0 to xmax, and nothing is added when the ends already match.
			for (Enumeration tierEnum = textGrid.getTiers().elements(); tierEnum.hasMoreElements();)
			{
                IntervalTier tier2 = (IntervalTier)tierEnum.nextElement();
					
				interval = new Interval();
				try
				{
						interval.setXmin(((Interval)tier2.getIntervals().lastElement()).getXmax());
				}
				catch (NoSuchElementException e)
				{
					interval.setXmin(0.0);
				}

					interval.setXmax(textGrid.getXmax());
					if (interval.getXmin() != interval.getXmax()) {
						tier2.addInterval(interval);
			    	}
			}

			message("writing grid file");
			textGrid.writeText(writer);
			message("finished conversion");
			setPercentProgress(100);
		}
		catch (Throwable  t)
		{
			error(t);
		}
		finally
		{
			try
			{
				// writer is still null if the FileWriter could not be created; errors while
				// closing are ignored.
				if (writer != null)
				{
					writer.close();					
				}								
			}
			catch (Exception  x)
			{
			}
		}
		
	}


	/**
	 * Uses the first queued file when no transcript name is set, throwing NoSuchElementException
	 * if the queue is empty, and derives the output name only when none was given. Both names stay
	 * set afterwards, so a later call reuses them.
	 */
	public void  convert()
	{
		if (getTranscriptFileName() == null) {
			setTranscriptFileName((String)getFiles().firstElement());
		}
		if (getTextGridFileName() == null)
		{
			setTextGridFileName(gridFileNameFromTrs(getTranscriptFileName()));
		}
		convert(getTranscriptFileName(), getTextGridFileName());
	}

	
	/**
	 * Each queued file is written beside its input under the derived name, overwriting both name
	 * fields each time. The catch covers failures outside convert, such as a name without a dot,
	 * so one bad file does not stop the rest.
	 */
	public void  convertList()
	{
		message("converting list of files...");
		
		Enumeration e = getFiles().elements();
		while (e.hasMoreElements())

		{
			try
			{
				setTranscriptFileName((String)e.nextElement());
				setTextGridFileName(gridFileNameFromTrs(getTranscriptFileName()));
				convert( getTranscriptFileName(), getTextGridFileName());	
			}
			catch (Exception  x)
			{
				error(x);
			}
		}
		// Clearing the queue keeps a later call from converting the same files again.
		getFiles().clear();
	}
	
}
