package nz.ac.zenrazo.ling.treediagram;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledEditorKit;

public class TreeNode extends JPanel {

   /**
    * Extra width added to the preferred width of the displayed component.
    */
   protected static int ADDWIDTH_EXTRA = 0;

   protected int iLeafColumn;

   
   protected TreeNode nParentNode;

   @SuppressWarnings("unchecked")
   protected Vector<TreeNode> vChildren = new Vector<TreeNode>();

   protected TreePanel pnlTreePanel;

   protected String sText = "";

   protected Component cDisplayComponent;

   protected Component cEditComponent;

   
   public int getLeafColumn() {
      return iLeafColumn;
   }

   public void setLeafColumn(int iLeafColumn) {
      this.iLeafColumn = iLeafColumn;
   }

   /**
    * @return Returns the nParentNode.
    */
   public TreeNode getParentNode() {
      return nParentNode;
   }

   /**
    * @param nParentNode
    *                The nParentNode to set.
    */
   public void setParentNode(TreeNode nParentNode) {
      // Detaches this node from its previous parent's child list before taking the new one, the
      // same parent too, without recording a change of its own: callers such as appendChild add
      // the child themselves and record the move as one change.
      if (this.nParentNode != null) {
         this.nParentNode.vChildren.remove(this);
      }
      this.nParentNode = nParentNode;
   }

   /**
    * @return Returns the vChildren.
    */
   @SuppressWarnings("unchecked")
   public Vector<TreeNode> getChildren() {
      return vChildren;
   }

   /**
    * @param vChildren
    *                The vChildren to set.
    */
   @SuppressWarnings("unchecked")
   public void setChildren(Vector<TreeNode> vChildren) {
      this.vChildren = vChildren;
   }

   /**
    * @return Returns the pnlTreePanel.
    */
   public TreePanel getTreePanel() {
      return pnlTreePanel;
   }

   /**
    * @param pnlTreePanel
    *                The pnlTreePanel to set.
    */
   public void setTreePanel(TreePanel pnlTreePanel) {
      // Moving to a different panel removes this node from the old one first, so a node is a child
      // of at most one panel at a time.
      if (this.pnlTreePanel != null && this.pnlTreePanel != pnlTreePanel) {
         this.pnlTreePanel.remove(this);
      }

      this.pnlTreePanel = pnlTreePanel;
      if (this.pnlTreePanel != null) {
         
         //      Add ourselves to the TreePanel parameter
         if (this.nParentNode != null)
            this.pnlTreePanel.add(this);

         //   Listen to mouse events as necessary, once: a node moved within its panel listens already
         if (Arrays.asList(getMouseListeners()).contains(this.pnlTreePanel.getTreeGestureListener()))
            return;
         this.addMouseListener(this.pnlTreePanel.getTreeGestureListener());
         this.addMouseMotionListener(this.pnlTreePanel.getTreeGestureListener());
         
         if (this.pnlTreePanel != null) {
            this.cDisplayComponent.addMouseListener(pnlTreePanel
                        .getTreeGestureListener());
            this.cDisplayComponent
                  .addMouseMotionListener(pnlTreePanel.getTreeGestureListener());
         }
      }
   }

   /**
    * @return Returns the sText.
    */
   public String getText() {
      return sText;
   }

   /**
    * @param text
    *                The text to set.
    */
   public void setText(String text) {
      // Compared against the raw argument, so text that differs only in the stripped tags or
      // surrounding whitespace still counts as a change.
      boolean changed = sText.equals(text) ? false : true;
      // Strips the wrapper tags that the editor pane adds around its HTML, so text read back from
      // a pane does not nest them on each edit. Line breaks become <br> for display; a null
      // argument throws here.
      sText = text.replaceAll("</?html>", "").replaceAll("</?head>", "")
            .replaceAll("</?body>", "").replaceAll("</?center>", "").trim()
            .replaceAll("\n", "<br>");
      // Clearing a non-root node's text deletes the node: its whole subtree leaves the panel and
      // the node leaves its parent's child list.
      if (sText.length() == 0 && nParentNode != null) {
         removeFromPanel();
         getParentNode().removeChild(this);
      }
      if (changed)
         notifyTreeChange();
   }

