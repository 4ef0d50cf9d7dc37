/*
 * Builds the main download window, with a toolbar, a File and Help menu bar, a table of downloads
 * in a scroll pane and a status label. Every button, menu item, table click and window close
 * reaches a handler method on the frame through a small adapter class. Handlers that work on rows
 * cast the table's model to DownloadTableModel. The right-click popup's Start, Stop and Delete act
 * on the selected rows, while the toolbar's go and stop buttons act on every row. Exit, close,
 * connect and refresh call static AldaTor methods, and disconnect walks AldaTor.connections while
 * holding its lock.
 */
package aldator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class mainFrame extends JFrame {
   JPanel contentPane;
   BorderLayout borderLayout1 = new BorderLayout();
   JMenuBar menuBar = new JMenuBar();
   JMenu menuFile = new JMenu();
   JMenuItem fileExit = new JMenuItem();
   JMenu menuHelp = new JMenu();
   JMenuItem helpAbout = new JMenuItem();
   JToolBar toolBar = new JToolBar();
   /**
    * Each icon is looked up relative to the aldator package through the class loader, while the
    * frame's fields are being initialized.
    */
   ImageIcon goIcon = new ImageIcon(mainFrame.class.getResource("go.png"));
   ImageIcon stopIcon = new ImageIcon(mainFrame.class.getResource("stop.png"));
   ImageIcon refreshIcon = new ImageIcon(mainFrame.class.getResource("refresh.png"));
   JLabel statusBar = new JLabel();
   JPanel mainPanel = new JPanel();
   BorderLayout borderLayout2 = new BorderLayout();
   FlowLayout flowLayout1 = new FlowLayout();
   JScrollPane scrollPane = new JScrollPane();
   JTable itemTable = new JTable();
   JMenuItem fileSetup = new JMenuItem();
   TitledBorder titledBorder1 = new TitledBorder("");

   /**Construct the frame*/
   public mainFrame() {
      // EXIT_ON_CLOSE is set before jbInit. Any exception from building the components is only
      // printed, so the frame is still created, possibly half built.
      try {
         setDefaultCloseOperation(EXIT_ON_CLOSE);
         jbInit();
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }
   /**Component initialization*/
   private void jbInit() throws Exception  {
      contentPane = (JPanel) this.getContentPane();
      contentPane.setLayout(borderLayout1);
      // The size is fixed at 640 by 480 and the frame is never packed, so the layout fills that
      // area.
      this.setSize(new Dimension(640, 480));
      this.setTitle("Download Binaries");
      // Window listeners are notified before the default close operation runs, so
      // AldaTor.close() runs on the close box before EXIT_ON_CLOSE applies.
      this.addWindowListener(new mainFrame_this_windowAdapter(this));
      statusBar.setBorder(null);
      statusBar.setText(" ");
      menuFile.setText("File");
      fileExit.setToolTipText("Exit AldaTor");
      fileExit.setText("Exit");
      // The false argument makes Ctrl+X fire on key press, not on release. The other accelerators
      // follow the same pattern with Ctrl+A, Ctrl+S, Ctrl+C and Ctrl+D.
      fileExit.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK, false));
      fileExit.addActionListener(new mainFrame_jMenuFileExit_ActionAdapter(this));
      menuHelp.setText("Help");
      helpAbout.setToolTipText("");
      helpAbout.setText("About");
      helpAbout.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK, false));
      helpAbout.addActionListener(new mainFrame_jMenuHelpAbout_ActionAdapter(this));
      mainPanel.setLayout(borderLayout2);
      mainPanel.setBorder(null);
      itemTable.setAlignmentX((float) 5.0);
      itemTable.setAlignmentY((float) 5.0);
      itemTable.setBorder(null);
      itemTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
      // Enabling cell selection and then turning column selection off leaves whole-row selection.
      // The popup handlers depend on this because they read the selection row by row.
      itemTable.setCellSelectionEnabled(true);
      itemTable.setColumnSelectionAllowed(false);
      itemTable.setRowSelectionAllowed(true);
      itemTable.setShowHorizontalLines(false);
      itemTable.setShowVerticalLines(false);
      // Clicks on the table go to itemTable_mouseClicked, which is the only place the popup menu
      // is shown.
      itemTable.addMouseListener(new mainFrame_itemTable_mouseAdapter(this));
      fileSetup.setToolTipText("Configure AldaTor options.");
      fileSetup.setText("Setup");
      fileSetup.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK, false));
      fileSetup.addActionListener(new mainFrame_fileSetup_actionAdapter(this));
      toolBar.setBorder(null);
      // Painting the viewport white makes the empty area below the last row match the table
      // background.
      scrollPane.getViewport().setBackground(Color.white);
      scrollPane.setBorder(null);
      popupStart.setText("Start");
      popupStart.addActionListener(new mainFrame_popupStart_actionAdapter(this));
      popupStop.setText("Stop");
      popupStop.addActionListener(new mainFrame_popupStop_actionAdapter(this));
      popupDelete.setText("Delete");
      popupDelete.addActionListener(new mainFrame_popupDelete_actionAdapter(this));
      fileConnect.setToolTipText("Connect to the NNTP server.");
      fileConnect.setText("Connect");
      fileConnect.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false));
      fileConnect.addActionListener(new mainFrame_fileConnect_actionAdapter(this));
      fileDisconnect.setToolTipText("Disconnect from the NNTP server.");
      fileDisconnect.setText("Disconnect");
      fileDisconnect.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK, false));
      fileDisconnect.addActionListener(new mainFrame_fileDisconnect_actionAdapter(this));
      // The toolbar buttons show only their icon, and their empty text keeps them square.
      goButton.setIcon(goIcon);
      goButton.setText("");
      goButton.addActionListener(new mainFrame_goButton_actionAdapter(this));
      stopButton.setIcon(stopIcon);
      stopButton.setText("");
      stopButton.addActionListener(new mainFrame_stopButton_actionAdapter(this));
      refreshButton.setIcon(refreshIcon);
      refreshButton.setText("");
      refreshButton.addActionListener(new mainFrame_refreshButton_actionAdapter(this));
      // The File menu lists Connect, Disconnect, Setup and Exit, in the order the items are added.
      menuBar.add(menuFile);
      menuFile.add(fileConnect);
      menuFile.add(fileDisconnect);
      menuFile.add(fileSetup);
      menuFile.add(fileExit);
      menuBar.add(menuHelp);
      menuHelp.add(helpAbout);
      this.setJMenuBar(menuBar);
      toolBar.add(goButton);
      toolBar.add(stopButton);
      toolBar.add(refreshButton);
      contentPane.add(statusBar, BorderLayout.SOUTH);
      mainPanel.add(scrollPane, BorderLayout.CENTER);
      scrollPane.getViewport().add(itemTable, null);
      contentPane.add(mainPanel, BorderLayout.CENTER);
      popupMenu.add(popupStart);
      popupMenu.add(popupStop);
      popupMenu.add(popupDelete);
      contentPane.add(toolBar, BorderLayout.NORTH);
   }
   /**File | Exit action performed*/
   void jMenuFileExit_actionPerformed(ActionEvent e) {
      // Exit does not dispose the frame here. Shutdown is left entirely to AldaTor.close(), the
      // same call the close box makes.
      AldaTor.close();
   }
   /**Help | About action performed*/
   void jMenuHelpAbout_actionPerformed(ActionEvent e) {
      // The dialog is centred over the frame. For a 640 by 480 frame at (100, 50) and a 300 by 200
      // dialog, the location is ((640-300)/2+100, (480-200)/2+50) = (270, 190).
      mainFrame_AboutBox dlg = new mainFrame_AboutBox(this);
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension frmSize = getSize();
      Point loc = getLocation();
      dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
      // Because the dialog is modal, show() blocks this handler until the About box is closed.
      dlg.setModal(true);
      dlg.pack();
      dlg.show();
   }

    public void fileSetup_actionPerformed(ActionEvent e) {
        // A new modal dialog, owned by this frame, is built on every Setup click, so its fields
        // are reloaded from settings each time. show() returns only after Ok or Cancel.
        setupDialog d = new setupDialog(this,"Setup", true);
        d.setLocationRelativeTo(this);
        d.show();
    }
    
    /**
     * These fields appear after jbInit in the source, but instance initializers run before any
     * constructor body, so jbInit can still use them.
     */
    JPopupMenu popupMenu = new JPopupMenu();
    JMenuItem popupStart = new JMenuItem();
    JMenuItem popupStop = new JMenuItem();
    JMenuItem popupDelete = new JMenuItem();
    JMenuItem fileConnect = new JMenuItem();
    JMenuItem fileDisconnect = new JMenuItem();
    JButton goButton = new JButton();
    JButton stopButton = new JButton();
    JButton refreshButton = new JButton();

    public void itemTable_mouseClicked(MouseEvent e) {
        // The exact comparison means only a plain right click opens the menu, not one with Shift
        // or Ctrl held.
        if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
            // rowAtPoint returns -1 for a click below the last row or in empty space, and the next
            // line then returns without showing the menu.
            int row = itemTable.rowAtPoint(e.getPoint());
            if (row == -1) return;
            // A right click inside an existing multi-row selection keeps that selection. A click
            // on an unselected row replaces the selection with that row alone.
            if (!itemTable.isRowSelected(row)) itemTable.setRowSelectionInterval(row,row);
            popupMenu.show(itemTable,e.getX(),e.getY());
        }
    }

    public void this_windowClosing(WindowEvent e) {
        AldaTor.close();
    }

    public void fileConnect_actionPerformed(ActionEvent e) {
        // Connect performs no connection step of its own. It runs the same AldaTor.refreshQueue()
        // call as the refresh button.
        AldaTor.refreshQueue();
    }

    public void fileDisconnect_actionPerformed(ActionEvent e) {
        NNTPServer server;
        // Only servers that no one holds are closed. connect reconnects them on their next use.
        synchronized (AldaTor.connections) {
            for (Enumeration i = AldaTor.connections.elements(); i.hasMoreElements();) {
                server = (NNTPServer)i.nextElement();
                // aquire(0) returns true or false at once. A true result is matched by release()
                // in the finally block, so the server is handed back even if disconnect throws.
                if (server.aquire(0)) {
                    try {
                        server.disconnect();
                    } catch (Exception ex) {
                        // A failure on one server is reported, and the loop goes on with the
                        // remaining servers.
                        AldaTor.error(ex, "Disconnecting", true, false);
                    } finally {
                        server.release();
                    }
                }
            }
        }
    }

    public void popupDelete_actionPerformed(ActionEvent e) {
        Download d;
        // The cast fails with ClassCastException if the table was given a model of any other type.
        DownloadTableModel tm = (DownloadTableModel) itemTable.getModel();
        ListSelectionModel selection = itemTable.getSelectionModel();
        // The loop walks down from the highest selected index. If del removes its row, the rows
        // still to be visited keep their indices. An empty selection gives -1 and the loop never
        // runs. The isRowSelected check skips gaps, so with rows 2 and 5 selected, rows 4 and 3
        // are passed over.
        for (int index = selection.getMaxSelectionIndex(); index != -1 && index >= selection.getMinSelectionIndex(); index--) {
            if (itemTable.isRowSelected(index)) {
                // The entry is taken out of the model first, and then delete() is called on the
                // Download that was returned.
                d = tm.del(index);
                d.delete();
            }
        }
    }

    public void popupStart_actionPerformed(ActionEvent e) {
        Download d;
        DownloadTableModel tm = (DownloadTableModel) itemTable.getModel();
        ListSelectionModel selection = itemTable.getSelectionModel();
        for (int index = selection.getMaxSelectionIndex(); index != -1 && index >= selection.getMinSelectionIndex(); index--) {
            if (itemTable.isRowSelected(index)) {
                // Start resumes every selected row in the same downward order as Delete, but
                // leaves the rows in the model.
                d = tm.get(index);
                d.resume();
            }
        }
    }

    public void popupStop_actionPerformed(ActionEvent e) {
        Download d;
        DownloadTableModel tm = (DownloadTableModel) itemTable.getModel();
        ListSelectionModel selection = itemTable.getSelectionModel();
        for (int index = selection.getMaxSelectionIndex(); index != -1 && index >= selection.getMinSelectionIndex(); index--) {
            if (itemTable.isRowSelected(index)) {
                // Stop pauses each selected row and leaves the model unchanged.
                d = tm.get(index);
                d.pause();
            }
        }
    }

    public void goButton_actionPerformed(ActionEvent e) {
        Download d;
        DownloadTableModel tm = (DownloadTableModel) itemTable.getModel();
        // refreshQueue runs before the loop. tm.size() is read again on every pass, so rows
        // present after the refresh are also resumed.
        AldaTor.refreshQueue();
        for (int index = 0; index < tm.size(); index++) {
            d = tm.get(index);
            d.resume();
        }
    }

    public void stopButton_actionPerformed(ActionEvent e) {
        Download d;
        DownloadTableModel tm = (DownloadTableModel) itemTable.getModel();
        // Every row in the model is paused, whatever is selected.
        for (int index = 0; index < tm.size(); index++) {
            d = tm.get(index);
            d.pause();
        }
    }

    public void refreshButton_actionPerformed(ActionEvent e) {
        AldaTor.refreshQueue();
    }
}

