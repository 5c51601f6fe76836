/*
 * A bordered text area that starts with a node's label and keeps a stack of earlier texts. Callers
 * push the present text with addToUndo before a change, and Ctrl-Z pops the latest entry back into
 * the area, so undo reaches back only as far as the pushed states.
 */
package nlk.util.nodeTextHandlers;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import nlk.base.GraphicalNode;

/** The in-place editor of a node's text; Ctrl-Z goes back to the states kept by addToUndo. */
public class TextEditHandler extends JTextArea {
    private final GraphicalNode _gNode;
    private final Vector _undo = new Vector();

    public TextEditHandler(GraphicalNode gNode) {
        super(gNode.getNodeLabel());
        _gNode = gNode;
        setBorder(BorderFactory.createLineBorder(java.awt.Color.gray));
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo");
        getActionMap().put("undo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // With an empty stack, Ctrl-Z does nothing instead of failing.
                if (!_undo.isEmpty())
                    setText((String) _undo.remove(_undo.size() - 1));
            }
        });
    }

    public GraphicalNode getGraphicalNode() {
        return _gNode;
    }

    /** Keeps the present text for Ctrl-Z. */
    public void addToUndo() {
        _undo.add(getText());
    }
}
