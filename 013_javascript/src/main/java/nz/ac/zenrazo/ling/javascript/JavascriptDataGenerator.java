package nz.ac.zenrazo.ling.javascript;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.script.ScriptEngineFactory;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerNotConfiguredException;
import nz.ac.zenrazo.ling.layermanager.OperationNotSupportedException;

import nzilbb.ag.Anchor;
import nzilbb.ag.Annotation;
import nzilbb.ag.Change;
import nzilbb.ag.Graph;
import nzilbb.ag.Layer;
import nzilbb.ag.Schema;
import nzilbb.labbcat.server.db.SqlGraphStore;

/**
 * Class responsible for generating layer data using a javascript.
 */
public class JavascriptDataGenerator extends LayerDataGenerator
{
  
   // Attributes:

   /**
    * JavaScript engine to evaluate label script expressions
    */
   protected javax.script.ScriptEngine engine;

   /**
    * JavaScript engine to evaluate label script expressions
    * @return the script engine
    */
   public javax.script.ScriptEngine getEngine() { return engine; }
   
   /**
    * JavaScript engine to evaluate expressions
    * @param newEngine The script engine
    */
   public void setEngine( javax.script.ScriptEngine newEngine) { engine = newEngine; }



   // Methods:
   
   /**
    * Constructor.
    * @param labbcat The LABBCAT API.
    */
   public JavascriptDataGenerator( Labbcat labbcat) {
      super( labbcat);
      
      // create a new script engine manager
      javax.script.ScriptEngineManager manager = new javax.script.ScriptEngineManager();
      // create an instance of a script engine that can be used to evaluate simple operations on 
      // words
      engine = manager.getEngineByExtension("js");
   } // end of constructor
   
      /**
    * Generates a layer for the entire corpus.
    * @param iLayerId
    * @param iAuxiliary
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    */
   public void generateLayer( int iLayerId, Integer  iAuxiliary)
      throws
         LayerNotConfiguredException,
         OperationNotSupportedException,
         java.lang.Exception
   {
      Properties settings = loadSettings( iLayerId, iAuxiliary); // validate
      // Any mode other than "label", including a missing one, takes the script path.
      if ("label".equals(settings.getProperty("mode"))) {
         generateLayerLabelMode(iLayerId, iAuxiliary, settings);
      } else {
         generateAllTranscripts( iLayerId, iAuxiliary, true); // with transcript ID

      }
   } // end of generateLayer()
   
