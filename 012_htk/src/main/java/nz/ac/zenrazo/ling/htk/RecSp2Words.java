package nz.ac.zenrazo.ling.htk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import nz.ac.zenrazo.ling.IMessageHandler;
import nz.ac.zenrazo.ling.ag.Anchor;
import nz.ac.zenrazo.ling.ag.Annotation;
import nz.ac.zenrazo.ling.ag.DbAnchor;
import nz.ac.zenrazo.ling.ag.DbGraphFragment;
import nz.ac.zenrazo.ling.ag.DbLayerInfo;
import nz.ac.zenrazo.ling.ag.DeltaSummary;
import nz.ac.zenrazo.ling.ag.GraphFragment;
import nz.ac.zenrazo.ling.ag.GraphFragmentList;
import nz.ac.zenrazo.ling.ag.LayerInfo;
import nz.ac.zenrazo.ling.ag.MergeError;
import nz.ac.zenrazo.ling.ag.MetaAnnotation;
import nz.ac.zenrazo.ling.ag.NSQL;
import nz.ac.zenrazo.ling.ag.SegmentAnnotation;
import nz.ac.zenrazo.ling.ag.WordAnnotation;
import nz.ac.zenrazo.ling.layermanager.IUtterance;

/**
 * Parse an HTK Master Label File (mlf) to create a set of
 * word and phone alignments. The mlf will contain alignments for 
 * multiple recordings, and each must be filtered out and dealt with in
 * turn to get annotations for each utterance.  
 */
public class RecSp2Words
{
	private IMessageHandler mhMessageHandler;
	
	/* Version ID */
	private static final long  serialVersionUID = 1L;

	/**
	 * Holds the three parts of an utterance key: recording name, start time and end time. Both the
	 * mlf header lines and the fragments index are reduced to this form, so they match only when
	 * both produce the same toString().
	 */
	private class RecFileNameParser
	{
		/** The original recording file name */
		public String sTranscriptFileName = null; 
		/** The time of the start of the utterance within the recording */
	    public Double dStartTime = null;
	    /** The end time of the utterance */
	    public Double dEndTime = null;
	    
		/**
		 * Constructor that accepts the parts as input
		 * @param sTranscriptFileName Original recording file name
		 * @param dStartTime Time within the recording that the utterance starts
		 * @param dEndTime Time within the recording that the utterance stops
		 */
		public RecFileNameParser(String sTranscriptFileName, Double dStartTime, Double dEndTime) {
			this.sTranscriptFileName = sTranscriptFileName;
			this.dStartTime = dStartTime;
			this.dEndTime = dEndTime;
		}
		/**
		 * Construct from a line in an mlf
		 * @param sLine The file name line within the mlf
		 */
		public RecFileNameParser(String sLine) throws ParseException {
			// Trim off the prefix and the suffix
			sLine = sLine.substring(3, sLine.length()-5);
			
			// Everything after the last underscore is the end time
			dEndTime = Double.valueOf(sLine.substring(sLine.lastIndexOf('_')+1));
			// Only the last two underscores are split off, so the recording name may itself
			// contain underscores. For example "abc_def_1.5_3.25" gives the name "abc_def", start
			// 1.5 and end 3.25.
			sLine = sLine.substring(0, sLine.lastIndexOf('_'));

			// Now the start time
			dStartTime = Double.valueOf(sLine.substring(sLine.lastIndexOf('_')+1));
			sLine = sLine.substring(0, sLine.lastIndexOf('_'));
			
			// What's left is the original name
			sTranscriptFileName = sLine;
		}
		@Override
		public String toString()
        {
	            // Times are printed through Double, so "1.50" in the mlf and an offset of 1.5 give
	            // the same key. The offsets themselves must be numerically equal.
	            return sTranscriptFileName + ", " + dStartTime + "-" + dEndTime;
        }
	}

