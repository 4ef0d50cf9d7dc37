/*
 * Shows a form that is filled from AldaTor.settings and written back when Ok is pressed. The
 * constructor builds and lays out the components in jbInit, packs the dialog, and only then calls
 * init, so the packed size comes from the empty fields and their padding. Ok hands each field's
 * text to AldaTor setters, calls AldaTor.saveSettings and hides the dialog. Cancel only hides it,
 * so unsaved edits stay in this instance alone.
 */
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
    JLabel pathDownloadLabel = new JLabel();
    JTextField pathDownload = new JTextField();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();
    TitledBorder titledBorder1 = new TitledBorder("");
    JLabel nntpHostLabel = new JLabel();
    JTextField nntpPort = new JTextField();
    JTextField nntpHost = new JTextField();
    JLabel nntpPortLabel = new JLabel();
    JLabel nntpUserLabel = new JLabel();
    JTextField nntpUser = new JTextField();
    JTextField nntpPass = new JTextField();
    JLabel nntpPassLabel = new JLabel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JPanel buttonPanel = new JPanel();
    JPanel fieldPanel = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JLabel pathLogLabel = new JLabel();
    JTextField pathLog = new JTextField();

    public setupDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        try  {
            // Closing the window with the title-bar button disposes the dialog, while Ok and
            // Cancel only hide it.
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            jbInit();
            pack();
        } catch(Exception exception) {
               exception.printStackTrace();
        }
        // init runs outside the try block, so the fields are filled even if building the layout
        // threw.
        init();
    }

    public setupDialog() {
        // With no owner given, a new hidden Frame is used as owner and the dialog is not modal.
        this(new Frame(), "setupDialog", false);
    }

    private void init() {
       // Each field gets the settings value under its key: path.download, path.temp, path.log,
       // nntp.host, nntp.port, nntp.user.name, nntp.user.pass and nntp.max.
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
        // The Ok button is pinned to 65 by 23 through its minimum, maximum and preferred sizes.
        // Cancel keeps its natural size.
        okButton.setMaximumSize(new Dimension(65, 23));
        okButton.setMinimumSize(new Dimension(65, 23));
        okButton.setPreferredSize(new Dimension(65, 23));
        // Every label is bold 11-point Dialog.
        nntpHostLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        nntpHostLabel.setText("NNTP Server");
        nntpPort.setText("");
        nntpHost.setText("");
        nntpPortLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        nntpPortLabel.setText("Port");
        nntpUserLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        nntpUserLabel.setText("Username");
        nntpPassLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        nntpPassLabel.setText("Password");
        pathDownloadLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new setupDialog_cancelButton_actionAdapter(this));
        okButton.setText("Ok");
        okButton.addActionListener(new setupDialog_okButton_actionAdapter(this));
        // fieldPanel uses gridBagLayout2, a field declared near the end of the class and already
        // set by the instance initializers.
        fieldPanel.setLayout(gridBagLayout2);
        pathLogLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        pathLogLabel.setText("Log Folder");
        pathLog.setText("");
        nntpMaxLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        nntpMaxLabel.setText("Max Connections");
        nntpMax.setText("");
        pathTempLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        pathTempLabel.setText("Temp Folder");
        // buttonPanel keeps JPanel's default FlowLayout, so Ok and Cancel sit centred side by
        // side.
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        // The fields take the centre and the buttons the south edge, so extra height goes to the
        // field grid.
        setupPanel.add(fieldPanel,  BorderLayout.CENTER);
        setupPanel.add(buttonPanel, BorderLayout.SOUTH);
        this.getContentPane().add(setupPanel, null);
        // In the grid, column 0 holds labels with weightx 0 and no fill, and column 1 holds fields
        // with weightx 1.0 and horizontal fill. Any extra width therefore goes only to the fields,
        // and ipadx 279 widens each field beyond its natural size.
        fieldPanel.add(pathDownloadLabel,               new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 11, 3));
        fieldPanel.add(pathDownload,      new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 1), 279, -1));
        fieldPanel.add(pathLogLabel,          new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 46, 0));
        fieldPanel.add(pathLog,      new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, -1));
        // Rows run 0 download, 1 log, 2 temp, 3 host, 4 port, 5 user, 6 password and 7 max
        // connections. Where a cell sits comes from gridx and gridy, not from the order of add
        // calls.
        fieldPanel.add(pathTemp,      new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, 0));
        fieldPanel.add(nntpHost,        new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, -1));
        fieldPanel.add(nntpHostLabel,              new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 35, 3));
        fieldPanel.add(nntpPortLabel,                 new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 80, 3));
        fieldPanel.add(nntpPort,        new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, -1));
        fieldPanel.add(nntpUser,       new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, -1));
        fieldPanel.add(nntpUserLabel,        new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 46, 3));
        fieldPanel.add(nntpPassLabel,            new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 47, 3));
        fieldPanel.add(nntpPass,        new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 279, -1));
        // The 19-pixel bottom inset on both cells of row 7 leaves a gap between the last field and
        // the buttons.
        fieldPanel.add(nntpMax,           new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 19, 1), 279, -1));
        fieldPanel.add(nntpMaxLabel,  new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 19, 0), 8, 3));
        // The temp label is added last but still lands in row 2, next to pathTemp, because
        // GridBagLayout places it by its constraints.
        fieldPanel.add(pathTempLabel,      new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 21, 0));
        pathDownloadLabel.setText("Download Folder");
    }

    /**
     * The values are read straight from the fields. Port and max connections are passed on as the
     * typed text, with no check here.
     */
    public void okButton_actionPerformed(ActionEvent e) {
       AldaTor.setPathMisc("path.download",pathDownload.getText());
       AldaTor.setPathMisc("path.temp",pathTemp.getText());
       AldaTor.setPathLog(pathLog.getText());
       AldaTor.setNntpDetails(nntpHost.getText(),nntpPort.getText(),nntpUser.getText(),nntpPass.getText(),nntpMax.getText());
       // saveSettings is called last, after every setter has been given its value.
       AldaTor.saveSettings();
       // The dialog is hidden, not disposed. Pressing Ok again on the same instance repeats the
       // whole write.
       this.hide();
    }

    public void cancelButton_actionPerformed(ActionEvent e) {
        // Nothing is written back, so the edits stay only in this dialog's fields.
        this.hide();
    }

    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JLabel pathTempLabel = new JLabel();
    JTextField pathTemp = new JTextField();
    JTextField nntpMax = new JTextField();
    JLabel nntpMaxLabel = new JLabel();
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
