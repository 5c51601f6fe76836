package nlk.resourceTracker.gui;

import core.util.I18N;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The side panel of the ResourceTrackerWnd gui which prompts for the type of resource the user wants to view.
 * Upon the user clicking the submit button the method
 * <code>ResourceTrackerWnd.loadTrackedEntryTableData()</code> is called with the selected resource types.
 *
 */
public class ResourceSelectionSidePanel extends JPanel implements ItemListener
{
	
	// Data.
	/** Initial capacity of the check box list. */
	private static final int CHECKBOX_NUM = 15;
	/**
	 * Resource bundle that supplies every label and title on this panel.
	 */
	private static final String BUNDLE_PATH = "nlk.resourceTracker.encodings.ResourceSelectionSidePanel";
	private static I18N _I18N;
	
	// Gui components.
	/** Reference to submit button. */
	private JButton _submitButton;
	/** Reference to all the check boxes. */
	private ArrayList			 _checkBoxes;
	/** Number of checked boxes.  The submit button is disabled when it is zero. */
	private int				 _checkedCounter	 = 1;
	/** Reference to ResourceTrackerWnd which holds this side panel. */
	private ResourceTrackerWnd _rtWnd;
	
	/**
	 * Constructor which takes as a parameter the ResourceTrackerWnd, which is creating this.
	 * 
	 * @param wnd ResourceTrackerWnd creating this instance.
	 */
	public ResourceSelectionSidePanel(ResourceTrackerWnd wnd)
	{
		// Rejected before any field is set or any component is built.
		if(wnd == null)
		  throw new NullPointerException("wnd");
	
		_rtWnd = wnd;
		
		// The bundle is built by the first panel and shared by every later one.
		if (_I18N == null)
		{
		  _I18N = new I18N(BUNDLE_PATH);
		}
	
		// Setup check boxes and gui.
		initPanel();
	}
	
	/**
	 * Prepare the panel's contents for display.
	 */
	private void initPanel()
	{
		// Initialize and add the check boxes to the panel.
		initCheckBoxes();
		// Must follow initCheckBoxes, which creates the list this iterates.
		addCheckBoxes();
		
		// Create the submit button and add it to the side panel.
		_submitButton = new JButton(_I18N.getString("Button_Submit"));
		_submitButton.addActionListener(new ActionListener()
		{
		  public void actionPerformed(ActionEvent event)
		  {
			// See if 'All' check box was checked.
			JCheckBox all = (JCheckBox)_checkBoxes.get(0);
			
			// Index 0 is 'All' because initCheckBoxes creates it first. When it is checked, a null
			// type list with true asks for every type, and the type boxes are ignored even if
			// checked.
			if(all.isSelected())
			{
			  _rtWnd.loadTrackedEntryTableData(null,true);
		      return;
			}
				
			// Holds the action commands of the checked type boxes, such as "cmap".
			ArrayList rmTypes = new ArrayList();
			JCheckBox cb;
						
			// Gather up selected resource types and send them back to ResourceTrackerWnd.
			for(int x = 1; x < _checkBoxes.size(); x++)
			{
			  cb = (JCheckBox)_checkBoxes.get(x);
			  if(cb.isSelected())
			    rmTypes.add(cb.getActionCommand());
			}
			
			// Load the tracked entry table.  If no type is selected then do nothing.
			if(rmTypes.size() > 0)
				_rtWnd.loadTrackedEntryTableData(rmTypes,false);
		  }
		});
		
		// Added after the check boxes, so it takes the last row of the single column grid.
		add(_submitButton);
		
		// Set border.
		setBorder(BorderFactory.createTitledBorder(_I18N.getString("Titled_Border_Label_ResourceTypes")));
	}
	
	/**
	 * Add the check boxes to the side panel.
	 */
	private void addCheckBoxes()
	{
		// Set panel to grid layout to hold check boxes.
		setLayout(new java.awt.GridLayout(0,1));
	
		// Iterate through each JCheckBox and add them to this side panel.
		Iterator itr = _checkBoxes.iterator();
	
		while(itr.hasNext())
		  add((JCheckBox)itr.next());
	}
	
