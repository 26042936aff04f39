/*
 * Tests the tree window in two ways: a bare TreePanel for parsing and printing bracketed strings,
 * and a full ShowTree hosted in a frame for in-diagram edits, drags, undo and saving the diagram
 * as a PNG. The hosted tests build the frame and touch every Swing object inside
 * EventQueue.invokeAndWait, so each step finishes on the event thread before the test goes on. The
 * helpers find and drag stand in for a user: find locates a component in the window, and drag
 * sends a synthetic press and release to the panel's gesture listener.
 */
package nz.ac.zenrazo.ling.treediagram;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JTextField;

import nz.ac.zenrazo.ling.example.AppletHost;

import org.junit.Test;

/** The editable tree window: string to diagram and back, undo, and the saved image. */
public class ShowTreeTest
{
   /**
    * Searches depth-first: a child is tested before its own descendants, and those come before
    * later siblings. It returns the first match in that order, or null when nothing under the
    * container has the type.
    */
   static <T> T find(Container c, Class<T> type)
   {
      for (Component child : c.getComponents())
      {
         if (type.isInstance(child)) return type.cast(child);
         if (child instanceof Container)
         {
            T found = find((Container)child, type);
            if (found != null) return found;
         }
      }
      return null;
   }

   /** Presses on the node and lets go at x, y of the panel, as a mouse drag does. */
   static void drag(TreePanel panel, TreeNode node, int x, int y)
   {
      // Presses at (1, 1) in the node's own coordinates, since the node is the event's source.
      panel.getTreeGestureListener().mousePressed(new MouseEvent(node, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
      // The release point is given in panel coordinates, so the node's position is subtracted to
      // express it relative to the node. For example, a node at x = 40 released at panel x = 100
      // gives an event x of 60.
      panel.getTreeGestureListener().mouseReleased(new MouseEvent(node, MouseEvent.MOUSE_RELEASED, 0, 0, x - node.getX(), y - node.getY(), 1, false));
   }

   @Test public void bracketedStringRoundTrip()
   {
      TreePanel panel = new TreePanel();
      // The input has no outer parentheses, but printing the root gives it back wrapped in one
      // outer pair, as checked below.
      panel.layoutTree("S(NP(D(the))(N(dog)))(VP(V(barks)))");
      TreeNode s = panel.getRoot().getChildren().get(0);
      assertEquals("S", s.getText());
      // Follows NP, then its second child N, then N's leaf.
      assertEquals("dog", s.getChildren().get(0).getChildren().get(1).getChildren().get(0).getText());
      assertEquals("(S(NP(D(the))(N(dog)))(VP(V(barks))))", panel.getRoot().toString());
      // In the tree string, a backslash before a parenthesis keeps it as label text instead of
      // structure.
      panel.layoutTree("S(a\\(b\\))(c)");
      assertEquals("a(b)", panel.getRoot().getChildren().get(0).getChildren().get(0).getText());
      // Printing escapes label parentheses again, so the string parses back to the same tree.
      assertEquals("(S(a\\(b\\))(c))", panel.getRoot().toString());
   }

   @Test public void editInDiagramReachesTextFieldAndUndoes() throws Exception
   {
      final ShowTree app = new ShowTree();
      final JFrame[] frame = new JFrame[1];
      // The one-element array lets the lambda hand the frame out for disposal. AppletHost receives
      // the parameters as name=value strings.
      EventQueue.invokeAndWait(() -> frame[0] = new AppletHost(app, new String[] { "treeString=S(NP(the dog))(VP(barks))", "inserttraces=never" }).show());
      try
      {
         EventQueue.invokeAndWait(() -> {
               TreePanel panel = find(app, TreePanel.class);
               TreeNode np = panel.getRoot().getChildren().get(0).getChildren().get(0);
               np.setText("DP");
               assertEquals("(S(DP(the dog))(VP(barks)))", app.getTreeString());
               // the leaf dropped: its subtree leaves the tree
               panel.getRoot().getChildren().get(0).getChildren().get(1).setText("");
               assertEquals("(S(DP(the dog)))", app.getTreeString());
               JTextField field = find(app, JTextField.class);
               // clicking into the field re-parses it, which must not be an undo step of its own
               field.setCaretPosition(0);
               // A single Ctrl+Z puts VP back but keeps the DP rename. So the rename and the
               // removal are separate undo steps, and the caret move added none.
               field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, 'z'));
               assertEquals("(S(DP(the dog))(VP(barks)))", panel.getRoot().toString());

               // Replaces the whole tree, giving the drags a fresh layout.
               panel.layoutTree("S(A(b)(c))(D(e))");
               TreeNode a = panel.getRoot().getChildren().get(0).getChildren().get(0);
               // b dropped level with A's right edge: moved sideways to A's end, not copied
               drag(panel, a.getChildren().get(0), a.getX() + a.getWidth(), a.getY() + 1);
               assertEquals("(S(A(c)(b))(D(e)))", panel.getRoot().toString());
               // A node that is moved and not copied must not pick up a second listener.
               assertEquals("moved within its panel, b takes each mouse event once", 1, a.getChildren().get(1).getMouseListeners().length);
               TreeNode d = panel.getRoot().getChildren().get(0).getChildren().get(1);
               // Drops e from D at the same point, so it joins A as its last child and leaves D
               // empty.
               drag(panel, d.getChildren().get(0), a.getX() + a.getWidth(), a.getY() + 1);
               assertEquals("(S(A(c)(b)(e))(D))", panel.getRoot().toString());
               field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, 'z'));
               assertEquals("one drag, one undo step", "(S(A(c)(b))(D(e)))", panel.getRoot().toString());
            });
      }
      finally
      {
         // Disposes the frame on the event thread even when an assertion failed.
         EventQueue.invokeAndWait(() -> frame[0].dispose());
      }
   }

   @Test public void savesTheDiagramAsPng() throws Exception
   {
      final ShowTree app = new ShowTree();
      final JFrame[] frame = new JFrame[1];
      EventQueue.invokeAndWait(() -> frame[0] = new AppletHost(app, new String[] { "treeString=S(NP)(VP)" }).show());
      File png = File.createTempFile("tree", ".png");
      try
      {
         // The Runnable cannot throw the checked exception, so it is wrapped. invokeAndWait then
         // rethrows it, which fails the test.
         EventQueue.invokeAndWait(() -> { try { app.saveImage(png); } catch (Exception e) { throw new RuntimeException(e); } });
         BufferedImage image = ImageIO.read(png);
         assertNotNull(image);
         // A blank or failed render would not reach this width.
         assertTrue(image.getWidth() > 100);
      }
      finally
      {
         png.delete();
         EventQueue.invokeAndWait(() -> frame[0].dispose());
      }
   }
}