   /**
    * Generates a layer for a 'label' mode layer.
    * @param iLayerId
    * @param iAuxiliary
    * @param settings
    * @throws LayerNotConfiguredException
    */
   protected void generateLayerLabelMode( int iLayerId, Integer  iAuxiliary, Properties settings) 
      throws LayerNotConfiguredException, java.lang.Exception 
   {
      
      String sSourceLayer = settings.getProperty("labelLayer");
      
      // graph store for looking up layers
      SqlGraphStore store = new SqlGraphStore(
         null,
         new File(getLabbcat().getSystemAttribute("transcriptPath")), getConnection(), null);
      
      // work out the layer ID
      Layer sourceLayer = store.getLayer(sSourceLayer);
      // labelLayer must name a layer the store knows that carries a @layer_id. The cast unboxes it
      // into an int.
      int iSourceLayer = (Integer)sourceLayer.get("@layer_id");
      // work out the script to use
      String labelScript = settings.getProperty("labelScript");
      // work out what language we're interested in
      String sLanguage = settings.getProperty("Language");
      // A missing Language setting means no language filter: the join and clause stay empty and no
      // language parameter is bound.
      if (sLanguage == null) sLanguage = "";
      // additional clauses to get the language (if specified)
      String sLanguageJoin = "";
      String sLanguageClause = "";
      if (sLanguage.length() > 0) {
         // join to the layer giving the transcript classification
         sLanguageJoin = " LEFT OUTER JOIN annotation_transcript ag_lang"
            +" ON ag_lang.ag_id = tws.ag_id"
            +" AND ag_lang.layer = 'language'"

            + " LEFT OUTER JOIN transcript"
            + " ON transcript.ag_id = tws.ag_id"
            + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name"
           ;

         // only when the transcript belongs to that language (according to the transcript
         // attribute first, then the corpus)
         sLanguageClause = " AND COALESCE("
            // layer attribute (if not blank)
            + "IF(ag_lang.label<>'',ag_lang.label,NULL)," 
            // and if it's blank, the corpus language
            + " corpus_language)"
            // matches the requested language
            + " REGEXP ?";

         // if we have a metalayer
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT COUNT(*) FROM "+getLabbcat().getLayerTableName( 20));
         ResultSet rs = sql.executeQuery();
         rs.next();
         // When the table for layer 20 has any rows, the predicate switches to a per-token
         // language: the layer 20 annotation in the same graph and turn whose span covers the
         // token's start offset (meta start <= token start < meta end) wins, then the transcript
         // attribute, then the corpus language.
         if (rs.getInt(1) > 0) {
            // replace the predicate
            sLanguageJoin += " INNER JOIN anchor AS source_start"
            +" ON source_start.anchor_id = tws.start_anchor_id"
            + " INNER JOIN anchor AS source_end"
            +" ON source_end.anchor_id = tws.end_anchor_id"
            + " LEFT OUTER JOIN ("
                  +getLabbcat().getLayerTableName(20)+" AS meta_lang"
            + " INNER JOIN anchor AS meta_start_lang"
            +" ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
            + " INNER JOIN anchor AS meta_end_lang"
            +" ON meta_end_lang.anchor_id = meta_lang.end_anchor_id"
            +")"
            +" ON meta_lang.ag_id = tws.ag_id"
            +" AND meta_lang.turn_annotation_id = tws.turn_annotation_id"
            +" AND meta_start_lang.offset <= source_start.offset"
            +" AND meta_end_lang.offset > source_start.offset";
            sLanguageClause = " AND COALESCE("
               + "meta_lang.label,"
               + " IF(ag_lang.label<>'',ag_lang.label,NULL), "
               + " corpus_language)"
               // matches the requested language
               + " REGEXP ?";
         }
         rs.close();
         sql.close();
      } // language specified
      // With no language filter, the old data is cleared only when iAuxiliary is null. With a
      // filter, only labelled rows in transcripts matching the language are deleted, whatever
      // iAuxiliary is.
      if (sLanguage.length() == 0) {
         if (iAuxiliary == null) {
            setStatus("Delete existing layer data");
            getLabbcat().clearLayer(iLayerId);
         }
      } else {
         // The language clause holds the only placeholder, so the language is parameter 1.
         String sDelete = "DELETE tws.* FROM "
            +getLabbcat().getLayerTableName( iLayerId)+" AS tws"
            + sLanguageJoin
            + " WHERE COALESCE(tws.label,'') <> ''" 
            + sLanguageClause;
         setStatus("Delete existing layer data");
         PreparedStatement sqlDelete = getConnection().prepareStatement(sDelete);
         sqlDelete.setString(1, sLanguage);
         sqlDelete.executeUpdate();
         sqlDelete.close();
      }
      
      // engine comes from the constructor's lookup by the "js" extension, which returns null when
      // no such engine is registered. Every generation path dereferences it here.
      ScriptEngineFactory factory = engine.getFactory();
      setStatus(factory.getEngineName() +  " (" + factory.getEngineVersion() +") for "
                + factory.getLanguageName() + " (" + factory.getLanguageVersion() + ")");
      
      // count the distinct words for which we need to set the label
      PreparedStatement sqlDistinctWords = getConnection().prepareStatement(
         "SELECT COUNT(DISTINCT BINARY tws.label) AS wordCount"
         +" FROM " + getLabbcat().getLayerTableName( iSourceLayer)+" AS tws"
         + sLanguageJoin
         +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
         +sLanguageClause);
      // The placeholder exists only when a language clause was appended, so it is bound only then.
      if (sLanguage.length() > 0) sqlDistinctWords.setString(1, sLanguage);
      ResultSet rsWords = sqlDistinctWords.executeQuery();
      rsWords.next();
      int iWordCount = rsWords.getInt("wordCount");
      rsWords.close();
      sqlDistinctWords.close();
      // BINARY makes labels that differ only in case distinct, so "The" and "the" are each run
      // through the script and inserted separately.
      sqlDistinctWords = getConnection().prepareStatement(
         "SELECT DISTINCT (BINARY tws.label) AS LABEL"
         +" FROM " + getLabbcat().getLayerTableName( iSourceLayer)+" AS tws"
         + sLanguageJoin
         +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
         +sLanguageClause
         +" ORDER BY tws.label"
         );
      if (sLanguage.length() > 0) sqlDistinctWords.setString(1, sLanguage);
      rsWords = sqlDistinctWords.executeQuery();

      
      char scope = getLabbcat().getLayerScope(iLayerId);
      // Each field is written as ", name" with exactly one space so the insert can qualify it by
      // replacing spaces: ", turn_annotation_id, ordinal_in_turn" becomes ",
      // tws.turn_annotation_id, tws.ordinal_in_turn". A scope other than M, S or W leaves this
      // empty and only the ag_id, label and anchors are copied.
      String scopeFields = "";
      switch (scope) {
         case 'M' :
            scopeFields  =  ", turn_annotation_id";
            break;
   
         case 'S' :
            scopeFields =  ", turn_annotation_id, ordinal_in_turn, word_annotation_id, ordinal_in_word, segment_annotation_id";
            break;
   
         case 'W' :
            scopeFields =  ", turn_annotation_id, ordinal_in_turn, word_annotation_id";
            break;

      }
         
      // prepare to insert transcript_word label for all words
      PreparedStatement insertWord = getConnection().prepareStatement(
         "INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
         +" (ag_id, label, label_status, start_anchor_id, end_anchor_id"+scopeFields+")"
         +" SELECT tws.ag_id, ?, "+50
         +", tws.start_anchor_id, tws.end_anchor_id "+scopeFields.replaceAll(" ", " tws.") // description of annotation extent
         +" FROM " + getLabbcat().getLayerTableName( iSourceLayer)+" AS tws"
         + sLanguageJoin
         +" WHERE tws.label = BINARY ?"
         +sLanguageClause
         );
      // Placeholder order follows the SQL text: 1 is the output label, 2 the source label and 3
      // the language. The language doesn't vary, so it is bound once before the loop.
      if (sLanguage.length() > 0) insertWord.setString(3, sLanguage);
      
      int iWord = 0;
      // Cancellation is checked before each label. Labels already inserted stay in the layer.
      while (rsWords.next() && !isCancelling()) {
         String inputLabel = rsWords.getString("label");
         String outputLabel = getLabel(inputLabel, labelScript, engine);
         setStatus( "Adding '" + outputLabel + "' for all instances of '" + inputLabel + "'");
         insertWord.setString(1, outputLabel);
         insertWord.setString(2, inputLabel);
                     
         insertWord.executeUpdate();
         
         iWord++;
         // Multiplying before dividing keeps integer division from truncating to zero: the 3rd of
         // 8 labels gives 3 * 100 / 8 = 37. iWordCount counts the same DISTINCT BINARY labels the
         // loop walks, so the value reaches 100 unless cancelled, and when it is 0 the loop body
         // never runs, so there is no division by zero.
         iPercentComplete = iWord * 100 / iWordCount;
      }
      rsWords.close();
      sqlDistinctWords.close();
      insertWord.close();      
      // The completion message is suppressed when cancelled, so the last status shows where the
      // run stopped.
      if (!isCancelling()) {
         setStatus( "Layer complete, "+iWordCount+" distinct word"+(iWordCount==1?"":"s"));
      }
      closeConnection();
   } // end of generateLayerLabelMode()
   
