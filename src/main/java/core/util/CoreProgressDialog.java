/*
 * Shows a modeless dialog with a message, a bar, a lower message and an optional Cancel button.
 * The task's thread calls the update methods to change the texts and bar, and polls checkAbort to
 * learn of a press of Cancel. Cancel only raises a flag and the close button is ignored, so the
 * dialog stays open until code hides it.
 */
package core.util;

import core.base.CoreDialog;
import core.base.CoreWnd;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A modeless dialog telling the progress of a task: a message, a bar and a lower message, with a
 * Cancel button when the task can be aborted. Showing it never blocks the task's thread.
 */
public class CoreProgressDialog extends CoreDialog implements ProgressReporter {
    private final CoreWnd _parent;
    private final JLabel _message = new JLabel();
    private final JLabel _lowerMessage = new JLabel();
    private final JProgressBar _bar = new JProgressBar();
    /**
     * Written on the event thread by Cancel and read by the task's thread, so volatile makes the
     * write visible there.
     */
    private volatile boolean _aborted;

    public CoreProgressDialog(String title, String message, String lowerMessage, int kind, boolean abortable) {
        this(title, message, lowerMessage, kind, null, abortable);
    }

    /** kind 1 shows a busy bar, any other kind a bar over a range. */
    public CoreProgressDialog(String title, String message, String lowerMessage, int kind, CoreWnd parent,
            boolean abortable) {
        // False makes the dialog modeless, so setVisible returns at once and the task keeps
        // running.
        super(parent, false);
        _parent = parent;
        setTitle(title);
        _message.setText(message);
        _lowerMessage.setText(lowerMessage);
        _bar.setIndeterminate(kind == 1);
        JPanel texts = new JPanel(new GridLayout(0, 1, 4, 4));
        texts.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        texts.add(_message);
        texts.add(_bar);
        texts.add(_lowerMessage);
        getContentPane().add(texts, BorderLayout.CENTER);
        if (abortable) {
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _aborted = true;
                }
            });
            JPanel buttons = new JPanel();
            buttons.add(cancel);
            getContentPane().add(buttons, BorderLayout.SOUTH);
        }
        // Neither the close button nor Cancel closes the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    public CoreProgressDialog(String title, String message, String lowerMessage, int kind, CoreWnd parent,
            boolean abortable, int min, int max, boolean indeterminate) {
        this(title, message, lowerMessage, kind, parent, abortable);
        // setRange clears the busy state, so the indeterminate argument is applied after it to
        // take effect.
        setRange(min, max);
        _bar.setIndeterminate(indeterminate);
    }

    public CoreWnd getParentWnd() {
        return _parent;
    }

    public void showDialog(int kind, boolean centered) {
        pack();
        // Keeps the packed height but makes the dialog at least 360 pixels wide.
        setSize(Math.max(getWidth(), 360), getHeight());
        if (centered)
            setLocationRelativeTo(_parent);
        setVisible(true);
    }

    public void showDialog(int kind, boolean centered, int unused) {
        showDialog(kind, centered);
    }

    public void setRange(int min, int max) {
        _bar.setIndeterminate(false);
        _bar.setMinimum(min);
        _bar.setMaximum(max);
    }

    public void updateUnitsCompleted(int done, int total) {
        // Resets the maximum on each call: (3, 10) shows 3 of 10 over the current minimum, 0
        // unless setRange changed it.
        _bar.setMaximum(total);
        _bar.setValue(done);
    }

    public void updateStatusMessage(String message) {
        _message.setText(message);
    }

    public void updateLowerMessage(String message) {
        _lowerMessage.setText(message);
    }

    /** True once the user pressed Cancel. */
    public boolean checkAbort() {
        return _aborted;
    }
}
