package nz.ac.zenrazo.ling.context;

import nz.ac.zenrazo.ling.Labbcat;
import nz.ac.zenrazo.ling.layermanager.LayerDataGenerator;
import nz.ac.zenrazo.ling.layermanager.LayerManager;
import nz.ac.zenrazo.ling.layermanager.LayerManagerInstaller;

/** 
 * The Context LayerManager provides contextual information about the target
 * token such as when the same word was last used. This can be used in priming
 * studies.
 */
public class ContextLayerManager extends LayerManager 
{
    /**
     * The string values, not the constant names, are the parameter keys, so editing a value
     * changes the key itself rather than just this constant.
     */
    public static final String PARAMETER_LAYER                      = "layer";
    public static final String PARAMETER_WORD_LAYER                 = "wordlayer";
    public static final String PARAMETER_TARGET                     = "target";    
    public static final String PARAMETER_SPEAKER                    = "speaker";
    public static final String PARAMETER_ANNOTATION                 = "annotation";
    public static final String PARAMETER_SCOPE                      = "scope";
    public static final String PARAMETER_SCOPE_UNIT                 = "scope-unit";
    public static final String PARAMETER_SCOPE_FUTURE               = "scope-future";
    public static final String PARAMETER_SCOPE_TINCLUDED            = "scope-tincluded";
    public static final String PARAMETER_MIN_PAUSE_LENGTH           = "min-pause-length";
    public static final String PARAMETER_MAX_PAUSE_LENGTH           = "max-pause-length";
    public static final String PARAMETER_SAME_TURN                  = "same-turn";
    public static final String PARAMETER_WORD_BEFORE_PAUSE          = "word-before-pause";
    public static final String SPEAKER_THIS = "this-speaker";
    public static final String SPEAKER_ANY = "any-speaker";
    /** Annotation for time since the last token of the same type. */
    public static final String ANNOTATION_TIME_SINCE_LAST   = "time since last token of same type";
    /**
     * As with the annotation above, the whole sentence is the constant's value; rewording it
     * changes the value itself, not only how it reads.
     */
    public static final String ANNOTATION_COUNT_SINCE_LAST   = "token count since last token of same type";
    public static final String ANNOTATION_SUM_SINCE_LAST   = "token sum since last token of same type";
    public static final String ANNOTATION_TOKEN_COUNT_IN_SCOPE = "count of past tokens of the same type";
    /** Annotation for the count of a given word type, relative to all words of the given scope. */
    public static final String ANNOTATION_TOKEN_RATIO_IN_SCOPE = "ratio of past tokens of the same type to all tokens";
    /** Annotation for the type/token ratio. */
    public static final String ANNOTATION_TYPE_TOKEN_RATIO_IN_SCOPE = "type/token ratio";
    /** For past instances in the current transcript family. */
    public static final String SCOPE_FAMILY = "family";
    /** For past instances in the current transcript. */
    public static final String SCOPE_TRANSCRIPT = "transcript"; // past tokens occurring in the current transcript
    /** For past instances in the current section. */
    public static final String SCOPE_SECTION = "section";
    /** For past instances in the current turn. */
    public static final String SCOPE_TURN = "turn";
    /** For past instances in the last number of seconds. */
    public static final String SCOPE_UNIT_SECONDS = "seconds"; // past tokens occurring in a time period
    /** For past instances in the last number of annotations. */
    public static final String SCOPE_UNIT_ANNOTATIONS = "annotations";
    public static final String TARGET_LAST_MENTION = "last-mention";
    /** For pause tokens. */
    public static final String TARGET_PAUSE = "pause";
    /**
     * Passed to setId in the constructor. The installer repeats the literal "Context" instead of
     * using this constant, so change both together.
     */
    public static final String ID = "Context";

    /**
     * Identity and metadata are fixed here and take no arguments, so every instance describes
     * itself identically.
     */
    public ContextLayerManager()
    {
        setId(ID);
        setVersion("2.91");
        setName("Context Layer Manager");
        setDescription("Provides information about a word's context."
            +" e.g. when was the last time this word was used,"
            +" or how long is the pause before this word.");
        setLayerScopes("WMF");    
        setLowestLabbcatVersion("20120219.1549");
    } // end of constructor
    
    /**
     * Every call builds a new installer bound to the given instance; nothing is cached between
     * calls.
     */
    public LayerManagerInstaller getInstaller(Labbcat onzeMiner)
    {
        return(new ContextLayerManagerInstaller(onzeMiner));
    } // end of getInstaller()

    /**
     * A fresh generator is created on each call, so callers never share one through this method.
     */
    public LayerDataGenerator getLayerDataGenerator(Labbcat onzeMiner)
    {
        return(new ContextLayerDataGenerator(onzeMiner));
    } // end of getLayerDataGenerator()

} // end of class ContextLayerManager