   /**
    * Generates the layer for a particular transcript.
    * @param iLayerId The ID of the layer to generate.
    * @param iAuxiliary
    * @param iAgId The ID of the annotation graph to process.
    */
   public void generateTranscript( int iLayerId, Integer  iAuxiliary, int iAgId)
      throws
         LayerNotConfiguredException,
         OperationNotSupportedException,
         java.lang.Exception
   {
      // When all transcripts are being generated, the running percentage is left as it is rather
      // than reset for each transcript.
      if (!getGeneratingAllTranscripts()) {
         iPercentComplete = 0;
      } // running on a single transcript
      Properties settings = loadSettings( iLayerId, iAuxiliary); // validate
      if ("label".equals(settings.getProperty("mode"))) {
         generateTranscriptLabelMode(iLayerId, iAuxiliary, iAgId, settings);
      } else {
         generateTranscriptScriptMode(iLayerId, iAuxiliary, iAgId, settings);
      }
   } // end of generateTranscript()
   
   /**
    * Generates the layer for a particular transcript in 'label' mode.
    * @param iLayerId
    * @param iAuxiliary
    * @param iAgId The ID of the annotation graph to process.
    * @param settings
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   protected void generateTranscriptLabelMode(int iLayerId, Integer iAuxiliary, int iAgId, Properties settings) 
      throws LayerNotConfiguredException, OperationNotSupportedException, java.lang.Exception 
   {
      String sSourceLayer = settings.getProperty("labelLayer");
      
      // graph store for looking up layers
      SqlGraphStore store = new SqlGraphStore(
         null,
         new File(getLabbcat().getSystemAttribute("transcriptPath")), getConnection(), null);
      
      // work out the layer ID
      Layer sourceLayer = store.getLayer(sSourceLayer);
      int iSourceLayer = (Integer)sourceLayer.get("@layer_id");

      // work out the script to use
      String labelScript = settings.getProperty("labelScript");
      // work out what language we're interested in
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "";

      // additional clauses to get the language (if specified)
      String sLanguageJoin = "";
      String sLanguageClause = "";
      if (sLanguage.length() > 0) {
         // join to the layer giving the transcript classification
         sLanguageJoin = " LEFT OUTER JOIN annotation_transcript ag_lang"
            +" ON ag_lang.ag_id = tws.ag_id"
            +" AND ag_lang.layer = 'language'"

            + " LEFT OUTER JOIN transcript"
            + " ON transcript.ag_id = tws.ag_id"
            + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name"
            ;

         // only when the transcript belongs to that language (according to the transcript
         // attribute first, then the corpus)
         sLanguageClause = " AND COALESCE("
           // layer attribute (if not blank)
            + "IF(ag_lang.label<>'',ag_lang.label,NULL)," 
            // and if it's blank, the corpus language
            + " corpus_language)"
            // matches the requested language
            + " REGEXP ?";

         // if we have a metalayer
         PreparedStatement sql = getConnection().prepareStatement(
            "SELECT COUNT(*) FROM "+getLabbcat().getLayerTableName( 20)+" WHERE ag_id = ?");
         // Unlike the corpus-wide check, only layer 20 rows in this graph decide whether the
         // per-token predicate is used.
         sql.setInt(1, iAgId);
         ResultSet rs = sql.executeQuery();
         rs.next();
         if (rs.getInt(1) > 0) {
            // replace the predicate
            sLanguageJoin += " INNER JOIN anchor AS source_start"
            +" ON source_start.anchor_id = tws.start_anchor_id"
            + " INNER JOIN anchor AS source_end"
            +" ON source_end.anchor_id = tws.end_anchor_id"
            + " LEFT OUTER JOIN ("
                  +getLabbcat().getLayerTableName(20)+" AS meta_lang"
            + " INNER JOIN anchor AS meta_start_lang"
            +" ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
            + " INNER JOIN anchor AS meta_end_lang"
            +" ON meta_end_lang.anchor_id = meta_lang.end_anchor_id"
            +")"
            +" ON meta_lang.ag_id = tws.ag_id"
            +" AND meta_lang.turn_annotation_id = tws.turn_annotation_id"
            +" AND meta_start_lang.offset <= source_start.offset"
            +" AND meta_end_lang.offset > source_start.offset";
            sLanguageClause = " AND COALESCE("
               + "meta_lang.label,"
               + " IF(ag_lang.label<>'',ag_lang.label,NULL), "
               + " corpus_language)"
               // matches the requested language
               + " REGEXP ?";
         }
         rs.close();
         sql.close();
      } // language specified
      ScriptEngineFactory factory = engine.getFactory();
      setStatus(factory.getEngineName() +  " (" + factory.getEngineVersion() +") for "
                + factory.getLanguageName() + " (" + factory.getLanguageVersion() + ")");
      
      engine.put("javax.script.filename", getLabbcat().layerName(iLayerId)+".py");
      
      if (sLanguage.length() == 0) {
         if (iAuxiliary == null) {
            setStatus("Delete existing layer data for annotation graph '"+iAgId+"'");
            deleteTranscriptWords(iLayerId, iAgId);
         }
      } else {
         PreparedStatement sqlDelete = getConnection().prepareStatement(
            "DELETE tws.* FROM "
            +getLabbcat().getLayerTableName( iLayerId)+" AS tws"
            + sLanguageJoin
            + " WHERE COALESCE(tws.label,'') <> ''"
            + " AND tws.ag_id = ?" 
            + sLanguageClause);
         // The ag_id placeholder precedes the language clause in the SQL text, so it is parameter
         // 1 and the language is parameter 2.
         sqlDelete.setInt(1, iAgId);
         sqlDelete.setString(2, sLanguage);
         setStatus("Delete existing layer data for annotation graph '"+iAgId+"'");
         sqlDelete.executeUpdate();
         sqlDelete.close();
      }
      
      // count the distinct words for which we need to set the label
      PreparedStatement sqlDistinctWords = getConnection().prepareStatement(
         "SELECT COUNT(DISTINCT BINARY tws.label) AS wordCount"
         +" FROM "+getLabbcat().getLayerTableName( iSourceLayer)+" AS tws"
         + sLanguageJoin
         +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
         +" AND tws.ag_id = ?" 
         +sLanguageClause);
      sqlDistinctWords.setInt(1, iAgId);
      // The language is parameter 2 because the ag_id condition comes first.
      if (sLanguage.length() > 0) sqlDistinctWords.setString(2, sLanguage);
      ResultSet rsWords = sqlDistinctWords.executeQuery();
      rsWords.next();
      int iWordCount = rsWords.getInt("wordCount");
      rsWords.close();
      sqlDistinctWords.close();
      setStatus("There are " + iWordCount + " distinct words in AG '" + iAgId + "'");
      
      char scope = getLabbcat().getLayerScope(iLayerId);

      String scopeFields = "";
      switch (scope) {
         case 'M' :
            scopeFields  =  ", turn_annotation_id";
            break;
      
         case 'S' :
            scopeFields =  ", turn_annotation_id, ordinal_in_turn, word_annotation_id, ordinal_in_word, segment_annotation_id";
            break;
      
         case 'W' :
            scopeFields =  ", turn_annotation_id, ordinal_in_turn, word_annotation_id";
            break;
      
      }

      // get the distinct words to label
      sqlDistinctWords = getConnection().prepareStatement(
         "SELECT DISTINCT (BINARY tws.label) AS label"
         +" FROM "+getLabbcat().getLayerTableName( iSourceLayer)+" AS tws"
         + sLanguageJoin
         +" WHERE tws.label IS NOT NULL AND tws.label <> ''"
         +" AND tws.ag_id = ?" 
         +sLanguageClause
         +" ORDER BY tws.label"
         );
      sqlDistinctWords.setInt(1, iAgId);
      if (sLanguage.length() > 0) sqlDistinctWords.setString(2, sLanguage);
      rsWords = sqlDistinctWords.executeQuery();
      // prepare to insert transcript_word label for all words
      PreparedStatement insertWord = getConnection().prepareStatement(
         "INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
         +" (ag_id, label, label_status, start_anchor_id, end_anchor_id"+scopeFields+")"
         +" SELECT tws.ag_id, ?, "+50
         +", tws.start_anchor_id, tws.end_anchor_id "+scopeFields.replaceAll(" ", " tws.") // description of annotation extent
         +" FROM "+getLabbcat().getLayerTableName( iSourceLayer)+" AS tws"
         + sLanguageJoin
         +" WHERE tws.label = BINARY ? AND tws.ag_id = ?"
         +sLanguageClause
         +" ORDER BY tws.ag_id, tws.turn_annotation_id"
         );
      // Parameters 3 and 4 are fixed for this graph. 1 and 2 are set for each label in the loop.
      insertWord.setInt( 3, iAgId);
      if (sLanguage.length() > 0) insertWord.setString(4, sLanguage);
      
      int iWord = 0;
      while (rsWords.next() && !isCancelling()) {
         String inputLabel = rsWords.getString("label");
         String outputLabel = getLabel(inputLabel, labelScript, engine);
         
         setStatus( "Adding '" + outputLabel + "' for all instances of '" + inputLabel + "'");
         insertWord.setString(1, outputLabel);
         insertWord.setString(2, inputLabel);
         insertWord.executeUpdate();
         iWord++;
         iPercentComplete = iWord * 100 / iWordCount;
      }
      rsWords.close();
      sqlDistinctWords.close();
      insertWord.close();
      if (!isCancelling()) {
         setStatus( "Transcript complete, "+iWordCount+" distinct word"+(iWordCount==1?"":"s"));
      }
      closeConnection();
      
   } // end of generateTranscriptLabelMode()
   
   /**
    * Generates the layer for a particular transcript in 'script' mode.
    * @param iLayerId
    * @param iAuxiliary
    * @param iAgId The ID of the annotation graph to process.
    * @param settings
    * @throws LayerNotConfiguredException
    * @throws OperationNotSupportedException
    * @throws Exception
    */
   protected void generateTranscriptScriptMode(int iLayerId, Integer iAuxiliary, int iAgId, Properties settings) 
      throws LayerNotConfiguredException, OperationNotSupportedException, java.lang.Exception 
   {
      String sScript = settings.getProperty("script");
      String sUpdateLayers = settings.getProperty("updateLayers");

      // the layer ID of this layer
      SqlGraphStore store = new SqlGraphStore(
         null,
         new File(getLabbcat().getSystemAttribute("transcriptPath")), getConnection(), null);
      // The layer's short_description serves as its ID in the graph store and the schema.
      PreparedStatement sqlLayerLookup = getConnection().prepareStatement(
         "SELECT short_description FROM layer WHERE layer_id = ?");
      sqlLayerLookup.setInt(1, iLayerId);
      ResultSet rsLayerLookup = sqlLayerLookup.executeQuery();
      rsLayerLookup.next();
      String thisLayerId = rsLayerLookup.getString("short_description");
      rsLayerLookup.close();
      sqlLayerLookup.close();
      
      // retrieve any other layers being updated
      HashMap<String,Layer> layers = new HashMap<String,Layer>();
      // This layer is always a target. updateLayers is a comma-separated list of IDs. IDs the
      // store doesn't know are skipped, and repeated IDs collapse into one map entry.
      layers.put(thisLayerId, store.getLayer(thisLayerId));
      if (sUpdateLayers != null && sUpdateLayers.length() > 0) {
         StringTokenizer tokIds = new StringTokenizer(sUpdateLayers, ",");
         while (tokIds.hasMoreTokens()) {
            String l = tokIds.nextToken();
            Layer layer = store.getLayer(l);
            if (layer != null) layers.put(layer.getId(), layer);
         }
      }

      // don't recalculate percent-complete unless we're on our own
      if (!getGeneratingAllTranscripts()) iPercentComplete = 1;
            
      Schema schema = store.getSchema();

      // delete any existing layer data  
      if (iAuxiliary == null) {
         setStatus("Delete existing layer data for annotation graph '"+iAgId+"'");
         PreparedStatement sqlDeleteTranscriptAttribute = getConnection().prepareStatement(
            "DELETE FROM annotation_transcript WHERE ag_id = ? AND layer = ?");
         // The graph ID is bound once. The attribute name is rebound for each layer in the loop.
         sqlDeleteTranscriptAttribute.setInt(1, iAgId);
         // Annotation layers (those with a @layer_id) lose this graph's annotations, except the
         // schema's structural layers and layer 1. Layers without a @layer_id are cleared only if
         // their @class_id is "transcript", by deleting the attribute named by @attribute. Any
         // other layer is left untouched.
         for (Layer layer : layers.values()) {
            if (layer.get("@layer_id") != null) {            
               if (!(layer.getId().equals(schema.getParticipantLayerId())
                     || layer.getId().equals(schema.getCorpusLayerId())
                     || layer.getId().equals(schema.getEpisodeLayerId())
                     || layer.getId().equals(schema.getTurnLayerId())
                     || layer.getId().equals(schema.getUtteranceLayerId())
                     || layer.getId().equals(schema.getWordLayerId())
                     // don't update orthography
                     || (Integer)layer.get("@layer_id") == 1)) {
                  deleteTranscriptWords((Integer)layer.get("@layer_id"), iAgId);
               }
            } else if ("transcript".equals(layer.get("@class_id"))) {
               sqlDeleteTranscriptAttribute.setString(2, (String)layer.get("@attribute"));
               sqlDeleteTranscriptAttribute.executeUpdate();
            }
         }
         sqlDeleteTranscriptAttribute.close();
      }
      
      if (!getGeneratingAllTranscripts()) iPercentComplete = 10;
      
      // get the transcript to manipulate
      String transcriptId = getLabbcat().nameFromAgId(iAgId);
      // Only this layer and layers quoted in the script are loaded, so the script can see only
      // those layers of the graph.
      String layerIds[] = layersMentionedInScript(
         sScript, // check the layers mentioned in the script
         thisLayerId, // with this layer as the default
         schema); // if any are unknown, they won't be included
      for (String l : layerIds) {
         setStatus( "layer "+l);
      }
      setStatus( "Loading "+transcriptId);
      Graph graph = store.getGraph(transcriptId, layerIds);
      // Change tracking has to start before the script runs, or its edits would not show in the
      // graph's change state and nothing would be saved.
      graph.trackChanges(); // so that changes made by the script can be saved

      ScriptEngineFactory factory = engine.getFactory();
      setStatus(factory.getEngineName() +  " (" + factory.getEngineVersion() +") for "
                + factory.getLanguageName() + " (" + factory.getLanguageVersion() + ")");

      // Set the script engine context
      engine.put("javax.script.filename", getLabbcat().layerName(iLayerId)+".js");
      javax.script.ScriptContext context = engine.getContext();      

      // The engine is one shared instance, so these ENGINE_SCOPE bindings and the log function
      // stay defined after this call and are overwritten by the next transcript.
      context.setAttribute("labbcat", getLabbcat(), javax.script.ScriptContext.ENGINE_SCOPE);
      context.setAttribute("annotator", this, javax.script.ScriptContext.ENGINE_SCOPE);
      context.setAttribute("transcript", graph, javax.script.ScriptContext.ENGINE_SCOPE);
      // Below, the graph ID is put inside a JavaScript double-quoted string. Backslashes are
      // escaped first, then quotes, so an ID like a"b becomes a\"b, and the added backslash is not
      // doubled.
      context.setAttribute("thisLayer", graph.getLayer(thisLayerId), javax.script.ScriptContext.ENGINE_SCOPE);

      // Enhance the standard Javascript console.log method to include the graph ID
      engine.eval(
         "function log(message) {"
         +" annotator.setStatus(\""+graph.getId().replace("\\","\\\\").replace("\"","\\\"")+": \" + message); }\n"
         +"var console = {log:log}");

      if (!getGeneratingAllTranscripts()) iPercentComplete = 25;
                  
      // Run the script on the transcript
      setStatus("Running script on "+graph.getId());
      // A script error does not propagate: it is recorded, and cancelling the generator means the
      // graph is not saved below. Exceptions other than ScriptException still propagate.
      try {
         engine.eval(sScript);
      } catch (javax.script.ScriptException exception) {
         setLastException(exception);
         setStatus("Cancelling due to error: "+exception);
         cancel();
      }
      
      if (!getGeneratingAllTranscripts()) iPercentComplete = 75;

      // if the generator hasn't been cancelled while it was generating
      if (!isCancelling()) {
         // annotations on the target layers are assigned a confidence now
         for (Annotation a : graph.getAnnotationsById().values()) {
            // Every annotation loaded on a target layer gets confidence 50, whether or not the
            // script changed it. Edits the script made to other loaded layers are rolled back, so
            // only this layer and the updateLayers layers can be written.
            if (layers.containsKey(a.getLayerId())) {
               a.setConfidence(50);
            } else { // changes to non-target layers are discarded
               a.rollback();
            }
         }
         // any anchors the script added, need to be assigned a confidence now
         for (Anchor a : graph.getAnchors().values()) {
            // Only anchors created by the script get a confidence. Existing anchors keep theirs.
            if (a.getChange() == Change.Operation.Create) {
               a.setConfidence(50);
            }
         }
         
         if (graph.getChange() != Change.Operation.NoChange) {
            setStatus("Saving "+graph.getId());
            store.saveGraph(graph);
         } else {
            setStatus("No changes to save in "+graph.getId());
         }
      } // generation wasn't cancelled while running
      if (!isCancelling()) {
         setStatus( "Transcript complete.");
      }
      // Unlike the label-mode paths, the connection is closed here only when processing a single
      // transcript.
      if (!getGeneratingAllTranscripts()) {
         iPercentComplete = 100;
         closeConnection();
      }
      
   } // end of generateTranscriptScriptMode()
   