/**
 * Forwards the frame's windowClosing event to this_windowClosing. Other window events are ignored.
 */
class mainFrame_this_windowAdapter extends WindowAdapter {
   mainFrame adaptee;

   mainFrame_this_windowAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void windowClosing(WindowEvent e) {
      adaptee.this_windowClosing(e);
   }
}

/**
 * Forwards only mouseClicked. Press and release events on the table are not handled.
 */
class mainFrame_itemTable_mouseAdapter extends MouseAdapter {
   mainFrame adaptee;

   mainFrame_itemTable_mouseAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void mouseClicked(MouseEvent e) {
      adaptee.itemTable_mouseClicked(e);
   }
}

/**
 * Like the adapters below, it keeps a reference to the frame and passes its single action event to
 * the matching handler method.
 */
class mainFrame_jMenuFileExit_ActionAdapter implements ActionListener {
   mainFrame adaptee;

   mainFrame_jMenuFileExit_ActionAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.jMenuFileExit_actionPerformed(e);
   }
}

class mainFrame_jMenuHelpAbout_ActionAdapter implements ActionListener {
   mainFrame adaptee;

   mainFrame_jMenuHelpAbout_ActionAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.jMenuHelpAbout_actionPerformed(e);
   }
}

class mainFrame_fileSetup_actionAdapter implements ActionListener {
   mainFrame adaptee;

