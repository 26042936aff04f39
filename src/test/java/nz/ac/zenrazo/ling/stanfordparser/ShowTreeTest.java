/*
 * Tests the Penn tree diagram in two ways: that a bracketed treeString parameter is parsed into
 * nested TreeNode children, and that the ShowTree applet saves its drawn tree as a PNG matching
 * the pixels on screen. AppletHost supplies the applet parameters and, through show(), a window.
 * Swing work runs on the event thread via EventQueue.invokeAndWait, and the second test needs a
 * real display for Robot.
 */
package nz.ac.zenrazo.ling.stanfordparser;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import nz.ac.zenrazo.ling.example.AppletHost;

import org.junit.Test;

/** The read-only tree window and its applet, as the applet example hosts them. */
public class ShowTreeTest
{
   @Test public void treeStringIsParsedIntoNodes() throws Exception
   {
      PennTreeDiagram diagram = new PennTreeDiagram();
      new AppletHost(diagram, new String[] { "treeString=S(NP(D(the))(N(dog)))(VP(V(barks)))" });
      diagram.init();
      // top_ sits above the parsed tree. Each name followed by parentheses gets the bracketed
      // groups as children, so NP's second child is N and N's child is dog.
      TreeNode s = diagram.top_.child_[0];
      assertEquals("S", s.name_);
      assertEquals("NP", s.child_[0].name_);
      assertEquals("dog", s.child_[0].child_[1].child_[0].name_);
      assertEquals("barks", s.child_[1].child_[0].child_[0].name_);
      diagram.setTreeString("A(B)) )(C)");
      // The unmatched closing brackets leave parsing at the top, so C still becomes top_'s second
      // child after A.
      assertEquals("surplus ')' never climbs above the top", "C", diagram.top_.child_[1].name_);
   }

   @Test public void savesTheDrawnTreeAsPng() throws Exception
   {
      final ShowTree app = new ShowTree();
      final JFrame[] frame = new JFrame[1];
      // The one-element array lets the lambda hand the created frame back out of the event thread.
      EventQueue.invokeAndWait(() -> frame[0] = new AppletHost(app, new String[] { "treeString=S(NP(the dog))(VP(barks))" }).show());
      File png = File.createTempFile("tree", ".png");
      try
      {
         EventQueue.invokeAndWait(() -> { try { app.saveImage(png); } catch (Exception e) { throw new RuntimeException(e); } });
         BufferedImage image = ImageIO.read(png);
         assertTrue(image.getWidth() > 100);
         // the saved pixels are the window's
         Robot robot = new Robot();
         // Waiting for idle and then pausing gives the window time to paint before the screen
         // capture.
         robot.waitForIdle();
         Thread.sleep(500);
         Component tree = app.getComponent(1); // the diagram, under the text field
         BufferedImage screen = robot.createScreenCapture(new Rectangle(tree.getLocationOnScreen(), tree.getSize()));
         int differ = 0;
         for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
               if (image.getRGB(x, y) != screen.getRGB(x, y)) differ++;
         // Passes only if fewer than 1 pixel in 50 (2%) differs, which allows for small rendering
         // differences.
         assertTrue(differ + " of " + image.getWidth() * image.getHeight() + " pixels differ",
                    differ < image.getWidth() * image.getHeight() / 50);
      }
      finally
      {
         png.delete();
         EventQueue.invokeAndWait(() -> frame[0].dispose());
      }
   }
}
