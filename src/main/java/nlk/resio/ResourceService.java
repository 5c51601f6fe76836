/*
 * Handles the resource service's remote calls. requestToService unwraps a ServiceRequest; when its
 * parameter is a Hashtable, handleHashtable reads the "function.name" entry and routes it to one
 * handler per command constant. Each handler reads credentials from the request and arguments from
 * the table, and merges the user id and password into the accounts list with
 * addToAccountsPasswordsList. It then checks an ACL permission through NewCmapACLManager and
 * delegates the work to the shared PrivServer, WriteManager or ProjectManager. Handlers that
 * change a folder recompute its size, notify services and mark the cached root folder TOC for
 * recaching when the root, or a child of the root that becomes empty or non-empty, is affected.
 * initService must run before any request, because it fills the PrivServer and lock manager fields
 * that the handlers use.
 */
package nlk.resio;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;
import edu.cyverix.server.exception.ServiceXcp;
import edu.cyverix.utils.SharedInfo;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.base.AccountManagerInfo;
import nlk.base.Authentication;
import nlk.base.ClientInfo;
import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResourceAlreadyLockedXcp;

public class ResourceService extends Service
{
	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe, so the four-argument log method
	 * formats with it only while holding its monitor.
	 */
	private final SimpleDateFormat _dateFormatter = new SimpleDateFormat( "dd/MMM/yyyy:HH:mm:ss" );
	/**
	 * Key under which getOperationType looks for an operation type in a table; when the key is
	 * missing that method answers OPERATION_TYPE_UNKNOWN.
	 */
	public static final String OPERATION_TYPE_KEY = "operation.type";
	public static final String OPERATION_TYPE_COPY = "operation.copy";
	public static final String OPERATION_TYPE_MOVE = "operation.move";
	public static final String OPERATION_TYPE_UNKNOWN = "operation.unknown";
	public static final String OPERATION_TYPE_INPLACE = "operation.inplace";

	/**
	 * Only debugPrintln reads this flag, so while it is false the messages passed to debugPrintln
	 * (those from requestPasswordsViaEmail) are dropped.
	 */
	private boolean _debug = false;
	
	/**
	 * The object that actually does the work.
	 */
	protected PrivServer _privServer;
	
	/**
	 * Used to keep track of the resources that have locks on them.
	 */
	protected ResourceLockManager _resourceLockManager;
	
	/**
	 * The name of this service.
	 */
	public static final String SERVICE_NAME = "Resource";
	
	/**
	 * Resource Service commands:
	 */
	public static final String CREATE_RESOURCE_AND_GET_LOCK = "CreateResourceAndGetLock";
	/**
	 * handleHashtable matches these names with equals, so case matters. TRANSFER_RESOURCE_LOCK and
	 * POLL_FOR_MESSAGES are the exceptions: they are compared with equalsIgnoreCase, so
	 * "polLformessages" would still reach pollForMessages.
	 */
	public static final String GET_EDIT_LOCK = "GetEditLock";
	public static final String GET_RESOURCE_LOCK = "GetResourceLock";
	public static final String RELEASE_RESOURCE_LOCK = "ReleaseResourceLock";
	public static final String GET_RESOURCE_READER = "GetResourceReader";
	public static final String POLL_FOR_MESSAGES = "PollForMessages";
	public static final String TRANSFER_RESOURCE_LOCK = "TransferResourceLock";
	public static final String REMOVE_RESOURCE = "RemoveResource";
	
	public static final String GET_ROOT_RESOURCE_INFO = "getRootResourceInfo";
	
	public static final String GET_ROOT_FOLDER_ID = "getRootFolderId";
	
	public static final String GET_ROOT_FOLDER_TOC = "getRootFolderTOC";
	public static final String GET_FOLDER_TOC = "getFolderTOC";
	public static final String CREATE_FOLDER = "createFolder";
	public static final String RENAME_FOLDER = "renameFolder";
	public static final String DELETE_FOLDER = "deleteFolder";
	public static final String GET_PROJECT_ACL = "getProjectACL";
	public static final String SET_PROJECT_ACL = "setProjectACL";
	public static final String SET_PROJECT_ACL_INFO = "setProjectAclInfo";
	public static final String GET_PROJECT_ACL_INFO = "getProjectAclInfo";
	public static final String COPY_RESOURCE = "copyResource";
	public static final String MOVE_RESOURCE = "moveResource";
	public static final String DELETE_RESOURCE_FROM_FOLDER = "deleteResourceFromFolder";
	public static final String GET_RESOURCE_INFO = "getResourceInfo";
	public static final String SET_RESOURCE_INFO = "setResourceInfo";
	public static final String WRITE_RESOURCE_BYTES = "writeResourceBytes";
	public static final String READ_RESOURCE_BYTES = "readResourceBytes";
	public static final String RELEASE_RESOURCE_TOKEN = "releaseResourceToken";
	public static final String GET_RESOURCE_LENGTH = "getResourceLength";
	
	public static final String GET_RESOURCE_INFO_PATH_TO_RESOURCE = "getResourceInfoPathToResource";
	public static final String BEGIN_WRITING_RESOURCE = "BeginWritingResource";
	public static final String BEGIN_REPLACING_RESOURCE = "beginReplacingResource";
	public static final String WRITE_PART = "writePart";
	public static final String DONE_WRITING_RESOURCE = "doneWritingResource";
	public static final String DONE_REPLACING_RESOURCE = "doneReplacingResource";
	public static final String GET_RESOURCE_PARTS = "getResourceParts";
	
	public static final String GET_DEFAULT_PROJECT_ACL_INFO = "getDefaultProjectAclInfo";
	
	public static final String GET_EFFECTIVE_PERMISSIONS = "getEffectivePermissions";
	public static final String GET_EFFECTIVE_PERMISSIONS_FOR_NEW_FOLDER = "getEffectivePermissionsForNewFolder";
	
	public static final String GET_PRINCIPAL = "getPrincipal";
	public static final String GET_PRINCIPALS = "getPrincipals";
	public static final String GET_SEARCH_FILTER_INFO = "getSearchFilterInfo";
	public static final String AUTHENTICATE_USER = "authenticateUser";
	public static final String REQUEST_PASSWORDS_VIA_EMAIL = "request.passwords.via.email";
	
	public static final String WRITE_RESOURCE_PART = "WriteResourcePart";
	public static final String END_WRITING_RESOURCE = "EndWritingResource";
	
	/**
	 * A threshold on the developer client version that handleHashtable stores in every table.
	 * getProjectAclInfo, getDefaultProjectAclInfo and getEffectivePermissions treat any version
	 * below 5 as an older client and may refuse it with ResioXcp code 58. For example, a client
	 * reporting version 4 to an LDAP-only server is refused, while version 5 passes that test.
	 */
	public static final int LDAP_VERSION_1 = 5;
	
	
	/**
	 * Does no setup; the PrivServer and lock manager fields stay null until initService runs.
	 */
	public ResourceService()
	{
		return;
	}

	/**
	 * Sets up the PrivServer and the resource lock manager.
	 */
	public boolean initService()
	{
		// The lock manager is fetched from the same PrivServer singleton rather than created here,
		// so this service and PrivServer refer to one ResourceLockManager object.
		_privServer = PrivServer.getPrivServer();
		_resourceLockManager = _privServer.getResourceLockManager();
		return true;
	}
	
	/**
	 * Publishes no attributes; callers get null.
	 */
	public Hashtable getAttributes()
	{
		return null;
	}
	
	/**
	 * Not used by this service.
	 */
	public void handleRequest(CommHelper commHelper, boolean encryptionOn)
	{
		return;
	}
	
