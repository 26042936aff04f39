/*
 * Node of a drawn tree: a label, the layout position and leaf column set by PennTreeDiagram, a
 * parent link, and a fixed array holding up to ten children.
 */
package nz.ac.zenrazo.ling.stanfordparser;

class TreeNode {
	String name_;
	int leafColumn_;
	int x_, y_; // location of centre of the node's label
	TreeNode parent_;
	TreeNode[] child_;
	int numChildren_;

	public TreeNode(String s) {
		name_ = s;
		// Stays -1 until scanBreadth gives a leaf its 1-based column.
		leafColumn_ = -1;
		x_ = y_ = 0;
		child_ = new TreeNode[10];
		numChildren_ = 0;
	}

	public boolean addChild(TreeNode child) {
		// An eleventh child is refused with false and gets no parent link.
		if (numChildren_ >= 10)
			return false;
		child.parent_ = this;
		child_[numChildren_] = child;
		numChildren_++;
		return true;
	}
}
