/*
 * Builds a modal yes/no dialog that lists changes in a JList beneath the folder name and the date
 * the Map of Cmaps was created, then asks whether to rebuild it. Both buttons only hide the
 * dialog; Yes also sets a flag. Because the dialog is modal, a caller's setVisible(true) blocks
 * until a button is pressed, and rebuildMom() then reports the choice.
 */
package nlk.mom;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.SysUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import nlk.util.GeneralUtils;
import nlk.util.i18nWrapper;

/**
 * Displays a dialog for confirming changes since last creation of the MOM
 *
 */

public class MomChangesDlg extends CoreDialog
{
  private static i18nWrapper _i18n = new i18nWrapper("nlk.mom.encodings.MomChangesDlg");
  /**
   * Only the Yes button sets this to true; pressing No or closing the window any other way leaves
   * it false, so the default answer is "do not rebuild".
   */
  boolean _rebuild = false;

  Font gui_font = GeneralUtils.FONT_TAHOMA_11;

/**
 * MomChangesDlg constructor.  Creates a Dialog which displays a JList
 * of changes that have occurred to Cmaps, subfolders and Maps of Cmaps
 * that compose a Folder or a Resource
 *
 */
public MomChangesDlg(
  CoreWnd parent, 
  String foldername, 
  String momdate, 
  Vector changes)
{
  super(parent);
  setTitle(i18n("mom_checkup"));
  int dlgwidth     = 420;
  int listheight   = 120;
  
  // Each element of the Vector is shown as a row using its toString(); an empty Vector yields an
  // empty list, though the dialog still asks the question.
  JList jlist = new JList(changes);
  jlist.setFont(gui_font);    //11 point
  JScrollPane scrollpane = new JScrollPane(jlist);
  // Minimum and preferred sizes are both set to 420x120 so that pack() gives the list exactly that
  // area, and setResizable(false) later keeps it fixed.
  scrollpane.setMinimumSize(new Dimension(dlgwidth, listheight));
  scrollpane.setPreferredSize(new Dimension(dlgwidth, listheight));
  scrollpane.setAlignmentX(LEFT_ALIGNMENT);
  scrollpane.setFont(gui_font);    //11 point

  JButton yesbtn = new JButton("  " + i18n("yes") + "  ");
  yesbtn.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent ev)
      {
        // The flag is set before hiding because hiding the modal dialog is what lets the caller's
        // blocked setVisible(true) return and read rebuildMom().
        _rebuild = true;
        setVisible(false);
      }});
  yesbtn.setFont(gui_font);    //11 point

  JButton nobtn = new JButton("  " + i18n("no") + "  ");
  nobtn.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent ev)
      {
        // No only hides the dialog, leaving _rebuild at its false value.
        setVisible(false);
      }});
  nobtn.setFont(gui_font);    //11 point

  JLabel label1 = new JLabel(i18n("latest_changes_in") + " \"" + foldername + "\":");
  label1.setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
  label1.setAlignmentX(LEFT_ALIGNMENT);
  label1.setFont(gui_font);    //11 point
  JLabel label2 = new JLabel(" " + momdate + ":   " + i18n("mom_created"));
  label2.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
  label2.setAlignmentX(LEFT_ALIGNMENT);
  label2.setFont(gui_font);    //11 point

  JPanel topp = new JPanel();
  topp.setLayout(new BoxLayout(topp, BoxLayout.Y_AXIS));
  topp.add(label1);
  topp.add(label2);
  topp.add(scrollpane);
  topp.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));

  JLabel mayneedupdate = new JLabel(i18n("mom_mayneed_update") + ".");
  mayneedupdate.setBorder(BorderFactory.createEmptyBorder(11, 0, 0, 0));
  mayneedupdate.setAlignmentX(CENTER_ALIGNMENT);
  mayneedupdate.setFont(gui_font);    //11 point
  JLabel wannarebuild = new JLabel(i18n("wanna_rebuild_mom?") + " ");
  wannarebuild.setBorder(BorderFactory.createEmptyBorder(5, 0, 11, 0));
  wannarebuild.setAlignmentX(CENTER_ALIGNMENT);
  wannarebuild.setFont(gui_font);    //11 point
  JPanel buttonsp = new JPanel();
  buttonsp.setLayout(new BoxLayout(buttonsp, BoxLayout.X_AXIS));

  buttonsp.add(yesbtn);
  // An empty label with a 12-pixel left border serves purely as horizontal spacing between the Yes
  // and No buttons.
  JLabel label3 = new JLabel("");
  label3.setBorder(new EmptyBorder(0,12,0,0));
  buttonsp.add (label3);
  buttonsp.add (nobtn);


  buttonsp.setBorder(BorderFactory.createEmptyBorder(11, 0, 11, 0));
  buttonsp.setAlignmentX(CENTER_ALIGNMENT);
  JPanel bottomp = new JPanel();
  bottomp.setLayout(new BoxLayout(bottomp, BoxLayout.Y_AXIS));
  bottomp.add(mayneedupdate);
  bottomp.add(wannarebuild);
  bottomp.add(buttonsp);
  
  JPanel contentp = new JPanel();
  contentp.setLayout(new BoxLayout(contentp, BoxLayout.Y_AXIS));
  topp.setAlignmentX(CENTER_ALIGNMENT);
  bottomp.setAlignmentX(CENTER_ALIGNMENT);
  contentp.add(topp);
  contentp.add(bottomp);
  setContentPane(contentp);
  // Modality makes setVisible(true) wait for an answer; the size is fixed by pack() before
  // resizing is disabled.
  setModal(true);
  pack();
  setResizable(false);
  // Centering comes after pack() so the final dialog size is known when the position is computed.
  SysUtils.centerDialog(this);
}


//==================================================================
//                            Methods
//==================================================================

public boolean rebuildMom() { return _rebuild; }


/**
 * Keys are resolved through the bundle wrapper created in the static field above.
 */
private String i18n(String key)   {return _i18n.getstr(key);}
}


//=======================================================================
//                               End of Class
//=======================================================================
