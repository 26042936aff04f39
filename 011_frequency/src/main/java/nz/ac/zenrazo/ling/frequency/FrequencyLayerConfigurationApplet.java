/*
 * Builds a Swing applet form for editing a frequency layer's settings and converts between that
 * form and a properties-format configuration string. init() fills the combo boxes and list from
 * comma-separated applet parameters, where each id array is kept parallel to the item order of its
 * widget. It then lays out the grid, wires the enable and disable listeners, and finally loads the
 * "configuration" parameter. setLayerConfiguration maps stored ids back to widget indices.
 * getLayerConfiguration maps indices back to ids and serialises the shared settings object. Both
 * of those need init() to have run first, because they index the arrays and widgets it creates.
 */
package nz.ac.zenrazo.ling.frequency;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.lang.reflect.Array;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import nz.ac.zenrazo.ling.layermanager.ILayerConfigurationApplet;

public class FrequencyLayerConfigurationApplet extends JApplet
   implements ILayerConfigurationApplet {

   private static final long serialVersionUID = 1L;

   /** Settings */
   protected Properties settings = new Properties();

   /** layer combo-box */
   protected JComboBox cboLayer;

   /** Layer ids */
   protected String aIds[];

   /** corpus combo-box */
   protected JComboBox cboCorpus;

   /** Corpus ids */
   protected String aCorpusIds[];

   /** scope combo-box */
   protected JComboBox cboScope;

   /** main-speaker checkbox */
   protected JCheckBox chkMainSpeaker;

   /** filter layer checkbox */
   protected JCheckBox chkFilterLayer;

   /** filter layer combo-box */
   protected JComboBox cboFilterLayer;

   /** word-pair statistics checkbox */
   protected JCheckBox chkWordPairs;

   /** word-pair scope */
   protected JComboBox cboWordPairScope;

   /** Pause markers */
   protected JTextField txtPauseMarkers;

   /** Transcript types list */
   protected JList lstExcludeTypes;

   /** Transcript type ids */
   protected String aTypeIds[];
   
   /** Whether the application to which this configuration applet belongs is for word pairs (false) or n-grams (true) */
   protected boolean bSpanningLayer = false;

   /** Default constructor */
   public FrequencyLayerConfigurationApplet() {
      // If the system look-and-feel can't be set, the failure is only printed and construction
      // goes on with Swing's default look.
      try {
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception exception) {
         System.err.println(
            "Could not set Look and Feel: " + exception.getMessage());
      } // end catch
   } // end of constructor

   public void init() {
      getContentPane().setBackground(Color.WHITE);
      
      // The Boolean(String) constructor gives true only for "true" in any letter case, so a
      // missing parameter means word pairs rather than n-grams.
      bSpanningLayer = new Boolean(getParameter("SpanningLayer"));

      StringTokenizer tokIds = new StringTokenizer(getParameter("LayerIds"), ",");
      // LayerNames must have at least as many tokens as LayerIds, or nextToken() below throws
      // NoSuchElementException.
      StringTokenizer tokNames = new StringTokenizer(getParameter("LayerNames"), ",");
      aIds = new String[tokIds.countTokens()];
      String aNames[] = new String[tokIds.countTokens()];
      int i = 0;
      int iDefault = 0;
      while (tokIds.hasMoreTokens()) {
         String sId = tokIds.nextToken();
         aIds[i] = sId;
         aNames[i] = tokNames.nextToken();
         // Pre-selects the layer whose id is "2", the same default setLayerConfiguration uses; if
         // no such id exists, index 0 stays selected.
         if (sId.equals("2")) iDefault = i;
         i++;
      } // next i
      cboLayer = new JComboBox(aNames);
      cboLayer.setSelectedIndex(iDefault);

      StringTokenizer tokCorpusIds = new StringTokenizer(getParameter("CorpusIds"), ",");
      StringTokenizer tokCorpusNames = new StringTokenizer(getParameter("CorpusNames"), ",");
      // One extra slot is kept at index 0 for "<each corpus>" with an empty id, so an empty
      // CorpusId round-trips to that entry.
      aCorpusIds = new String[tokCorpusIds.countTokens() + 1];
      String aCorpusNames[] = new String[tokCorpusIds.countTokens() + 1];
      aCorpusIds[0] = "";
      aCorpusNames[0] = "<each corpus>";
      i = 1;
      while (tokCorpusIds.hasMoreTokens()) {
         String sId = tokCorpusIds.nextToken();
         aCorpusIds[i] = sId;
         aCorpusNames[i] = tokCorpusNames.nextToken();
         i++;
      } // next i
      cboCorpus = new JComboBox(aCorpusNames);
      cboCorpus.setSelectedIndex(0);

      StringTokenizer tokTypeIds = new StringTokenizer(getParameter("TranscriptTypeIds"), ",");
      StringTokenizer tokTypes = new StringTokenizer(getParameter("TranscriptTypes"), ",");
      aTypeIds = new String[tokTypeIds.countTokens()];
      String aTypeNames[] = new String[tokTypeIds.countTokens()];
      i = 0;
      while (tokTypeIds.hasMoreTokens()) {
         String sId = tokTypeIds.nextToken();
         aTypeIds[i] = sId;
         aTypeNames[i] = tokTypes.nextToken();
         i++;
      } // next i
      lstExcludeTypes = new JList(aTypeNames);

      // These display strings are themselves saved as the Scope property, and position 1
      // ("Corpus") is what enables the corpus combo.
      String aScopes[] = { "Database", "Corpus", "Speaker", "Series", "Transcript" };
      cboScope = new JComboBox(aScopes);
      cboScope.setSelectedIndex(0);

      chkMainSpeaker = new JCheckBox("Main-speaker only");
      chkMainSpeaker.setBackground(Color.WHITE);

      chkFilterLayer = new JCheckBox("Filter Layer");
      chkFilterLayer.setBackground(Color.WHITE);
      chkFilterLayer.setToolTipText("Whether to filter by another layer");
      cboFilterLayer = new JComboBox(aNames);
      cboFilterLayer.setSelectedIndex(iDefault);
      cboFilterLayer.setToolTipText("Only include annotations marked by this layer");
      
      chkWordPairs = new JCheckBox("Word pairs");
      chkWordPairs.setBackground(Color.WHITE);
      chkWordPairs.setToolTipText("Whether to generate word-pair statistics");

      String aWordPairScopes[] = {
         "adjacent",
         "within 1 word",
         "within 2 words",
         "within 3 words",
      };      
      String aNGramScopes[] = {
         "bigram",
         "trigram",
         "4-gram",
      };
      // WordPairScope is saved as an index, so the same number means different things per mode: 0
      // is "adjacent" for word pairs but "bigram" for n-grams.
      cboWordPairScope = new JComboBox(bSpanningLayer?aNGramScopes : aWordPairScopes);
      // Index -1 leaves nothing selected until the checkbox listener or a saved configuration
      // picks a scope.
      cboWordPairScope.setSelectedIndex(-1);
      
      txtPauseMarkers = new JTextField();
      txtPauseMarkers.setToolTipText("Markers in the transcript layer that indicate pauses in speech that should be regarded as boundaries for word-pair statistics");

      // The GridLayout fills cells left to right, so each of the eight rows below must add exactly
      // four components, or every later widget shifts into the wrong column.
      JPanel pnl = new JPanel(new GridLayout(8, 4, 5, 5));
      pnl.setBackground(Color.WHITE);
      pnl.add(new JLabel());
      pnl.add(new JLabel());
      pnl.add(new JLabel());
      pnl.add(new JLabel());

      // line 2
      pnl.add(new JLabel()); 
      pnl.add(new JLabel("Layer to summarize:")); // label cell 
      pnl.add(cboLayer); 
      pnl.add(new JLabel());

      // line 3
      pnl.add(new JLabel()); 
      pnl.add(new JLabel("Scope of summary:")); // label cell 
      pnl.add(cboScope);

      pnl.add(cboCorpus);

      // line 4
      pnl.add(new JLabel());
      pnl.add(new JLabel());

      pnl.add(chkMainSpeaker);
      pnl.add(new JLabel());

      // line 5
      pnl.add(new JLabel());
      pnl.add(new JLabel());
      pnl.add(chkFilterLayer);
      pnl.add(cboFilterLayer);
      
      // line 6
      pnl.add(new JLabel());
      pnl.add(new JLabel());
      if (bSpanningLayer) chkWordPairs.setLabel("N-gram");
      pnl.add(chkWordPairs);
      pnl.add(cboWordPairScope);
      
      // line 7
      pnl.add(new JLabel());
      pnl.add(new JLabel());
      pnl.add(new JLabel("Pause Markers")); // label cell
      pnl.add(txtPauseMarkers);

      // line 8
      pnl.add(new JLabel());
      pnl.add(new JLabel("Transcript types to EXCLUDE:")); // label cell
      pnl.add(new JLabel());
      pnl.add(new JLabel());

      // The content pane uses BorderLayout, so the form sits at the top and the exclusion list
      // panel added as "Center" takes the remaining space.
      getContentPane().add(pnl, "North");

      // A three-column row keeps the scrolling type list in the middle column, under the form's
      // label column area.
      pnl = new JPanel(new GridLayout(1, 3, 5, 5));
      pnl.setBackground(Color.WHITE);

      JScrollPane jScroll = new JScrollPane(lstExcludeTypes);
      lstExcludeTypes.setToolTipText("The selected transcripts will be excluded from frequency calculations");
      
      pnl.add(new JLabel()); 
      pnl.add(jScroll);
      pnl.add(new JLabel()); 

      // if word pairs is not selected, disable scope
      chkWordPairs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               cboWordPairScope.setEnabled(chkWordPairs.isSelected());
               txtPauseMarkers.setEnabled(chkWordPairs.isSelected());
               // The first time the box is checked, scope 0 is chosen so that a -1 index isn't
               // saved; unchecking keeps the previous choice.
               if (cboWordPairScope.getSelectedIndex() < 0) cboWordPairScope.setSelectedIndex(0);
            } // end of actionPerformed
         });

      // if filter layer is not selected, disable filter layer selection
      chkFilterLayer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               cboFilterLayer.setEnabled(chkFilterLayer.isSelected());
               if (!cboFilterLayer.isEnabled()) {
                  // Clearing the selection makes getLayerConfiguration write an empty FilterLayer
                  // even if the checkbox test were bypassed.
                  cboFilterLayer.setSelectedIndex(-1);
               }
            } // end of actionPerformed
         });

      // if not corpus scope, disable corpus
      cboCorpus.setEnabled(false);
      cboScope.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               // The corpus combo is usable only for scope index 1; whenever it is disabled,
               // getLayerConfiguration saves CorpusId as "".
               cboCorpus.setEnabled(cboScope.getSelectedIndex() == 1);
            } // end of actionPerformed
         });

      getContentPane().add(pnl, "Center");

      // The configuration arrives with "-newline-" in place of line breaks, which are restored so
      // Properties can parse it. This must run last because it needs every widget and id array
      // built above, and a missing parameter throws before the try block.
      setLayerConfiguration(getParameter("configuration").replaceAll("-newline-", "\n"));
   } // end of init()

   /**
    * Initialises the dialog with the given current configuration.
    * @param sConfiguration The current layer configuration.
    */
   public void setLayerConfiguration(String sConfiguration) {
      // Any exception abandons the remaining settings, and widgets already set keep their new
      // values. For example, a non-numeric WordPairScope leaves PauseMarkers and FilterLayer
      // unapplied.
      try {
         // Keys are added to the existing settings object without clearing it, and
         // StringBufferInputStream keeps only the low byte of each character.
         settings.load(new StringBufferInputStream(sConfiguration));

         String sValue = settings.getProperty("LayerId");
         if (sValue == null || sValue.length() == 0) {
            sValue = "2";
         } // end if
         for (int i = 0; i < Array.getLength(aIds); i++) {
            if (sValue.equals(aIds[i])) {
               cboLayer.setSelectedIndex(i);
               break;
            } // end if
         } // next i

         sValue = settings.getProperty("Scope");
         if (sValue != null && sValue.length() > 0) {
            // For this non-editable combo, a value not in the scope list leaves the current
            // selection unchanged.
            cboScope.setSelectedItem(sValue);
         } // end if

         sValue = settings.getProperty("CorpusId");
         if (sValue == null || sValue.length() == 0) {
            // A missing CorpusId is treated as "", which matches index 0, "<each corpus>".
            sValue = "";
         } // end if
         for (int i = 0; i < Array.getLength(aCorpusIds); i++) {
            if (sValue.equals(aCorpusIds[i])) {
               cboCorpus.setSelectedIndex(i);
               break;
            } // end if
         } // next i

         sValue = settings.getProperty("MainSpeakerOnly");
         // Any value other than the exact text "false", including an absent key, checks the box,
         // and this method never unchecks it.
         if (!"false".equals(sValue)) {
            chkMainSpeaker.setSelected(true);
         }

         String sExcludedTranscriptTypes = settings.getProperty("ExcludedTranscriptTypes");
         if (sExcludedTranscriptTypes != null && sExcludedTranscriptTypes.length() > 0) {
            // select each excluded type
            StringTokenizer tokIds = new StringTokenizer(sExcludedTranscriptTypes, ",");
            int aSelectedIndices[] = new int[tokIds.countTokens()];  
            int iSelectedIndex = 0;
            while (tokIds.hasMoreTokens()) {
               String sId = tokIds.nextToken();
               for (int i = 0; i < Array.getLength(aTypeIds); i++) {
                  if (sId.equals(aTypeIds[i])) {
                     aSelectedIndices[iSelectedIndex++] = i;
                     break;
                  } // end if
               } // next i
            } // next token
            lstExcludeTypes.setSelectedIndices(aSelectedIndices);
         }

         sValue = settings.getProperty("WordPairs");
         if ("true".equals(sValue)) {
            chkWordPairs.setSelected(true);
            sValue = settings.getProperty("WordPairScope");
            // WordPairs=true with no scope falls back to index 0, and a number outside the list's
            // range makes setSelectedIndex throw.
            if (sValue == null) sValue = "0"; // adjacent
            cboWordPairScope.setEnabled(true);
            cboWordPairScope.setSelectedIndex(Integer.parseInt(sValue));
         } else {
            // Any value other than "true" clears and disables the scope combo and the pause-marker
            // field, matching the listener's unchecked state.
            cboWordPairScope.setSelectedIndex(-1);
            cboWordPairScope.setEnabled(false);
            txtPauseMarkers.setEnabled(false);
         }
         
         sValue = settings.getProperty("PauseMarkers");
         if (sValue == null) sValue = "";
         txtPauseMarkers.setText(sValue);

         sValue = settings.getProperty("FilterLayer");
         if (sValue != null && sValue.length() > 0) {
            chkFilterLayer.setSelected(true);
            // A FilterLayer id that matches no layer leaves the checkbox checked with whatever
            // combo selection was already there.
            for (int i = 0; i < Array.getLength(aIds); i++) {
               if (sValue.equals(aIds[i])) {
                  cboFilterLayer.setSelectedIndex(i);
                  break;
               } // end if
            } // next i
         } else {
            chkFilterLayer.setSelected(false);
            cboFilterLayer.setEnabled(false);
            cboFilterLayer.setSelectedIndex(-1);
         }

      } catch (Exception x) {
      }
   } // end of setLayerConfiguration()

   /**
    * Returns the layer configuration as currently configured in the dialog.
    * @return The currently configured layer configuration, if all values are valid.
    */
   public String getLayerConfiguration() {
      // Converts the selected position back to an id; for example, aIds {"1","2","5"} with index 1
      // saves LayerId=2.
      settings.setProperty("LayerId", aIds[cboLayer.getSelectedIndex()]);
      // Saves the display text (for example "Speaker"), which setLayerConfiguration matches with
      // setSelectedItem.
      settings.setProperty("Scope", cboScope.getSelectedItem().toString());
      if (cboCorpus.isEnabled()) {
         settings.setProperty("CorpusId", aCorpusIds[cboCorpus.getSelectedIndex()]);
      } else {
         settings.setProperty("CorpusId", "");
      }
      settings.setProperty("MainSpeakerOnly", chkMainSpeaker.isSelected()?"true":"false");
      
      int aIndices[] = lstExcludeTypes.getSelectedIndices();
      String sExcludedTranscriptTypes = "";
      // Joins the selected type ids with commas; for example, indices {0,2} over aTypeIds
      // {"3","4","7"} give "3,7".
      for (int i = 0; i < aIndices.length; i++) {
         if (sExcludedTranscriptTypes.length() > 0) {
            sExcludedTranscriptTypes += ",";
         }
         sExcludedTranscriptTypes += aTypeIds[aIndices[i]];
      }
      settings.setProperty("ExcludedTranscriptTypes", sExcludedTranscriptTypes);
      
      settings.setProperty("WordPairs", chkWordPairs.isSelected()?"true":"false");
      // The index is saved even when word pairs are off and may be "-1"; the reader only looks at
      // it when WordPairs is "true".
      settings.setProperty("WordPairScope", ""+cboWordPairScope.getSelectedIndex());

      settings.setProperty("PauseMarkers", txtPauseMarkers.getText());
      
      // Both conditions are needed because the checkbox can be checked while the combo still has
      // no selection (-1), which would index outside aIds.
      if (chkFilterLayer.isSelected()
          && cboFilterLayer.getSelectedIndex() >= 0) {
         settings.setProperty("FilterLayer", ""+aIds[cboFilterLayer.getSelectedIndex()]);
      } else {
         settings.setProperty("FilterLayer", "");
      }

      try {
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         // Properties.store writes a timestamp comment line first and escapes characters outside
         // Latin-1, and setLayerConfiguration's load accepts both.
         settings.store(os, null);
         return os.toString();
      } catch (IOException e) {
         return null;
      }
   } // end of getLayerConfiguration()

} // end of class FrequencyLayerConfigurationApplet