	/**
	 * Return the message handler used for error and message reporting
	 * @return The message handler instance in use
	 */
    public IMessageHandler getMessageHandler()
    {
    	return mhMessageHandler;
    }

    /**
     * Set the message handler for error and message reporting
     * @param mhNewMessageHandler The IMessageHandler implementor to be used to handle
     * a message from this class
     */
    public void setMessageHandler(IMessageHandler mhNewMessageHandler)
    {
    	mhMessageHandler = mhNewMessageHandler;
    }
    
    /**
     * Messages are dropped when no handler is set.
     */
    public void message(String sMessage)
    {
    	if (mhMessageHandler!=null)
    		mhMessageHandler.message("RecSp2Words: "+sMessage);
    }
    
    /**
     * Errors are dropped when no handler is set.
     */
    public void error(String sError)
    {
    	if (mhMessageHandler != null)
    		mhMessageHandler.error("RecSp2Words: "+sError);
    }
    
    /**
     * Same as the six-argument form, with no extra offset added to word anchors.
     */
    public void convert(GraphFragmentList fragments, File mlf, int iPhonemeLayer, int iWordLayer, int iMetaLayer) throws Exception {
    	convert(fragments, mlf, iPhonemeLayer, iWordLayer, iMetaLayer, 0.0);
    }

