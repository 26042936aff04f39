package nz.ac.zenrazo.ling.ag;

import java.util.Vector;

/**
 * A named list of annotation graphs.
 */
public class AnnotationGraphList extends Vector<AnnotationGraph>
{
   /**
    * Vector is Serializable, so this fixes the version of the stream form, which also holds the
    * name.
    */
   private static final long serialVersionUID = 1L;
   /**
    * A label for the list only, unrelated to the graphs' own names.
    */
   private String sName;

   /**
    * Constructor
    * @param sName The list's name.
    */
   public AnnotationGraphList(String sName) { this.sName = sName; }

   /** The list's name. @return The name. */
   public String getName() { return sName; }
} // end of class AnnotationGraphList
