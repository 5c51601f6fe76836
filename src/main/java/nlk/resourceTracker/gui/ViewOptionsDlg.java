package nlk.resourceTracker.gui;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * The dialog for user to alter how the tracked entry table looks.
 *
 */
public class ViewOptionsDlg extends CoreDialog
{	
	// Dialog return results
	public final static int CANCEL_SELECTED				= 0;
	/**
	 * showDlg returns OK_SELECTED only if OK was pressed. Cancel and any other close leave
	 * CANCEL_SELECTED.
	 */
	public final static int OK_SELECTED					= 1;
	
	/** Column keys used as check box action commands. */
	public final static String CREATOR = "Creator";
	public final static String CREATED_DATE = "Created Date"; 
	public final static String DESCRIPTION = "Description";
	public final static String LINKED_BY = "Linked By";
	public final static String LINKED_TO = "Links To";
	public final static String MIMETYPE = "MIMEType";
	public final static String MODIFIED_DATE = "Modified Date";
	public final static String OWNER = "Owner";
	public final static String FILENAME = "Filename";
	public final static String RESOURCE_GROUP = "Resource Group";
	public final static String RESOURCE_NAME = "Resource Name";
	public final static String RESOURCE_TYPE = "Resource Type";
	public final static String SIZE = "Size";
	
	/**
	 * This is the caller's own array, not a copy. OK writes into it in place, so the caller sees
	 * the new states without calling getCheckedColumns. Cancel leaves it untouched.
	 */
	private boolean[] _checkedColumns ;
	
	// Class Vars
	private final static int CHECKBOX_NUM = 13;
	
	private final static String BUNDLE_PATH = "nlk.resourceTracker.encodings.ViewOptionsDlg";
	private static I18N _I18N;
	
	
	private ArrayList _checkBoxes;

	// Type of selection for the current dialog
	private int		_selected = CANCEL_SELECTED;
	
	/**
	 * checkedColumns must have at least 13 entries, ordered as in initCheckBoxes. A shorter array
	 * throws ArrayIndexOutOfBoundsException while the boxes are built.
	 */
	public ViewOptionsDlg( CoreWnd cwParent, boolean modal, boolean[] checkedColumns )
	{
		super(cwParent, modal);
		
		if(_I18N == null)
			_I18N = new I18N(BUNDLE_PATH);

		_checkedColumns = checkedColumns;
		
		setTitle(_I18N.getString("DialogTitle_ViewOptions"));
		
		initPanel();
		
		setVisible(false);
		setResizable(true);					
		pack();
	}
	
	private void initPanel()
	{
		// The order matters. initCheckBoxes fills _checkBoxes, addCheckBoxes iterates that list
		// and creates _boxPanel, and only then can _boxPanel get its border.
		_mainPanel = new JPanel( new GridBagLayout());
		
		// Create the check boxes
		initCheckBoxes();
		
		// Add the check boxes to the panel.
		addCheckBoxes();
		
		// Init border
		JPanel p1 = new JPanel();
		
		TitledBorder border = BorderFactory.createTitledBorder( new EmptyBorder(0, 0, 0, 0), _I18N.getString("Titled_Border_Label_ShowColumns"));
		_boxPanel.setBorder( new EmptyBorder(0, 5, 0, 0));
		
		p1.add(_boxPanel);
		p1.setBorder(border);
		
		// Init buttons
		JButton okBtn = new JButton( _I18N.getString("ButtonText_OK") );
		okBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e)
			{
				// Check box i maps to array slot i, as set by the creation order in
				// initCheckBoxes. The action command keys play no part in this mapping.
				int size = _checkBoxes.size();
				
				// Fill up the _checked array with the checked values.
				for(int i = 0; i < size; ++i)
				{
					// Get the cb.
					JCheckBox box = (JCheckBox)_checkBoxes.get(i);
					
					// Each checkbox should be represented by an index value i
					
					_checkedColumns[i] = box.isSelected();
				}
								
				_selected = OK_SELECTED;
				// With a modal dialog, hiding it lets show() in showDlg return, and showDlg then
				// reports _selected.
				ViewOptionsDlg.this.hide();
			}
		});

		JButton cancelBtn = new JButton( _I18N.getString("ButtonText_Cancel") ) ;
		cancelBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				ViewOptionsDlg.this.hide();
			}
		});
		
		// Add buttons to panel
		JPanel p2 = new JPanel();
		p2.add(okBtn);
		p2.add(cancelBtn);
		
		// Add components to main panel
		_mainPanel.add(p1, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0));
		_mainPanel.add(p2, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0));
		
		// Add the panel to the window.
		_mainPanel.setBorder( new EmptyBorder( 16, 13, 13, 13) );
		getContentPane().add( _mainPanel);
		
	}
	
	/**
	 * Creates the two-column panel holding the check boxes.
	 */
	private void addCheckBoxes()
	{
		// Zero rows with two columns lets the row count grow. The 13 boxes fill 7 rows left to
		// right, and the last row has one box.
		_boxPanel = new JPanel(new GridLayout( 0, 2 ));
	
		Iterator it = _checkBoxes.iterator();
		
		// Add each check box to the panel.
		while(it.hasNext())
		{
			_boxPanel.add( (JCheckBox)it.next() );
		}
	}
	
	private void initCheckBoxes()
	{
		// Init array of check boxes
		_checkBoxes = new ArrayList(CHECKBOX_NUM);
		
		int i = 0;
		
		// The order of these calls defines each box's array index, and it must match the column
		// order the window uses. The FILENAME key is shown with the "Path" label.
		createCheckBox(_I18N.getString("Check_Box_Label_ResourceName"), RESOURCE_NAME, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_LinkedBy"), LINKED_BY, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_LinksTo"), LINKED_TO, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_ResourceGroup"), RESOURCE_GROUP, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_ResourceType"), RESOURCE_TYPE, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_Creator"), CREATOR, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_MIMEType"), MIMETYPE, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_Owner"), OWNER, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_Description"), DESCRIPTION, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_Path"), FILENAME, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_CreatedDate"), CREATED_DATE, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_ModifiedDate"), MODIFIED_DATE, _checkedColumns[i++]);
		createCheckBox(_I18N.getString("Check_Box_Label_Size"), SIZE, _checkedColumns[i++]);
	}
	
	/**
	 * Creates a check box and adds it to the list of check boxes.
	 * 
	 * @param text the label
	 * @param key the action command
	 * @param selected the initial selection state
	 */
	private void createCheckBox(String text, String key, boolean selected)
	{
		JCheckBox cb = new JCheckBox(text);
		cb.setActionCommand(key);
		cb.setSelected(selected);
		
		_checkBoxes.add(cb);
	}
	
	/******************************************************
	 *
	 * Shows the dialog.
	 *
	 *****************************************************/
	public int showDlg()
	{
		// _selected is reset so that a reopened dialog closed without OK reports cancel. If the
		// dialog is not modal, show() does not block and this returns CANCEL_SELECTED at once.
		_selected = CANCEL_SELECTED;
		show();
		
		return _selected;
	}
	
	public boolean[] getCheckedColumns()
	{
		return _checkedColumns;
	}
	
	// Member Vars
	private JPanel _boxPanel;
	
	private JPanel _mainPanel;
}
