package nz.ac.zenrazo.ling.ag;

/**
 * How many annotations of a layer a merge inserted and updated.
 */
public class DeltaSummary
{
   /** Annotations inserted. */
   public int iInserted = 0;
   /** Annotations updated. */
   public int iUpdated = 0;

   /** e.g. "3 inserted, 1 updated". */
   public String toString() { return iInserted + " inserted, " + iUpdated + " updated"; }
} // end of class DeltaSummary
