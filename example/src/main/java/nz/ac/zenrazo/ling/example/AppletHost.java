package nz.ac.zenrazo.ling.example;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

import nz.ac.zenrazo.ling.layermanager.ILayerConfigurationApplet;

/**
 * Example that does a browser's part for an applet: opens the applet class named on the command
 * line in a frame, answers <code>getParameter</code> from <code>name=value</code> arguments, and
 * calls <code>init()</code> and <code>start()</code>. For a layer configuration applet, it prints
 * the layer configuration when the window closes.
 * <p>Usage: <code>AppletHost APPLET_CLASS [name=value ...]</code>
 */
public class AppletHost implements AppletStub
{
   private Properties parameters = new Properties();
   private Applet applet;

   /**
    * Constructor
    * @param applet The applet to host.
    * @param args <code>name=value</code> parameters for the applet.
    */
   public AppletHost(Applet applet, String[] args)
   {
      this.applet = applet;
      // The stub is set before init(), so getParameter works inside init().
      applet.setStub(this);
      for (String sArg : args)
      {
         int iEquals = sArg.indexOf('=');
         // An argument with no "=" or starting with "=" is ignored. The value keeps any further
         // "=": "a=b=c" sets a to "b=c".
         if (iEquals > 0) parameters.setProperty(sArg.substring(0, iEquals), sArg.substring(iEquals + 1));
      }
   } // end of constructor

   /**
    * Opens the applet in a frame.
    * @return The frame.
    */
   public JFrame show()
   {
      JFrame frame = new JFrame(applet.getClass().getSimpleName());
      // "Center" is the BorderLayout region, so the applet fills the frame.
      frame.getContentPane().add("Center", applet);
      frame.setSize(800, 600);
      // init() and start() run before the frame is visible, as a browser would run them before
      // showing the applet.
      applet.init();
      applet.start();
      frame.addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent e)
            {
               // The configuration is read before stop(), while the applet still holds its state.
               if (applet instanceof ILayerConfigurationApplet)
               { // what the store would save as the layer's settings
                  System.out.println(((ILayerConfigurationApplet)applet).getLayerConfiguration());
               }
               applet.stop();
               // The frame would otherwise only hide on close, leaving the program running.
               System.exit(0);
            }
         });
      frame.setVisible(true);
      return frame;
   } // end of show()

   /**
    * The parameter given as <code>name=value</code>, or null.
    */
   public String getParameter(String name) { return parameters.getProperty(name); }
   /** Always active. */
   public boolean isActive() { return true; }
   /** No document base. */
   public URL getDocumentBase() { return null; }
   /** No code base. */
   public URL getCodeBase() { return null; }
   /** No browser context. */
   public AppletContext getAppletContext() { return null; }
   /** The frame sets the size. */
   public void appletResize(int width, int height) {}

   /**
    * Opens the named applet class.
    * @param args APPLET_CLASS [name=value ...]
    */
   public static void main(String[] args) throws Exception
   {
      if (args.length == 0)
      {
         System.err.println("Usage: AppletHost APPLET_CLASS [name=value ...]");
         System.exit(1);
      }
      // The applet class needs a public no-argument constructor.
      final Applet applet = (Applet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
      final String[] parameters = java.util.Arrays.copyOfRange(args, 1, args.length);
      // The frame is built on the event thread. invokeAndWait returns only once it is shown.
      EventQueue.invokeAndWait(new Runnable() { public void run() { new AppletHost(applet, parameters).show(); } });
   } // end of main()
} // end of class AppletHost
