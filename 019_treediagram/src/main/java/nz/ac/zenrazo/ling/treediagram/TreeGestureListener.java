package nz.ac.zenrazo.ling.treediagram;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Turns mouse clicks and drags on the panel and nodes into tree edits: add, insert parent, move,
 * merge and edit.
 */
public class TreeGestureListener implements MouseListener, MouseMotionListener
{
	private static final Cursor cursorDrag = new Cursor(Cursor.CROSSHAIR_CURSOR);
	private static final Cursor cursorHover = new Cursor(Cursor.HAND_CURSOR);
	private static final Cursor cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);

	// Line being drawn when dragging a node
	protected Point lineTo;
	
	// Currently hovered node
	protected TreeNode hoverNode;
	// Currently dragged node
	protected TreeNode dragNode;
	// Node currently being edited
	protected TreeNode editNode;
	
	// Node that should be highlighted
	protected TreeNode nHighlightNode;
	
	/**
	 * Whether moving a node leaves a trace in its old place; ASK prompts each time.
	 */
	public static enum InsertTraces
	{
		NEVER,
		ASK,
		ALWAYS
	};
	
	protected InsertTraces eInsertTraces = InsertTraces.ASK; 
	
	public TreeNode getHighlightNode()
	{
		return nHighlightNode;
	}

	public InsertTraces getInsertTraces()
	{
		return eInsertTraces;
	}

	public void setInsertTraces(InsertTraces eInsertTraces)
	{
		this.eInsertTraces = eInsertTraces;
	}
	
	public TreeNode promptNewNode(TreeNode nParent, boolean bFirst)
	{
		TreeNode nResult = null;
		// Prompt for new node label
		String strLabel = JOptionPane.showInputDialog(nParent, "Please enter the text for a new node", "New Node", JOptionPane.QUESTION_MESSAGE);
		// An empty or cancelled label adds nothing and returns null.
		if(strLabel != null && strLabel.length() != 0)
		{
			nResult = new TreeNode(strLabel);
			// add it to the highlighted node
			if(bFirst){
				nParent.prependChild(nResult);
			}else{
				nParent.appendChild(nResult);
			}
		}
		return nResult;
	}
	
	// Call this function to insert a parent node for the highlighted node
	public TreeNode promptInsertNode(TreeNode nChild) 
	{
		TreeNode nResult = null;
		// Prompt for new node label
		String strLabel = JOptionPane.showInputDialog(nChild,"Please enter the text for a new parent node","Insert Parent", JOptionPane.QUESTION_MESSAGE);
		if(strLabel != null && strLabel.length() != 0)
		{
			nResult = new TreeNode(strLabel);
			nChild.getParentNode();
			// The new node takes the child's place, then the child is put under it, so the child
			// ends up one level lower in the same position.
			nChild.replaceWith(nResult);
			nResult.appendChild(nChild);
		}
		return nResult;
	}
	
	// Call this function to merge the hovered node with the dragged node, or move the dragged node
	// to the hovered node.
	public TreeNode promptMergeOrMove()
	{
		TreeNode nResult = null;
		
		// Prompt for new node label
		final JOptionPane optionPane = new JOptionPane("Please enter the text for a new parent node,\nor press Move to move instead of merge",
                JOptionPane.QUESTION_MESSAGE);
		optionPane.setWantsInput(true);
		Object[] optionsWithTraces = new Object[] {"Merge", "Move", "Move leaving Trace", "Cancel"};
		Object[] optionsWithoutTraces = new Object[] {"Merge", "Move", "Cancel"};
		// The explicit trace option is offered only in ASK mode; ALWAYS adds a trace on every move
		// anyway, NEVER never does.
		Object[] options = optionsWithoutTraces;
		if(eInsertTraces == InsertTraces.ASK)
		{
			options = optionsWithTraces;
		}
		optionPane.setOptions(options);
		optionPane.setInitialValue(options[0]);
		
		// Default text is the first letter of the hovered node's text, or the word after
		// the last '[' if there is one, followed by "P"
		String strDefaultText;
		
		int nStartIndex = 0;
		int nEndIndex = 1;
		// Greedy match finds the word after the last '[': "NP[wh]" gives "whP"; with no bracket
		// the first character is used, "DP" giving "DP".
		Pattern p = Pattern.compile(".*\\[(\\w+)");
		Matcher m = p.matcher(hoverNode.getText());
		if(m.find())
		{
			nStartIndex = m.start(1);
			nEndIndex = m.end(1);
		}
		// Throws if the hovered node's text is empty, because substring(0, 1) is out of range.
		strDefaultText = hoverNode.getText().substring(nStartIndex, nEndIndex)+"P";
		optionPane.setInitialSelectionValue(strDefaultText);
		
		final JDialog dialog = optionPane.createDialog(hoverNode, "Merge or Move");
		dialog.setVisible(true);
		 
		Object selectedValue = optionPane.getValue(); 
		if(selectedValue != null){
			String strOption = (String) selectedValue;
			String inputValue = (String)optionPane.getInputValue();
			if(strOption.equals("Move") || strOption.equals("Move leaving Trace"))
			{
				if(strOption.equals("Move leaving Trace") || eInsertTraces == InsertTraces.ALWAYS)
				{
					dragNode.replaceWith(new TreeNode(dragNode.getTraceText()));
				}				
				// We are moving dragged node to hovered node
				hoverNode.appendChild(dragNode);
			}
			else if(strOption.equals("Merge"))
			{
				// We are merging these two nodes
				if (inputValue != null && inputValue.length() > 0)
				{
					nResult = new TreeNode(inputValue);
					// Are we dragging or hovering first?
					boolean bHoverFirst = hoverNode.getX() > dragNode.getX();
					hoverNode.replaceWith(nResult);
					nResult.appendChild(hoverNode);
					if(bHoverFirst)
					{
						nResult.prependChild(dragNode);
					}else
					{
						nResult.appendChild(dragNode);
					}
					
				}else{
					JOptionPane.showMessageDialog(hoverNode, "You must enter a value for the new parent node", "Merge", JOptionPane.ERROR_MESSAGE);
					// An empty merge label reopens the dialog; the retry's result is discarded, so
					// this call then returns null.
					promptMergeOrMove();
				}
			}
		}
		return nResult;
	}
	
	/**
	 * Throws on Cancel so the caller can abandon the whole move; NEVER gives false without
	 * prompting.
	 */
	public boolean insertTrace() throws Exception
	{
		boolean bResult = eInsertTraces == InsertTraces.ALWAYS;
		if(eInsertTraces == InsertTraces.ASK)
		{
			// Ask if a trace should be inserted
			int result = JOptionPane.showConfirmDialog(dragNode!=null?(Component)dragNode:null, "Would you like to insert a trace?", "Insert Trace", JOptionPane.YES_NO_CANCEL_OPTION);
			if(result == JOptionPane.CANCEL_OPTION){
				// Cancel. Cancels all processing
				throw new Exception();
			}else if(result == JOptionPane.YES_OPTION){
				bResult = true; //insert trace
			}else{
				bResult = false; //don't insert trace
			}
		}
		return bResult;
	}

	// Returns the enclosing TreeNode when the event comes from a component inside a node
	private Component getNodeOrComponent(MouseEvent e)
	{
		if(e.getComponent().getParent() instanceof TreeNode)
		{
			return e.getComponent().getParent();
		}else
		{
			return e.getComponent();
		}
	}
	
	/**
	 * Width and height here hold the end point less half the node size, not a true extent.
	 */
	public Rectangle getDragRectangle()
	{
		if(dragNode != null && lineTo != null)
		{
			return new Rectangle(
					dragNode.getX() + dragNode.getWidth()/2, 
					dragNode.getY() + dragNode.getHeight()/2, 
					lineTo.x - dragNode.getWidth()/2, 
					lineTo.y - dragNode.getHeight()/2);
		}else
		{
			return null;
		}
	}
	
	public void mouseClicked(MouseEvent e)
	{
		Component c = getNodeOrComponent(e);
		if(c instanceof TreePanel)
		{
			if(e.getClickCount() == 2)
			{
				// Double click on panel adds new node before the first one,
				// or after the last one, depending on which side it is
				TreePanel tp = (TreePanel)c;
				// A double click left of centre prepends the new node under the root, right of
				// centre appends it.
				promptNewNode(tp.getRoot(), e.getX() < tp.getWidth()/2);
			}else
			{
				// click on panel deselects
				if(editNode != null)
				{
					editNode.displayMode();
					editNode = null;
				}
			}
		}else if(c instanceof TreeNode)
		{
			if(e.getClickCount() == 2)
			{
				// Double click on node edits the node
				TreeNode n = (TreeNode)c;
				n.editMode();
				editNode = n;
				dragNode = null;
				hoverNode = null;
			}
		}
	}

	public void mousePressed(MouseEvent e)
	{
		Component c = getNodeOrComponent(e);
		try
        {
			// Pressing anything that is not a node fails the cast and leaves dragNode unchanged.
			dragNode = (TreeNode)c;
			if(dragNode.getTreePanel() != null) dragNode.getTreePanel().setCursor(cursorDrag);
        } catch(Exception ex)
        {
        }

	}

	public void mouseReleased(MouseEvent e)
	{
		if(dragNode != null)
		{
			dragNode.getTreePanel().setCursor(cursorDefault);
			if(e.getClickCount() == 2)
			{
				// Double-clicking while dragging cancels the drag
				return;
			}

			// Translate the point from the dragged node's coordinates to the panel's coordinates
			e.translatePoint(dragNode.getLocation().x, dragNode.getLocation().y);
			
			TreeNode tRoot = dragNode.getRoot();
			
			if(hoverNode == dragNode)
			{
				// Mouse released over dragged node cancels the drag
				nHighlightNode = null;
				lineTo = null;
				dragNode.getTreePanel().repaint();
				hoverNode = null;
				dragNode = null;
				return;
			}
			// Dropping where no node is near attaches to the root.
			hoverNode = tRoot.nearestPossibleParent(e.getPoint());

			if(hoverNode == null) hoverNode = tRoot;

			// Check if the distance moved was up or down
			if(e.getY() > dragNode.getLocation().y && (dragNode == hoverNode || dragNode.isDescendant(hoverNode)))
			{
				// Move to child of hovered node
				if(dragNode.getChildren().contains(hoverNode))
				{
					// Node is dragged onto one of its own children.
					// Always interpret this as a desire to insert the parent node above the child
					promptInsertNode(hoverNode);
				}else{
					promptNewNode(dragNode, e.getX() < dragNode.getX() + dragNode.getWidth()/2);
				}
			}
			// Dragged node is a sibling of hovered node
			else if(hoverNode.getParentNode() == dragNode.getParentNode() &&
				(dragNode.getParentNode() == tRoot)){
				promptMergeOrMove();
			}
			else
			{
				// move dragged node to hovered node	
				try
				{
					// Insert trace in old location, if appropriate
					if (dragNode.getParentNode() != hoverNode && insertTrace())
					{
		              dragNode.replaceWith(new TreeNode(dragNode.getTraceText()));
					}

					 // Insert to the left if dropped to the left side of the target node, and to the right otherwise
	                if(e.getX() < hoverNode.getX() + hoverNode.getWidth()/2)
	                    hoverNode.prependChild(dragNode);
	                else
	                    hoverNode.appendChild(dragNode);

				}catch(Exception ex)
				{
					// user cancelled the operation
				}
			}
			if(dragNode.getTreePanel() != null) dragNode.getTreePanel().setCursor(cursorDefault);
			dragNode.getTreePanel().repaint();
			dragNode = null;
		}
		hoverNode = null;
	}

	public void mouseEntered(MouseEvent e)
	{
		Component c = getNodeOrComponent(e);
		try
		{
			hoverNode = (TreeNode)c;
			if(hoverNode.getTreePanel() != null){
				if(dragNode != null)
				{
					hoverNode.getTreePanel().setCursor(cursorDrag);
				}else{
					hoverNode.getTreePanel().setCursor(cursorHover);
				}
			}
		}catch(Exception ex){}
	}

	public void mouseExited(MouseEvent e)
	{
		if(hoverNode != null && hoverNode.getTreePanel() != null){
			if(dragNode != null)
			{
				hoverNode.getTreePanel().setCursor(cursorDrag);
			}else{
				hoverNode.getTreePanel().setCursor(cursorDefault);
			}
		}
		hoverNode = null;
	}

	/**
	 * Recomputes the drop target on each drag event so the panel can highlight it while the line
	 * is drawn.
	 */
	public void mouseDragged(MouseEvent e)
	{
		lineTo = e.getPoint();
		// Highlight the node that the mouse is "over"
		if(dragNode != null)
		{
			TreeNode tRoot = dragNode.getRoot();
			Point pt = new Point(e.getPoint());
			// The same node-to-panel shift as on release, so highlight and drop pick the same
			// target.
			pt.translate((int)dragNode.getLocation().getX(), (int)dragNode.getLocation().getY());
			nHighlightNode = tRoot.nearestPossibleParent(pt);
			dragNode.getTreePanel().repaint();
		}
	}

	public void mouseMoved(MouseEvent e)
	{
		lineTo = null;
	}
}