   /**
    * @return Returns the cDisplayComponent.
    */
   public Component getDisplayComponent() {
      return cDisplayComponent;
   }

   /**
    * @param cDisplayComponent
    *                The cDisplayComponent to set.
    */
   public void setDisplayComponent(Component cDisplayComponent) {
      this.cDisplayComponent = cDisplayComponent;

      if (this.cDisplayComponent != null) {
         
         // Matches the node's background so the pane does not show as a separate box inside the
         // node.
         this.cDisplayComponent.setBackground(getBackground());

         if (this.cDisplayComponent instanceof JTextComponent) {
            JTextComponent textComponent = (JTextComponent) this.cDisplayComponent;
            // A disabled pane cannot take the caret or keystrokes, so the display component is
            // read-only; keeping the disabled text colour equal to the foreground stops the text
            // looking greyed out.
            textComponent.setEnabled(false);
            textComponent.setDisabledTextColor(textComponent.getForeground());
         }
         
         if (pnlTreePanel != null) {
            this.cDisplayComponent.addMouseListener(pnlTreePanel
                  .getTreeGestureListener());
            this.cDisplayComponent
                  .addMouseMotionListener(pnlTreePanel.getTreeGestureListener());
         }
         
      }
   }

   /**
    * @return Returns the cEditComponent.
    */
   public Component getEditComponent() {
      return cEditComponent;
   }