   /**
    * Collects the layer IDs to load for a script: the default layer plus every quoted literal that
    * exactly equals a schema layer ID. For example, getAnnotations("phonemes") adds "phonemes" if
    * the schema has that layer. Layers named by computed strings are not found. The result comes
    * from a HashSet, so it has no order.
    */
   private String[] layersMentionedInScript(String script, String layerId, Schema schema) {
      HashSet<String> referencedLayers = new HashSet<String>();
      if (layerId != null) referencedLayers.add(layerId);
      if (script != null) {
         Set<String> layerIds = schema.getLayers().keySet(); // all layers
         // for each quoted literal in the script
         int doubleQuoteStart = -1, singleQuoteStart = -1;
         for (int c = 0; c < script.length(); c++) {
            // A quote directly after a backslash is not treated as a delimiter. Double and single
            // quotes are tracked separately, so each kind pairs only with the next quote of the
            // same kind. An unclosed quote at the end of the script adds nothing.
            if (script.charAt(c) == '"' && (c==0 || script.charAt(c-1) != '\\')) {
               if (doubleQuoteStart < 0) {
                  doubleQuoteStart = c;
               } else {
                  // is a double-quote and not escaped
                  String literal = script.substring(doubleQuoteStart+1, c);
                  if (layerIds.contains(literal)) { // it's a layer ID
                     referencedLayers.add(literal);
                  }
                  doubleQuoteStart = -1;
               }
            } else if (script.charAt(c) == '\'' && (c==0 || script.charAt(c-1) != '\\')) {
               if (singleQuoteStart < 0) {
                  singleQuoteStart = c;
               } else {
                  // is a single-quote and not escaped
                  String literal = script.substring(singleQuoteStart+1, c);
                  if (layerIds.contains(literal)) { // it's a layer ID
                     referencedLayers.add(literal);
                  }
                  singleQuoteStart = -1;
               }
            }
         } // next character
      } // script!=null
      return referencedLayers.toArray(new String[0]);
   } // end of layersMentionedInScript()

