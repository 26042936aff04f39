/*
 * Node that keeps a list of TreeListener objects. Calling treeUpdated passes this tree to each
 * listener in the order they were added, and a listener added twice is notified twice.
 */
package nz.ac.zenrazo.ling.treediagram;

import java.util.Vector;

public class Tree extends TreeNode {

	protected Vector<TreeListener> vTreeListeners = new Vector<TreeListener>();
	
	private static final long serialVersionUID = 0L;

	public Vector<TreeListener> getTreeListeners() {
		return vTreeListeners;
	}
	
	public void addTreeListener(TreeListener tl) {
		vTreeListeners.add(tl);
	}

	public void removeTreeListener(TreeListener tl) {
		vTreeListeners.remove(tl);
	}
	
	public void treeUpdated() {
		for(TreeListener tl : vTreeListeners) {
			tl.treeUpdated(this);
		}
	}

}