   mainFrame_fileSetup_actionAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.fileSetup_actionPerformed(e);
   }
}

class mainFrame_fileConnect_actionAdapter implements ActionListener {
   mainFrame adaptee;

   mainFrame_fileConnect_actionAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.fileConnect_actionPerformed(e);
   }
}

class mainFrame_fileDisconnect_actionAdapter implements ActionListener {
   mainFrame adaptee;

   mainFrame_fileDisconnect_actionAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.fileDisconnect_actionPerformed(e);
   }
}

class mainFrame_popupStart_actionAdapter implements ActionListener {
   mainFrame adaptee;

   mainFrame_popupStart_actionAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.popupStart_actionPerformed(e);
   }
}

class mainFrame_popupStop_actionAdapter implements ActionListener {
   mainFrame adaptee;

   mainFrame_popupStop_actionAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.popupStop_actionPerformed(e);
   }
}

class mainFrame_popupDelete_actionAdapter implements ActionListener {
   mainFrame adaptee;

   mainFrame_popupDelete_actionAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.popupDelete_actionPerformed(e);
   }
}

class mainFrame_goButton_actionAdapter implements ActionListener {
   mainFrame adaptee;

   mainFrame_goButton_actionAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.goButton_actionPerformed(e);
   }
}

class mainFrame_stopButton_actionAdapter implements ActionListener {
   mainFrame adaptee;

   mainFrame_stopButton_actionAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.stopButton_actionPerformed(e);
   }
}

class mainFrame_refreshButton_actionAdapter implements ActionListener {
   mainFrame adaptee;

   mainFrame_refreshButton_actionAdapter(mainFrame adaptee) {
      this.adaptee = adaptee;
   }
   public void actionPerformed(ActionEvent e) {
      adaptee.refreshButton_actionPerformed(e);
   }
}