   /**
    * Process just one word token.
    * @param  iLayerId  ID of the layer to process.
    * @param  iAuxiliary
    * @param  lWordAnnotationId  ID of the annotation to process.
    */
   public void generateWord( int iLayerId, Integer iAuxiliary, long lWordAnnotationId)
      throws LayerNotConfiguredException, OperationNotSupportedException, java.lang.Exception
   {
      Properties settings = loadSettings( iLayerId, iAuxiliary); // validate

      // work out what language we're interested in
      String sLanguage = settings.getProperty("Language");
      if (sLanguage == null) sLanguage = "";

      if ("label".equals(settings.getProperty("mode"))) {
         String sSourceLayer = settings.getProperty("labelLayer");
         
         // graph store for looking up layers
         SqlGraphStore store = new SqlGraphStore(
            null,
            new File(getLabbcat().getSystemAttribute("transcriptPath")), getConnection(), null);
         
         Layer sourceLayer = store.getLayer(sSourceLayer);
         int iSourceLayer = (Integer)sourceLayer.get("@layer_id");
         // work out the script to use
         String labelScript = settings.getProperty("labelScript");    

         ScriptEngineFactory factory = engine.getFactory();
         setStatus(factory.getEngineName() +  " (" + factory.getEngineVersion() +") for "
                   + factory.getLanguageName() + " (" + factory.getLanguageVersion() + ")");
         
         // String.matches requires the whole word language to match the pattern. The SQL REGEXP
         // used elsewhere matches anywhere in the value, so "en" matches "en-NZ" there but not
         // here.
         // an empty Language setting means any language, as in the other modes
         if (sLanguage.length() == 0 || getWordLanguage( lWordAnnotationId).matches( sLanguage)) {

            // delete the word annotation(s)
            deleteWord(iLayerId, lWordAnnotationId);
            
            // get a list of orthographies for the word
            for (String inputLabel : getWordLabels(iSourceLayer, lWordAnnotationId)) {
               // Each label the word has on the source layer gets its own output annotation.
               String outputLabel = getLabel(inputLabel, labelScript, engine);
               setStatus( "Setting value of '" + outputLabel + "' for orthography '" + inputLabel + "'");
               addWordAnnotation( iLayerId, lWordAnnotationId, outputLabel);	
            }
         }
         closeConnection();
      } else throw new OperationNotSupportedException("generateWord");
   }

