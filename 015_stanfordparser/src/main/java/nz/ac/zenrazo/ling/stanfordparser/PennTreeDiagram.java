/*
 * Parses a bracketed tree string into TreeNode objects hung under a placeholder root, then draws
 * it as a diagram filling the applet. setTreeString parses and repaints. Each paint first reruns
 * plot, which gives every level an equal band of height and every leaf an equal column of width,
 * so the layout always follows the current size. parse also records the deepest nesting in depth_,
 * and plot divides the height by it.
 */
package nz.ac.zenrazo.ling.stanfordparser;

import java.applet.Applet;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class PennTreeDiagram extends Applet {
	private static final long serialVersionUID = 1L;
	/**
	 * Placeholder root. Its children are the top-level nodes, and it is never drawn itself.
	 */
	TreeNode top_;
	int breadth_, depth_;
	private String sTreeString;

	public String getTreeString() {
		return sTreeString;
	}

	public void setTreeString(String sTreeString) {
		this.sTreeString = sTreeString;
		if (this.sTreeString != null) {
			top_ = new TreeNode("top");
			parse();
			repaint();
		}
	}

	public void init() {
		depth_ = 0;
		breadth_ = 0;
		top_ = new TreeNode("top");
		setFont(new Font("Times New Roman", Font.PLAIN, 12));
		try {
			// getParameter throws NullPointerException when no applet stub is set, as when
			// ShowTree builds this class itself, so the catch leaves the tree empty.
			setTreeString(getParameter("treeString"));
		} catch (NullPointerException ex) {
		}
	}

	/**
	 * Each run of text between brackets becomes one trimmed node, so "(NP (DT the))" yields NP
	 * under top and a single node "DT the" under NP. A '(' is ignored, a ')' climbs back to the
	 * parent, and len counts the levels below top.
	 */
	boolean parse() {
		int i, len;
		String token;
		TreeNode node, current;

		i = 0;
		current = top_;
		len = 0;
		while (i < sTreeString.length()) {
			switch (sTreeString.charAt(i)) {
			case '(':
				break;
			case ')':
				if (len > 0) {
					current = current.parent_;
					len--;
				}
				break;
			default:
				token = "";
				while ((i + 1) < sTreeString.length()
						&& sTreeString.charAt(i + 1) != ')'
						&& sTreeString.charAt(i + 1) != '(') {
					token = token + sTreeString.charAt(i);
					i++;
				}
				token = token + sTreeString.charAt(i);
				token = token.trim();
				// Whitespace between ')' and '(' trims to nothing and adds no node.
				if (token.length() > 0) {
					node = new TreeNode(token);
					current.addChild(node);
					current = node;
					len++;
					if (len > depth_)
						depth_ = len;
				}
				break;
			}
			i++;
		}

		return true;
	}

	private void plot() {
		int spacey;
		int i;

		// calculate the required vertical spacing between tree levels
		if (depth_ == 0)
			depth_ = 1;
		spacey = getSize().height / depth_;

		// Starts the root half a band above the panel, so level n is centred at (n - 1/2) bands;
		// height 400 and depth 4 give 50, 150, 250 and 350.
		top_.y_ = -(spacey / 2);
		for (i = 0; i < top_.numChildren_; i++)
			setY(top_.child_[i], spacey);

		// Reset so that repeated paints count leaves afresh; scanBreadth numbers leaves
		// 1..breadth_ from left to right.
		breadth_ = 0;
		for (i = 0; i < top_.numChildren_; i++)
			scanBreadth(top_.child_[i]);

		if (breadth_ == 0)
			breadth_ = 1;
		spacey = getSize().width / breadth_;

		for (i = 0; i < top_.numChildren_; i++)
			setX(top_.child_[i], spacey);
	}

	void setY(TreeNode node, int spacey) {
		int i;

		node.y_ = node.parent_.y_ + spacey;

		for (i = 0; i < node.numChildren_; i++) {
			setY(node.child_[i], spacey);
		}
	}

	void scanBreadth(TreeNode node) {
		int i;

		if (node.numChildren_ == 0) {
			breadth_++;
			node.leafColumn_ = breadth_;
			node.x_ = 0;
		} else {
			for (i = 0; i < node.numChildren_; i++)
				scanBreadth(node.child_[i]);
		}
	}

	void setX(TreeNode node, int spacex) {
		int i;

		if (node.numChildren_ == 0)
			node.x_ = node.leafColumn_ * spacex - spacex / 2;
		else {
			for (i = 0; i < node.numChildren_; i++)
				setX(node.child_[i], spacex);
			// A parent sits midway between its first and last child, so its children must be
			// placed first.
			node.x_ = node.child_[0].x_ + (node.child_[node.numChildren_ - 1].x_ - node.child_[0].x_) / 2;
		}
	}

	public void paint(Graphics g) {
		int i;

		plot();

		for (i = 0; i < top_.numChildren_; i++)
			paintNode(top_.child_[i], g);
	}

	void paintNode(TreeNode node, Graphics g) {
		FontMetrics fm;
		int i;

		g.setFont(getFont());
		fm = getFontMetrics(getFont());
		// The label is centred horizontally on x_ and vertically around y_. Edges run from just
		// below it to the top of the child's label.
		g.drawString(node.name_, node.x_ - fm.stringWidth(node.name_) / 2, node.y_ + fm.getHeight() / 2);
		for (i = 0; i < node.numChildren_; i++) {
			g.drawLine(node.x_, node.y_ + (fm.getHeight() / 2 + 1), node.child_[i].x_, node.child_[i].y_ - fm.getHeight() / 2);
			paintNode(node.child_[i], g);
		}
	}

}