	/**
	 * Entry point for calls that arrive as objects. Anything other than a ServiceRequest gets null
	 * back. A ServiceRequestEvt parameter goes to handleServiceRequestEvt and a Hashtable
	 * parameter to handleHashtable. Any other parameter type gets back an
	 * InvalidParameterException naming its class, which is returned, not thrown. A null parameter
	 * matches neither instanceof test and fails with a NullPointerException at getClass in the
	 * last branch.
	 */
	public Serializable requestToService(Serializable serviceRequest, boolean encryptionOn)
	{
		String logPrefix = "RS::requestService: ";
		
		if(serviceRequest instanceof ServiceRequest)
		{
			ServiceRequest nlkServiceRequest = (ServiceRequest)serviceRequest;
			Object serviceParam = nlkServiceRequest.getServiceParam();
			
			if(serviceParam instanceof ServiceRequestEvt)
			{
				System.out.println(logPrefix + "calling handleServiceRequest");
				return handleServiceRequestEvt((ServiceRequestEvt) serviceParam, encryptionOn);
			}
			else if(serviceParam instanceof Hashtable)
			{
				return handleHashtable(nlkServiceRequest, (Hashtable) serviceParam, encryptionOn);
			}
			else
			{
				System.out.println(logPrefix + "returning InvalidParameterException (" + serviceParam.getClass().getName() + ")");
				return new InvalidParameterException(serviceParam.getClass().getName());
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Validates the request, adds parsed objects to the table, then dispatches on "function.name".
	 * The three NullPointerExceptions for a null request, a null parameter or a missing function
	 * name are raised before the try, so they reach the caller as thrown exceptions. Anything
	 * thrown inside the try, checked or not, is caught and returned as the response object.
	 * Callers must therefore check the type of the result to tell a failure from a value.
	 */
	public Serializable handleHashtable(ServiceRequest nlkServiceRequest, Hashtable hashtable, boolean encryptionOn)
	{
		String logPrefix = "RS::handleHashtable: ";
		
		String requester = SharedInfo.getRequester();
		
		if(nlkServiceRequest == null)
		{
			throw new NullPointerException( "serviceRequest" );
		}
		
		Object serviceParam = nlkServiceRequest.getServiceParam();
		
		if(serviceParam == null)
		{
			NullPointerException ne = new NullPointerException( logPrefix + "Expected to find a serviceParam in the ServiceRequest object.");
			ne.printStackTrace();
			throw ne;
		}
		
		String function = ( String ) hashtable.get( "function.name" );
		
		if(function == null)
		{
			throw new NullPointerException( "serviceFunction" );
		}
		
		log(logPrefix + "function == " + function, requester);
		
		String logicalOperationInfoString;
		// Clients send the logical operation info as a string. It is replaced in the same table by
		// a parsed LogicalOperationInfo, so handlers and the notifications they trigger receive
		// the object form. moveResource may overwrite this entry later.
		logicalOperationInfoString = (String)hashtable.get("logical.operation.info");
		if(logicalOperationInfoString != null)
		{
			LogicalOperationInfo loi = new LogicalOperationInfo(logicalOperationInfoString);
			hashtable.put("logical.operation.info", loi);
		}
		
		// Always stored, boxed, so getClientVersion finds a value for every request that passes
		// through here. Handlers compare it against LDAP_VERSION_1.
		hashtable.put("developer.client.version", new Integer(nlkServiceRequest.getDeveloperClientVersion()));
		
		// make the client info available to the handler methods
		String clientInfoString = (String)nlkServiceRequest.get("client.info");
		// Unlike the other entries, the client info string is read from the ServiceRequest
		// envelope and then copied into the table as a parsed ClientInfo.
		if(clientInfoString != null)
		{
			ClientInfo clientInfo = new ClientInfo(clientInfoString);
			hashtable.put("client.info", clientInfo);
		}
		
		try
		{
			// Handlers that have nothing to return are answered with Boolean true, so a client
			// sees true on success and a Throwable on failure.
			if(function.equals( GET_ROOT_RESOURCE_INFO))
			{
				return getRootResourceInfo(nlkServiceRequest, hashtable);
			}
			
			else if(function.equals(REQUEST_PASSWORDS_VIA_EMAIL))
			{
				return requestPasswordsViaEmail( nlkServiceRequest, hashtable);
			}
			else if(function.equals(GET_ROOT_FOLDER_ID))
			{
				return getRootFolderId(nlkServiceRequest, hashtable);
			}
			else if(function.equals(GET_ROOT_FOLDER_TOC))
			{
				return getRootFolderTOC(nlkServiceRequest, hashtable);
			}
			else if(function.equals(GET_FOLDER_TOC))
			{
				return getFolderTOC(nlkServiceRequest, hashtable);
			}
			
			else if(function.equals(CREATE_FOLDER))
			{
				return createFolder(nlkServiceRequest, hashtable);
			}
			else if(function.equals(DELETE_FOLDER))
			{
				deleteFolder(nlkServiceRequest, hashtable);
				return new Boolean(true);
			}
			else if(function.equals(GET_PROJECT_ACL))
			{
				return getProjectACL(nlkServiceRequest, hashtable);
			}
			else if(function.equals(SET_PROJECT_ACL_INFO))
			{
				setProjectAclInfo(nlkServiceRequest, hashtable);
				return new Boolean(true);
			}
			else if(function.equals(GET_PROJECT_ACL_INFO))
			{
				return getProjectAclInfo(nlkServiceRequest, hashtable);
			}
			else if(function.equals(COPY_RESOURCE))
			{
				return copyResource(nlkServiceRequest, hashtable);
			}
			else if(function.equals(MOVE_RESOURCE))
			{
				return moveResource(nlkServiceRequest, hashtable);
			}
			else if(function.equals(DELETE_RESOURCE_FROM_FOLDER))
			{
				deleteResourceFromFolder(nlkServiceRequest, hashtable);
				return new Boolean(true);
			}
			else if(function.equals(GET_RESOURCE_INFO))
			{
				return getResourceInfo( nlkServiceRequest, hashtable );
			}
			else if(function.equals(SET_RESOURCE_INFO))
			{
				setResourceInfo(nlkServiceRequest, hashtable);
				return new Boolean( true );
			}
			else if(function.equals(WRITE_RESOURCE_BYTES))
			{
				writeResourceBytes(nlkServiceRequest, hashtable);
				return new Boolean( true );
			}
			else if(function.equals(READ_RESOURCE_BYTES))
			{
				return readResourceBytes(nlkServiceRequest, hashtable);
			}
			else if(function.equals(RELEASE_RESOURCE_TOKEN))
			{
				releaseResourceToken(nlkServiceRequest, hashtable);
				return new Boolean( true );
			}
			else if(function.equals(GET_RESOURCE_LENGTH))
			{
				// The primitive long from getResourceLength is boxed because the reply must be a
				// Serializable object.
				return new Long(getResourceLength(nlkServiceRequest, hashtable));
			}
			else if(function.equals(GET_RESOURCE_INFO_PATH_TO_RESOURCE))
			{
				return getResourceInfoPathToResource( nlkServiceRequest, hashtable );
			}
			else if(function.equals(GET_RESOURCE_READER))
			{
				return getResourceReader(nlkServiceRequest, hashtable);
			}
			else if(function.equals(BEGIN_WRITING_RESOURCE))
			{
				return beginWritingResource(nlkServiceRequest, hashtable);
			}
			else if(function.equals(BEGIN_REPLACING_RESOURCE))
			{
				return beginReplacingResource(nlkServiceRequest, hashtable);
			}
			else if(function.equals(WRITE_PART))
			{
				writePart(nlkServiceRequest, hashtable);
				return new Boolean( true );
			}
			else if(function.equals(DONE_WRITING_RESOURCE))
			{
				return doneWritingResource(nlkServiceRequest, hashtable);
			}
			else if(function.equals(DONE_REPLACING_RESOURCE))
			{
				return doneReplacingResource(nlkServiceRequest, hashtable);
			}
			else if(function.equals(GET_RESOURCE_PARTS))
			{
				return getResourceParts(nlkServiceRequest, hashtable);
			}
			else if(function.equals(GET_DEFAULT_PROJECT_ACL_INFO))
			{
				return getDefaultProjectAclInfo(nlkServiceRequest, hashtable);
			}
			else if(function.equals(GET_EFFECTIVE_PERMISSIONS))
			{
				return getEffectivePermissions(nlkServiceRequest, hashtable);
			}
			else if(function.equals(GET_EFFECTIVE_PERMISSIONS_FOR_NEW_FOLDER))
			{
				return getEffectivePermissionsForNewFolder(nlkServiceRequest, hashtable);
			}
			else if(function.equals(GET_PRINCIPAL))
			{
				// The Principal is cast to Serializable. An implementation that is not
				// serializable throws a ClassCastException here, which the catch below returns to
				// the client like any other failure.
				return (Serializable)getPrincipal(nlkServiceRequest, hashtable);
			}
			else if(function.equals(AUTHENTICATE_USER))
			{
				return (Serializable)authenticateUser(nlkServiceRequest, hashtable);
			}
			else if(function.equals(GET_PRINCIPALS))
			{
				return getPrincipals(nlkServiceRequest, hashtable);
			}
			else if(function.equals(GET_SEARCH_FILTER_INFO))
			{
				// Needs no credentials and reads nothing from the table; it returns whatever
				// Authentication reports.
				return getSearchFilterInfo();
			}
			else if(function.equals(GET_RESOURCE_LOCK))
			{
				return getResourceLock(nlkServiceRequest, hashtable);
			}
			else if(function.equals(CREATE_RESOURCE_AND_GET_LOCK))
			{
				return createResourceAndGetLock(nlkServiceRequest, hashtable);
			}
			else if(function.equals(RELEASE_RESOURCE_LOCK))
			{
				releaseResourceLock(nlkServiceRequest, hashtable);
				return new Boolean( true );
			}
			else if(function.equalsIgnoreCase(TRANSFER_RESOURCE_LOCK))
			{
				transferResourceLock(nlkServiceRequest, hashtable);
				return new Boolean( true );
			}
			else if(function.equalsIgnoreCase(POLL_FOR_MESSAGES))
			{
				return pollForMessages(nlkServiceRequest, hashtable);
			}
			
			else
			{
				log(logPrefix + ": function '" + function + "' not recognized.", requester);
				// An unknown function is answered with a ResioXcp of code 49 carrying "Resource:"
				// plus the function name, for example "Resource:foo". The exception is returned,
				// not thrown, so the unknown-command path does not reach the catch below.
				return new ResioXcp(49, getServiceName() + ":" + function);
			}
		}
		catch ( Throwable t )
		{
			// Catching Throwable means lock conflicts, permission failures and runtime errors from
			// any handler all travel back as the reply value, not as thrown exceptions.
			return t;
		}
	}
	
	/**
	 * Every event-style request is refused. The reply is a ServiceRequestRepEvt whose exception
	 * field holds ServiceXcp code 1 naming the function, and the log line carries no requester
	 * because requester is null.
	 */
	public Serializable handleServiceRequestEvt(ServiceRequestEvt serviceRequest, boolean encryptionOn)
	{
		String logPrefix = "ResourceService::requestService: ";
		
		try
		{
			String function = serviceRequest.getServiceFunction();
			
			// no service function is handled through events
			String requester = null;
			log(logPrefix + ": function '" + function + "' not recognized.", requester);
			ServiceRequestRepEvt smse = new ServiceRequestRepEvt();
			smse._exception = new ServiceXcp( 1, getServiceName() + ":" + function );
			return smse;
		}
		catch( Throwable t )
		{
			return t;
		}
	}
	
	public String getServiceName()
	{
		return SERVICE_NAME;
	}
	
	/**
	 * Grants an edit lock on resource.id. Permission is checked on the resource's parent folder as
	 * reported by ProjectManager, not on any folder id sent by the client. If the write-level
	 * check fails with code 55 and the table's "lock.type" is "ANY_LOCK", the caller gets a second
	 * check for the annotate permission and, if that passes, a restricted lock. Any other failure,
	 * or a failing annotate check, propagates to handleHashtable.
	 */
	private LockToken getResourceLock( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		String logPrefix = "ResourceService::getResourceLock: ";
		String requester = SharedInfo.getRequester();
		
		ObjectId clientId			= (ObjectId)			nlkServiceRequest.get("client.id");

		Vector accountsList			= (Vector)				nlkServiceRequest.get("accounts.list");
		String userId				= (String)				nlkServiceRequest.get("user.id");
		String password				= (String)				nlkServiceRequest.get("password");
		
		ObjectId serverId			= (ObjectId)			hashtable.get("server.id");
		ObjectId resourceId			= (ObjectId)			hashtable.get("resource.id");
		String accountsListString	= (String)				hashtable.get("account");
		String passwordsListString	= (String)				hashtable.get("password");
		LockInfo lockInfo			= (LockInfo)			hashtable.get("lock.info");
		
		// The parent lookup sits outside the try, so an unknown resource id fails here before any
		// permission check or lock attempt.
		ObjectId folderId			= ProjectManager.getParentId(resourceId);
		
		// make sure we've got a lock info with which to create the lock
		if ( lockInfo != null )
		{
			// the lock is always created for the clientId from the serviceRequest, not what the lockInfo has
			if ( clientId != null )
			{
				// The LockInfo is the same object stored in the client's table, so this changes it
				// in place. When lock.info is absent nothing is set here, and createLock then
				// dereferences the null LockInfo.
				lockInfo.setClientId( clientId );
			}
		}
		
		try
		{
			// we need the WRITE perm on the parent folder to create a lock on a given resource in that folder
			Principal principal = 
				NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
						"add_modify_delete_resources", folderId);

			log(logPrefix + "checkPermission for folderId " + folderId +
					" returned Principal " + principal, requester);

			return createLock( serverId, resourceId, lockInfo );
		}
		catch ( ResioXcp xcpLvl1 )
		{
			// on access denied, an annotator may still get a restricted lock
			if ( xcpLvl1.getCode() == 55 && "ANY_LOCK".equals( hashtable.get( "lock.type" ) ) )
			{
				Principal principal = 
					NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
							"annotate", folderId);

				log(logPrefix + "checkPermission for folderId " + folderId +
							" returned Principal " + principal, requester);

				return createRestrictedLock( serverId, resourceId, lockInfo );
			}
			throw xcpLvl1;
		}
	}
	
	/**
	 * Creates a resource entry in folder.id and locks it in one request. Write permission on the
	 * folder is checked first, so a refused caller changes nothing. The resource info is
	 * registered through addResourceInfo before the lock is attempted, so a
	 * ResourceAlreadyLockedXcp from createLock leaves the new folder entry in place. The returned
	 * token is for the resource id that ends up on the ResourceInfo.
	 */
	private LockToken createResourceAndGetLock( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		String logPrefix = "ResourceService::createResourceAndGetLock: ";
		String requester = SharedInfo.getRequester();
		
		ObjectId clientId		= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList		= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId			= (String)			nlkServiceRequest.get("user.id");
		String password			= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId		= (ObjectId)		hashtable.get("server.id");
		ObjectId folderId		= (ObjectId)		hashtable.get("folder.id");
		ResourceInfo ri			= (ResourceInfo)	hashtable.get("resource.info");
		LockInfo lockInfo		= (LockInfo)		hashtable.get("lock.info");
		
		Principal principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
							"add_modify_delete_resources", folderId);

		log(logPrefix + "checkPermission for folderId " +
				folderId + " returned Principal " +
				principal, requester);
		
		// the lock is always created for the requesting client
		if ( lockInfo != null && clientId != null )
		{
			lockInfo.setClientId( clientId );
		}
		
		// a new resource gets its id here, as WriteManager.beginWritingResource gives one
		if ( ri.getResourceId() == null )
		{
			ri.setNewResourceId( new ObjectId() );
		}
		addResourceInfo( folderId, ri );
		
		return createLock( serverId, ri.getResourceId(), lockInfo );
	}
	