   /**
    * Deletes and re-generates annotations that mark the given orthography.
    * @param  iLayerId  ID of the layer to process.
    * @param  iAuxiliary
    * @param  sWordOrthography  Orthography to process.
    */
   public void generateWord( int iLayerId, Integer  iAuxiliary, String sWordOrthography)
      throws LayerNotConfiguredException, OperationNotSupportedException, java.lang.Exception
   {
      Properties settings = loadSettings( iLayerId, iAuxiliary); // validate
      if ("label".equals(settings.getProperty("mode"))) {
         
         // work out what language we're interested in
         String sLanguage = settings.getProperty("Language");
         if (sLanguage == null) sLanguage = "";

         // work out what layer we're using for input
         String sSourceLayer = settings.getProperty("labelLayer");

         // work out what layer we're using for input
         SqlGraphStore store = new SqlGraphStore(
            null,
            new File(getLabbcat().getSystemAttribute("transcriptPath")), getConnection(), null);
         Layer sourceLayer = store.getLayer(sSourceLayer);
         int iSourceLayer = (Integer)sourceLayer.get("@layer_id");
         // work out the script to use
         String labelScript = settings.getProperty("labelScript");    

         ScriptEngineFactory factory = engine.getFactory();
         setStatus(factory.getEngineName() +  " (" + factory.getEngineVersion() +") for "
                   + factory.getLanguageName() + " (" + factory.getLanguageVersion() + ")");      
         // Set the script engine context
         engine.put("javax.script.filename", sWordOrthography+".py");
         
         // additional clauses to get the language (if specified)
         String sLanguageJoin = "";
         String sLanguageClause = "";
         if (sLanguage.length() > 0) {
            // join to the layer giving the transcript classification
            sLanguageJoin = " LEFT OUTER JOIN annotation_transcript ag_lang"
               +" ON ag_lang.ag_id = tws.ag_id"
               +" AND ag_lang.layer = 'language'"
            
               + " LEFT OUTER JOIN transcript"
               + " ON transcript.ag_id = tws.ag_id"
               + " LEFT OUTER JOIN corpus ON transcript.corpus_name = corpus.corpus_name"
               ;
            
            // only when the transcript belongs to that language (according to the transcript
            // attribute first, then the corpus)
            sLanguageClause = " AND COALESCE("
               // layer attribute (if not blank)
               + "IF(ag_lang.label<>'',ag_lang.label,NULL)," 
               // and if it's blank, the corpus language
               + " corpus_language)"
               // matches the requested language
               + " REGEXP ?";
            
            // if we have a metalayer
            PreparedStatement sql = getConnection().prepareStatement(
               "SELECT COUNT(*) FROM "+getLabbcat().getLayerTableName( 20));
            ResultSet rs = sql.executeQuery();
            rs.next();
            if (rs.getInt(1) > 0) {
               // replace the predicate
               sLanguageJoin += " INNER JOIN anchor AS source_start"
               +" ON source_start.anchor_id = tws.start_anchor_id"
               + " INNER JOIN anchor AS source_end"
               +" ON source_end.anchor_id = tws.end_anchor_id"
               + " LEFT OUTER JOIN ("
                  +getLabbcat().getLayerTableName(20)+" AS meta_lang"
               + " INNER JOIN anchor AS meta_start_lang"
               +" ON meta_start_lang.anchor_id = meta_lang.start_anchor_id"
               + " INNER JOIN anchor AS meta_end_lang"
               +" ON meta_end_lang.anchor_id = meta_lang.end_anchor_id"
               +")"
               +" ON meta_lang.ag_id = tws.ag_id"
               +" AND meta_lang.turn_annotation_id = tws.turn_annotation_id"
               +" AND meta_start_lang.offset <= source_start.offset"
               +" AND meta_end_lang.offset > source_start.offset";
               sLanguageClause = " AND COALESCE("
                  + "meta_lang.label,"
                  + " IF(ag_lang.label<>'',ag_lang.label,NULL), "
                  + " corpus_language)"
                  // matches the requested language
                  + " REGEXP ?";
            }
            rs.close();
            sql.close();
         } // language specified

         // count the instances of the word
         PreparedStatement sqlInstanceCount = getConnection().prepareStatement(
            "SELECT COUNT(*) AS wordCount"
            +" FROM " + getLabbcat().getLayerTableName( iSourceLayer)+" AS tws"
            + sLanguageJoin
            +" WHERE tws.label = BINARY ?" 
            +sLanguageClause);
         sqlInstanceCount.setString(1, sWordOrthography);
         if (sLanguage.length() > 0) sqlInstanceCount.setString(2, sLanguage);
         ResultSet rs = sqlInstanceCount.executeQuery();
         // The count only feeds the status message. Nothing below depends on it.
         if (rs.next()) {
            long lInstanceCount = rs.getLong("wordCount");
            setStatus("Updating "+lInstanceCount + " instance"+(lInstanceCount==1?"":"s")
                      + " of the word '" + sWordOrthography + "'");
         }
         rs.close();
         sqlInstanceCount.close();
         
         // Existing output is replaced only for tokens of this exact orthography, matched
         // case-sensitively. The delete correlates on word_annotation_id through the unaliased
         // table name of this layer. Nothing is deleted when iAuxiliary is set.
         if (iAuxiliary == null) {
            PreparedStatement sqlDelete = getConnection().prepareStatement(
               "DELETE FROM "+getLabbcat().getLayerTableName( iLayerId)
               +" WHERE EXISTS (SELECT * FROM " + getLabbcat().getLayerTableName( iSourceLayer)+" AS tws"
               + sLanguageJoin
               +" WHERE tws.label = BINARY ? "
               +" AND "+getLabbcat().getLayerTableName( iLayerId)+".word_annotation_id = tws.word_annotation_id"
               + sLanguageClause
               + ")"
               );
            sqlDelete.setString(1, sWordOrthography);
            if (sLanguage.length() > 0) sqlDelete.setString(2, sLanguage);
            sqlDelete.executeUpdate();
            sqlDelete.close();
         }         
         
         char scope = getLabbcat().getLayerScope(iLayerId);
         
         String scopeFields = "";
         switch (scope) {
            case 'M' :
               scopeFields  =  ", turn_annotation_id";
               break;
   
            case 'S' :
               scopeFields =  ", turn_annotation_id, ordinal_in_turn, word_annotation_id, ordinal_in_word, segment_annotation_id";
               break;
   
            case 'W' :
               scopeFields =  ", turn_annotation_id, ordinal_in_turn, word_annotation_id";
               break;

         }
         
         // prepare to insert transcript_word label for all words
         PreparedStatement sqlInsert = getConnection().prepareStatement(
            "INSERT INTO "+getLabbcat().getLayerTableName(iLayerId)
            +" (ag_id, label, label_status, start_anchor_id, end_anchor_id"+scopeFields+")"
            +" SELECT tws.ag_id, ?, "+50
            +", tws.start_anchor_id, tws.end_anchor_id "+scopeFields.replaceAll(" ", " tws.") // description of annotation extent
            +" FROM " + getLabbcat().getLayerTableName( iSourceLayer)+" AS tws"
            + sLanguageJoin
            +" WHERE tws.label = BINARY ?"
            +sLanguageClause
            );
         // Parameters 2 and 3 don't vary, so they are bound first. Parameter 1 is bound once the
         // label has been computed.
         sqlInsert.setString(2, sWordOrthography);
         if (sLanguage.length() > 0) sqlInsert.setString(3, sLanguage);
         
         // The script runs once for the orthography, and the result is inserted for every matching
         // token.
         String outputLabel = getLabel(sWordOrthography, labelScript, engine);
         setStatus("Adding '" + outputLabel + "' for all instances of '" + sWordOrthography + "'");
         sqlInsert.setString(1, outputLabel);
         sqlInsert.executeUpdate();     
         sqlInsert.close();
         setStatus("Update complete");
         closeConnection();
      } else throw new OperationNotSupportedException("generateWord");
   } // end of generateWord()
   
   
   /**
    * Finds layer dependencies for a given layer, specified with options.
    * @return A set of layer IDs that generation depends on.
    */
   public Set<Integer> layerDependencies(int iLayerId, Integer  iAuxiliary) {
      // A TreeSet keeps the dependency IDs sorted and unique. Label mode depends on labelLayer,
      // and script mode on includeLayers, not updateLayers. Any failure is swallowed, so the IDs
      // gathered up to that point are returned, possibly none.
      Set<Integer> layers = new TreeSet<Integer>();
      try {
         SqlGraphStore store = new SqlGraphStore(
            null,
            new File(getLabbcat().getSystemAttribute("transcriptPath")), getConnection(), null);
         Properties settings = loadSettings(iLayerId, iAuxiliary);
         if ("label".equals(settings.getProperty("mode"))) {
            Layer layer = store.getLayer(settings.getProperty("labelLayer"));
            layers.add((Integer)layer.get("@layer_id"));
         } else {
            String sIncludeLayerIds = settings.getProperty("includeLayers");
            if (sIncludeLayerIds != null && sIncludeLayerIds.length() > 0) {
               StringTokenizer tokIds = new StringTokenizer(sIncludeLayerIds, ",");
               while (tokIds.hasMoreTokens()) {
                  Layer layer = store.getLayer(tokIds.nextToken());
                  layers.add((Integer)layer.get("@layer_id"));
               }
            }
         }
      } catch (Exception ignored) {
         // ignore any exceptions
      }
      return layers;
   } // end of layerDependencies()
  