	/**
	 * Initialize the check boxes and add them to this side panel's list.
	 */
	private void initCheckBoxes()
	{
		// CHECKBOX_NUM is only an initial capacity; sixteen boxes are created, so the list grows
		// once.
		_checkBoxes = new ArrayList(CHECKBOX_NUM);
		
		// Must stay first: the submit handler and itemStateChanged both treat index 0 as 'All'.
		createCheckBox(_I18N.getString("Check_Box_Label_All"),"all",false);
		createCheckBox(_I18N.getString("Check_Box_Label_Audio"),"audio",false);
		createCheckBox(_I18N.getString("Check_Box_Label_Cmaps"),"cmap",true);
		createCheckBox(_I18N.getString("Check_Box_Label_DiscussionThreads"),"discussionThread",false);
		createCheckBox(_I18N.getString("Check_Box_Label_Images"),"image",false);
		createCheckBox(_I18N.getString("Check_Box_Label_KnowledgeSoups"),"soup",false);
		createCheckBox(_I18N.getString("Check_Box_Label_MSWordDocs"),"msword",false);
		createCheckBox(_I18N.getString("Check_Box_Label_PDFFiles"),"pdf",false);
		createCheckBox(_I18N.getString("Check_Box_Label_Shortcuts"),"alias",false);
		createCheckBox(_I18N.getString("Check_Box_Label_StyleSheets"),"styleSheet",false);
		createCheckBox(_I18N.getString("Check_Box_Label_StyleSheetGroups"),"styleSheetGroup",false);
		createCheckBox(_I18N.getString("Check_Box_Label_Text"),"text",false);
		createCheckBox(_I18N.getString("Check_Box_Label_Unknown"),"unknown",false);
		createCheckBox(_I18N.getString("Check_Box_Label_URLs"),"url",false);
		createCheckBox(_I18N.getString("Check_Box_Label_Video"),"movie",false);
		createCheckBox(_I18N.getString("Check_Box_Label_XMLFiles"),"xml",false);
	}
	
	/**
	 * Create the JCheckBox with the corresponding name and action command, and either checked
	 * or not.
	 * 
	 * @param name The name of the check box.
	 * @param command The action command that corresponds to this check box.
	 * @param checked True indicates it should be checked by default, otherwise false.
	 */
	private void createCheckBox(String name,String command,boolean checked)
	{
		JCheckBox cb;
		
	  	cb = new JCheckBox(name);
	  	cb.setActionCommand(command);
	  	// Selection is set before the listener is attached, so default checks fire no event.
	  	// _checkedCounter starts at 1 to count the one default (cmap); changing the defaults means
	  	// changing that start value.
	  	cb.setSelected(checked);
		
		// Add an item listener to each check box and add it to the list.
	  	cb.addItemListener(this);
	  	_checkBoxes.add(cb);
	}
	
	/**
	 * Implementation of <code>itemStateChanged</code>.  Keeps count of the checked
	 * boxes, enables or disables the type check boxes when 'All' changes, and
	 * enables the submit button only while at least one box is checked.
	 */
	public void itemStateChanged(ItemEvent event)
	{
		JCheckBox src = (JCheckBox)event.getItemSelectable();
		
		// 'All' counts toward _checkedCounter like any other box. Disabling the type boxes does
		// not uncheck them, so their counts stay: cmap plus 'All' gives 2, and unchecking 'All'
		// gives 1.
		if(src.getActionCommand().equals("all"))
		{
		  boolean enabled = true;
		
		  // Disable the resource type check boxes while 'All' is checked.
		  if(src.isSelected())
		  {
			enabled = false;
			_checkedCounter++;  
		  }
		  else
			_checkedCounter--;
		
		  for(int x = 1; x < _checkBoxes.size(); x++)
		  {
			((JCheckBox)_checkBoxes.get(x)).setEnabled(enabled);
		  }
		}
		else
		{
		  // Every selection change, by user or by code, moves the count by one.
		  if (src.isSelected())
			_checkedCounter++;
		  else
			_checkedCounter--;
		}
		
		// Disable/enable button based on the number of checked boxes.
		boolean enable = _checkedCounter == 0 ? false : true;
		// Enabled only while the count is nonzero, e.g. disabled after unchecking the last checked
		// box.
		_submitButton.setEnabled(enable);
	}
}
