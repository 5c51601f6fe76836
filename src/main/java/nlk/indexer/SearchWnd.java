/*
 * Builds the search window and keeps its results in two places: _hits holds the hit objects and
 * _table the rows shown, and a double click maps a row back to _hits by index.
 * QueryPanel.startSearch reads the query and the RestrictionPanel choices on the event thread and
 * clears both. A background thread then calls the indexes and web servers and hands each batch to
 * addHits, which queues the table updates back onto the event thread.
 */
package nlk.indexer;

import core.base.Core;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.Vector;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.PrivServer;
import nlk.util.OpenResourceThread;
import nlk.wsServer.util.WSServerUtil;

/**
 * The search window: the query (_sp), what to search and where (_rp), and the results. A search
 * runs, off the event thread, what the boxes and restrictions ask: the local index (Cmaps), the
 * places (CMQuery.submitAll, or CMQuery.searchServer on each place it is restricted to) and the
 * web-search servers of the server list (Web). A double click opens a result.
 */
public class SearchWnd extends CoreWnd {
    /**
     * The SearchMod module must exist before any window is built, since every label string comes
     * from its I18N.
     */
    private final I18N _i18n = ((SearchMod) SearchMod.getModule())._i18n;
    public final QueryPanel _sp = new QueryPanel();
    public final RestrictionPanel _rp = new RestrictionPanel();
    /** The results shown, row by row: SearchResults and web pages ({title, url, text}). */
    final Vector _hits = new Vector();
    /**
     * Cells are never editable, so a double click reaches the mouse listener instead of starting
     * an edit.
     */
    final DefaultTableModel _table = new DefaultTableModel(new Object[] { _i18n.getString("Name"), _i18n.getString("Where") }, 0) {
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    };
    final JLabel _status = new JLabel(" ");