	/**
	 * Returns the root folder's table of contents after checking read permission on the root. When
	 * ProjectManager caches the root TOC, the cached, serialized copy is served. If fetching it
	 * throws, the failure is printed and logged, and the method falls back to having PrivServer
	 * build the TOC. A failing permission check is not caught here and propagates.
	 */
	private Serializable getRootFolderTOC( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		String logPrefix = "ResourceService::getRootFolderTOC: ";
		String requester = SharedInfo.getRequester();
		
		ObjectId clientId		= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList		= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId			= (String)			nlkServiceRequest.get("user.id");
		String password			= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId		= (ObjectId)		hashtable.get("server.id");
		String accountsListString	= (String)			hashtable.get("account");
		String passwordsListString	= (String)			hashtable.get("password");
		
		ObjectId rootId = getRootFolderId( nlkServiceRequest, hashtable );
		
		Principal principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
				"read", rootId);
		
		if( ProjectManager.cachingRootFolderTOC() )
		{
			try
			{
				return ProjectManager.getCachedRootFolderTOC();
			}
			catch( Exception e )
			{
				e.printStackTrace();
				String msg = logPrefix + "Failed to get the cached, serialized root folder TOC from the ProjectManager.";
				log(msg, requester);
			}
		}
			
		return _privServer.getRootFolderTOC();
	}
	
	/**
	 * Read permission is checked on the requested folder first. The root folder is then handed to
	 * getRootFolderTOC, which checks read on the root again and may serve the cached copy; any
	 * other folder's TOC comes straight from PrivServer.
	 */
	private Serializable getFolderTOC( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		ObjectId clientId		= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList		= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId			= (String)			nlkServiceRequest.get("user.id");
		String password			= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId		= (ObjectId)		hashtable.get("server.id");
		String accountsListString	= (String)			hashtable.get("account");
		String passwordsListString	= (String)			hashtable.get("password");
		ObjectId folderId		= (ObjectId)		hashtable.get("folder.id");
		
		Principal principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
				"read", folderId);
		
		// the root folder's TOC goes through getRootFolderTOC, which may use the cache
		if(folderId.equals( _privServer.getRootFolderId() ))
		{
			return getRootFolderTOC(nlkServiceRequest, hashtable);
		}
		else
		{
			return _privServer.getFolderTOC(folderId);
		}
	}
	
	/**
	 * Creates a subfolder of folder.id. The caller needs the add_folder permission on the parent,
	 * and the new folder receives the project ACL info sent in the table. PrivServer then notifies
	 * services of the addition and recomputes the parent's size. Afterwards the root TOC cache is
	 * flagged if the parent is the root itself, or if the parent is a direct child of the root
	 * that has just received its first entry.
	 */
	private ResourceInfo createFolder(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "RS::createFolder: ";
		String requester = SharedInfo.getRequester();
			
		ObjectId clientId		= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList						= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId												= (String)			nlkServiceRequest.get("user.id");
		String password											= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId											= (ObjectId)		hashtable.get("server.id");
		String accountsListString							= (String)			hashtable.get("account");
		String passwordsListString						= (String)			hashtable.get("password");
		ObjectId folderId											= (ObjectId)		hashtable.get("folder.id");
		ResourceInfo resourceInfo							= (ResourceInfo)	hashtable.get("resource.info");
		ProjectAclInfo projectAclInfo					= (ProjectAclInfo)	hashtable.get("project.acl.info");

		checkCreateFolderPermission(userId, password, accountsList, folderId);
			
		ResourceInfo rv = _privServer.createFolder(folderId, resourceInfo, projectAclInfo);

		_privServer.notifyServiceResourceAdded(folderId, rv.getResourceId(), hashtable);
		
		// The parent's size must be recomputed before it is read below; without this step the size
		// test would see the count from before the new folder was added.
		_privServer.determineFolderSize(_privServer.getResourceInfo(folderId));

		// This handles the case where the parent is the root itself. The isChildOfRoot block below
		// handles the case one level down, where a child of the root changes from empty to
		// non-empty.
		checkUpdateForRootFolderCache(folderId, "RS::createFolder: ");

		if(isChildOfRoot(folderId))
		{
			long rootFolderSize = _privServer.getResourceInfo(folderId).getResourceSize();
			
			// A size of exactly 1 after adding means the folder was empty before. For example, a
			// child of the root that held 0 entries now holds 1 and triggers a recache, while one
			// that held 3 now holds 4 and does not.
			if(rootFolderSize == 1)
			{
				try
				{
					ProjectManager.markRootFolderForRecache();
					String msg = 	logPrefix + "Marked the root folder for " +
									"recaching, because we added the first " +
									"resource to a child folder of the root, and " +
									"the folder is now non-empty.";
					
					log(msg, requester);
				}
				catch( Exception e )
				{ e.printStackTrace(); }
			}
		}
		
		return rv;
	}
	
	/**
	 * True only when the folder's direct parent is the root folder; deeper descendants answer
	 * false. The root itself has a null parent and also answers false. Any exception during the
	 * lookup is printed and treated as false, so callers never fail on it.
	 */
	private boolean isChildOfRoot(ObjectId folderId)
	{
		try
		{
			ObjectId folderParentId = ProjectManager.getParentId(folderId);
			if( folderParentId != null && folderParentId.equals( _privServer.getRootFolderId() ) )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Replaces a folder's project ACL info. The caller must be an administrator of that folder.
	 * The client version is handed to PrivServer together with the new info. Services are then
	 * notified of the ACL change, and the root TOC cache is flagged when the folder is the root.
	 */
	private void setProjectAclInfo(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId		= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList						= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId			= (String)			nlkServiceRequest.get("user.id");
		String password			= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId											= (ObjectId)		hashtable.get("server.id");
		String accountsListString							= (String)			hashtable.get("account");
		String passwordsListString						= (String)			hashtable.get("password");
		ObjectId folderId											= (ObjectId)		hashtable.get("folder.id");
		ProjectAclInfo projectAclInfo					= (ProjectAclInfo)	hashtable.get("project.acl.info");
		
		Principal principal = NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(userId, password, accountsList), 
				folderId);
		
		
		int clientVersion = getClientVersion( hashtable );
		
		_privServer.setProjectAclInfo(folderId, projectAclInfo, clientVersion );
		
		_privServer.notifyServiceProjectAclModified( folderId );
		
		checkUpdateForRootFolderCache(folderId, "RS::setProjectAclInfo: ");
		
		return;
	}
	
	/**
	 * Returns a folder's ProjectACL wrapped in a ServiceResponse together with the Principal that
	 * passed the administrator check, so the client learns which of its accounts was accepted.
	 */
	private ServiceResponse getProjectACL(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId		= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList						= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId							= (String)			nlkServiceRequest.get("user.id");
		String password							= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId											= (ObjectId)		hashtable.get("server.id");
		String accountsListString							= (String)			hashtable.get("account");
		String passwordsListString						= (String)			hashtable.get("password");
		ObjectId folderId											= (ObjectId)		hashtable.get("folder.id");
		
		Principal principal = NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(userId, password, accountsList), 
				folderId);
		
		ProjectACL projectAcl =	_privServer.getProjectACL(folderId);

		// make a service response for this RPC call
		ServiceResponse serviceResponse = new ServiceResponse();
		serviceResponse.setPrincipal( principal );
		serviceResponse.setReturnValue( projectAcl );
		
		return serviceResponse;
	}
	
	/**
	 * Returns a folder's ACL info to an administrator of that folder, adjusted for the client's
	 * version. A client below version 5 is refused on an LDAP-only server before anything is read.
	 * On any other server it is refused if, after its permission keys are cleansed, the info has
	 * no administrator principals. Clients at version 5 or above always receive the cleansed info.
	 */
	private ProjectAclInfo getProjectAclInfo(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "RS::getProjectAclInfo: ";
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList			= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId				= (String)			nlkServiceRequest.get("user.id");
		String password				= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId			= (ObjectId)		hashtable.get("server.id");
		String accountsListString	= (String)			hashtable.get("account");
		String passwordsListString	= (String)			hashtable.get("password");
		ObjectId folderId			= (ObjectId)		hashtable.get("folder.id");
		
		Principal principal = NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(userId, password, accountsList), 
				folderId);
		
		int clientVersion = getClientVersion( hashtable );
		
			// MixedMode in effect
		if( clientVersion < LDAP_VERSION_1 &&
			Authentication.onlyModeSupported( Authentication.AUTHENTICATION_LDAP ) )
		{
			throw new ResioXcp( 58, "3" );
		}
		
		// Cleansing works on the object that clone returns, not on the object PrivServer handed
		// back.
		ProjectAclInfo rv = ( ProjectAclInfo ) _privServer.getProjectAclInfo( folderId ).clone();
		rv.cleansePermissionsKeys( clientVersion );
		
		// Example: a version 3 client on a server that also supports a non-LDAP mode, reading a
		// folder whose cleansed info lists 0 administrator principals, gets ResioXcp 58. With 1 or
		// more administrator principals it receives the info.
		if( ( clientVersion < LDAP_VERSION_1 ) &&
		    ! Authentication.onlyModeSupported( Authentication.AUTHENTICATION_LDAP ) &&
		    rv.getNumberOfAdminPrincipals() == 0 )
		{
			throw new ResioXcp( 58, "3" );
		}
		
		return rv;
	}
	
	/**
	 * Returns PrivServer's default project ACL info for folder.id, gated only by client version.
	 * Clients below version 5 are refused on an LDAP-only server, and also on a server that
	 * supports LDAP when the defaults contain any LDAP principals. Clients at version 5 or above
	 * always receive the defaults unchanged.
	 */
	public ProjectAclInfo getDefaultProjectAclInfo(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "ResourceService::getDefaultProjectAclInfo: ";
		String requester = SharedInfo.getRequester();
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList			= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId				= (String)			nlkServiceRequest.get("user.id");
		String password				= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId						= (ObjectId)		hashtable.get("server.id");
		ObjectId folderId						= (ObjectId)		hashtable.get("folder.id");
		
		ProjectAclInfo rv = _privServer.getDefaultProjectAclInfo(folderId);

		// MixedMode in effect
		int clientVersion = getClientVersion( hashtable );
		
		if( clientVersion < LDAP_VERSION_1 )
		{
			log(logPrefix + "clientVersion == " + clientVersion, requester);
			
			if( Authentication.onlyModeSupported( Authentication.AUTHENTICATION_LDAP ) )
			{
				log(logPrefix + "Since we are LDAP-only, we will throw an exception.", requester);
				
				throw new ResioXcp( 58, "3" );
			}
			
			log(logPrefix + "defaultProjectAclInfo.getNumberOfLDAPPrincipals() == " +
					rv.getNumberOfLDAPPrincipals(), requester);
			
			// Example: a version 4 client, a server that supports LDAP among other modes, and
			// defaults that list 2 LDAP principals lead to ResioXcp 58. The same client gets the
			// defaults when 0 LDAP principals are listed.
			if( Authentication.modeSupported( Authentication.AUTHENTICATION_LDAP ) &&
				rv.getNumberOfLDAPPrincipals() > 0 )
			{
				log(logPrefix + "Since we are a mixed mode server, and since the " +
						"number of LDAPPrincipals is > 0, we will throw an exception.", requester);
				
				rv.getNumberOfLDAPPrincipals();
				
				throw new ResioXcp( 58, "3" );
			}
		}
		
		return rv;
	}
	
	/**
	 * Opens a reader on one part of a resource, named by part.name. The parent folder comes from
	 * ProjectManager, not from folder.id in the table, and that parent is used both for the read
	 * check and for the reader.
	 */
	private ResourceReader getResourceReader(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList			= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId				= (String)			nlkServiceRequest.get("user.id");
		String password				= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId			= (ObjectId)		hashtable.get("server.id");
		String accountsListString	= (String)			hashtable.get("account");
		String passwordsListString	= (String)			hashtable.get("password");
		ObjectId folderId			= (ObjectId)		hashtable.get("folder.id");
		ObjectId resourceId			= (ObjectId)		hashtable.get("resource.id");
		String partName				= ( String )		hashtable.get("part.name");
		
		ObjectId parentId = ProjectManager.getParentId( resourceId );
		
		// Services are notified before the read check runs, so a notification is sent even for a
		// request that is then refused.
		_privServer.notifyServiceResourceReaderRequested( parentId, resourceId, hashtable );

		Principal principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
				"read", parentId);
		
		return _privServer.getResourceReader( parentId, resourceId, partName );
	}

	/**
	 * Replaces the ResourceInfo of resource.id. The old info is read first so that the change
	 * notification can carry both the old and the new version. Folders, recognized by the MIME
	 * major type "x-nlk-project", need folder-modify rights; any other resource needs the write
	 * permission on its parent folder. After PrivServer stores the new info, the root TOC cache is
	 * flagged when the parent is the root.
	 */
	private void setResourceInfo(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "RS::setResourceInfo: ";
		String requester = SharedInfo.getRequester();
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		String accountsListString					= (String)			hashtable.get("account");
		String passwordsListString					= (String)			hashtable.get("password");
		ObjectId resourceId			= (ObjectId)		hashtable.get("resource.id");
		ResourceInfo newResourceInfo				= (ResourceInfo)	hashtable.get("resource.info");
		
		ResourceInfo oldResourceInfo = _privServer.getResourceInfo( null, resourceId );
		
		ObjectId fid = null;
		try
		{
			// When the parent lookup fails with code 39 the request ends here without any change
			// and still reports success. A failure with any other code is caught too, leaving fid
			// null for the checks below.
			fid = ProjectManager.getParentId( resourceId );

		}
		catch( ResioXcp rxcp )
		{
			// invalid object id, e.g. the root folder, which has no parent
			if( rxcp.getCode() == 39 )
			{
				return;
			}
		}


		Principal principal = null;
		
		// This is the same two-step test that checkDeleteFolderPermission performs. Any Throwable
		// from the check on the parent is discarded, so only a failing administrator check on the
		// folder itself refuses the request.
		if(oldResourceInfo.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
		{
			try
			{
				principal = 
					NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, 
							password, accountsList), 
							"modify_delete_folder", 
							fid);
				
				log(logPrefix + "checkPermission (MODIFY_DELETE_FOLDER_PERMISSION) returned principal " + principal, requester);
			}
			catch( Throwable t )
			{ }
			if(principal == null)
			{
				// fall back to an admin check on the folder itself
				Principal principal2 = 
					NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(userId, 
							password, accountsList), 
							resourceId);
				
				log(logPrefix + "checkAdministrator (MODIFY_DELETE_FOLDER_PERMISSION) returned principal " + principal2, requester);
			}
		}
		else
		{
			Principal principal2 = 
				NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, 
						password, accountsList), 
						"add_modify_delete_resources", 
						fid);
			
			log(logPrefix + "checkPermission (MODIFY_DELETE_RESOURCES_PERMISSION) returned principal " + principal2, requester);
		}
		
		_privServer.setResourceInfo(fid, resourceId, newResourceInfo);
		
		// The parent is looked up again after the update, and that result drives both the cache
		// check and the notification.
		ObjectId folderId = ProjectManager.getParentId( resourceId );
		
		checkUpdateForRootFolderCache(folderId, "RS::setResourceInfo: ");

		// The old and new infos are put into the shared request table so that the notification
		// below receives both versions alongside the other request entries.
		hashtable.put( "src.resource.info", oldResourceInfo );
		hashtable.put( "dst.resource.info", newResourceInfo );
		
		_privServer.notifyServiceResourceInfoChanged( folderId, resourceId, hashtable );
	}
	
	/**
	 * Deletes resource.id from its parent folder. A folder is passed to deleteFolder, which checks
	 * folder-delete rights; any other resource needs the write permission on the parent. Either
	 * way services receive a deleted notification whose boolean says whether a folder was removed.
	 * The parent's size is then recomputed, and the root TOC cache is flagged when the parent is
	 * the root, or when it is a direct child of the root that has just become empty.
	 */
	private void deleteResourceFromFolder( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		String logPrefix = "RS::deleteResourceFromFolder: ";
		String requester = SharedInfo.getRequester();
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		String accountsListString					= (String)			hashtable.get("account");
		String passwordsListString					= (String)			hashtable.get("password");
		ObjectId resourceId								= (ObjectId)		hashtable.get("resource.id");
		
		// The info is read while the resource still exists; it decides between the folder and
		// resource paths and is handed to the notification.
		ResourceInfo resourceInfo = _privServer.getResourceInfo( null, resourceId );
		
		ObjectId fid = null;
		try
		{
			fid = ProjectManager.getParentId( resourceId );

		}
		catch( ResioXcp rxcp )
		{
			// invalid object id, e.g. the root folder, which has no parent
			if( rxcp.getCode() == 39 )
			{
				return;
			}
		}

		// Put into the shared table before the deletion, so the notification sent afterwards still
		// has the info of the resource that was removed.
		hashtable.put( "resource.info.key", resourceInfo );
		
		if( resourceInfo.getResourceMIMETypeRef().getMajorType().equals( "x-nlk-project" ) )
		{
			// deleteFolder reads resource.id, credentials and permissions from the same request
			// and table, and redoes the parent lookup itself.
			deleteFolder( nlkServiceRequest, hashtable );

			_privServer.notifyServiceResourceDeleted( fid, resourceId, true, hashtable );
		}
		else
		{
			Principal principal2 = 
				NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, 
						password, accountsList), 
						"add_modify_delete_resources", 
						fid);
			
			_privServer.deleteResourceFromFolder( fid, resourceId );
	
			_privServer.notifyServiceResourceDeleted( fid, resourceId, false, hashtable );
		
		}

		_privServer.determineFolderSize( _privServer.getResourceInfo(  fid ) );
		
		checkUpdateForRootFolderCache(fid, "RS::deleteResourceFromFolder: ");

		if(isChildOfRoot(fid))
		{
			long rootFolderSize = _privServer.getResourceInfo(fid).getResourceSize();
			
			// Reaching 0 means the last entry was removed. For example, a child of the root that
			// held 1 entry and now holds 0 triggers a recache.
			if(rootFolderSize == 0)
			{
				try
				{
					ProjectManager.markRootFolderForRecache();
					String msg = 	logPrefix + "Marked the root folder for recaching, " +
									"because we deleted the last resource from a child folder " + 
									"of the root and that child folder is now empty.";
					log(msg, requester);
				}
				catch ( Exception e ) { e.printStackTrace(); }
			}
		}
	}
	
	/**
	 * Deletes the folder named by resource.id after checking folder-delete rights against its
	 * parent, or administrator rights on the folder itself. When the parent lookup fails with code
	 * 39 it returns silently. It sends no notification and recomputes no size;
	 * deleteResourceFromFolder does both after calling it, but a direct DELETE_FOLDER command gets
	 * neither.
	 */
	public void deleteFolder(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		String accountsListString					= (String)			hashtable.get("account");
		String passwordsListString					= (String)			hashtable.get("password");
		ObjectId resourceId								= (ObjectId)		hashtable.get("resource.id");
		
		ObjectId fid = null;
		try
		{
			fid = ProjectManager.getParentId( resourceId );

		}
		catch( ResioXcp rxcp )
		{
			// invalid object id, e.g. the root folder, which has no parent
			if( rxcp.getCode() == 39 )
			{
				return;
			}
		}

		
		checkDeleteFolderPermission(userId, password, accountsList, fid, resourceId);
		
		_privServer.deleteFolder(resourceId);
		
	}
	
	/**
	 * Completes a write started by beginWritingResource. The sequence is beginWritingResource for
	 * a WriteToken, then writePart once per part, then this call with the same "write.token".
	 * WriteManager returns the stored ResourceInfo. Services are told the resource was modified if
	 * its file existed before the save, or added if it did not. The parent size, root cache and
	 * first-entry checks follow, and the transfer rate is logged last.
	 */
	public ResourceInfo doneWritingResource( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		String logPrefix = "RS::doneWritingResource: ";
		String requester = SharedInfo.getRequester();
		
		log(logPrefix, requester);
		
		boolean replaceResource = false;
		
		WriteToken writeToken	= ( WriteToken ) hashtable.get( "write.token" );
		
		// This is decided before WriteManager finishes the write, so it reflects whether the
		// resource file existed before this save. That choice later picks a modified notification
		// over an added one.
		if( resourceFileExists( writeToken ) )
		{
			replaceResource = true;
		}
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		
		ResourceInfo ret = WriteManager.doneWritingResource( writeToken, ( Hashtable ) hashtable.get( "parts.to.delete" ) );
		
		ObjectId eid		= ret.getResourceId();
		// The parent folder is derived from the id in the returned info, not from any folder id
		// the client sent.
		ObjectId fid		= ProjectManager.getParentId( eid );
		
		// notify watchers
		if( replaceResource )
		{
			_privServer.notifyServiceResourceModified( fid, eid, hashtable );
		}
		else
		{
			_privServer.notifyServiceResourceAdded( fid, eid, hashtable );
		}
		
		_privServer.determineFolderSize( _privServer.getResourceInfo(  fid ) );
		
		checkUpdateForRootFolderCache(fid, "RS::doneWritingResource: ");
		
		if(isChildOfRoot(fid))
		{
			long rootFolderSize = _privServer.getResourceInfo(fid).getResourceSize();
			
			if(rootFolderSize == 1)
			{
				try
				{
					ProjectManager.markRootFolderForRecache();
					String msg = 	logPrefix + "Marked the root folder for " +
									"recaching, because we added the first " +
									"resource to a child folder of the root and " +
									"that child folder is now non-empty.";
					log(msg, requester);
				}
				catch( Exception e )
				{ e.printStackTrace(); }
			}
		}

		
		long timeInMillis = SharedInfo.getWriteTime();
		int dataLength = SharedInfo.getNumBytesWritten();
		String message = null;
		// The division is skipped when the recorded time is 0, which would otherwise throw
		// ArithmeticException. Bytes per millisecond is integer division and approximates
		// thousands of bytes per second. For example, 51200 bytes in 100 ms gives 512.
		if(timeInMillis > 0)
		{
			long ratio = dataLength / timeInMillis;
			message = "Saved " + ProjectManager.getPathname( eid ) + " (" + dataLength + " bytes in " + timeInMillis + " ms. -- " + ratio + "KBytes/sec)" ;
		}
		else
		{
			message = "Saved " + ProjectManager.getPathname( eid ) + " (" + dataLength + " bytes in " + timeInMillis + " ms.)" ;
		}
		log(logPrefix + message, requester);
		
		return ret;
	}
	
	/**
	 * Completes a write started by beginReplacingResource, using the same "write.token" and
	 * "parts.to.delete" entries. The existing-file check that doneWritingResource makes is
	 * skipped: this always sends a replaced notification. The size recomputation, root cache
	 * handling and rate logging then match doneWritingResource.
	 */
	public ResourceInfo doneReplacingResource(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "RS::doneReplacingResource: ";
		String requester = SharedInfo.getRequester();
		
		log(logPrefix, requester);
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		
		ResourceInfo ret =	WriteManager.doneReplacingResource(
							( WriteToken ) hashtable.get( "write.token" ), 
								( Hashtable ) hashtable.get( "parts.to.delete" ) );
		
		ObjectId eid		= ret.getResourceId();
		ObjectId fid		= ProjectManager.getParentId( eid );
		
		_privServer.notifyServiceResourceReplaced( fid, eid, hashtable );
		
		_privServer.determineFolderSize( _privServer.getResourceInfo( fid ) );

		checkUpdateForRootFolderCache(fid, "RS::doneReplacingResource: ");

		if(isChildOfRoot(fid))
		{
			long rootFolderSize = _privServer.getResourceInfo(fid).getResourceSize();
			
			if(rootFolderSize == 1)
			{
				try
				{
					ProjectManager.markRootFolderForRecache();
					String msg = 	logPrefix + "Marked the root folder for " +
									"recaching, because we added the first " +
									"resource to a child folder of the root and " +
									"that child folder is now non-empty.";
					log(msg, requester);
				}
				catch( Exception e )
				{ e.printStackTrace(); }
			}
		}

		
		long timeInMillis = SharedInfo.getWriteTime();
		int dataLength = SharedInfo.getNumBytesWritten();
		String message = null;
		if(timeInMillis > 0)
		{
			long ratio = dataLength / timeInMillis;
			message = "Saved " + ProjectManager.getPathname( eid ) + " (" + dataLength + " bytes in " + timeInMillis + " ms. -- " + ratio + "KBytes/sec)" ;
		}
		else
		{
			message = "Saved " + ProjectManager.getPathname( eid ) + " (" + dataLength + " bytes in " + timeInMillis + " ms.)" ;
		}
		
		log(logPrefix + message, requester);
		
		return ret;
	}

	/**
	 * Copies src.resource.id into dst.folder.id under the name and details of dst.resource.info.
	 * The caller needs read permission on the source's parent and the write permission on the
	 * destination folder. If an existing destination resource with a file on disk conflicts,
	 * services are told it was replaced; otherwise they are told of an addition. Only the
	 * destination folder's size and root cache state are updated, since a copy leaves the source
	 * folder unchanged.
	 */
	private ResourceInfo copyResource(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "RS::copyResource: ";
		String requester = SharedInfo.getRequester();
		
		log(logPrefix, requester);
		
		// will this overwrite something?
		boolean replaceDstResource = false;
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList									= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId										= (String)			nlkServiceRequest.get("user.id");
		String password										= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId									= (ObjectId)		hashtable.get("server.id");
		String dstAccountsListString						= (String)			hashtable.get("dst.account");
		String dstPasswordsListString						= (String)			hashtable.get("dst.password");
		String srcAccountsListString						= (String)			hashtable.get("src.account");
		String srcPasswordsListString						= (String)			hashtable.get("src.password");
		ObjectId srcEid										= (ObjectId)		hashtable.get("src.resource.id");
		ObjectId dstFid										= (ObjectId)		hashtable.get("dst.folder.id");
		ResourceInfo dstRi									= (ResourceInfo)	hashtable.get("dst.resource.info");
		Boolean overWriteBool								= (Boolean)			hashtable.get("overwrite");
		
		// The "overwrite" entry is required; when it is missing, unboxing throws a
		// NullPointerException, which handleHashtable returns to the client.
		boolean overWrite = overWriteBool.booleanValue();
		ObjectId srcFid = ProjectManager.getParentId( srcEid );
		
		Principal srcPrincipal =  
			NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, 
					password, accountsList), 
					"read", 
					srcFid);
		
		Principal dstPrincipal =  
			NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, 
					password, accountsList), 
					"add_modify_delete_resources", 
					dstFid);
		
		// work on a copy of the destination resource info
		try
		{
			// The conflict lookup and the copy work on this clone. If cloning is not supported,
			// the failure is printed and the caller's original object is used instead.
			dstRi = ( ResourceInfo ) dstRi.clone();
		}
		catch( CloneNotSupportedException cnse )
		{
			cnse.printStackTrace();
		}
		
		ObjectId conflictEid = _privServer.findConflictingResourceId( dstFid, dstRi );
		
		// A conflicting id whose file no longer exists counts as a plain addition, so the
		// notification below reports added rather than replaced.
		if( conflictEid != null && ProjectManager.resourceFileExists( conflictEid ) )
		{
			replaceDstResource = true;
		}

		// The last argument is true here and false in moveResource; it is what tells
		// copyOrMoveResource to copy rather than move.
		ResourceInfo ret = _privServer.copyOrMoveResource( srcEid, dstFid, dstRi, conflictEid, overWrite, true );
		
		// The notification uses the id and parent from the returned info, which is where the copy
		// actually landed.
		ObjectId eid		= ret.getResourceId();
		ObjectId fid		= ProjectManager.getParentId( eid );
		
		// notify watchers and services
		if( replaceDstResource )
		{
			_privServer.notifyServiceResourceReplaced( fid, eid, hashtable );
		}
		else
		{
			_privServer.notifyServiceResourceAdded( fid, eid, hashtable );
		}
		
		_privServer.determineFolderSize( _privServer.getResourceInfo( dstFid ) );

		checkUpdateForRootFolderCache(dstFid, "RS::copyResource: ");
		
		if(isChildOfRoot(dstFid))
		{
			long rootFolderSize = _privServer.getResourceInfo(dstFid).getResourceSize();
			
			if(rootFolderSize == 1)
			{
				try
				{
					ProjectManager.markRootFolderForRecache();
					String msg = 	logPrefix + "Marked the root folder for " +
									"recaching, because we added the first " +
									"resource to a child folder of the root, and " +
									"that child folder is now non-empty.";
					log(msg, requester);
				}
				catch( Exception e )
				{ e.printStackTrace(); }
			}
		}

		
		return ret;
	}
	
	/**
	 * Moves src.resource.id into dst.folder.id. The source's parent is taken from ProjectManager
	 * for the read and permission checks. Folders need folder-delete rights at the source and
	 * add_folder at the destination; other resources need the write permission on both folders. If
	 * a conflicting destination resource with a file exists, replacement and deletion
	 * notifications are sent; otherwise a single moved notification. Both folders are then resized
	 * and checked against the root TOC cache.
	 */
	private ResourceInfo moveResource(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "RS::moveResource: ";
		String requester = SharedInfo.getRequester();
		
		// will this overwrite something?
		boolean replaceDstResource = false;
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList								= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId									= (String)			nlkServiceRequest.get("user.id");
		String password									= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId								= (ObjectId)		hashtable.get("server.id");
		String dstAccountsListString					= (String)			hashtable.get("dst.account");
		String dstPasswordsListString					= (String)			hashtable.get("dst.password");
		String srcAccountsListString					= (String)			hashtable.get("src.account");
		String srcPasswordsListString					= (String)			hashtable.get("src.password");
		ObjectId srcFid									= (ObjectId)		hashtable.get("src.folder.id");
		ObjectId srcEid									= (ObjectId)		hashtable.get("src.resource.id");
		ObjectId dstFid									= (ObjectId)		hashtable.get("dst.folder.id");
		Boolean overWriteBool							= (Boolean)			hashtable.get("overwrite");
		
		boolean overWrite = overWriteBool.booleanValue();
		ObjectId oldFid = ProjectManager.getParentId( srcEid );
		
		Principal srcPrincipal =  
			NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, 
					password, accountsList), 
					"read", 
					oldFid);

		Principal dstPrincipal = null;
		Principal principal = null;
		if( _privServer.getResourceInfo( oldFid, srcEid ).getResourceMIMETypeRef().getMajorType().equals( "x-nlk-project" ) )
		{
			log(logPrefix + "Since " + ProjectManager.findPathnameNoXcp( srcEid ) + " is a folder, we are checking folder perms.", requester);
			
			checkDeleteFolderPermission(userId, password, accountsList, oldFid, srcEid);
			checkCreateFolderPermission(userId, password, accountsList, dstFid);
		}
		else
		{
			log(logPrefix + "Since " + ProjectManager.findPathnameNoXcp( srcEid ) + " is NOT a folder, we are checking resource perms.", requester);
			
			principal = 
				NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, 
						password, accountsList), 
						"add_modify_delete_resources", 
						oldFid);

			dstPrincipal =  
				NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, 
						password, accountsList), 
						"add_modify_delete_resources", 
						dstFid);
		}
		
		ResourceInfo src = null;
		try
		{
			// The move works on a clone of the source info. If cloning is not supported it falls
			// back to the stored object.
			src = ( ResourceInfo ) _privServer.getResourceInfo( null, srcEid ).clone();
		}
		catch( CloneNotSupportedException cnse )
		{
			cnse.printStackTrace();
			src = _privServer.getResourceInfo( null, srcEid );
		}
		
		ObjectId oldEid = _privServer.findConflictingResourceId( dstFid, src );
		
		if( oldEid != null && ProjectManager.resourceFileExists( oldEid ) )
		{	
			replaceDstResource = true;
		}
		
		// The source parent is captured again just before the move, with the variant that does not
		// throw, so that the notifications below still name the folder the resource left.
		ObjectId oldFid2 = ProjectManager.getParentIdNoXcp( srcEid );
		ResourceInfo ret = _privServer.copyOrMoveResource( srcEid, dstFid, src, oldEid, overWrite, false );
		
		if( replaceDstResource )
		{
			
			// When the move replaced an existing resource, the replaced notification names that
			// old destination id. The logical operation info in the table is then swapped for a
			// "move" record that references it, before the source's deletion is announced.
			_privServer.notifyServiceResourceReplaced( dstFid, oldEid, hashtable );
			
			// the moved resource took the place of an existing one, so report the source as deleted
			ResourceReference deletedRef = new ResourceReference(
					  _privServer.getServerId(),
					  dstFid,
					  oldEid );
			hashtable.put( "logical.operation.info",
						   new LogicalOperationInfo(
						   "move",
						   "local",
						   null,
						   deletedRef ) );
			
			_privServer.notifyServiceResourceDeleted( oldFid2, srcEid, hashtable );
		}
		else
		{
			_privServer.notifyServiceResourceMoved( oldFid2, dstFid, srcEid, hashtable );
		}
				
		_privServer.determineFolderSize( _privServer.getResourceInfo(  oldFid ) );
		_privServer.determineFolderSize( _privServer.getResourceInfo( dstFid ) );
		
		System.out.println( logPrefix + "srcFolderSize now " + _privServer.getResourceInfo(  oldFid ).getResourceSize() );
		System.out.println( logPrefix + "dstFolderSize now " + _privServer.getResourceInfo( dstFid ).getResourceSize() );

		checkUpdateForRootFolderCache(oldFid, "RS::moveResource: ");
		checkUpdateForRootFolderCache(dstFid, "RS::moveResource: ");

		// Once either folder is a direct child of the root, both sizes are tested. For example,
		// moving the only entry of child-of-root A into an empty child-of-root B leaves A at 0 and
		// B at 1: that makes one recache call and logs both messages.
		if(isChildOfRoot(oldFid) || isChildOfRoot(dstFid))
		{
			ResourceInfo oldFolderResInfo = _privServer.getResourceInfo(oldFid);
			ResourceInfo newFolderResInfo = _privServer.getResourceInfo(dstFid);
			
			long oldRootFolderSize = oldFolderResInfo.getResourceSize();
			long newRootFolderSize = newFolderResInfo.getResourceSize();
			
			if(oldRootFolderSize == 0 || newRootFolderSize == 1)
			{
				try
				{
					ProjectManager.markRootFolderForRecache();
					if(oldRootFolderSize == 0)
					{
						String msg = 	logPrefix + "Marked the root folder for recaching, " +
										"because we deleted the last resource from a child folder " +
										"of the root, and that child folder is now empty.";
						log(msg, requester);
						
					}
					if(newRootFolderSize == 1)
					{
						String msg = 	logPrefix + "Marked the root folder for recaching, " +
										"because we added the first resource to a child folder " +
										"of the root, and that child folder is now non-empty.";
						log(msg, requester);
					}
				}
				catch( Exception e )
				{ e.printStackTrace(); }
			}
		}

		
		return ret;
	}
	
	/**
	 * Returns the info of resource.id after a read check on its parent folder. A null parent marks
	 * the root, whose info is returned through getRootResourceInfo without that check.
	 */
	private ResourceInfo getResourceInfo(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String requester = SharedInfo.getRequester();
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		String accountsListString					= (String)			hashtable.get("account");
		String passwordsListString					= (String)			hashtable.get("password");
		ObjectId resourceId								= (ObjectId)		hashtable.get("resource.id");

		ObjectId fid = ProjectManager.getParentId( resourceId );
		
		// is this the root folder?
		if( fid == null )
		{
			return getRootResourceInfo( nlkServiceRequest, hashtable );
		}
		
		Principal principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
				"read", fid);
		
		log("ResourceService::getResourceInfo: checkPermission for folderId " + fid + " returned Principal " + principal, requester);
		
		return _privServer.getResourceInfo( fid, resourceId );
	}
	
	/**
	 * Starts writing a new resource into folder.id and returns the WriteToken that writePart and
	 * doneWritingResource expect. "save.principal.part" defaults to true when absent. True
	 * requires the write permission on the folder; false needs only the annotate permission. A
	 * failed check propagates before WriteManager is called.
	 */
	public WriteToken beginWritingResource(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "ResourceService::begingWritingResource: ";
		
		String requester = SharedInfo.getRequester();
		
		log(logPrefix, requester);
		
		boolean savePrincipalPart = true;
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId									= (ObjectId)		hashtable.get("server.id");
		ObjectId folderId									= (ObjectId)		hashtable.get("folder.id");
		ResourceInfo resourceInfo							= (ResourceInfo)	hashtable.get("resource.info");
		Boolean savePrincipalPartBool						= (Boolean)			hashtable.get("save.principal.part");
		String accountsListString							= (String)			hashtable.get("account");
		String passwordsListString							= (String)			hashtable.get("password");
		
		if(savePrincipalPartBool != null)
		{
			savePrincipalPart = savePrincipalPartBool.booleanValue();
		}
		
		log(logPrefix + "savePrincipalPart == " + savePrincipalPart, requester);
		
		if(savePrincipalPart)
		{
			NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
					"add_modify_delete_resources", folderId);
			log(logPrefix + "They have WRITE perms, so we will proceed to save.", requester);

		}
		else
		{
			NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
					"annotate", folderId);

			log(logPrefix + "They have ANNOTATE perms, so we will proceed to save.", requester);
		}

		return WriteManager.beginWritingResource(folderId, resourceInfo);
	}
	
	/**
	 * Starts replacing an existing resource and returns a WriteToken for writePart and
	 * doneReplacingResource. The permission is checked on folder.id from the table, using the same
	 * true/false rule as beginWritingResource. WriteManager itself receives only the resource info
	 * and "preserved.id".
	 */
	public WriteToken beginReplacingResource(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "ResourceService::begingReplacingResource: ";
		String requester = SharedInfo.getRequester();
		
		boolean savePrincipalPart = true;
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId									= (ObjectId)		hashtable.get("server.id");
		ObjectId folderId									= (ObjectId)		hashtable.get("folder.id");
		Boolean savePrincipalPartBool						= (Boolean)			hashtable.get("save.principal.part");
		ResourceInfo resourceInfo							= (ResourceInfo)	hashtable.get("resource.info");
		ObjectId preservedId								= (ObjectId)		hashtable.get("preserved.id");
		String accountsListString							= (String)			hashtable.get("account");
		String passwordsListString							= (String)			hashtable.get("password");
		
		if(savePrincipalPartBool != null)
		{
			savePrincipalPart = savePrincipalPartBool.booleanValue();
		}
		
		log(logPrefix + "savePrincipalPart == " + savePrincipalPart, requester);

		if(savePrincipalPart)
		{
			NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
					"add_modify_delete_resources", folderId);
			log(logPrefix + "They have WRITE perms, so we will proceed to save.", requester);

		}
		else
		{
			NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
					"annotate", folderId);

			log(logPrefix + "They have ANNOTATE perms, so we will proceed to save.", requester);
		}

		return WriteManager.beginReplacingResource(resourceInfo, preservedId);
	}
	
	private void releaseResourceLock(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "ResourceService::releaseResourceLock: ";
		String requester = SharedInfo.getRequester();
		
		LockToken lockToken = (LockToken)hashtable.get("lock.token");
		log(logPrefix + "lockToken == " + lockToken, requester);
		// The token object from the client is handed to PrivServer as is; this method reads no
		// credentials.
		_privServer.unlockResource(lockToken);
	}
	
	private void transferResourceLock(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "ResourceService::transferResourceLock: ";
		
		LockToken lockToken = (LockToken)hashtable.get("lock.token");
		ObjectId newClientId = (ObjectId)hashtable.get("new.client.id");
		
		// Moves an existing lock to "new.client.id"; the lock is identified only by the token from
		// the table.
		_privServer.transferResourceLock(lockToken, newClientId);
	}
	
	private Vector pollForMessages(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		String logPrefix = "ResourceService::pollForMessages: ";
		
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		// The poll is recorded on the same lock manager that createLock asks whether an existing
		// lock holder has timed out. The messages queued for this client are then returned.
		_resourceLockManager.updatePollTime(clientId);
		
		return _privServer.getMessages(clientId);
	}
	
	private ResioXcp convertToResio(Throwable t)
	{
		return ResioXcp.convertToResio(t);
	}
	
		
	/**
	 * Gets the lock on a resource. If another client holds the lock and has not timed out,
	 * a ResourceAlreadyLockedXcp is thrown; if it has timed out, the lock is transferred
	 * to the new client; if there is no lock, one is created.
	 * @param serverId - The ObjectId of the server on which the resource lives.
	 * @param resourceId - The {@link ObjectId} of the resource to lock.
	 * @param lockInfo - The lock info from which the lock is created.
	 * @return {@link LockToken} - The lock token.
	 * @throws ResourceAlreadyLockedXcp - If the resource is locked.
	 */
	private LockToken createLock(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo) throws ResourceAlreadyLockedXcp
	{
		String logPrefix = "ResourceService::createLock: ";
		String requester = SharedInfo.getRequester();
		log(logPrefix, requester);
		
		ObjectId newClientId = lockInfo.getClientId();
		// Locks are looked up per server and resource pair, so the same resource id on another
		// server id is a separate lock.
		LockToken ret = _resourceLockManager.getLock(serverId, resourceId);
		if(ret != null)
		{
			log(logPrefix + "An EditLock already exists on resourceId " + resourceId, requester);
			
			ObjectId oldClientId = ret.getLockInfo().getClientId();
		
			boolean timedOut = _resourceLockManager.timedOut(oldClientId);
			
			// If the old client has expired.
			if(timedOut)
			{
					log(logPrefix + "But the old client " + oldClientId + " has expired.", requester);
					
					log(logPrefix + "Transferring the EditLock from old clientId " + oldClientId + " to newClientId " + newClientId, requester);
					// After a transfer, the token that already exists is returned to the new
					// client rather than a fresh one being created.
					_resourceLockManager.transferLock(ret, newClientId);
			}
			//if the old client has not expired.
			else
			{
				log(logPrefix + "And the old client " + oldClientId + " has not expired (so he retains the EditLock).", requester);
				log(logPrefix + "Throwing a ResourceAlreadyLockedXcp back to newClientId " + newClientId, requester);
				
				throw new ResourceAlreadyLockedXcp( resourceId.toString(),
					ret.getLockInfo() );
			}
		}
		else
		{
			log(logPrefix + "No EditLock exists for resourceId " + resourceId + " so we'll create one.", requester);
			
			try
			{
				// createLock reports a DuplicateElementXcp when a lock for this pair appeared
				// after getLock returned null. The lock found at that moment is then reported to
				// the client as the holder.
				ret = _resourceLockManager.createLock(serverId, resourceId, lockInfo);
			}
			catch(DuplicateElementXcp dxcp)
			{
				log(logPrefix + "UNEXPECTED ERROR: We thought we could create the EditLock for resourceId " + resourceId, requester);
				
				// report the currently existing lock to the client
				LockToken duplicateLock = _resourceLockManager.getLock(serverId, resourceId);
				throw new ResourceAlreadyLockedXcp( resourceId.toString(),
					duplicateLock.getLockInfo() );
			}
		}
		
		log(logPrefix + "Setting the access time for newClientId '" + newClientId + "'", requester);
		
		return ret;
	}
	
	/**
	 * Calls {@link #createLock} to get the lock, and then marks it as restricted.
	 * @param serverId
	 * @param resourceId
	 * @param lockInfo
	 * @return
	 * @throws ResourceAlreadyLockedXcp
	 */
	private LockToken createRestrictedLock(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo) throws ResourceAlreadyLockedXcp
	{
		String requester = SharedInfo.getRequester();
		LockToken ret = createLock(serverId, resourceId, lockInfo);
		// The restriction is applied to whatever token createLock returns, including one just
		// transferred from a timed-out holder.
		ret.setRestricted();
		return ret;
	}
	
	/**
	 * Adds a {@link ResourceInfo} object to a folder.
	 * @param folderId - The id of the folder in which we will persist the resource.
	 * @param resInfo - The resource info object to persist.
	 * @throw NullPointerException - If either parameter is null.
	 */
	private void addResourceInfo(ObjectId folderId, ResourceInfo resInfo) throws ResioXcp
	{
		if(folderId == null)
		{
			throw new NullPointerException("folderId");
		}
		if(resInfo == null)
		{
			throw new NullPointerException("resourceInfo");
		}
		// The index entry for the id is deleted before it is added, so registering an id that is
		// already known leaves exactly one entry, with the new name and folder.
		ProjectManager.addResourceInfoToFolder(folderId, resInfo);

		// add the index entry...
		ProjectManager.deleteResourceEntry( resInfo.getResourceId() );
		ProjectManager.addResourceEntry( resInfo.getResourceId(), resInfo.getResourceName(), folderId );
	}

	
	public void restartService()
	{
		return;
	}
	
	/**
	 * Always answers false, so this service never agrees to be stopped.
	 */
	public boolean okToStopService()
	{
		return false;
	}
	
	private ResourceInfo getRootResourceInfo(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId rootid = getRootFolderId( nlkServiceRequest, hashtable );

		// The root info comes straight from PrivServer; no permission is checked on this path.
		return _privServer.getRootResourceInfo();
	}
	
	private Hashtable requestPasswordsViaEmail( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		String logPrefix = "ResourceService::requestPasswordsViaEmail (1): ";
		String requester = SharedInfo.getRequester();
		
		debugPrintln(logPrefix, requester);
		
		ObjectId folderId							= (ObjectId) hashtable.get( "folder.id" );
		String acctMgrInfoStr						= (String)	hashtable.get( "account.manager.info.string" );
		
		debugPrintln(logPrefix + "acctMgrInfoStr sent by client is " + acctMgrInfoStr, requester);
		// The client sends its account manager details as one string, which is parsed here before
		// PasswordRequestor uses it together with folder.id.
		AccountManagerInfo acctMgrInfo = new AccountManagerInfo( acctMgrInfoStr );
		
		return PasswordRequestor.requestPasswordsViaEmail( folderId, acctMgrInfo );
	}
	
	private ObjectId getRootFolderId(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		String accountsListString					= (String)			hashtable.get("account");
		String passwordsListString					= (String)			hashtable.get("password");
		
		return _privServer.getRootFolderId();
	}
	
	private Vector getResourceInfoPathToResource(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		String accountsListString					= (String)			hashtable.get("account");
		String passwordsListString					= (String)			hashtable.get("password");
		ObjectId resourceId							= (ObjectId)		hashtable.get("resource.id");
		
		// The resource is looked up by id alone; null is passed where a folder id could go.
		return _privServer.getResourceInfoPathToResource( null, resourceId );
	}
	
	private void writeResourceBytes(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		
		ObjectId writeTokenId							= (ObjectId)		hashtable.get("token.id");
		byte[] bytes						= (byte[])	hashtable.get("bytes");
		// "offset" and "len" must both be present; unboxing a missing entry throws a
		// NullPointerException, which handleHashtable returns.
		int offset							= ((Integer)		hashtable.get("offset")).intValue();
		int len								= ((Integer)		hashtable.get("len")).intValue();
		
		_privServer.writeResourceBytes( writeTokenId, bytes, offset, len );
		return;
	}
	
	private byte[] readResourceBytes(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		ObjectId readTokenId				= (ObjectId)		hashtable.get("token.id");
		
		byte[] ret = null;
		
		ResourceToken resToken = _privServer.getResourceToken( readTokenId );
		
		// reading the main part counts as reading the resource
		if( resToken != null &&
			( resToken.getPartName() == null ||
			  resToken.getPartName().equals( "cmap" ) ||
			  resToken.getPartName().length() == 0 ) )
		{
			_privServer.notifyServiceResourceRead( resToken.getFolderId(), resToken.getResourceId(), hashtable );
		}
		
		Integer lenInt						= ((Integer)		hashtable.get("len"));
		// With a "len" entry the bounded read is used; without one, the overload that takes only
		// the token id is called.
		if( lenInt != null )
		{
			int len = ((Integer)		hashtable.get("len")).intValue();
			ret	= _privServer.readResourceBytes( readTokenId, len );
		}
		else
		{
			ret	= _privServer.readResourceBytes( readTokenId );
		}
		
		return ret;
	}
	
	private void releaseResourceToken(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");

		ObjectId readTokenId				= (ObjectId)		hashtable.get("token.id");
		
		_privServer.releaseResourceToken( readTokenId );
	}
	
	private long getResourceLength(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		
		ObjectId readTokenId				= (ObjectId)		hashtable.get("token.id");
		
		// The length is that of the resource behind an already issued read token, looked up by
		// "token.id".
		return _privServer.getResourceLength( readTokenId );
	}
	
	public void writePart( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password				= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		
		// Belongs between beginWritingResource or beginReplacingResource and the matching done
		// call. Each call sends one named part with its MIME type string and data object under the
		// same "write.token".
		WriteManager.writePart(
				(WriteToken)hashtable.get("write.token"), 
				(String)hashtable.get("part.name"), 
				(String)hashtable.get("mime.typeStr"), 
				hashtable.get("data"));
	}
	
	public Hashtable getResourceParts( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		ObjectId resourceId							= (ObjectId)		hashtable.get("resource.id");
		
		// Looks up the parts of resource.id through PrivServer; no permission is checked here.
		return _privServer.getResourceParts(resourceId);
	}
	
	/**
	 * Computes effective permissions for folder.id from the ACL info sent by the client. A client
	 * below version 5 is refused on an LDAP-only server before anything else. The caller must be
	 * an administrator of the folder. The permission keys of the ACL info inside the result are
	 * cleansed for the client's version before it is returned.
	 */
	public EffectivePermissions getEffectivePermissions(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		ObjectId folderId							= (ObjectId)		hashtable.get("folder.id");
		int clientVersion = getClientVersion( hashtable );
		
			// MixedMode in effect
		if( clientVersion < LDAP_VERSION_1 &&
			Authentication.onlyModeSupported( Authentication.AUTHENTICATION_LDAP ) )
		{
			throw new ResioXcp( 58, "3" );
		}
		
		ProjectAclInfo projectAclInfo = (ProjectAclInfo)hashtable.get("project.acl.info");
		
		Principal principal = NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(userId, password, accountsList), folderId);
		
		EffectivePermissions rv = _privServer.getEffectivePermissions( folderId, projectAclInfo );
		
		rv._projectAclInfo.cleansePermissionsKeys( clientVersion );

		return rv;
	}
	
	public EffectivePermissions getEffectivePermissionsForNewFolder(ServiceRequest nlkServiceRequest, Hashtable hashtable) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		ObjectId folderId							= (ObjectId)		hashtable.get("folder.id");
		ProjectAclInfo projectAclInfo				= (ProjectAclInfo)	hashtable.get("project.acl.info");
		
		// Only the add_folder permission on the future parent is required, the same right
		// createFolder checks.
		NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, password, accountsList), 
				"add_folder", folderId);
		
		return _privServer.getEffectivePermissionsForNewFolder( folderId, projectAclInfo );
	}
	
	/**
	 * Resolves the principal for "user.friendly.name" by trying each account and password pair in
	 * turn, starting with the request's own user id and password. A code 55 failure moves on to
	 * the next pair, and on the last pair that failure is rethrown. Any other code is thrown at
	 * once. Example: with pairs (u1,p1) and (u2,p2), a 55 on the first and success on the second
	 * returns the second's principal. An empty list ends in a fresh code 55 AccessDeniedXcp.
	 */
	public Principal getPrincipal( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		String userFriendlyName						= (String)			hashtable.get("user.friendly.name");
		
		Enumeration elements = addToAccountsPasswordsList(userId, password, accountsList).elements();
		Vector accountPasswordPair = null;
		String accountStr = null;
		String passwordStr = null;

		while(elements.hasMoreElements())
		{
			accountPasswordPair = (Vector)elements.nextElement();
			accountStr = (String)accountPasswordPair.elementAt(0);
			passwordStr = (String)accountPasswordPair.elementAt(1);
			
			try
			{
				return Authentication.getPrincipal( userFriendlyName, accountStr, passwordStr );
			}
			catch(ResioXcp rxcp)
			{
				if(rxcp.getCode() == 55)
				{
					if(elements.hasMoreElements())
					{
						continue;
					}
					else
					{
						throw rxcp;
					}
				}
				else
				{
					throw rxcp;
				}
			}
			
		}
		
		throw new ResioXcp(55, new AccessDeniedXcp());
	}
	
	/**
	 * Authenticates with the "account" and "password" entries of the table rather than the
	 * request's user id, trying them first and then the accounts list. Pairs equal to guest/guest
	 * are skipped. A code 55 failure moves on to the next pair, while any other code is thrown at
	 * once. Unlike getPrincipal, when every pair fails or is skipped the caller gets code 57
	 * "invalid credentials" rather than the last code 55.
	 */
	public Principal authenticateUser( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		
		String userId								= (String)			hashtable.get("account");
		String password								= (String)			hashtable.get("password");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		
		Enumeration elements = addToAccountsPasswordsList(userId, password, accountsList).elements();
		Vector accountPasswordPair = null;
		String accountStr = null;
		String passwordStr = null;
		
		while(elements.hasMoreElements())
		{
			accountPasswordPair = (Vector)elements.nextElement();
			accountStr = (String)accountPasswordPair.elementAt(0);
			passwordStr = (String)accountPasswordPair.elementAt(1);
			
			// the guest account never authenticates here
			if( accountStr.equals( "guest" ) && passwordStr.equals( "guest" ) )
			{
				continue;
			}
			
			try
			{
				return Authentication.authenticateUser( accountStr, passwordStr );
			}
			catch(ResioXcp rxcp)
			{
				if(rxcp.getCode() == 55)
				{
					continue;
				}
				else
				{
					throw rxcp;
				}
			}
			
		}
		
		throw new ResioXcp( 57, "invalid credentials" );
	}
	
	/**
	 * Searches principals with "search.filter", using the same pair-by-pair failover as
	 * getPrincipal. The first pair that succeeds has its enumeration copied into a Vector, since
	 * handleHashtable must return a Serializable. A final code 55, or an empty list, reaches the
	 * caller as code 55.
	 */
	public Vector getPrincipals( ServiceRequest nlkServiceRequest, Hashtable hashtable ) throws ResioXcp
	{
		ObjectId clientId			= (ObjectId)		nlkServiceRequest.get("client.id");
		
		Vector accountsList							= (Vector)			nlkServiceRequest.get("accounts.list");
		String userId								= (String)			nlkServiceRequest.get("user.id");
		String password								= (String)			nlkServiceRequest.get("password");
		
		SearchFilter searchFilter					= (SearchFilter)	hashtable.get("search.filter");
		
		ObjectId serverId							= (ObjectId)		hashtable.get("server.id");
		
		Enumeration elements = addToAccountsPasswordsList(userId, password, accountsList).elements();
		Vector accountPasswordPair = null;
		String accountStr = null;
		String passwordStr = null;
		Enumeration principals = null;
		Vector principalVector = null;
		
		while(elements.hasMoreElements())
		{
			accountPasswordPair = (Vector)elements.nextElement();
			accountStr = (String)accountPasswordPair.elementAt(0);
			passwordStr = (String)accountPasswordPair.elementAt(1);
			
			try
			{
				principals = Authentication.getPrincipals( searchFilter, accountStr, passwordStr );
				
				principalVector = new Vector();
				while(principals.hasMoreElements())
				{
					principalVector.addElement(principals.nextElement());
				}
				
				return principalVector;
			}
			catch(ResioXcp rxcp)
			{
				if(rxcp.getCode() == 55)
				{
					if( elements.hasMoreElements() )
					{
						continue;
					}
					else
					{
						throw rxcp;
					}
				}
				else
				{
					throw rxcp;
				}
			}
			
		}
		
		throw new ResioXcp(55, new AccessDeniedXcp());
	}
	
	public SearchFilterInfo getSearchFilterInfo()
	{
		return Authentication.getSearchFilterInfo();
	}
	
	private boolean _clientIdKeyExists = 
		PrivServer.getAppSettings() != null
			&& PrivServer.getAppSettings().get("client.id") != null;
	
	/**
	 * Logs only while _debug is true.
	 */
	private void debugPrintln(String msg, String requester)
	{
		if( _debug )
		{
			log(msg, requester);
		}
	}
	
	public String getServiceType()
	{
		return "cmapV3";
	}
	
	/**
	 * Looks up the token in WriteManager's write infos directly. An unknown token answers false;
	 * otherwise the answer is whether the target resource's file exists.
	 */
	public static boolean resourceFileExists( WriteToken writeToken )
	{
		WriteInfo wi = ( WriteInfo ) WriteManager._writeInfos.get( writeToken );
		if( wi == null )
		{
			return false;
		}
		
		return ProjectManager.resourceFileExists( wi.getResourceId() );
	}
	
	
	/**
	 * Returns the operation type stored in the given table, or
	 * {@link #OPERATION_TYPE_UNKNOWN} if there is none.
	 */
	public String getOperationType( Hashtable vars )
	{
		String ret = ( String ) vars.get( OPERATION_TYPE_KEY );
		
		if( ret == null )
		{
			ret = OPERATION_TYPE_UNKNOWN;
		}
		
		return ret;
	}
	
	/**
	 * Reads the version that handleHashtable stored, and answers 0 when it is absent. A table that
	 * never passed through handleHashtable is therefore treated as an old client, since 0 is below
	 * LDAP_VERSION_1.
	 */
	public int getClientVersion( Hashtable hashtable )
	{
		Integer clientVersionInteger = ( Integer ) hashtable.get( "developer.client.version" );
		
		int ret = 0;
		if( clientVersionInteger != null )
		{
			ret = clientVersionInteger.intValue();
		}
		
		return ret;
	}
	
	/**
	 * Builds the credential list handed to the ACL and authentication calls. The pair (account,
	 * password) is put first and the existing pairs follow in their original order. For example,
	 * "a","p" with [[b,q]] gives [[a,p],[b,q]]. If [a,p] is already anywhere in the list, since
	 * Vector equality compares elements, the list is returned unchanged. A null list becomes
	 * [[a,p]]. A null account or password returns the list as given, which may be null. The
	 * caller's Vector is never modified.
	 */
	private Vector addToAccountsPasswordsList(String account, String password, Vector accountsList)
	{
		// if there is either no account or no password for it, then we return the original and don't change it
		if(account == null || password == null)
		{
			return accountsList;
		}
		
		if(accountsList == null)
		{
			accountsList = new Vector();
		}
		
		// create the new account password pair
		Vector newAccountPair = new Vector();
		newAccountPair.addElement(account);
		newAccountPair.addElement(password);
		
		// if this account password pair is already in the list, we don't want to add another.
		if(accountsList.contains(newAccountPair))
		{
			return accountsList;
		}
		
		Vector ret = new Vector(accountsList.size() + 1);
		
		// the new pair goes first, followed by the existing list in its original order
		ret.addElement(newAccountPair);
		
		ret.addAll(accountsList);
		
		return ret;
	}
	
	/**
	 * Requires the add_folder permission on the folder that will hold the new folder.
	 */
	private Principal checkCreateFolderPermission(String userId, String password, Vector accountsList, ObjectId folderId) throws ResioXcp
	{
		return NewCmapACLManager.checkPermission(
					addToAccountsPasswordsList(userId, password, accountsList), 
					"add_folder", 
					folderId);
	}
	
	/**
	 * Passes if the caller has modify_delete_folder on the parent. Any Throwable from that check
	 * is discarded and the caller is then checked as an administrator of the folder itself. Only
	 * that second check can refuse, and its exception propagates. The principal from whichever
	 * check passed is returned.
	 */
	private Principal checkDeleteFolderPermission(String userId, String password, Vector accountsList, ObjectId parentId, ObjectId folderId) throws ResioXcp
	{
		Principal principal = null;
		try
		{
			principal = 
				NewCmapACLManager.checkPermission(addToAccountsPasswordsList(userId, 
						password, accountsList), 
						"modify_delete_folder", 
						parentId);
		}
		catch( Throwable t )
		{	}

		if(principal == null)
		{
			// fall back to an admin check on the folder itself
			principal = 
				NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(userId, 
						password, accountsList), 
						folderId);
		}
		return principal;
	}
	
	/**
	 * Flags the cached root TOC only when the folder is exactly the root. Any exception, including
	 * a NullPointerException for a null folder id, is printed rather than thrown, so a cache
	 * problem never fails the operation that called this.
	 */
	private void checkUpdateForRootFolderCache(ObjectId folderId, String msgHeader)
	{
		try
		{
			if( folderId.equals( _privServer.getRootFolderId() ))
			{
				ProjectManager.markRootFolderForRecache();
				String msg = 	msgHeader + "Marked the root folder for " +
								"recaching, because this change affects " +
								"the root folder.";
				log(msg, SharedInfo.getRequester());
			}
		}
		catch( Exception e )
		{ e.printStackTrace(); }
	}
	
	/**
	 * Writes one line to standard output shaped as "[dd/MMM/yyyy:HH:mm:ss] requester message to
	 * service: S, command: F". Each part after the message is left out when its value is null, as
	 * is the requester. Any failure while building or printing the line is printed and not thrown.
	 */
	private void log(String msg, String service, String function, String requester)
	{
		try
		{
			StringBuffer ret = new StringBuffer();
		
			// print a date so we know when it happened
			ret.append( "[" );
			synchronized( _dateFormatter )
			{
				ret.append( _dateFormatter.format( new Date() ) );
			}
			ret.append( "] " );
		
			// print out the account of the requesting user, if available
			if(requester != null)
			{
				ret.append( requester ).append( " " );
			}
		
			// append the passed-in message
			ret.append( msg );
			
			if( service != null )
			{
				ret.append( " to service: " ).append( service );
			}
			
			if( function != null )
			{
				ret.append( ", command: " ).append( function );
			}
		
			// print it to standard out
			System.out.println( ret );
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	private void log(String msg, String requester)
	{
		// Every log call in this class comes through here, so the service and command parts are
		// always left out of the line.
		log(msg, null, null, requester);
	}
}
