// Stand-in for the outside annotation-graph library's Schema class (nzilbb.ag), which can't be had
// here: the layers of the store, and which of them have special roles.
package nzilbb.ag;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The layers of the store by ID, and the IDs of the layers with special roles.
 */
public class Schema
{
   private Map<String,Layer> mLayers = new LinkedHashMap<String,Layer>();

   /** The layers by ID. @return The layers. */
   public Map<String,Layer> getLayers() { return mLayers; }
   /** The participant layer. @return Its ID. */
   public String getParticipantLayerId() { return "participant"; }
   /** The corpus layer. @return Its ID. */
   public String getCorpusLayerId() { return "corpus"; }
   /** The episode (transcript family) layer. @return Its ID. */
   public String getEpisodeLayerId() { return "episode"; }
   /** The turn layer, the store's layer 11. @return Its ID. */
   public String getTurnLayerId() { return "turns"; }
   /** The utterance layer, the store's layer 12. @return Its ID. */
   public String getUtteranceLayerId() { return "utterances"; }
   /** The word token layer, the store's layer 0. @return Its ID. */
   public String getWordLayerId() { return "word"; }
} // end of class Schema