   /**
    * Gets the output label for an input label, using the script and script engine.
    * @param engine The java ScriptEngine instance that can be used to run the script
    * @param inputLabel The input material to be processed by the script
    * @param labelScript The script to run
    * @return The result of running the script on the word.
    * @throws ScriptException On error with script evaluation
    */    
    public String getLabel(String inputLabel, String labelScript, javax.script.ScriptEngine engine)
        throws javax.script.ScriptException
       {         
          // JavaScript needs to have backslashes escaped as well
          String escapedInputLabel = inputLabel.replaceAll("\\\\","\\\\\\\\").replaceAll("\\\"", "\\\\\"");
          // Builds a JavaScript expression that calls the script on a string literal. Backslashes
          // are doubled before double quotes are escaped, so the backslashes added for quotes
          // aren't doubled again. The label He said "hi" with script toUpperCase() gives "He said
          // \"hi\"".toUpperCase().
          String script = "\"" + escapedInputLabel + "\"." + labelScript;
          try {
              return engine.eval(script).toString();
          } catch (javax.script.ScriptException exception) {
              System.out.println( "JavascriptDataGenerator ERROR: "+exception);
              System.out.println( "JavascriptDataGenerator SCRIPT: "+script);
              // Rethrown after logging, so in label mode one failing label ends the whole run
              // rather than being skipped.
              throw exception;
          }
       } // end of getLabel()

   
} // end of class JavascriptDataGenerator