    public void convert(GraphFragmentList fragments, File mlf, int iPhonemeLayer, int iWordLayer, int iMetaLayer, double dAlignmentOffset) throws Exception {
    	message("convert(List of "+fragments.size()+" utterances ("+(fragments.getName())+"), "+
        		(mlf.getParentFile()==null?"":mlf.getParentFile().getName()+"/")+mlf.getName()+", "+iPhonemeLayer+", "+iWordLayer+", "+iMetaLayer+", "+dAlignmentOffset+")");
    	
    	// Need to know fragment offsets so can work out times
        Hashtable<String,DbGraphFragment> htFragments = indexFragments(fragments);


    	// The same timestamp text is used for every fragment and every speaker row in this run.
    	String sTimestamp = "Aligned: "+(new Date()).toString();
		Vector<Integer> vSpeakerNumbers = new Vector<Integer>();
		Connection connection = null;

        // Start by opening the mlf
        BufferedReader reader = new BufferedReader(
              new FileReader(mlf));
        try {

		String sStartTime = "";
		String sEndTime = "";
        String sWord = "";
        
		Anchor lastWordEndAnchor = null;
		Anchor lastSegmentEndAnchor = null;
        // Lines that do not start a file section are skipped
        for (String sMlfLine = reader.readLine(); sMlfLine != null; sMlfLine = reader.readLine()) {
	          if (sMlfLine.charAt(0) == '"') {	        	  
	        	  RecFileNameParser recFile = new RecFileNameParser(sMlfLine);

			        DbGraphFragment fragment = htFragments.get(recFile.toString());
			        if (fragment == null)
			        	throw new Exception("Fragment not found for '"+sMlfLine+"' ("+recFile.toString()+")");

			        // Keep a copy of the previous anchor, so that when we create a new one
			        // we can check if we need the new one to be linked.
					lastWordEndAnchor = fragment.getStartAnchor();

			        // HTK times are in units of 100ns relative to the start of the fragment
			        // Anchoring is critical for fragment merges - ensure that our anchors WILL merge.
				    if (fragment.getStartAnchor().getOffset()==null)
				    	fragment.setStartAnchor(new DbAnchor(fragment.getGraph(),fragment.getStartAnchor().getId(),fragment.getConnection()));	    	
				    // Anchors with no offset are replaced by a DbAnchor with the same id on the
				    // fragment's connection. dSyncStart below unboxes the start offset and would
				    // throw on null.
				    if (fragment.getEndAnchor().getOffset()==null)
				    	fragment.setEndAnchor(new DbAnchor(fragment.getGraph(),fragment.getEndAnchor().getId(),fragment.getConnection()));	    	

				    double dSyncStart = fragment.getStartAnchor().getOffset(); 

				    // Create a mirror graph fragment of everything save the annotations in the required layers
				    // Only the Phoneme layer (defined by iPhonemeLayer) and the Words layer (defined by iWordLayer)
			        // will have annotations added and updated. 

				    GraphFragment editFragment = new GraphFragment();
				    editFragment.setGraph(fragment.getGraph());
			        editFragment.setStartAnchor(editFragment.copyAnchor(fragment.getStartAnchor()));
			        editFragment.setEndAnchor(editFragment.copyAnchor(fragment.getEndAnchor()));

			        // Copy layer 0
			        if (fragment.getLayerInfo().get(0)==null) fragment.getLayerInfo().put(0,new DbLayerInfo(0,fragment.getConnection()));
			        // Layer 0 is always copied, because the word loop below walks layer 0.
			        editFragment.getLayerInfo().put(0,(LayerInfo)fragment.getLayerInfo().get(0));

			        // Copy the words layer iff iWordLayer > 0
			        if (iWordLayer > 0) {
				        // The word layer is copied only above 0; layer 0 has already been copied.
				        if (fragment.getLayerInfo().get(iWordLayer)==null) fragment.getLayerInfo().put(iWordLayer,new DbLayerInfo(iWordLayer,fragment.getConnection()));
				        editFragment.getLayerInfo().put(iWordLayer,(LayerInfo)fragment.getLayerInfo().get(iWordLayer));
			        }
			        
			        // Copy the Phoneme layer iff iPhonemeLayer >= 0
			        if (iPhonemeLayer >= 0) {
				        if (fragment.getLayerInfo().get(iPhonemeLayer)==null) fragment.getLayerInfo().put(iPhonemeLayer,new DbLayerInfo(iPhonemeLayer,fragment.getConnection()));
				        editFragment.getLayerInfo().put(iPhonemeLayer,(LayerInfo)fragment.getLayerInfo().get(iPhonemeLayer));			        	
			        }
			        
			        // Copy the meta layer iff iMetaLayer >= 0
			        if (iMetaLayer >= 0) {
				        if (fragment.getLayerInfo().get(iMetaLayer)==null) fragment.getLayerInfo().put(iMetaLayer,new DbLayerInfo(iMetaLayer,fragment.getConnection()));
				        editFragment.getLayerInfo().put(iMetaLayer,(LayerInfo)fragment.getLayerInfo().get(iMetaLayer));			        	
			        }

			        for (Anchor anchor : fragment.getAnchors())
			        	editFragment.addAnchor(editFragment.copyAnchor(anchor));
				        
			        // Add the words and any copied annotations that they contain/peer to
			        for (Annotation anWord : fragment.getLayer(0)) {
			        	Annotation anWordCopy = editFragment.copyAnnotation(anWord);
			        	anWordCopy.setStartAnchor(editFragment.copyAnchor(anWord.getStartAnchor()));
			        	anWordCopy.setEndAnchor(editFragment.copyAnchor(anWord.getEndAnchor()));
			        	editFragment.addAnnotation(anWordCopy);

			        	// Copy existing peers on the word layer (iff iWordLayer > 0)
			        	if (iWordLayer > 0) {
			        		for (Annotation an : anWord.getPeerAnnotationsLayer(iWordLayer)) {
				        		Annotation anCopy = editFragment.copyAnnotation(an);
				        		anCopy.setStartAnchor(editFragment.copyAnchor(an.getStartAnchor()));
				        		anCopy.setEndAnchor(editFragment.copyAnchor(an.getEndAnchor()));
				        		anWordCopy.addPeerAnnotation(anCopy);
				        		editFragment.addAnnotation(anCopy);
			        		}
			        	}
			        	
			        	// Copy existing orthographies (these will be updated with timings)
			        	for (Annotation anOrthography : anWord.getPeerAnnotationsLayer(2)) {
			        		// Orthographies on peer layer 2 keep their own anchors. Word
			        		// annotations and word-layer peers, by contrast, get copied anchors.
			        		Annotation anOrthCopy = editFragment.copyAnnotation(anOrthography);
			        		anWordCopy.addPeerAnnotation(anOrthCopy);
			        		editFragment.addAnnotation(anOrthCopy);
			        	}
			        }

			        // If we have a meta layer, add a timestamp meta annotation
			        if (iMetaLayer >= 0) {
				        // Record Information about the timestamp
				        MetaAnnotation timestamp = new MetaAnnotation(fragment.getGraph(),iMetaLayer,sTimestamp,(byte)50,((MetaAnnotation)fragment.getDefiningAnnotation()).getTurnAnnotationId());
				        timestamp.setStartAnchor(editFragment.getStartAnchor());
				        timestamp.setEndAnchor(editFragment.getEndAnchor());
				        editFragment.addAnnotation(timestamp);
			        
				        // Remember the original speaker numbers
				        try {
					        // The speaker number is read as an integer from the defining
					        // annotation's label. If the label is not numeric, a message is logged
					        // and that speaker gets no timestamp row.
					        Integer iSpeakerNumber = Integer.valueOf(fragment.getDefiningAnnotation().getLabel());
				        	// The contains check keeps each speaker number once, so each speaker
				        	// is timestamped once.
				        	if (!vSpeakerNumbers.contains(iSpeakerNumber)) {
					        	vSpeakerNumbers.add(iSpeakerNumber);
					        	// Keep a connection 
					        	if (connection==null) connection = fragment.getConnection();
							}
				        }
				        catch (Exception x) {
				        	message("Could not get speaker number for utterance: "+x);
				        }				        
			        }

			        // Handle each word individually
			        WordAnnotation word = null;
			        // Segment ordinals restart at 1 for each word.
			        int iSegmentOrdinal = 1;
			        // The mlf words are matched to word annotations strictly by position. The mlf
			        // must list non-pause words in the same order as this layer. An extra mlf word
			        // makes next() throw NoSuchElementException.
			        Iterator<Annotation> enWords = editFragment.getLayer(iWordLayer).iterator();
			        // Reads the lines of this section until a line with fewer than three tokens.
			        // The outer for loop then reads the line after that terminator.
			        sMlfLine = reader.readLine();
		            while (sMlfLine != null) {
		            	StringTokenizer stTokens = new StringTokenizer(sMlfLine," ");
		            	
		            	// Four or more tokens mark the first phone of a word (start, end, phone,
		            	// word). Exactly three tokens mark a following phone in the same word.
		            	if (stTokens.countTokens() >= 4) {
			            	// We have a word start... 
		            		try {
			            		sStartTime = stTokens.nextToken();
			            		sEndTime = stTokens.nextToken();
			            		String sPhoneme = stTokens.nextToken();
			            		sWord = decodeOctal(stTokens.nextToken());
			            		
			            		// Pauses and noise take no word annotation. The phone lines after
			            		// them are ignored only because word is still null after the
			            		// previous "sp".
			            		if (sWord.equals("SILENCE") || sWord.equals("NOISE") || sWord.equals("PAUSE") || sWord.equals("SHORTPAUSE")) {
			            			// Skip any phonemes under it
			            		}
			            		else {
			            			word = (WordAnnotation)enWords.next();
			            			
			            			Annotation anWordOrthography = (Annotation)word.getPeerAnnotation(2);
			            			
			            			iSegmentOrdinal = 1;
			            			// Handle optional initial phoneme
			            			if (iPhonemeLayer >= 0) {
				            			// Only phones prefixed with "_" become segments. The
				            			// prefix is removed before octal decoding.
				            			if (sPhoneme.startsWith("_")) {
				            				sPhoneme = decodeOctal(sPhoneme.substring(1));
				            				// HTK times are in 100ns units, i.e. 10,000,000 per
				            				// second. For example, 15000000 gives 1.5 s after the
				            				// fragment start. dAlignmentOffset is added only to
				            				// word anchors, not to phone segments.
				            				double dStart = dSyncStart+Double.parseDouble(sStartTime)/(1000*1000*10);
				            				double dEnd = dSyncStart+Double.parseDouble(sEndTime)/(1000*1000*10);
				            				SegmentAnnotation segment = new SegmentAnnotation(
				            						word.getGraph(),
				            						iPhonemeLayer,
				            						sPhoneme,
				            						(byte)50,
				            						word.getTurnAnnotationId(),
				            						word.getOrdinalInTurn(),
				            						word.getWordAnnotationId(),
				            						iSegmentOrdinal++,
				            						null
				            				);
				            				
							        		// The anchor is reused only when the offsets are
							        		// exactly equal. This joins adjacent phones on one
							        		// shared anchor.
							        		if (lastSegmentEndAnchor != null && lastSegmentEndAnchor.getOffset().equals(dStart)) {
							            		segment.setStartAnchor(lastSegmentEndAnchor);	        					
							        		}
							        		else {
						        				segment.setStartAnchor(new Anchor(segment.getGraph(),dStart,(byte)50));
							        		}
				            				segment.setEndAnchor(new Anchor(segment.getGraph(),dEnd,(byte)50));

				        	        		lastSegmentEndAnchor = segment.getEndAnchor();
											editFragment.addAnnotation(segment);
				            				
				            				word.addContainedAnnotation(segment);
				            			}
			            			}
			            		}
		            		}
		            		catch (Exception exWord) {
		            			throw exWord;
		            		}
		            		
			            	sMlfLine = reader.readLine();
		            	}
		            	else if (stTokens.countTokens() >= 3) {
		            		try {
			            		String sPhonemeStartTime = stTokens.nextToken();
			            		String sPhonemeEndTime = stTokens.nextToken();
			            		String sPhoneme = stTokens.nextToken();
			            		
				            	// Phone within the current word; "sp" marks the end of the word
				            	if (word != null) {
				            		// "sp" closes the current word. The word ends where the sp
				            		// starts, so the short pause is left out of the word.
				            		if (sPhoneme.equals("sp")) {
				            			// Note that we do not create a phoneme annotation
				            			
			        					sEndTime = sPhonemeStartTime;
			        					double dOffset = dSyncStart+Double.parseDouble(sStartTime)/(1000*1000*10)+dAlignmentOffset;

		        						// Do not set anchors now if we have aligned phones, because we should wait for the alignment of the phoneme
		        						// However, we CAN assume that the phoneme anchor match the word time so we can set those here.
						        		if (word.getContainedAnnotationsLayer(iPhonemeLayer).size() > 0) {
		        							Anchor start = ((Annotation)word.getContainedAnnotationsLayer(iPhonemeLayer).first()).getStartAnchor();
		        							if (start !=null && word.getStartAnchor() != start) {
		        								if (start.getGraph() == null) start.setGraph(word.getGraph());
		        								word.setStartAnchor(start);
		        							}
		        							Anchor end = ((Annotation)word.getContainedAnnotationsLayer(iPhonemeLayer).last()).getEndAnchor();
		        							if (end != null && word.getEndAnchor() != end) {
		        								if (end.getGraph() == null) end.setGraph(word.getGraph());
		        								word.setEndAnchor(end);
		        							}
						        		}
						        		else {
				        					// Exact equality with the previous word's end lets
				        					// consecutive words share one anchor. For the first
				        					// word, lastWordEndAnchor is the fragment start
				        					// anchor.
				        					if (lastWordEndAnchor != null && dOffset==lastWordEndAnchor.getOffset()) {
				        						word.setStartAnchor(lastWordEndAnchor);
				        					}
				        					else {
				        						word.setStartAnchor(new Anchor(fragment.getGraph(),dOffset,(byte)50));
						        				editFragment.addAnchor(word.getStartAnchor());
				        					}
			        						
			        				        word.getStartAnchor().setOffset(dOffset);
			        				        word.getStartAnchor().setAlignmentStatus((byte)50);

		
										    dOffset = dSyncStart+Double.parseDouble(sEndTime)/(1000*1000*10)+dAlignmentOffset;
		        							// An end anchor shared with the fragment end is
		        							// replaced rather than moved, so the fragment's own
		        							// end offset is not changed. Any other end anchor is
		        							// moved in place.
		        							if (word.getEndAnchor() == editFragment.getEndAnchor()) {
		        				        		word.setEndAnchor(new Anchor(fragment.getGraph(),dOffset,(byte)50));
		        				        		editFragment.addAnchor(word.getEndAnchor());	        					
		        							}
		    				        		assert word != null : "word != null";
		    				        		assert word.getEndAnchor() != null : "word.getEndAnchor() != null";
		    				        		word.getEndAnchor().setOffset(dOffset);
		    				        		word.getEndAnchor().setAlignmentStatus((byte)50);
										}
		        					    lastWordEndAnchor = word.getEndAnchor();
		        					    // Phones that follow, up to the next word line, are
		        					    // dropped because word is null.
		        					    word = null;
				            		}
				            		else if (sPhoneme.startsWith("_") && iPhonemeLayer >=0) {
				            			sPhoneme = decodeOctal(sPhoneme.substring(1));
			            				double dStart = dSyncStart+Double.parseDouble(sPhonemeStartTime)/(1000*1000*10);
			            				double dEnd = dSyncStart+Double.parseDouble(sPhonemeEndTime)/(1000*1000*10);
			            				SegmentAnnotation segment = new SegmentAnnotation(
			            						word.getGraph(),
			            						iPhonemeLayer,
			            						sPhoneme,
			            						(byte)50,
			            						word.getTurnAnnotationId(),
			            						word.getOrdinalInTurn(),
			            						word.getWordAnnotationId(),
			            						iSegmentOrdinal++,
			            						null
			            				);
			            				
						        		if (lastSegmentEndAnchor != null && lastSegmentEndAnchor.getOffset().equals(dStart)) {
						            		segment.setStartAnchor(lastSegmentEndAnchor);	        					
						        		}
						        		else {
					        				segment.setStartAnchor(new Anchor(segment.getGraph(),dStart,(byte)50));
						        		}
			            				segment.setEndAnchor(new Anchor(segment.getGraph(),dEnd,(byte)50));

			        	        		lastSegmentEndAnchor = segment.getEndAnchor();
										editFragment.addAnnotation(segment);
			            				
			            				word.addContainedAnnotation(segment);
				            		}
				            	}
		            		}
		            		catch (Exception exWord) {
		            			throw exWord;
		            		}
			            	sMlfLine = reader.readLine();
		            	}
		            	else
		            		sMlfLine = null; // End of section				            	
		            }

		            // Copy to the original and commit to the database
			        Vector<MergeError> vMergeErrors = new Vector<MergeError>();
			        HashMap<Integer,DeltaSummary> mLayerMessages = new HashMap<Integer, DeltaSummary>();
			        // Merge errors are only reported. The database update still runs.
			        fragment.merge(editFragment, false, vMergeErrors, mLayerMessages);
			        for (MergeError error : vMergeErrors)
			        	error(error.toString());
			        // A failed update is reported, and the next mlf section is still processed.
			        try {
			        	fragment.updateDatabase();
			        }
			        catch (Exception exception) {
			        	error("Error updating "+fragment+": "+exception); }
	          }
		    }
        }
        finally {
            reader.close();
        }

			// No connection is kept when no speaker number could be read
			if (iMetaLayer >= 0 && connection != null) {
				// Remove any existing aligner annotations
		        PreparedStatement sqlDelete = connection.prepareStatement("DELETE FROM "+ NSQL.db.SPEAKER_LAYER_TABLE(iMetaLayer) + " WHERE speaker_number = ?");

		        // Create a new aligner annotation for the speaker
		        PreparedStatement sqlInsert = connection.prepareStatement(
		        		"INSERT INTO "+ NSQL.db.SPEAKER_LAYER_TABLE(iMetaLayer) + " (speaker_number, variant, representation) VALUES (?,0,?)");
				// Each listed speaker gets a delete followed by an insert, so each speaker is left
				// with one timestamp row. All speakers use the connection of the first fragment
				// whose speaker number could be read.
				message("Timstamping speaker"+(vSpeakerNumbers.size()>1?"s":""));
		        for (Integer iSpeakerNumber : vSpeakerNumbers) {
		        	sqlDelete.setInt(1,iSpeakerNumber);
					sqlDelete.executeUpdate();

		        	sqlInsert.setInt(1,iSpeakerNumber);
		        	sqlInsert.setString(2,sTimestamp);
					sqlInsert.executeUpdate();
				}
				sqlInsert.close();
				sqlDelete.close();
		    }

		message("convert() finished.");
    }
    
