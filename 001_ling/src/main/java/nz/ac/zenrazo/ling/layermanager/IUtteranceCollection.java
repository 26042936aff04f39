package nz.ac.zenrazo.ling.layermanager;

import java.util.Iterator;

/**
 * A named collection of utterances, iterated once.
 */
public interface IUtteranceCollection extends Iterator<IUtterance>
{
   /**
    * The collection's name.
    * @return The name.
    */
   public String getName();

   /**
    * The number of utterances.
    * @return The size.
    */
   public int size();
} // end of interface IUtteranceCollection
