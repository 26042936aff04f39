package nz.ac.zenrazo.ling.treediagram;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.swing.JPanel;

/**
 * TreePanel. This is the active panel that holds the tree.
 */

public class TreePanel extends JPanel implements TreeListener {

   protected Tree root = new Tree();

   protected int iBreadth = 0;

   private TreeGestureListener mlTreeGestureListener;

   protected Stack<String> stHistory = new Stack<String>();

   private boolean bUndoing = false;

   private static final long serialVersionUID = 0L;

   public Tree getRoot() {
      return root;
   }

   public int getBreadth() {
      return iBreadth;
   }

   public void setBreadth(int iBreadth) {
      this.iBreadth = iBreadth;
   }

   public TreeGestureListener.InsertTraces getInsertTraces() {
      return this.mlTreeGestureListener.getInsertTraces();
   }

   public void setInsertTraces(TreeGestureListener.InsertTraces traces) {
      this.mlTreeGestureListener.setInsertTraces(traces);
   }

   public int getDepth() {
      // The root is a hidden holder node, so its level is not counted; an empty tree has depth 0.
      return getRoot().getDepth() - 1;
   }

   public TreeGestureListener getTreeGestureListener() {
      return mlTreeGestureListener;
   }

   public void setTreeGestureListener(
         TreeGestureListener mlTreeGestureListener) {
      this.mlTreeGestureListener = mlTreeGestureListener;
      setToolTipText("Double-click to add a new tree");
   }

   public Stack<String> getHistory() {
      return stHistory;
   }

   public void setHistory(Stack<String> stHistory) {
      this.stHistory = stHistory;
   }

   /**
    * A new tree panel with an empty root node.
    */
   public TreePanel() {
      setLayout(null);
      setBackground(Color.WHITE);

      //   Connect to the appropriate listener for this page
      setTreeGestureListener(new TreeGestureListener());
      addMouseListener(getTreeGestureListener());

      //   Add and set up root node
      try {
         // Setting the panel may throw before the panel is fully built; the error is printed and
         // construction continues.
         root.setTreePanel(this);
      } catch (Throwable t) {
         //   Report and continue during initialization.
         System.out.println(t.toString());
      }

      addComponentListener(new ComponentAdapter() {
         public void componentResized(ComponentEvent e) {
            plot();
         }
      });

      //   Connect at the root node
      root.addTreeListener(this);
   }

   protected void addImpl(Component component, Object theConstraints, int iIndex) {
      if (component instanceof TreeNode) {
         TreeNode nChild = (TreeNode) component;
         // A node with no parent is added under the root; one that already has a parent is only
         // being placed on the panel, and appending it again would give it two entries.
         if (nChild.getParentNode() == null) {
            /* Only append when the parent node is null, else this addImpl call
             is only for plotting or rendering purposes */
            root.appendChild(nChild);
         }

         //   Set background for component
         nChild.setBackground(getBackground());
         // Sizes the node before the null-layout panel adds it, because without a layout manager
         // the node would otherwise have zero size.
         component.setSize(component.getPreferredSize());
      }
      super.addImpl(component, theConstraints, iIndex);
   }

   public void removeAll() {
      // Clears the root's child list as well as the panel, so the tree and its display stay in
      // step.
      root.getChildren().clear();
      super.removeAll();
   }