    /**
     * Replaces each backslash and the three octal digits after it with one byte, then decodes all
     * bytes as UTF-8. For example, "\303\251" gives bytes 0xC3 0xA9, which is "é". Input with no
     * backslash is returned as is.
     */
    public String decodeOctal(String s) {
    	if (s.indexOf('\\')<0)
    		return s;
    	
    	// Short is used because octal escapes go up to 377, which is 255 and beyond the range of a
    	// signed byte. byteValue() then wraps the value into a byte.
    	java.util.Vector<Short> vBytes = new java.util.Vector<Short>();
    	byte aOriginalBytes[] = s.getBytes();
    	for (int i=0; i<aOriginalBytes.length; i++) {
    		if (aOriginalBytes[i] != '\\')
    			vBytes.add((short)aOriginalBytes[i]);
    		else {
    			String sOctal = "";
    			// Fewer than three characters after a backslash make this throw
    			// ArrayIndexOutOfBoundsException. A non-octal digit makes parseShort throw
    			// NumberFormatException.
    			sOctal += ""+(char)aOriginalBytes[++i]; // Pre-Increment
    			sOctal += ""+(char)aOriginalBytes[++i]; // Pre-Increment
    			sOctal += ""+(char)aOriginalBytes[++i]; // Pre-Increment
    			// Convert the octal to a byte
    			vBytes.add(Short.parseShort(sOctal,8));
    		}
    	}
    	
    	byte ab[] = new byte[vBytes.size()];
    	for (int i=0; i<vBytes.size(); i++)	{
    		ab[i] = vBytes.elementAt(i).byteValue();
    	}
    	try {
    		return new String(ab,"UTF-8");
    	}
    	catch (UnsupportedEncodingException willNeverBeThrown) {
    		// UTF-8 is always supported by Java. This fallback would return the input undecoded.
    		return s; // This encoding will never be encountered
    	}
    }

    /**
     * Keys each fragment by graph name and anchor offsets, in the same format as the mlf header
     * keys. If two fragments produce the same key, the later one replaces the earlier. Every
     * element must be a DbGraphFragment, otherwise the cast throws.
     */
    public Hashtable<String,DbGraphFragment> indexFragments(GraphFragmentList fragments) throws Exception {
    	Hashtable<String,DbGraphFragment> lookupTable = new Hashtable<String,DbGraphFragment>(fragments.size());
    	
    	for (IUtterance utterance : fragments) {
    		DbGraphFragment fragment = (DbGraphFragment)utterance;
    		RecFileNameParser key = new RecFileNameParser(fragment.getGraph().getName(),fragment.getStartAnchor().getOffset(),fragment.getEndAnchor().getOffset());
    		lookupTable.put(key.toString(),fragment);
    	}
    	
    	return lookupTable;
    }
 }