   /**
    * @param cEditComponent
    *                The cEditComponent to set.
    */
   public void setEditComponent(Component cEditComponent) {
      this.cEditComponent = cEditComponent;

      if (this.cEditComponent != null) {
         
         //   Set tool tip on display component to "Double-click to edit"
         if (cDisplayComponent != null
               && cDisplayComponent instanceof JComponent) {
            ((JComponent) cDisplayComponent).setToolTipText("Double-click to edit");
         }
         
         //   Listen for focus and manage mode
         this.cEditComponent.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
               // Losing focus commits the edited text, which may delete the node if it is now
               // empty, and then switches back to display mode.
               if (TreeNode.this.cEditComponent instanceof JTextComponent)
                  setText(((JTextComponent) TreeNode.this.cEditComponent).getText());
               displayMode();
            }
         });
   
         //   Return key down in JTextField manages mode
         if (this.cEditComponent instanceof JTextField)
            ((JTextField) this.cEditComponent).addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  if (TreeNode.this.cEditComponent instanceof JTextComponent)
                     setText(((JTextComponent) TreeNode.this.cEditComponent).getText());
                  displayMode();
               }
            });
   
         if (this.cEditComponent instanceof JTextArea)
            ((JTextArea) this.cEditComponent).setBorder(new EtchedBorder());
         else if (this.cEditComponent instanceof JEditorPane) {
            JEditorPane editorPane = (JEditorPane) this.cEditComponent;
            editorPane.setBorder(new EtchedBorder());
   
            //   Assign editor kit formatting keyboard shortcuts
            InputMap inputMap = editorPane.getInputMap();
            // Ctrl+B, I, U, S, Down and Up apply bold, italic, underline, strike, subscript and
            // superscript in the HTML editor.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_B,
                  InputEvent.CTRL_MASK), new StyledEditorKit.BoldAction());
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                  InputEvent.CTRL_MASK),
                  new StyledEditorKit.ItalicAction());
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_U,
                  InputEvent.CTRL_MASK),
                  new StyledEditorKit.UnderlineAction());
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                  InputEvent.CTRL_MASK), new StrikeAction());
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
                  InputEvent.CTRL_MASK), new SubscriptAction());
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                  InputEvent.CTRL_MASK), new SuperscriptAction());
         }
         
         //   Make sure text components expand to needed width
         if (this.cEditComponent instanceof JTextComponent) {
            ((JTextComponent)this.cEditComponent).addCaretListener(new CaretListener() {
               // On each caret move, regrows the node and the editor to the text's preferred width
               // plus the editor's left and right insets, so typed text is never clipped.
               public void caretUpdate(CaretEvent e) {
                  JTextComponent c = (JTextComponent)e.getSource();
                  int iAddWidth = c.getInsets().left + c.getInsets().right + ADDWIDTH_EXTRA;
                  Dimension preferredSize = c.getPreferredSize();
                  preferredSize.width += iAddWidth;
                  // Compares the panel's size with the editor's preferred size and resizes only
                  // when they differ, which avoids repeated layout while typing.
                  if (! getSize().equals(preferredSize)) {
                     setSize(preferredSize);
                     c.setSize(preferredSize);
                  }
               }
            });
         } //   end text components
      } // end non-null edit cmp
   } // end setEditComponent
   
   /**
    * Creates a new TreeNode with no contents
    */
   public TreeNode() {
      setLayout(new BorderLayout());
      setBackground(Color.WHITE);

      //   Load the HTML parser before creating the editor panes
      try {
         // Creates a parser delegator once before any HTML pane is made; the result is discarded
         // and any failure is ignored, so construction goes on regardless.
         Class.forName("javax.swing.text.html.parser.ParserDelegator")
               .newInstance();
      } catch (Throwable tt) {
      }
      
      setDisplayComponent(new JEditorPane("text/html", ""));
      setEditComponent(new JEditorPane("text/html", ""));
      
      //   Construct as a displayable JEditorPane
      displayMode();
   }

   /**
    * Creates a node with the given text and allows editing.
    */
   public TreeNode(String text) {
      setLayout(new BorderLayout());
      setBackground(Color.WHITE);

      // The node has no parent and no panel yet, so empty text is kept rather than deleting the
      // node.
      setText(text);

      //   Load the HTML parser before creating the editor panes
      try {
         Class.forName("javax.swing.text.html.parser.ParserDelegator")
               .newInstance();
      } catch (Throwable tt) {
      }

      setDisplayComponent(new JEditorPane("text/html", ""));
      setEditComponent(new JEditorPane("text/html", ""));
      
      //   Construct as a displayable JEditorPane
      displayMode();
   }

   /**
    * Adds a swing component like a JLabel and allows editing.
    */
   public TreeNode(Component component) {
      setLayout(new BorderLayout());
      setBackground(Color.WHITE);
      
      //   Contruct as either JLabel or arbitrary Component
      if (component instanceof JLabel)
         setText(((JLabel) component).getText());
      else if (component instanceof JTextComponent)
         setText(((JTextComponent) component).getText());
      // Sets the text again to itself, so the tag stripping also runs when the component was
      // neither a label nor a text component; in that case the text stays empty.
      setText(sText);
      setDisplayComponent(component);

      //   Load the HTML parser before creating the editor pane
      try {
         Class.forName("javax.swing.text.html.parser.ParserDelegator")
               .newInstance();
      } catch (Throwable tt) {
      }

      //   Edit with an HTML editor pane
      setEditComponent(new JEditorPane("text/html", ""));
      displayMode();
   }

   /**
    * Places the contents of the node in the display mode.
    */
   public void displayMode() {
      // Drops whichever mode component is shown, so the display and edit components never appear
      // together.
      removeAll();
      
      //   Add in display mode component
      if (cDisplayComponent != null) {
         if (cDisplayComponent instanceof JTextComponent) {
            JTextComponent cDisplayComponent = (JTextComponent) this.cDisplayComponent;
            // Wraps the text in a center tag so it is centred inside the pane; setText strips this
            // tag again when edited text is read back.
            cDisplayComponent.setText("<center>" + getText() + "</center>");
         }

         Dimension d = cDisplayComponent.getPreferredSize();
         int iAddWidth = ADDWIDTH_EXTRA;
         if (cDisplayComponent instanceof JComponent) {
            JComponent c = (JComponent)cDisplayComponent;
            iAddWidth += c.getInsets().left + c.getInsets().right;
         }
         d.width += iAddWidth;
         // The node and its component both take the preferred size plus the insets, so the pane
         // fills the node exactly.
         setSize(d);
         cDisplayComponent.setSize(d);
         add(cDisplayComponent);
      }

      //    Plot the tree to balance it after changes
      if (pnlTreePanel != null)
         pnlTreePanel.plot();
      
   } // end displayMode
   
   /**
    * Places the contents of the node in the edit mode.
    */
   public void editMode() {
      removeAll();

      //   Add in editing component
      if (cEditComponent != null) {
         int iAddWidth = ADDWIDTH_EXTRA;
         if (cEditComponent instanceof JTextComponent)
            ((JTextComponent) cEditComponent).setText("<center>" + getText()
                  + "</center>");
         if (cEditComponent instanceof JComponent) {
            JComponent c = (JComponent)cEditComponent;
            iAddWidth += c.getInsets().left + c.getInsets().right;
         }
         add(cEditComponent);
   
         //   Force repaint to ensure consistancy
         if (pnlTreePanel != null)
            pnlTreePanel.repaint(pnlTreePanel.getBounds());
         
         //	 Get natural size of component
         Dimension d = cEditComponent.getPreferredSize();

         // The edit size is set after the component is added and filled with text, so the
         // preferred size reflects the current content.
         setSize(d.width + iAddWidth, d.height);
         cEditComponent.setSize(getSize());
   
         //   Give focus to component to allow editing
         cEditComponent.requestFocus();
         cEditComponent.validate();
      } else
         displayMode();
   }
   
   /**
    * Appends a child to the end of this node's children
    */
   public void appendChild(TreeNode child) {
      child.setParentNode(this);
      child.setTreePanel(pnlTreePanel);
      vChildren.add(child);
      notifyTreeChange();
   }

   /**
    * Inserts a child at the start of this node's children.
    */
   public void prependChild(TreeNode child) {
      child.setParentNode(this);
      child.setTreePanel(pnlTreePanel);

      vChildren.insertElementAt(child, 0);
      notifyTreeChange();
   }

   /**
    * Uses the index to add a child.
    */
   public void insertChild(TreeNode child, int iIndex) {
      child.setParentNode(this);
      child.setTreePanel(pnlTreePanel);
      // The index must be between 0 and the current child count, otherwise Vector throws
      // ArrayIndexOutOfBoundsException.
      vChildren.insertElementAt(child, iIndex);
      notifyTreeChange();
   }

   /**
    * Removes a child in the list.
    */
   public void removeChild(TreeNode child) {
      vChildren.remove(child);
      notifyTreeChange();
   }

   /**
    * Adds the component in the center of the BorderLayout
    */
   public Component add(Component component) {
      // All components go to the centre of the BorderLayout, so a later add replaces what is shown
      // rather than stacking.
      super.add(component, BorderLayout.CENTER);
      return component;
   }
   
   /**
    * Returns the (unscaled) preferred size of the node.
    */
   public Dimension getPreferredSize() {
      // The size comes from the display component even while editing, so plot sizes nodes by their
      // displayed text.
      if (cDisplayComponent != null) {
         int iAddWidth = ADDWIDTH_EXTRA;
         if (cDisplayComponent instanceof JComponent) {
            JComponent c = (JComponent)cDisplayComponent; 
            iAddWidth += c.getInsets().left + c.getInsets().right;
         }
         Dimension d = cDisplayComponent.getPreferredSize();
         d.width += iAddWidth;
         return d;
      } else
         return super.getPreferredSize();
   }
   
   /**
    * Set the background for both the JPanel and the display component.
    */
   public void setBackground(Color color) {
      super.setBackground(color);
      if (cDisplayComponent != null)
         cDisplayComponent.setBackground(color);
   }
   
   /**
    * Returns this entire subtree as a string.
    */
   public String toString() {
      String sTree;
      // Escapes parentheses in the text so layoutTree can tell them from subtree brackets. For
      // example, a node "S" with children "a(b)" and "c" gives S(a\(b\))(c).
      sTree = sText.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)");
      for (TreeNode child : vChildren)
         sTree += "(" + child.toString() + ")";
      return sTree;
   }
   
   /**
    * Returns the number of levels in the subtree rooted at this node.
    */
   public int getDepth() {
      int maxchild = 0;
      for (TreeNode child : vChildren)
         maxchild = Math.max(maxchild, child.getDepth());
      return maxchild + 1;
   }
   
   /**
    * Searches up the tree to see if the node is an ancestor
    */
   public boolean isAncestor(TreeNode node) {
      // The loop stops before testing the topmost node, so the root is never reported as an
      // ancestor, and this node counts as its own ancestor unless it is the root.
      for (TreeNode cn = this; cn.getParentNode() != null; cn = cn.getParentNode()) {
         if (cn == node)
            return true;
      }
      return false;
   }
   
   /**
    * Searches down the tree to to see if the node is a descendant
    */
   public boolean isDescendant(TreeNode tn) {
      for (TreeNode child : vChildren) {
         if (child == tn)
            return true;
      }
      for (TreeNode child : vChildren) {
         if (child.isDescendant(tn))
            return true;
      }
      return false;
   }
   
   /**
    * Returns the node of this subtree nearest to the point, or null if the
    * point lies above this node.
    */
   public TreeNode nearestPossibleParent(Point pt) {
      // Nodes above the point cannot be a parent, so a subtree that starts below the point gives
      // null.
      if (pt.y < getLocation().y)
         return null;
      
      TreeNode potential = this;
      for (TreeNode child : vChildren) {
         TreeNode ct1 = child.nearestPossibleParent(pt); 
         if (ct1 != null
               && (Math.abs(pt.distance(ct1.getLocation())) < Math
                     .abs(pt.distance(potential.getLocation())))) {
            potential = ct1;
         }
      }
      return potential;
   }
   
   /**
    * Recursively removes all children from the panel.
    */
   public void removeFromPanel() {
      if (pnlTreePanel != null) {
         for (TreeNode child : vChildren)
            child.removeFromPanel();
         pnlTreePanel.remove(this);
      }
   }
   
   /**
    * Notifies the tree's listener that the tree has been changed, and replots
    * the nodes.
    */
   public void notifyTreeChange() {
      TreeNode rootNode = getRoot();
      if (rootNode instanceof Tree)
         ((Tree) rootNode).treeUpdated();
      // A node with no panel throws NullPointerException here, which is caught and means nothing
      // is plotted.
      try {
         pnlTreePanel.plot(); 
      } catch (NullPointerException e) {
         //  Not on a panel, nothing to plot
      }
   }
   
   /**
    * Uses the parents until it returns itself (no parents which indicates it is
    * the root)
    */
   public TreeNode getRoot() {
      TreeNode root = this;
      while (root.getParentNode() != null)
         root = root.getParentNode();
      return root;
   }

   /**
    * Returns true iff the node was a leaf (i.e. has no children)
    */
   public boolean getLeaf() {
      return vChildren.size() == 0;
   }

   /**
    * Returns the left most leaf of this branch
    */
   public TreeNode getLeftMostLeaf() {
      if (getLeaf())
         return this;
      // Follows the first child at each level; getRightMostLeaf follows the last.
      return vChildren.firstElement().getLeftMostLeaf();
   }

   /**
    * Returns the right most leaf of this branch
    */
   public TreeNode getRightMostLeaf() {
      if (getLeaf())
         return this;
      return vChildren.lastElement().getRightMostLeaf();
   }

   /**
    * Returns the trace text of this branch
    */
   public String getTraceText() {
      TreeNode left = getLeftMostLeaf();
      TreeNode right = getRightMostLeaf();
      // The ends are HTML-escaped angle brackets, for example &lt;a...c&gt; for a branch spanning
      // leaves a and c.
      if (left != right)
         return "&lt;" + left.getFirstLine() + "..." + right.getFirstLine() + "&gt;";
      return "&lt;" + left.getFirstLine() + "&gt;";
   }

   /**
    * Returns the first line of this node's text
    */
   public String getFirstLine() {
      // Checks \n first and \r only when there is no \n. Because setText turns \n into <br>, the
      // \n branch applies only to text that did not come through setText.
      int i = sText.indexOf('\n');
      if (i < 0)
         i = sText.indexOf('\r');
      if (i < 0)
         return sText;
      return sText.substring(0, i).trim();
   }

   /**
    * Replaces this current node object with another
    */
   public void replaceWith(TreeNode newTreeNode) {
      // Needs a parent: the root throws NullPointerException here. The new node is inserted at
      // this node's index before this node is removed, so it keeps the same position.
      int iIndex = getParentNode().getChildren().indexOf(this);
      
      // setParentNode on the new node detaches it from its old parent's list first.
      newTreeNode.setParentNode(getParentNode());
      newTreeNode.setTreePanel(pnlTreePanel);
      getParentNode().getChildren().insertElementAt(newTreeNode, iIndex);
      getParentNode().getChildren().remove(this);
      
      notifyTreeChange();
   }
      
   private static final long serialVersionUID = 0L;

} // end class TreeNode