   /**
    * Creates a tree node for all of the children
    */
   public void layoutTree(String sText) {
      // The nodes added while parsing record nothing; the whole tree is one undo step.
      boolean bWasUndoing = bUndoing;
      bUndoing = true;
      removeAll();

      int iLevel = 0;
      TreeNode nParent = root;

      int iCurPosition = 0;
      while (iCurPosition < sText.length()) {
         char iCurChar = sText.charAt(iCurPosition);

         switch (iCurChar) {
         case '(':
            break;
         case ')':
            // Unmatched closing brackets at the top level are ignored, so the level never goes
            // below the root.
            if (iLevel > 0) {
               nParent = nParent.getParentNode();
               iLevel--;
            }
            break;
         default:
            {
               //   Read in text up to the next unescaped parenthesis
               String sCurTextBody = "";
               // Reads up to the next unescaped bracket. A backslash is dropped and the character
               // after it is kept, so "a\(b" yields "a(b". The final character is added after the
               // loop.
               while (iCurPosition + 1 < sText.length()
                     && (sText.charAt(iCurPosition) == '\\' || 
                           (sText.charAt(iCurPosition + 1) != ')' && sText.charAt(iCurPosition + 1) != '('))) {
                  
                  //    Backslashes are skipped
                  if (sText.charAt(iCurPosition) != '\\') {
                     sCurTextBody += sText.charAt(iCurPosition);
                  }
                  iCurPosition++;
               }
               
               //   Adjust for position at last character and tidy up
               sCurTextBody += sText.charAt(iCurPosition);
               sCurTextBody = sCurTextBody.trim();
               
               //   Now begin new node if any text was read
               if(sCurTextBody.length() > 0) {
                  TreeNode node = new TreeNode(sCurTextBody);
                  nParent.appendChild(node);
      
                  nParent = node;
                  iLevel++;
               }
            }
            break;
         }

         iCurPosition++;
      }

      bUndoing = bWasUndoing;
      treeUpdated(root);
      plot();
      repaint(getBounds());
   }

   /**
    * Computes the position of all of the sub panels
    */
   @SuppressWarnings("unchecked")
   public void plot() {
      int iDepth = getDepth();
      if (iDepth == 0)
         iDepth = 1;
      // Each tree level gets an equal share of the panel height; the hidden root sits half a row
      // above the top, so the first visible row is centred at dy/2.
      int dy = (int) getSize().getHeight() / iDepth;
      root.setLocation((int) (getSize().getWidth() / 2.0), -dy / 2);

      iBreadth = 0;
      for (TreeNode child : root.getChildren()) {
         setY(child, dy);
         scanBreadth(child);
      }
      // With no leaves the breadth is 1, which avoids a division by zero when computing dx.
      if (iBreadth == 0)
         iBreadth = 1;

      // Each leaf gets one equal-width column; with width 400 and 4 leaves, dx is 100 and leaf
      // column 2 is centred at x = 150.
      int dx = (int) (getSize().getWidth() / iBreadth);
      for (TreeNode child : root.getChildren())
         setX(child, dx);

      setSizeAdjustPosition(root);
   }
   
   /**
    * Places this node and all children one row (dy) below their parents.
    */
   protected void setY(TreeNode node, int dy) {
      node.setLocation((int) node.getLocation().getX(), (int) (node
            .getParentNode().getLocation().getY()
            + dy));
      for (TreeNode child : node.getChildren())
         setY(child, dy);
   }

   /**
    * Counts the leaves of the tree and assigns each leaf its column.
    */
   protected void scanBreadth(TreeNode node) {
      if (node.getChildren().size() == 0) {
         iBreadth++;
         node.setLeafColumn(iBreadth);
         node.setLocation(0, (int) node.getLocation().getY());
      } else {
         for (TreeNode child : node.getChildren())
            scanBreadth(child);
      }
   }

   /**
    * Positions the leaves by column, each column being (dx) wide, and centres
    * each inner node between its first and last child
    */
   @SuppressWarnings("unchecked")
   protected void setX(TreeNode node, int dx) {
      if (node.getChildren().size() == 0) {
         node.setLocation(node.getLeafColumn() * dx - dx / 2, (int) node
               .getLocation().getY());
      } else {
         for (TreeNode child : node.getChildren())
            setX(child, dx);

         TreeNode first = node.getChildren().elementAt(0);
         TreeNode last = node.getChildren().elementAt(
               node.getChildren().size() - 1);
         // Places an inner node halfway between its first and last child, for example at 200 for
         // children at 150 and 250.
         node.setLocation((int) (first.getLocation().getX() + (last
               .getLocation().getX()
               - first.getLocation().getX())
               / 2.0), (int) node.getLocation().getY());
      }
   }

