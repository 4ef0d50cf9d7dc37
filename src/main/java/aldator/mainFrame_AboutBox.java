/*
 * Builds a fixed-size dialog that shows the application name and version from AldaTor's constants
 * above an OK button. The dialog is its own listener for that button and disposes itself when the
 * button is pressed; the constructor runs jbInit to put the label in the centre and the button in
 * a south panel.
 */
package aldator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Help | About dialog: the program's name and version, and an OK button that closes it.
 */
public class mainFrame_AboutBox extends JDialog implements ActionListener {
   JPanel panel1 = new JPanel();
   JPanel insetsPanel1 = new JPanel();
   JLabel label1 = new JLabel();
   JButton button1 = new JButton();
   BorderLayout borderLayout1 = new BorderLayout();

   public mainFrame_AboutBox(Frame parent) {
      super(parent);
      // A failure while building the components is only printed, so the dialog is still created,
      // possibly half laid out.
      try {
         jbInit();
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }
   /**Component initialization*/
   private void jbInit() throws Exception  {
      this.setTitle("About");
      panel1.setLayout(borderLayout1);
      panel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      label1.setText(AldaTor.APPLICATION + " " + AldaTor.VERSION);
      button1.setText("OK");
      button1.addActionListener(this);
      insetsPanel1.add(button1, null);
      panel1.add(label1, BorderLayout.CENTER);
      panel1.add(insetsPanel1, BorderLayout.SOUTH);
      this.getContentPane().add(panel1, null);
      setResizable(false);
   }
   /**Close the dialog on a button event*/
   public void actionPerformed(ActionEvent e) {
      // The source check keeps any other action source from closing the dialog.
      if (e.getSource() == button1) {
         dispose();
      }
   }
}
