// Stand-in for the outside annotation-graph library's Change class (nzilbb.ag), which can't be
// had here: only the operations that the JavaScript layer manager and its scripts use.
package nzilbb.ag;

/**
 * A change to an annotation or anchor of a graph.
 */
public class Change
{
   /** What happened to an annotation or anchor since the graph's changes were first tracked. */
   public enum Operation { Create, Update, Destroy, NoChange }
} // end of class Change