   /**
    * Computes the size of all of the components and makes them just large
    * enough to hold the text
    * 
    * @param node
    *           The tree node
    */
   protected void setSizeAdjustPosition(TreeNode node) {
      node.setSize(node.getPreferredSize());

      //  All node locations have a host area centered on them.
      Insets i = node.getInsets();
      Rectangle d = node.getBounds();
      // Until here the locations are centre points; the top-left corner is shifted by half the
      // width and height so each node is centred on the spot plot worked out.
      d.setLocation((int) (d.getX() - d.getWidth() / 2.0) + i.left, (int) (d
            .getY() - d.getHeight() / 2.0)
            + i.top);

      node.setBounds(d);
      node.validate();

      for (TreeNode child : node.getChildren())
         setSizeAdjustPosition(child);
   }

   /**
    * Paints the panel, the branches of all of the nodes and any drag feedback.
    */
   public void paint(Graphics g) {
      super.paint(g);

      for (TreeNode child : getRoot().getChildren())
         paintNode(child, g);

      Rectangle r = mlTreeGestureListener.getDragRectangle();
      if (r != null) {
         Color color = g.getColor();
         g.setColor(Color.LIGHT_GRAY);
         g.drawLine(r.x, r.y, r.x + r.width, r.y + r.height);

         TreeNode nTryAdoptMode = mlTreeGestureListener.getHighlightNode();
         if (nTryAdoptMode != null) {
            int i = 5;
            g.drawOval(
                  (int) nTryAdoptMode.getLocation().getX() - i + 2, 
                  (int) nTryAdoptMode.getLocation().getY() - i + 2, 
                  nTryAdoptMode.getWidth() + i, 
                  nTryAdoptMode.getHeight() + i);
         }
         g.setColor(color);
      }
   }

   /**
    * Paints the branches from this node to its children, recursively.
    */
   protected void paintNode(TreeNode node, Graphics g) {
      int px = (int) node.getLocation().getX() + node.getWidth() / 2;
      int py = (int) node.getLocation().getY() + node.getHeight()
            + node.getInsets().bottom;

      for (TreeNode child : node.getChildren()) {
         int cx = (int) child.getLocation().getX() + child.getWidth() / 2;
         // A one-pixel offset between parent and child is made vertical, which removes rounding
         // jitter from a branch that is almost straight.
         if (Math.abs(cx - px) == 1)
            cx = px;
         g.drawLine(px, py, cx, (int) child.getLocation().getY()
               - child.getInsets().top);
         paintNode(child, g);
      }
   }

   /**
    * Records the new tree in the history unless an undo is in progress.
    */
   public void treeUpdated(Tree newTree) {
      // Skipped during undo, so restoring a tree does not push it again. A tree equal to the top
      // of the stack is not pushed twice.
      if (!bUndoing) {
         String s = newTree.toString();
         try {
            if (!s.equals(stHistory.peek()))
               stHistory.push(s);
         } catch (EmptyStackException ese) {
            //  Record the tree's initial value
            stHistory.push(s);
         }
      }
   }

   /**
    * Restores the previous tree from the history.
    */
   public void undo() {
      bUndoing = true;
      try {
         // The top entry is the current tree; discarding it leaves the previous tree on top.
         stHistory.pop();
         try {
            String s = stHistory.pop();
            layoutTree(s);
            // Pushed back because it is now the current tree, so the next undo goes one step
            // further back.
            stHistory.push(s);
         } catch (EmptyStackException e) {
            // Only one entry was on the stack, so undo clears to an empty tree.
            layoutTree("");
         }
      } catch (EmptyStackException e) {
         //  Nothing to undo
         return;
      } finally {
         bUndoing = false;
      }
   }

} // end class TreePanel
