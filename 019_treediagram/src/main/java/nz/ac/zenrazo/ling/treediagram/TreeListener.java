/*
 * Callback that a Tree invokes on each registered listener from treeUpdated.
 */
package nz.ac.zenrazo.ling.treediagram;

public interface TreeListener {
	void treeUpdated(Tree tree);
}
