package nlk.resourceTracker;

import core.base.Core;
import core.base.CoreWnd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Date;
import java.util.Vector;

/* 
 *	useful constants
 *	static utility methods
 *
 */
public abstract class ResourceTrackerUtils
{
	/** Class Constants */	
	public static boolean DEBUG = false;
	public static final Color BLUE_BACKGROUND_COLOR = new Color(225, 231, 237);
	public static final int ZERO = 0;

	/** MIME Types related constants */
	public static final String ALIAS_MAJOR_MIMETYPE = "x-nlk-alias";
	/**
	 * Only results of this major type have their concept resources parsed into links.
	 */
	public static final String CMAP_MAJOR_MIMETYPE = "x-cmap";
	public static final String KNOWLEDGE_MODEL_MAJOR_MIMETYPE = "x-nlk-knowledgemodel";
	/**
	 * Search results of this major type are left out of tracking.
	 */
	public static final String PROJECT_MAJOR_MIMETYPE = "x-nlk-project";
	public static final String URL_MINOR_MIMETYPE = "x-url";

	/** Other constants */
	public static final String DASH = "-";
	/**
	 * Also compared against a link's MIME type to decide whether the resource manager must be
	 * asked for it.
	 */
	public static final String EMPTY = "";
	public static final String SPACE = " ";
	public static final String TAB = "\t";


	public static final String FOLDER_BROWSER_WND = "FolderBrowserWnd";
	public static final String FOLDER_BROWSER_WND_POPUP = "FolderBrowserWndPopup";
	public static final String LINK_VALIDATOR_MODULE_NAME = "LinkValidatorMod";
	
	/** Empty Vector */
	public static final Vector EMPTY_VECTOR = new Vector(0);

	/** 
	 * Method used for debugging. Prints the given debug message 
	 * 	to standard output if ResourceTrackerUtils.DEBUG is true.
	 *
	 * 	@param String className
	 * 	@param String methodName
	 * 	@param String message
	 */
	public static void debug(String className, String methodName, String message)
	{
		// Callers concatenate the message before this check, so the string is built even when
		// DEBUG is false.
		if(ResourceTrackerUtils.DEBUG)
		{
			// Each message prints as four lines: timestamp, Class::method, the message, and a
			// closing marker.
			System.out.println("\t//=== " + new Date(System.currentTimeMillis()) + " ===");
			System.out.println("\t// " + className + "::" + methodName);
			System.out.println("\t// " + message);
			System.out.println("\t//=== ");
		}
	}

	/** 
	 * Method which centers this dialog relative to the 
	 * 	display size
	 */
	public static void centerOnScreen(CoreWnd cwnd, int dialogWidth, int dialogHeight)
	{
		// center the dialog relative to the display size
		Toolkit t = Toolkit.getDefaultToolkit();
		Dimension d = t.getScreenSize();
		// Integer division; a 400x300 dialog on a 1280x1024 screen lands at (440, 362). A dialog
		// larger than the screen gets negative coordinates.
		cwnd.setLocation((d.width / 2) - (dialogWidth / 2),
 						 (d.height / 2) - (dialogHeight / 2));
	}

	/**
	 * Determines if the LinkValidatorMod is available
	 * 	to the ResourceTracker.
	 */
	public static boolean isLinkValidatorModuleAvailable(Core core)
	{
		boolean result = false;
		
		String[] moduleNames = core.getModuleList();
		
		// endsWith lets a package-qualified module name match, and also any other name ending the
		// same way.
		for (int i = ZERO; i < moduleNames.length; ++i)
			if(moduleNames[i].endsWith(ResourceTrackerUtils.LINK_VALIDATOR_MODULE_NAME))
			{
				result = true;
				break;
			}
		
		return result;
	}
	
	/** 
	 * Method eliminates all white space characters at the begining
	 * 	of the given String up to the first occurence of a
	 * 	non-white space character. Also removes excess white space
	 * 	at the end of the String.
	 * 
	 * 	@return String
	 */
	public static String eliminateWhiteSpace(String s)
	{
		// leading white space
		while(s.startsWith(" "))
			s = s.substring(1);
		
		// trailing white space
		return s.trim();
	}
}