    public SearchWnd(Core core) {
        super(core);
        setTitle(_i18n.getString("Search"));
        final JTable results = new JTable(_table);
        results.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint gives -1 outside the rows, so a double click on empty space does
                // nothing.
                if (e.getClickCount() == 2 && results.rowAtPoint(e.getPoint()) >= 0)
                    open(_hits.get(results.rowAtPoint(e.getPoint())));
            }
        });
        getContentPane().add(_sp, BorderLayout.NORTH);
        getContentPane().add(_rp, BorderLayout.WEST);
        getContentPane().add(new JScrollPane(results), BorderLayout.CENTER);
        getContentPane().add(_status, BorderLayout.SOUTH);
        setSize(760, 460);
    }

    public void startApp() {
        setVisible(true);
    }

    void open(Object hit) {
        // Index hits whose sid is "0" are not opened, and neither are hits of any other type.
        if (hit instanceof ResourceSearchResult && !((ResourceSearchResult) hit).getSid().equals("0")) {
            ResourceSearchResult r = (ResourceSearchResult) hit;
            // Opening runs in its own thread, with the ids rebuilt from their stored strings.
            new OpenResourceThread(_core, SearchMod.getModule(), new ObjectId(r.getSid()), new ObjectId(r.getPid()),
                    new ObjectId(r.getRid()), r.getName(), null).start();
        } else if (hit instanceof String[]) {
            try {
                // Element 1 of a web hit is its URL; a malformed URL or a desktop that cannot
                // browse only prints the exception.
                Desktop.getDesktop().browse(new URI(((String[]) hit)[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Adds results to the list, in the event thread. */
    void addHits(final Vector found) {
        // A null batch is ignored. The updates run later on the event thread, in the order addHits
        // was called, so the table is changed only there.
        if (found != null)
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    for (int i = 0; i < found.size(); i++) {
                        Object hit = found.get(i);
                        _hits.add(hit);
                        // Web hits show their title and URL; index hits show their name and their
                        // stored "server" field.
                        if (hit instanceof String[])
                            _table.addRow(new Object[] { ((String[]) hit)[0], ((String[]) hit)[1] });
                        else if (hit instanceof ResourceSearchResult)
                            _table.addRow(new Object[] { ((ResourceSearchResult) hit).getName(),
                                    ((ResourceSearchResult) hit).getIndexedData("server") });
                    }
                }
            });
    }

    /** The query and how it is to be sent to the web-search servers. */
    public class QueryPanel extends JPanel implements ActionListener {
        final JTextField _queryField = new JTextField(40);
        /**
         * Web search defaults: type "Selection Search", an empty root query, and no encoded map
         * until the setters run.
         */
        String _wsType = "Selection Search", _rootWebQuery = "", _encodedCm;

        QueryPanel() {
            super(new BorderLayout());
            JButton search = new JButton(_i18n.getString("Search"));
            search.addActionListener(this);
            _queryField.addActionListener(this);
            add(_queryField, BorderLayout.CENTER);
            add(search, BorderLayout.EAST);
        }

        /**
         * Both the button and Enter in the field start a search.
         */
        public void actionPerformed(ActionEvent e) {
            startSearch(false);
        }

        public void setWsType(String wsType) {
            _wsType = wsType;
        }

        public void setEncodedCm(String encodedCm) {
            _encodedCm = encodedCm;
        }

        public void setRootWebQuery(String rootWebQuery) {
            _rootWebQuery = rootWebQuery;
        }

        public void setQueryField(String query) {
            _queryField.setText(query);
        }

        /** Clears the results and runs the query where the boxes and restrictions say. */
        public void startSearch(boolean unused) {
            // Values are copied into finals so the thread keeps what was set when the search
            // began, even if the setters run meanwhile. A blank query returns at once and leaves
            // the old results shown.
            final String q = _queryField.getText().trim(), wsType = _wsType, root = _rootWebQuery, cm = _encodedCm;
            if (q.length() == 0)
                return;
            final boolean restrict = _rp.restrictSearchButton.isSelected(), web = _rp._webCheckBox.isSelected();
            // The local index is searched if Cmaps is ticked or the restriction includes My Cmaps.
            // Places as a whole are searched only when the search is not restricted to chosen
            // places; chosen places are searched one by one from a copy of the list.
            final boolean local = _rp._cmapCheckBox.isSelected() || restrict && _rp._myCmapsRestriction;
            final boolean places = _rp._placesCheckBox.isSelected() && !(restrict && _rp._placesRestriction);
            final Vector servers = restrict && _rp._placesRestriction ? new Vector(_rp._serverRestriction) : new Vector();
            String in = "";
            for (int i = 0; restrict && i < _rp._folderRestriction.size(); i++)
                if (_rp._folderRestriction.get(i) != null)
                    in += " parents:" + _rp._folderRestriction.get(i);
            // Folder restrictions become required clauses: query water with folders f1 and f2
            // gives +(water) +(parents:f1 parents:f2). Only the local and per-place searches use
            // this form; submitAll and the web servers get the bare query.
            final String lq = in.length() == 0 ? q : "+(" + q + ") +(" + in.trim() + ")";
            _hits.clear();
            _table.setRowCount(0);
            _status.setText(_i18n.getString("Searching"));
            new Thread("Search " + q) {
                public void run() {
                    if (local)
                        addHits(CMQuery.submitLocal(lq));
                    Vector found = new Vector();
                    // The place this program runs is skipped when it is among the chosen places.
                    for (int i = 0; i < servers.size(); i++)
                        if (!servers.get(i).equals(PrivServer.getPrivServer().getServerId().toString()))
                            CMQuery.searchServer((String) servers.get(i), lq, found);
                    if (places)
                        CMQuery.submitAll(q, found);
                    // Hits from chosen places and from submitAll go to the window in one batch,
                    // after all of them return.
                    addHits(found);
                    try {
                        Vector ws = web ? WSServerUtil.getServers() : new Vector();
                        // An exception from any web server stops the remaining ones; results
                        // already added stay.
                        for (int i = 0; i < ws.size(); i++)
                            addHits(WSServerUtil.search((ServerInfo) ws.get(i), q, wsType, root, cm));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This is queued after every addHits update, so the count covers all hits of
                    // this search.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            _status.setText(_i18n.getString("Found", new Object[] { new Integer(_hits.size()) }));
                        }
                    });
                }
            }.start();
        }
    }

    /** What to search (places, My Cmaps, the web) and the folders and places a search is restricted to. */
    public class RestrictionPanel extends JPanel {
        public final JCheckBox _placesCheckBox = new JCheckBox(_i18n.getString("Places")),
                _cmapCheckBox = new JCheckBox(_i18n.getString("Cmaps")), _webCheckBox = new JCheckBox(_i18n.getString("Web")),
                restrictSearchButton = new JCheckBox(_i18n.getString("OnlyIn"));
        public boolean _myCmapsRestriction, _placesRestriction;
        public final Vector _folderRestriction = new Vector(), _serverRestriction = new Vector();
        public final JTable _locationTable = new JTable(new LocationTableModel(_i18n.getString("Locations")));

        RestrictionPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(_cmapCheckBox);
            add(_placesCheckBox);
            add(_webCheckBox);
            add(restrictSearchButton);
            add(new JScrollPane(_locationTable));
        }
    }
}
