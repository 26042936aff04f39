// Stand-in for the outside annotation-graph library's Layer class (nzilbb.ag), which can't be had
// here: a layer of the store, identified by its name, with its attributes by key.
package nzilbb.ag;

import java.util.HashMap;

/**
 * A layer: its ID (the store's layer name) and attributes such as "@layer_id" (the store's
 * layer number) and "@scope".
 */
public class Layer extends HashMap<String,Object>
{
   private static final long serialVersionUID = 1L;
   private String sId;

   /**
    * Constructor
    * @param sId The layer's ID.
    */
   public Layer(String sId) { this.sId = sId; }

   /**
    * The layer's ID.
    * @return The ID.
    */
   public String getId() { return sId; }
} // end of class Layer
