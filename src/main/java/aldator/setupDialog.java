package aldator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Form for the download, log and temp folders and the NNTP host, port, user, password and
 * connection limit. Values are read from AldaTor.settings and handed back through AldaTor
 * setters.
 */
public class setupDialog extends JDialog {
    JPanel setupPanel = new JPanel();
    JLabel Label1 = new JLabel();
    JTextField pathDownload = new JTextField();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();
    TitledBorder titledBorder1 = new TitledBorder("");
    JLabel Label2 = new JLabel();
    JTextField nntpPort = new JTextField();
    JTextField nntpHost = new JTextField();
    JLabel Label3 = new JLabel();
    JLabel Label4 = new JLabel();
    JTextField nntpUser = new JTextField();
    JTextField nntpPass = new JTextField();
    JLabel Label5 = new JLabel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JPanel jPanel1 = new JPanel();
    JPanel jPanel2 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JLabel Label6 = new JLabel();
    JTextField pathLog = new JTextField();

    /**
     * A layout failure is only printed. init() sits outside the try, so the fields are filled
     * either way.
     */
    public setupDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        try  {
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            jbInit();
            pack();
        } catch(Exception exception) {
               exception.printStackTrace();
        }
        // This must follow jbInit, which sets several fields to empty text and would wipe the
        // loaded values if it ran afterwards.
        init();
    }

    /**
     * Without an owner, a new hidden Frame is used and the dialog is not modal.
     */
    public setupDialog() {
        this(new Frame(), "setupDialog", false);
    }

    private void init() {
       // A null value leaves the field empty, since setText treats null as no text.
       pathDownload.setText(AldaTor.settings.getProperty("path.download"));
       pathTemp.setText(AldaTor.settings.getProperty("path.temp"));
       pathLog.setText(AldaTor.settings.getProperty("path.log"));
       nntpHost.setText(AldaTor.settings.getProperty("nntp.host"));
       nntpPort.setText(AldaTor.settings.getProperty("nntp.port"));
       nntpUser.setText(AldaTor.settings.getProperty("nntp.user.name"));
       nntpPass.setText(AldaTor.settings.getProperty("nntp.user.pass"));
       nntpMax.setText(AldaTor.settings.getProperty("nntp.max"));
    }

    private void jbInit() throws Exception  {
        setupPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        setupPanel.setLayout(borderLayout1);
        // Equal minimum, maximum and preferred sizes pin the OK button at 65x23 whatever space the
        // layout offers.
        okButton.setMaximumSize(new Dimension(65, 23));
        okButton.setMinimumSize(new Dimension(65, 23));
        okButton.setPreferredSize(new Dimension(65, 23));
        // Every label is bold 11-point Dialog.
        Label2.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        Label2.setText("NNTP Server");
        nntpPort.setText("");
        nntpHost.setText("");
        Label3.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        Label3.setText("Port");
        Label4.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        Label4.setText("Username");
        Label5.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        Label5.setText("Password");
        Label1.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new setupDialog_cancelButton_actionAdapter(this));
        okButton.setText("Ok");
        okButton.addActionListener(new setupDialog_okButton_actionAdapter(this));
        jPanel2.setLayout(gridBagLayout2);
        Label6.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        Label6.setText("Log Folder");
        pathLog.setText("");
        Label7.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        Label7.setText("Max Connections");
        nntpMax.setText("");
        jLabel1.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        jLabel1.setText("Temp Folder");
        jPanel1.add(okButton, null);
        jPanel1.add(cancelButton, null);
        setupPanel.add(jPanel2,  BorderLayout.CENTER);
        setupPanel.add(jPanel1, BorderLayout.SOUTH);
        this.getContentPane().add(setupPanel, null);
        // Cells are placed by gridx and gridy, not by the order of these calls. Column 0 holds
        // labels and column 1 holds fields. Rows run download, log, temp, host, port, user,
        // password, max. Fields have weightx 1.0 so they take any extra width, and ipadx 279 makes
        // them wide.
        jPanel2.add(Label1,               new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 11, 3));
        jPanel2.add(pathDownload,      new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 1), 279, -1));
        jPanel2.add(Label6,          new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 46, 0));
        jPanel2.add(pathLog,      new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, -1));
        jPanel2.add(pathTemp,      new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, 0));
        jPanel2.add(nntpHost,        new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, -1));
        jPanel2.add(Label2,              new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 35, 3));
        jPanel2.add(Label3,                 new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 80, 3));
        jPanel2.add(nntpPort,        new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, -1));
        jPanel2.add(nntpUser,       new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, -1));
        jPanel2.add(Label4,        new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 46, 3));
        jPanel2.add(Label5,            new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 47, 3));
        jPanel2.add(nntpPass,        new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, -1));
        // The bottom inset of 19 on row 7 leaves a gap above the buttons. The matching label uses
        // the same inset so the row stays aligned.
        jPanel2.add(nntpMax,           new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 19, 1), 279, -1));
        jPanel2.add(Label7,  new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 19, 0), 8, 3));
        jPanel2.add(jLabel1,      new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 21, 0));
        // Set before pack() runs in the constructor, so the label's width still counts in the
        // layout.
        Label1.setText("Download Folder");
    }

    /**
     * Values go on exactly as typed; port and max are not checked or parsed here. saveSettings
     * runs only after every setter has been called.
     */
    public void okButton_actionPerformed(ActionEvent e) {
       AldaTor.setPathMisc("path.download",pathDownload.getText());
       AldaTor.setPathMisc("path.temp",pathTemp.getText());
       AldaTor.setPathLog(pathLog.getText());
       AldaTor.setNntpDetails(nntpHost.getText(),nntpPort.getText(),nntpUser.getText(),nntpPass.getText(),nntpMax.getText());
       AldaTor.saveSettings();
       // OK and Cancel only hide the dialog; only the close box disposes it.
       this.hide();
    }

    /**
     * Edits are discarded, since nothing is passed on.
     */
    public void cancelButton_actionPerformed(ActionEvent e) {
        this.hide();
    }

    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JLabel jLabel1 = new JLabel();
    JTextField pathTemp = new JTextField();
    JTextField nntpMax = new JTextField();
    JLabel Label7 = new JLabel();
}

class setupDialog_okButton_actionAdapter implements ActionListener {
    setupDialog adaptee;

    setupDialog_okButton_actionAdapter(setupDialog adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.okButton_actionPerformed(e);
    }
}

class setupDialog_cancelButton_actionAdapter implements ActionListener {
    setupDialog adaptee;

    setupDialog_cancelButton_actionAdapter(setupDialog adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.cancelButton_actionPerformed(e);
    }
}
