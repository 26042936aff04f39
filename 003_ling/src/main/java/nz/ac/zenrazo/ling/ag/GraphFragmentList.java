package nz.ac.zenrazo.ling.ag;

import java.util.Vector;

import nz.ac.zenrazo.ling.layermanager.IUtterance;
import nz.ac.zenrazo.ling.layermanager.IUtteranceCollection;

/**
 * A named list of utterances, that may be iterated over, and also read once as an
 * IUtteranceCollection.
 */
public class GraphFragmentList extends Vector<IUtterance> implements IUtteranceCollection
{
   private static final long serialVersionUID = 1L;
   private String sName;
   /**
    * One cursor serves the IUtteranceCollection view and is never reset, so that view reads the
    * list once. The Vector's own iterators are not affected.
    */
   private int iNext = 0;

   /**
    * Constructor
    * @param sName The list's name.
    */
   public GraphFragmentList(String sName) { this.sName = sName; }

   /** The list's name. */
   public String getName() { return sName; }
   /** Whether the collection has another utterance. */
   public boolean hasNext() { return iNext < size(); }
   /** The collection's next utterance. */
   public IUtterance next() { return elementAt(iNext++); }
} // end of class GraphFragmentList
