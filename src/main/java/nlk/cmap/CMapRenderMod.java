/*
 * Applies concept-map editing requests to a CMapComponent and answers each one with a result
 * event. addEvtHandlers binds every request type to a hndl method at priority 5. Most handlers
 * first check the component's edit mode and refuse with an InvalidEditModeXcp reply or silently;
 * otherwise they change the map and put events that reverse the change into the reply's
 * _undoEvents. Module fields carry state between calls: the connection-drag fields are set by
 * start, read by update and cleared by stop, and the text saved when editing starts feeds the undo
 * when it stops. selectionChanged, wired up by hndlRegisterListeners, turns the component's own
 * selection changes into posted events.
 */
package nlk.cmap;

import core.base.Core;
import core.base.Module;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import nlk.autolayout.RestoreInfoCMapLayout;
import nlk.autolayout.RestoreInfoEdge;
import nlk.autolayout.RestoreInfoNode;
import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.StyleSheet;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapAddConnectionCtrlPtEvt;
import nlk.event.cmap.CMapAddEntityCtrlPtEvt;
import nlk.event.cmap.CMapAddEntityEvt;
import nlk.event.cmap.CMapAddLinkingPhraseEvt;
import nlk.event.cmap.CMapAddNodeToBigNodeEvt;
import nlk.event.cmap.CMapAddResourcesEvt;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapAddVectorOfNodesToBigNodeEvt;
import nlk.event.cmap.CMapBidirectionalValueChangedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapCenteredViewPortEvt;
import nlk.event.cmap.CMapConceptAddedEvt;
import nlk.event.cmap.CMapConceptDeletedEvt;
import nlk.event.cmap.CMapConceptDeselectedEvt;
import nlk.event.cmap.CMapConceptSelectedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapConnectionAddedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtAddedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapConnectionCtrlPtRemovedEvt;
import nlk.event.cmap.CMapConnectionDeselectedEvt;
import nlk.event.cmap.CMapConnectionDirectionModifiedEvt;
import nlk.event.cmap.CMapConnectionSelectedEvt;
import nlk.event.cmap.CMapCopyEntityEvt;
import nlk.event.cmap.CMapCopySelectedEvt;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapDeleteEntityEvt;
import nlk.event.cmap.CMapDeleteSelectedEntitiesEvt;
import nlk.event.cmap.CMapDeleteVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapDeselectEntityEvt;
import nlk.event.cmap.CMapDeselectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDragSelectEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtLocationModifiedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
import nlk.event.cmap.CMapEntityHiddenEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntitySelectedEvt;
import nlk.event.cmap.CMapEntitySelectionEvt;
import nlk.event.cmap.CMapEntityShownEvt;
import nlk.event.cmap.CMapEntitySmartlyHiddenEvt;
import nlk.event.cmap.CMapEntitySmartlyShownEvt;
import nlk.event.cmap.CMapEntityStylesAddedEvt;
import nlk.event.cmap.CMapEntityStylesRemovedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapEntityTransparencyModifiedEvt;
import nlk.event.cmap.CMapEntityTransparencySmartlySetEvt;
import nlk.event.cmap.CMapEntityVisibilityModifiedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapExpandShrinkBigNode;
import nlk.event.cmap.CMapHideEntityEvt;
import nlk.event.cmap.CMapHideResourceLinksEvt;
import nlk.event.cmap.CMapHideVectorOfEntitiesEvt;
import nlk.event.cmap.CMapLassoSelectEvt;
import nlk.event.cmap.CMapLinkingPhraseAddedEvt;
import nlk.event.cmap.CMapLinkingPhraseDeletedEvt;
import nlk.event.cmap.CMapLinkingPhraseDeselectedEvt;
import nlk.event.cmap.CMapLinkingPhraseSelectedEvt;
import nlk.event.cmap.CMapLinkingPhraseTextModifiedEvt;
import nlk.event.cmap.CMapMapEditModeSetEvt;
import nlk.event.cmap.CMapMergeNodesEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapModifyConceptTextEvt;
import nlk.event.cmap.CMapModifyConnectionCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyConnectionDirectionEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyEntityLocationEvt;
import nlk.event.cmap.CMapModifyEntityRelativeLocationEvt;
import nlk.event.cmap.CMapModifyEntityTextEvt;
import nlk.event.cmap.CMapModifyEntityTransparencyEvt;
import nlk.event.cmap.CMapModifyEntityVisibilityEvt;
import nlk.event.cmap.CMapModifyLayoutEvt;
import nlk.event.cmap.CMapModifyLinkingPhraseTextEvt;
import nlk.event.cmap.CMapModifySelectedRelativeLocationEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.cmap.CMapNewConnectionStartedEvt;
import nlk.event.cmap.CMapNodesMergedEvt;
import nlk.event.cmap.CMapOrphanResourceGroupEvt;
import nlk.event.cmap.CMapPasteFromClipboardEvt;
import nlk.event.cmap.CMapRegisterListenersEvt;
import nlk.event.cmap.CMapRemoveConnectionCtrlPtEvt;
import nlk.event.cmap.CMapRemoveEntityCtrlPtEvt;
import nlk.event.cmap.CMapRemoveNodeFromBigNodeEvt;
import nlk.event.cmap.CMapRemoveStylesEvt;
import nlk.event.cmap.CMapRemoveVectorOfNodesFromBigNodeEvt;
import nlk.event.cmap.CMapRepaintAllEntitiesEvt;
import nlk.event.cmap.CMapRepaintEntityEvt;
import nlk.event.cmap.CMapReplaceEntityEvt;
import nlk.event.cmap.CMapResourceGroupAddedEvt;
import nlk.event.cmap.CMapResourceLinkAddedEvt;
import nlk.event.cmap.CMapReverseConnectionDirectionEvt;
import nlk.event.cmap.CMapReverseVectorOfConnectionsEvt;
import nlk.event.cmap.CMapReversedConnectionDirectionEvt;
import nlk.event.cmap.CMapReversedVectorOfConnectionsEvt;
import nlk.event.cmap.CMapSelectAllConceptsEvt;
import nlk.event.cmap.CMapSelectAllConnectionsEvt;
import nlk.event.cmap.CMapSelectAllEntitiesEvt;
import nlk.event.cmap.CMapSelectAllLinkingPhrasesEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSetBidirectionalValueEvt;
import nlk.event.cmap.CMapSetMapEditModeEvt;
import nlk.event.cmap.CMapSetRolloverFocusEvt;
import nlk.event.cmap.CMapSetVectorOfEntitiesTransparencyEvt;
import nlk.event.cmap.CMapShowEntityEvt;
import nlk.event.cmap.CMapShowResourceLinksEvt;
import nlk.event.cmap.CMapShowVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSmartlyHideEntityEvt;
import nlk.event.cmap.CMapSmartlyHideVectorOfEntitiesEvt;
import nlk.event.cmap.CMapSmartlySetEntityTransparencyEvt;
import nlk.event.cmap.CMapSmartlySetVectorOfEntitiesTransparencyEvt;
import nlk.event.cmap.CMapSmartlyShowEntityEvt;
import nlk.event.cmap.CMapSmartlyShowVectorOfEntitiesEvt;
import nlk.event.cmap.CMapStartDragSelectEvt;
import nlk.event.cmap.CMapStartLassoSelectEvt;
import nlk.event.cmap.CMapStartNewConnectionEvt;
import nlk.event.cmap.CMapStartTextEditNodeEvt;
import nlk.event.cmap.CMapStopDragSelectEvt;
import nlk.event.cmap.CMapStopLassoSelectEvt;
import nlk.event.cmap.CMapStopNewConnectionEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.event.cmap.CMapUpdateDragSelectEvt;
import nlk.event.cmap.CMapUpdateLassoSelectEvt;
import nlk.event.cmap.CMapUpdateNewConnectionEvt;
import nlk.event.cmap.CMapVectorOfEntitiesAddedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeselectedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesHiddenEvt;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSelectedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesShownEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSmartlyHiddenEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSmartlyShownEvt;
import nlk.event.cmap.CMapVectorOfEntitiesTransparencySetEvt;
import nlk.event.cmap.CMapVectorOfEntitiesTransparencySmartlySetEvt;
import nlk.event.cmap.CMapVectorOfNodesAddedToBigNodeEvt;
import nlk.event.cmap.CMapVectorOfNodesRemovedFromBigNodeEvt;
import nlk.event.cmap.GCMapModifiedLayoutEvt;
import nlk.exception.InvalidEditModeXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.CMapComponent;
import nlk.util.CMapListener;
import nlk.util.CMapSettings;
import nlk.util.CMapUpdateListener;
import nlk.util.ComponentToImageFile;
import nlk.util.IconMapper;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.nodeTextHandlers.TextEditHandler;
import nlk.util.resourceChoosers.FileSystemEntry;

/**
 * A <code>CMapRenderMod</code> object renders the <code>CMapComponent</code>s
 * and handles the CMap events that modify them.
 *
 * Edit modes used by the handlers: 0 allows every request, 2 blocks copying,
 * 3 allows only the modules in the component's edit mode module list and
 * 4 lets the component's event authenticator decide.
 */
public class CMapRenderMod implements Module, CMapUpdateListener {
    /** A reference to the <code>Core</code> object used on initialization. */
    protected Core _core;

    /**
     * The <code>Core</code> will call this method during the initialization
     * phase.
     *
     * @param core
     *            The <code>Core</code> for this app.
     */
    public void initialize(Core core) throws Exception {
        // Kept for the module's whole life: hndlRegisterListeners hands it to each CMapListener,
        // and hndlPasteFromClipboard, hndlExpandShrinkBigNode and selectionChanged post events
        // through it, so this must run before any handler is called.
        _core = core;
    }

    /**
     * In edit mode 3 the handlers compare the name of an event's originating module with the map's
     * module list, so this exact string is what such a list must hold to admit events that
     * originate from this module.
     */
    public String getName() {return "CMap Rendering Module";}

    public String getVersion() {
        // The keyword-expanded form is cut down to the number alone: substring(11, length - 2)
        // drops the 11 characters of "$Revision: " and the trailing " $", so "$Revision: 1.120 $"
        // (18 characters) yields characters 11 to 15, "1.120".
        String rtrn = "$Revision: 1.120 $";
        return rtrn.substring(11, rtrn.length() - 2);
    }

    public String getDescription() {
        return "This Module is responsible for Rendering Concept Maps "
                + "and handling the Core Events that are used to dynamically "
                + "modify them.";
    }

    public void registerDSTypes() throws Exception {
    }

    public void registerPopupTypes() throws Exception {
    }

    public void addMenus() throws Exception {
    }

    /**
     * Permission rules differ by handler: hndlCopyEntity refuses in mode 2 and consults the
     * authenticator in mode 4; the select, deselect, stop-text-edit, center, repaint, rollover,
     * resource-link, lasso, drag, expand/shrink, visibility and transparency handlers only consult
     * the authenticator in mode 4; register-listeners and the update and stop new-connection
     * handlers never check; every other handler refuses any nonzero mode except for an admitted
     * module in mode 3 or an allowed event in mode 4.
     */
    public void addEvtHandlers() throws Exception {
        // One priority is used for every registration. The strings name the handler methods
        // exactly, including the spelling of hndlModifyEnitityLocation, so a handler and its
        // string must be renamed together. Each base event type is registered once, and the
        // handler tells its variants apart with instanceof.
        int prio = 5;

        // This must be handled for a component before its CMapListener exists or selectionChanged
        // can be called for it, because this handler is what attaches both.
        _core.registerForModuleEvt(this, new CMapRegisterListenersEvt(),
                this, "hndlRegisterListeners", prio);
        _core.registerForModuleEvt(this, new CMapCopyEntityEvt(),
                this, "hndlCopyEntity", prio);
        _core.registerForModuleEvt(this, new CMapPasteFromClipboardEvt(),
                this, "hndlPasteFromClipboard", prio);
        _core.registerForModuleEvt(this, new CMapSelectEntityEvt(),
                this, "hndlSelectEntity", prio);
        _core.registerForModuleEvt(this, new CMapDeselectEntityEvt(),
                this, "hndlDeselectEntity", prio);
        _core.registerForModuleEvt(this, new CMapStartTextEditNodeEvt(),
                this, "hndlStartTextEditNode", prio);
        _core.registerForModuleEvt(this, new CMapStopTextEditNodeEvt(),
                this, "hndlStopTextEditNode", prio);
        _core.registerForModuleEvt(this, new CMapModifyEntityLocationEvt(),
                this, "hndlModifyEnitityLocation", prio);
        _core.registerForModuleEvt(this, new CMapAddEntityEvt(),
                this, "hndlAddEntity", prio);
        _core.registerForModuleEvt(this, new CMapStartNewConnectionEvt(),
                this, "hndlStartNewConnection", prio);
        _core.registerForModuleEvt(this, new CMapUpdateNewConnectionEvt(),
                this, "hndlUpdateNewConnection", prio);
        _core.registerForModuleEvt(this, new CMapStopNewConnectionEvt(),
                this, "hndlStopNewConnection", prio);
        _core.registerForModuleEvt(this, new CMapDeleteEntityEvt(),
                this, "hndlDeleteEntity", prio);
        _core.registerForModuleEvt(this, new CMapRepaintEntityEvt(),
                this, "hndlRepaint", prio);
        _core.registerForModuleEvt(this, new CMapModifyEntityCtrlPtEvt(),
                this, "hndlModifyCtrlPt", prio);
        _core.registerForModuleEvt(this, new CMapShowResourceLinksEvt(),
                this, "hndlShowResourceLinks", prio);
        _core.registerForModuleEvt(this, new CMapSetRolloverFocusEvt(),
                this, "hndlSetRolloverFocus", prio);
        _core.registerForModuleEvt(this, new CMapHideResourceLinksEvt(),
                this, "hndlHideResourceLinks", prio);
        _core.registerForModuleEvt(this, new CMapLassoSelectEvt(),
                this, "hndlLassoSelect", prio);
        _core.registerForModuleEvt(this, new CMapDragSelectEvt(),
                this, "hndlDragSelect", prio);
        _core.registerForModuleEvt(this, new CMapModifyEntityTextEvt(),
                this, "hndlModifyEntityText", prio);
        _core.registerForModuleEvt(this,
                new CMapAddStylesEvt(), this, "hndlAddStyles", prio);
        _core.registerForModuleEvt(this, new CMapRemoveStylesEvt(),
                this, "hndlRemoveStyles", prio);
        _core.registerForModuleEvt(this, new CMapAddNodeToBigNodeEvt(),
                this, "hndlAddNodeToBigNode", prio);
        _core.registerForModuleEvt(this, new CMapRemoveNodeFromBigNodeEvt(),
                this, "hndlRemoveNodeFromBigNode", prio);
        _core.registerForModuleEvt(this, new CMapExpandShrinkBigNode(),
                this, "hndlExpandShrinkBigNode", prio);
        _core.registerForModuleEvt(this, new CMapMergeNodesEvt(),
                this, "hndlMergeNodes", prio);
        _core.registerForModuleEvt(this, new CMapReplaceEntityEvt(),
                this, "hndlReplaceEntity", prio);
        _core.registerForModuleEvt(this, new CMapModifyEntityVisibilityEvt(),
                this, "hndlEntityVisibilityEvts", prio);
        _core.registerForModuleEvt(this, new CMapCenterViewPortEvt(), this,
                "hndlCenterViewPortEvt", prio);
        _core.registerForModuleEvt(this, new CMapModifyLayoutEvt(), this,
                "hndlCMapModifyLayoutEvt", prio);
        _core.registerForModuleEvt(this, new CMapModifyEntityTransparencyEvt(), this,
                "hndlEntityTransparencyEvts", prio);
        _core.registerForModuleEvt(this, new CMapOrphanResourceGroupEvt(), this,
                "hndlCMapOrphanResourceGroupEvt", prio);
        // Registered like the editing requests, so changing the edit mode is itself subject to the
        // current mode's checks in hndlSetMapEditModeEvt.
        _core.registerForModuleEvt(this, new CMapSetMapEditModeEvt(), this,
                "hndlSetMapEditModeEvt", prio);
        _core.registerForModuleEvt(this, new CMapModifyConnectionDirectionEvt(), this,
                "hndlCMapModifyConnectionDirectionEvt", prio);
    }

    public void addDSInstances() throws Exception {
    }

    public void getFromCore() throws Exception {
    }

    public void initCompleted() {
        // Read once after every module has initialized; if the Core has no app settings,
        // _workingDir keeps its initial value. hndlPasteFromClipboard builds the path of a pasted
        // image from it. The cast assumes the app settings object is a CMapSettings.
        CMapSettings appSettings = (CMapSettings)_core.getAppSettings();
        if (appSettings != null)
            _workingDir = appSettings.getWorkingDirectory();
    }

    public boolean okToTerminate() {
        return true;
    }

    public void preliminaryCleanup() throws Exception {
    }

    public void finalCleanup() {
    }

    public String getAuthorAddress() {return "author@cmap.example";}

    /** Reference to the origin <code>CMapComponent</code>. */
    public CMapComponent _cmcOrigin = null;
    /** Reference to the origin point. */
    public Point _ptOrigin = null;
    /** Reference to the last modified <code>CMapComponent</code>. */
    public CMapComponent _cmcLastUpdate = null;
    /** Holds the previous text of a node. */
    protected String _origText = "????";
    /** Holds the previous styles of a node. */
    protected Vector _origTextStyles = null;
    /** The working directory for this <code>CMapApp</code>. */
    protected String _workingDir = "";

    /**
     * Changes a component's edit mode together with its module list and authenticator. From mode 0
     * any request is accepted. From a restricted mode the request must pass that mode's own check,
     * so a map in mode 3 can only be switched by a listed module and one in mode 4 only with the
     * authenticator's consent. In mode 2, or any nonzero mode other than 3 and 4, fullfilled stays
     * false and every change is refused.
     */
    public void hndlSetMapEditModeEvt(CMapSetMapEditModeEvt evt) {
        // Is the map in a restricted edit mode?
        if (evt._cmapComp.getEditMode() != 0) {
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    // A null module list admits nobody. The comparison uses Vector.contains, so it
                    // is an equals match on the module's name string.
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    // In mode 4 the component must have an authenticator, since it is called
                    // without a null check; the same holds in every handler that consults it.
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                // A refusal changes nothing and answers with the request's action id, component
                // and name plus an InvalidEditModeXcp, so the requester can tell that the request
                // was seen and rejected.
                CMapMapEditModeSetEvt mapEditModeSetEvt = new CMapMapEditModeSetEvt(this);
                mapEditModeSetEvt._actionId = evt._actionId;
                mapEditModeSetEvt._cmapComp = evt._cmapComp;
                mapEditModeSetEvt._name = evt._name;
                mapEditModeSetEvt._xcp = new InvalidEditModeXcp();
                evt.reply(mapEditModeSetEvt);
                return;
            }
        }
        // The three values are taken from the request as they are and replace the old ones
        // together. A later check in mode 3 reads the new list and one in mode 4 the new
        // authenticator, so setting mode 3 with a null list makes every fully checked handler
        // refuse from then on.
        evt._cmapComp.setEditMode( evt._editMode );
        evt._cmapComp.setEditModeModuleList( evt._moduleList );
        evt._cmapComp.setEditModeCMapEventAuthenticator( evt._evtAuthenticator );

        // The success reply has no _xcp and no undo events, so a mode change is not reversed by
        // undoing the action it belongs to.
        CMapMapEditModeSetEvt mapEditModeSetEvt = new CMapMapEditModeSetEvt();
        mapEditModeSetEvt._actionId = evt._actionId;
        mapEditModeSetEvt._cmapComp = evt._cmapComp;
        mapEditModeSetEvt._name = evt._name;
        evt.reply(mapEditModeSetEvt);
     }

    /**
     * Asks the component to center its visible area on the point evt._x, evt._y. Any exception
     * from centerInViewableArea is only printed; the success reply is still sent afterwards.
     */
    public void hndlCenterViewPortEvt(CMapCenterViewPortEvt evt) {
        // only the authenticator mode can refuse this request
        boolean fullfilled = true;
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            fullfilled = false;
        }
        if( !fullfilled ){
            CMapCenteredViewPortEvt centeredViewPortEvt = new CMapCenteredViewPortEvt(this);
            centeredViewPortEvt._actionId = evt._actionId;
            centeredViewPortEvt._cmapComp = evt._cmapComp;
            centeredViewPortEvt._name = evt._name;
            centeredViewPortEvt._xcp = new InvalidEditModeXcp();
            evt.reply(centeredViewPortEvt);
            return;
        }
        try{
            System.out.println("Running CMapRenderMod.hndlCenterViewPortEvt()");
            evt._cmapComp.centerInViewableArea(evt._x,evt._y);
        }catch(Exception xcp){
            System.out.println("Exception trying to center viewport:");
            xcp.printStackTrace();
        }
        // The success reply refers back to the request through _centerViewPortRequestingEvt
        // instead of copying its action id, component and name as the refusal does.
        CMapCenteredViewPortEvt centeredViewPortEvt = new CMapCenteredViewPortEvt(this);
        centeredViewPortEvt._centerViewPortRequestingEvt = evt;
        evt.reply(centeredViewPortEvt);
    }

    /**
     * Applies a computed layout to a GraphicalConceptMap: node positions, expanded states,
     * connection line styles and bend points, then the canvas size. evt._cmapComp may be null; in
     * that case only the map model is changed, no permission check is made, and a
     * GCMapModifiedLayoutEvt replaces the usual CMapModifiedLayoutEvt reply.
     */
    public void hndlCMapModifyLayoutEvt(CMapModifyLayoutEvt evt){
        // Is the map in a restricted edit mode?
        if( evt._cmapComp != null && evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapModifiedLayoutEvt modifiedLayoutEvt = new CMapModifiedLayoutEvt(this);
                modifiedLayoutEvt._actionId = evt._actionId;
                modifiedLayoutEvt._cmapComp = evt._cmapComp;
                modifiedLayoutEvt._ge = evt._gcmap;
                modifiedLayoutEvt._name = evt._name;
                modifiedLayoutEvt._xcp = new InvalidEditModeXcp();
                evt.reply(modifiedLayoutEvt);
                return;
            }
        }
        // perform the actual operation.
        try{
            System.out.println("CMapRenderMod: running hndlCMapModifyLayoutEvt()");
            CMapComponent mapComp = evt._cmapComp;
            GraphicalConceptMap gcmapParam = evt._gcmap;
            RestoreInfoCMapLayout rl = evt._newLayout;

            // Every position is shifted by the layout's minimum x and y so that the laid-out map
            // starts at the origin; for example, with minX 40 and minY 25 a node laid out at (140,
            // 75) is placed at (100, 50).
            int left = rl.getMinX();
            int top = rl.getMinY();
            for( Enumeration e = rl.getRestoreInfosNodes(); e.hasMoreElements(); ){
                RestoreInfoNode riNode = (RestoreInfoNode)e.nextElement();
                GraphicalNode gNode = riNode.getGNode();
                gNode.getNodeRef();
                gNode.setX( riNode.getX() - left );
                gNode.setY( riNode.getY() - top );
                // The expanded state is restored from the layout as well, so big nodes end up open
                // or closed as the layout recorded them.
                gNode.setExpandedStatus( riNode.getExpanded() );
            }
            // Adjust the line points...
            for( Enumeration e = rl.getRestoreInfosEdges(); e.hasMoreElements(); ){
                RestoreInfoEdge riEdge = (RestoreInfoEdge)e.nextElement();
                GraphicalConnection gConn = riEdge.getGraphicalConnection();
                StyleSheet gConnStylesheet = gConn.getStyleSheet();
                // A connection without a style sheet gets a fresh one, because the line style
                // below can only be stored in a sheet.
                if( gConnStylesheet == null ){
                    gConnStylesheet = new StyleSheet();
                    gConn.setStyleSheet(gConnStylesheet);
                }
                // map the layout edge style onto a connection line style
                int intLineStyle = riEdge.getStyle();
                int gcLineStyle;
                // Layout styles 3, 2 and 4 become connection line styles 3, 4 and 5; any other
                // layout style, such as 0 or 1, becomes line style 1.
                if( intLineStyle == 3 ){
                    gcLineStyle = 3;
                }
                else if( intLineStyle == 2 ){
                    gcLineStyle = 4;
                }
                else if( intLineStyle == 4 ){
                    gcLineStyle = 5;
                }
                else{
                    gcLineStyle = 1;
                }
                // set the line style of the gConn
                gConnStylesheet.put("nlk.base.graphicalconnection.line.style", new Integer(gcLineStyle));
                // Old bend points are cleared first so that the layout's points replace them
                // instead of being appended to them.
                gConn.removeAllControlPoints();

                // The layout points and the saved coordinates are walked in step: each ExtPoint
                // from the layout is overwritten with its saved coordinate minus the same offset
                // and then added with addControlPointRef. Because the saved coordinates, not the
                // points' current values, are the source, applying the same layout twice gives the
                // same positions. The saved coordinates must hold at least as many entries as
                // there are points.
                Enumeration layoutPts = riEdge.getPoints();
                Enumeration origPoints = riEdge.getSavedCoordinates();
                for( ; layoutPts.hasMoreElements(); ){
                    ExtPoint extPt = (ExtPoint)layoutPts.nextElement();
                    Point savedPoint = (Point)origPoints.nextElement();
                    extPt.x = savedPoint.x - left;
                    extPt.y = savedPoint.y - top;
                    gConn.addControlPointRef( extPt );
                }
            }

            // The canvas is at least as large as the layout asks and grows to cover the map's edit
            // bounds when a component exists; for example, a layout width of 800 with edit bounds
            // at x 20 and width 900 gives a canvas width of 920.
            int canvasWidth = evt._newLayout.getCanvasWidth();
            int canvasHeight = evt._newLayout.getCanvasHeight();
            if( mapComp != null ){
                // grow the canvas to the actual bounds of the map
                Rectangle editBnds = new Rectangle();
                editBnds.setFrame(gcmapParam.getEditBounds2D(mapComp.getDrawingContext()));
                canvasWidth = Math.max((editBnds.x + editBnds.width), canvasWidth);
                canvasHeight = Math.max((editBnds.y + editBnds.height), canvasHeight);
            }
            gcmapParam.setCanvasWidth(canvasWidth);
            gcmapParam.setCanvasHeight(canvasHeight);
            if( mapComp != null ){
                // The component is sized to the full canvas, the window is validated so that its
                // containers pick up the new size, and everything is redrawn at the new positions.
                mapComp.setBounds(0,0,canvasWidth,canvasHeight);
                Window windowAnchestor = SwingUtilities.getWindowAncestor(mapComp);
                if (windowAnchestor!=null) windowAnchestor.validate();
                mapComp.redrawAll();

                // A component that is not inside a scroll pane skips the scroll refresh.
                JScrollPane scrollPane = mapComp.getContainingScrollPane();
                if(scrollPane != null){
                    scrollPane.revalidate();
                    scrollPane.paintAll(mapComp.getGraphics());
                    // toggle the visibility to force the scroll pane to refresh
                    scrollPane.setVisible(false);
                    scrollPane.setVisible(true);
                }
            }
        } catch(Exception xcp){
            System.out.println("CMapRenderMod: Xcp running hnldCMapModifyLayoutEvt:");
            xcp.printStackTrace();
        }
        // The reply type depends on whether a component was given; both reply types reference the
        // request through _modifyLayoutRequestingEvt.
        if( evt._cmapComp == null ){
            GCMapModifiedLayoutEvt gcmapModifiedLayoutEvt = new GCMapModifiedLayoutEvt(this);
            gcmapModifiedLayoutEvt._actionId = evt._actionId;
            gcmapModifiedLayoutEvt._gcmap = evt._gcmap;
            gcmapModifiedLayoutEvt._modifyLayoutRequestingEvt = evt;
            System.out.println("CMapRenderMod: About to post GCMapModifiedLayoutEvt");
            evt.reply(gcmapModifiedLayoutEvt);
            System.out.println("CMapRenderMod: GCMapModifiedLayoutEvt has been post");
        }else{
            CMapModifiedLayoutEvt cMapModifiedLayoutEvt = new CMapModifiedLayoutEvt(this);
            cMapModifiedLayoutEvt._actionId = evt._actionId;
            cMapModifiedLayoutEvt._cmapComp = evt._cmapComp;
            cMapModifiedLayoutEvt._name = evt._name;
            cMapModifiedLayoutEvt._modifyLayoutRequestingEvt = evt;
            // An undo event is attached only when the request carries the previous layout, and it
            // is built from both layouts. Without a previous layout the reply carries the map in
            // _ge and nothing can be undone.
            if( evt._prvLayout == null ){
                cMapModifiedLayoutEvt._ge = evt._gcmap;
            } else{
                CMapModifyLayoutEvt cMapModifyLayoutEvt = new CMapModifyLayoutEvt(this, evt._cmapComp, evt._prvLayout, evt._newLayout);
                cMapModifyLayoutEvt._actionId = evt._actionId;
                cMapModifyLayoutEvt._name = evt._name;
                cMapModifyLayoutEvt._cmapComp = evt._cmapComp;
                // add the undo event...
                cMapModifiedLayoutEvt._undoEvents.add(cMapModifyLayoutEvt);
            }
            System.out.println("CMapRenderMod: About to post CMapModifiedLayoutEvt");
            evt.reply(cMapModifiedLayoutEvt);
            System.out.println("CMapRenderMod: CMapModifiedLayoutEvt has been post");
        }
    }

    /**
     * Passes a resource group to the component's orphanResourceGroup. The handler never replies,
     * neither when refused nor afterwards, and entities other than a GraphicalResourceGroup are
     * ignored.
     */
    public void hndlCMapOrphanResourceGroupEvt(CMapOrphanResourceGroupEvt evt){
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                return; // no reply
            }
        }
        // perform the orphaning...
        if( evt._cmapComp != null && evt._ge != null ){
            GraphicalEntity ge = evt._ge;
            if( ge instanceof GraphicalResourceGroup ){
                evt._cmapComp.orphanResourceGroup((GraphicalResourceGroup) ge);
            }
        }
    }

    /**
     * Puts either the current selection or one entity on the clipboard. No reply is sent in any
     * case. In mode 3 the module list is not consulted, so any module may copy; a null _ge copies
     * nothing.
     */
    public void hndlCopyEntity(CMapCopyEntityEvt evt) {
        // copying is refused in edit mode 2 and by the authenticator in mode 4
        boolean fullfilled = true;
        if( evt._cmapComp.getEditMode() == 2 ){
            fullfilled = false;
        }
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            fullfilled = false;
        }
        if( !fullfilled ){
            return; // no reply
        }

        // perform the actual operation.
        if (evt instanceof CMapCopySelectedEvt){
            // if nothing is selected, nothing ends up on the clipboard
            evt._cmapComp.copySelectedNodes();
        } else{
            if( evt._ge != null ){
                evt._cmapComp.copyGraphicalEntity(evt._ge);
            }
        }
    }

    /**
     * Pastes clipboard contents into the map. Content that offers an image but no text is saved as
     * an image file and posted as a resource. Anything else goes through the component's own
     * paste, whose result selects the reply: a node whose label changed, or a set of added
     * entities that may also replace the selected node and that become the new selection.
     */
    public void hndlPasteFromClipboard(CMapPasteFromClipboardEvt evt) {
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapDSChangedEvt cMapdsChgdEvt = new CMapDSChangedEvt(this);
                cMapdsChgdEvt._actionId = evt._actionId;
                cMapdsChgdEvt._cmapComp = evt._cmapComp;
                cMapdsChgdEvt._name = evt._name;
                cMapdsChgdEvt._xcp = new InvalidEditModeXcp();
                evt.reply(cMapdsChgdEvt);
                return;
            }
        }

        // get the current label text for later undo...
        Vector vSelected = new Vector(10);
        Enumeration selEs = evt._cmapComp.getSelectedGraphicalEntitys();
        for( ; selEs.hasMoreElements() ; ){
            vSelected.add( selEs.nextElement() );
        }
        String origGNodeText = "????";
        // Only the first selected entity is consulted, and only if it is a node; otherwise the
        // undo text stays "????". The label is read before pasting so that the undo can restore
        // it.
        if( !vSelected.isEmpty() && vSelected.firstElement() instanceof GraphicalNode ){
            origGNodeText = ((GraphicalNode)vSelected.firstElement()).getNodeLabel();
        }

        // perform the actual operation.
        Transferable cbContents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(evt._cmapComp);
        // Content that offers text as well as an image takes the component's paste path, so only
        // image-only content is turned into a file.
        if( cbContents != null
                && cbContents.isDataFlavorSupported(DataFlavor.imageFlavor)
                && ! cbContents.isDataFlavorSupported(DataFlavor.stringFlavor) ){
            Vector vFSEs = new Vector(1);
            try{
                // Every image paste targets the same file name in the working directory, so each
                // pasted image is written to one path.
                String imageFileName = _workingDir +File.separator +"image.jpg";
                Image img = (Image)cbContents.getTransferData(DataFlavor.imageFlavor);
                if( img != null ){
                    ImageIcon imgIcon = new ImageIcon(img);
                    JLabel imgComp = new JLabel(imgIcon);
                    // The label is sized to the icon so that the saved file covers the whole
                    // image; the file's MIME type then selects the icon of the FileSystemEntry
                    // that represents it.
                    imgComp.setBounds(0, 0, imgIcon.getIconWidth(), imgIcon.getIconHeight());
                    File imgFile = new File( imageFileName );
                    ComponentToImageFile.save(imgComp, imgFile.getPath(), 90);
                    // wrap the saved image so it can be added as a file resource
                    MIMEType mimeType = MIMETypeFileInfoMapper.getMIMEType(imgFile);
                    vFSEs.addElement( new FileSystemEntry(imgFile, IconMapper.getAssociatedIcon(mimeType)) );
                }
            }catch( IOException xcpIO ){
                xcpIO.printStackTrace();
            }catch( UnsupportedFlavorException xcpFlavor ){
                xcpFlavor.printStackTrace();
            }catch( Exception xcp ){
                xcp.printStackTrace();
            }
            if( !vFSEs.isEmpty() ){
                // add the image to the single selected node, otherwise to the map itself
                GraphicalEntity addExplicitTo = null;
                // Exactly one selected node receives the image. With no selection, several
                // selected entities or a selected non-node, the resource is added to the map
                // itself.
                if( vSelected.size() == 1 && vSelected.firstElement() instanceof GraphicalNode ){
                    addExplicitTo = (GraphicalEntity)vSelected.firstElement();
                }else{
                    addExplicitTo = evt._cmapComp.getGraphicalConceptMapRef();
                }
                // The containing window is brought to the front before the resource request is
                // posted.
                evt._cmapComp.getContainingCoreWnd().toFront();
                CMapAddResourcesEvt cmapAddResEvt = new CMapAddResourcesEvt(this,
                        vFSEs, addExplicitTo, evt._cmapComp );
                try{
                    // The resources are posted as a new module event rather than sent as a reply,
                    // and this path sends no reply of its own.
                    _core.postModuleEvt(cmapAddResEvt);
                } catch( EvtHandlersFailedXcp evtHandlers ){
                    evtHandlers.printStackTrace();
                } catch( InvalidParameterXcp invalidParam ){
                    invalidParam.printStackTrace();
                }
            }
        }else{
            // The component's paste returns null when nothing was pasted, which ends the handler
            // without a reply. A GraphicalNode means text was pasted into that node, and a
            // Hashtable or Vector lists the added entities; any other result is ignored.
            Object obj = evt._cmapComp.pasteFromClipboard();
            if (obj == null) {
                return;
            }
            if (obj instanceof GraphicalNode) {
                CMapEntityTextModifiedEvt nodeTextChangedEvt = null;
                CMapModifyEntityTextEvt modifyNodeTextEvt = null;
                // The result and undo events are created only for concepts and linking phrases, so
                // a pasted node must be one of these two kinds.
                if( obj instanceof GraphicalConcept ){
                    nodeTextChangedEvt = new CMapConceptTextModifiedEvt(this);
                    modifyNodeTextEvt = new CMapModifyConceptTextEvt(this);
                }else if( obj instanceof GraphicalLinkingPhrase ){
                    nodeTextChangedEvt = new CMapLinkingPhraseTextModifiedEvt(this);
                    modifyNodeTextEvt = new CMapModifyLinkingPhraseTextEvt(this);
                }
                nodeTextChangedEvt._actionId = evt._actionId;
                nodeTextChangedEvt._cmapComp = evt._cmapComp;
                nodeTextChangedEvt._ge = (GraphicalEntity)obj;
                nodeTextChangedEvt._name = evt._name;
                // The reply reports the node's label after pasting, and its undo sets the label
                // back to the text read from the first selected node before pasting.
                nodeTextChangedEvt._text = ((GraphicalNode)obj).getNodeLabel();
                modifyNodeTextEvt._actionId = evt._actionId;
                modifyNodeTextEvt._cmapComp = evt._cmapComp;
                modifyNodeTextEvt._ge = (GraphicalEntity)obj;
                modifyNodeTextEvt._name = evt._name;
                modifyNodeTextEvt._text = origGNodeText;
                nodeTextChangedEvt._undoEvents.add(modifyNodeTextEvt);
                evt.reply(nodeTextChangedEvt);
            } else if ( obj instanceof Hashtable || obj instanceof Vector ) {
                Vector vNormalEntitys = null;
                Vector vInPlaceEntitysAdded = null;
                // A Hashtable separates entities added normally ("normal_entities") from those
                // added transiently ("transient_entities"); a plain Vector holds only normal
                // entities.
                if (obj instanceof Hashtable) {
                    Hashtable hTable = (Hashtable)obj;
                    vNormalEntitys = (Vector)hTable.get("normal_entities");
                    vInPlaceEntitysAdded = (Vector)hTable.get("transient_entities");
                } else {
                    vNormalEntitys = (Vector)obj;
                }
                Vector vEntitys = new Vector(11);
                // The whole paste counts as transient only when no normal entity was added; for
                // example, two normal entities and one transient entity give three entities in
                // vEntitys and _bTransient false.
                boolean bTransient = true;
                if( vNormalEntitys != null && !vNormalEntitys.isEmpty() ){
                    vEntitys.addAll(vNormalEntitys);
                    bTransient = false;
                }
                if( vInPlaceEntitysAdded != null ){ vEntitys.addAll(vInPlaceEntitysAdded); }
                if (!vEntitys.isEmpty()) {
                    GraphicalEntity ge = (GraphicalEntity)vEntitys.elementAt(0);
                    CMapEntityAddedEvt entityAddedEvt = null;
                    CMapDeleteEntityEvt delEntityEvt = null;
                    // Several entities get vector events, and the undo deletes a clone of the list
                    // so that later changes to vEntitys do not change what the undo removes. A
                    // single entity gets the event type of its class.
                    if( vEntitys.size() > 1 ){
                        entityAddedEvt = new CMapVectorOfEntitiesAddedEvt(this);
                        ((CMapVectorOfEntitiesAddedEvt)entityAddedEvt)._vEntities = vEntitys;
                        entityAddedEvt._ge = null;
                        delEntityEvt = new CMapDeleteVectorOfEntitiesEvt(this);
                        ((CMapDeleteVectorOfEntitiesEvt)delEntityEvt)._vEntities = (Vector)vEntitys.clone();
                    }else{
                        delEntityEvt = new CMapDeleteEntityEvt(this);
                        delEntityEvt._ge = ge;
                        if (ge instanceof GraphicalConcept) {
                            entityAddedEvt = new CMapConceptAddedEvt(this);
                        } else if (ge instanceof GraphicalConnection) {
                            entityAddedEvt = new CMapConnectionAddedEvt(this);
                        } else if (ge instanceof GraphicalLinkingPhrase) {
                            entityAddedEvt = new CMapLinkingPhraseAddedEvt(this);
                        } else if (ge instanceof GraphicalResourceGroup) {
                            entityAddedEvt = new CMapResourceGroupAddedEvt(this);
                        } else if (ge instanceof GraphicalResourceLink) {
                            entityAddedEvt = new CMapResourceLinkAddedEvt(this);
                        } else {
                            entityAddedEvt = new CMapEntityAddedEvt(this);
                        }
                        entityAddedEvt._ge = ge;
                    }
                    ObjectId actionId = evt._actionId;

                    // A missing action id is replaced by a new one, so the added, replaced and
                    // deleted replies of this paste share one id.
                    if( actionId == null )
                        actionId = new ObjectId();
                    entityAddedEvt._actionId = actionId;
                    entityAddedEvt._cmapComp = evt._cmapComp;
                    entityAddedEvt._name = evt._name;
                    entityAddedEvt._bTransient = bTransient;
                    delEntityEvt._actionId = actionId;
                    delEntityEvt._cmapComp = evt._cmapComp;
                    delEntityEvt._name = evt._name;
                    entityAddedEvt._undoEvents.add(delEntityEvt);
                    evt.reply(entityAddedEvt);

                    // a single pasted node replaces the single selected node of the same kind
                    if( vNormalEntitys != null && vNormalEntitys.size() == 1 && vEntitys.size() == 1 ){
                        Enumeration selected = evt._cmapComp.getSelectedGraphicalEntitys();
                        if( selected.hasMoreElements() ){
                            GraphicalEntity gSelected = (GraphicalEntity)selected.nextElement();
                            if( gSelected != null && ! selected.hasMoreElements()
                                    && ( ( ge instanceof GraphicalConcept && gSelected instanceof GraphicalConcept )
                                    || ( ge instanceof GraphicalLinkingPhrase && gSelected instanceof GraphicalLinkingPhrase ) ) ){
                                // After the replacement two replies follow: a replaced event whose
                                // undo swaps the nodes back, then a deleted event for the old node
                                // whose undo adds it back.
                                evt._cmapComp.replaceNode((GraphicalNode)gSelected, (GraphicalNode)ge);

                                CMapEntityReplacedEvt entReplacedEvt = new CMapEntityReplacedEvt(this);
                                entReplacedEvt._actionId = actionId;
                                entReplacedEvt._cmapComp = evt._cmapComp;
                                entReplacedEvt._ge = gSelected;
                                entReplacedEvt._geNew = ge;
                                entReplacedEvt._name = evt._name;
                                CMapReplaceEntityEvt undoReplaceEvt = new CMapReplaceEntityEvt(this);
                                undoReplaceEvt._actionId = actionId;
                                undoReplaceEvt._cmapComp = evt._cmapComp;
                                undoReplaceEvt._ge = ge;
                                undoReplaceEvt._geNew = gSelected;
                                undoReplaceEvt._name = evt._name;
                                entReplacedEvt._undoEvents.add(undoReplaceEvt);
                                evt.reply(entReplacedEvt);

                                CMapEntityDeletedEvt entDeletedEvt = null;
                                CMapAddEntityEvt addEntEvt = null;
                                if( gSelected instanceof GraphicalConcept ){
                                    entDeletedEvt = new CMapConceptDeletedEvt(this);
                                    addEntEvt = new CMapAddConceptEvt(this);
                                }else{ // GraphicalLinkingPhrase
                                    entDeletedEvt = new CMapLinkingPhraseDeletedEvt(this);
                                    addEntEvt = new CMapAddLinkingPhraseEvt(this);
                                }
                                entDeletedEvt._actionId = actionId;
                                entDeletedEvt._cmapComp = evt._cmapComp;
                                entDeletedEvt._ge = gSelected;
                                entDeletedEvt._name = evt._name;
                                addEntEvt._actionId = actionId;
                                addEntEvt._cmapComp = evt._cmapComp;
                                addEntEvt._ge = gSelected;
                                addEntEvt._name = evt._name;
                                entDeletedEvt._undoEvents.add(addEntEvt);
                                evt.reply(entDeletedEvt);
                            }
                        }
                    }
                    // clear the current selection...
                    Hashtable hTable = evt._cmapComp.unSelectAllGraphicalEntitys();
                    // Deselect events for the cleared selection are replied before the select
                    // events for the pasted entities, and each is stamped with the request's
                    // action id.
                    Enumeration unSelected = generateSelectionChangedEvents(hTable, evt._cmapComp).elements();
                    for( ; unSelected.hasMoreElements(); ){
                        CMapEvt selEvt = (CMapEvt)unSelected.nextElement();
                        selEvt._actionId = evt._actionId;
                        evt.reply(selEvt);
                    }
                    // ...and select the pasted entities
                    hTable = evt._cmapComp.selectVectorOfEntities(vEntitys);
                    Enumeration reSelected = generateSelectionChangedEvents(hTable, evt._cmapComp).elements();
                    for( ; reSelected.hasMoreElements(); ){
                        CMapEvt selEvt = (CMapEvt) reSelected.nextElement();
                        selEvt._actionId = evt._actionId;
                        evt.reply(selEvt);
                    }
                }
            }
        }
    }

    /**
     * Selects entities in the selection model named by evt._name. Each variant asks the component
     * to change the selection and gets back a table of changed entities per selection name, which
     * generateSelectionChangedEvents turns into selection and deselection replies.
     */
    public void hndlSelectEntity(CMapSelectEntityEvt evt) {
        // only the authenticator mode can refuse this request
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            CMapEntitySelectedEvt selEvt = new CMapEntitySelectedEvt(this);
            selEvt._actionId = evt._actionId;
            selEvt._cmapComp = evt._cmapComp;
            selEvt._name = evt._name;
            selEvt._xcp = new InvalidEditModeXcp();
            evt.reply(selEvt);
            return;
        }

        if ( evt != null && evt._cmapComp != null) {
            Hashtable hTable = null;
            CMapComponent cmapComp = evt._cmapComp;
            // The subclasses are tested before falling back to the base event, which selects only
            // evt._ge.
            if (evt instanceof CMapSelectAllConceptsEvt) {
                hTable = cmapComp.selectAllConcepts(evt._name);
            } else if (evt instanceof CMapSelectAllLinkingPhrasesEvt) {
                hTable = cmapComp.selectAllLinkingPhrases(evt._name);
            } else if (evt instanceof CMapSelectAllConnectionsEvt) {
                hTable = cmapComp.selectAllConnections(evt._name);
            } else if (evt instanceof CMapSelectAllEntitiesEvt) {
                hTable = cmapComp.selectAllGraphicalEntities(evt._name);
            } else if (evt instanceof CMapSelectVectorOfEntitiesEvt) {
                hTable = cmapComp.selectVectorOfEntities(
                        ((CMapSelectVectorOfEntitiesEvt)evt)._vEntities,evt._name);
            } else {
                hTable = cmapComp.selectGraphicalEntity(evt._ge, evt._name);
            }
            // Broadcast changes to selection - IF there are any
            if( hTable != null){
                Vector selEvents = generateSelectionChangedEvents(hTable, evt._cmapComp);
                for( Enumeration e = selEvents.elements(); e.hasMoreElements(); ){
                    CMapEvt selEvt = (CMapEvt)e.nextElement();
                    // Each generated event gets the request's action id so that it belongs to the
                    // same action.
                    selEvt._actionId = evt._actionId;
                    evt.reply(selEvt);
                }
            }
        }
    }

    /**
     * Deselects entities and replies with the resulting selection events. Only the deselect-all
     * variant passes evt._name to the component; the vector and single variants call the component
     * without a selection name.
     */
    public void hndlDeselectEntity(CMapDeselectEntityEvt evt) {
        // only the authenticator mode can refuse this request
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            CMapEntityDeselectedEvt selEvt = new CMapEntityDeselectedEvt(this);
            selEvt._actionId = evt._actionId;
            selEvt._cmapComp = evt._cmapComp;
            selEvt._name = evt._name;
            selEvt._xcp = new InvalidEditModeXcp();
            evt.reply(selEvt);
            return;
        }

        Hashtable hTable = null;
        CMapComponent cmapComp = evt._cmapComp;
        if (evt instanceof CMapDeselectAllEntitiesEvt) {
            hTable = cmapComp.unSelectAllGraphicalEntitys(evt._name);
        } else if (evt instanceof CMapDeselectVectorOfEntitiesEvt) {
            hTable = cmapComp.unSelectVectorOfEntities(
                    ((CMapDeselectVectorOfEntitiesEvt)evt)._vEntities);
        } else {
            hTable = cmapComp.unSelectGraphicalEntity(evt._ge);
        }
        // Broadcast changes to selection - IF there are any
        if( hTable != null){
            Vector desEvents = generateSelectionChangedEvents(hTable, evt._cmapComp);
            for( Enumeration e = desEvents.elements(); e.hasMoreElements(); ){
                CMapEvt desEvt = (CMapEvt)e.nextElement();
                desEvt._actionId = evt._actionId;
                evt.reply(desEvt);
            }
        }
    }

    /**
     * Starts in-place text editing of a node. The node's label and the string form of its local
     * styles are saved in module fields, which hndlStopTextEditNode and hndlExpandShrinkBigNode
     * later use as undo values, so the originals of only one edit are held at a time across all
     * maps. A refused request gets no reply, and a non-node _ge is ignored.
     */
    public void hndlStartTextEditNode(CMapStartTextEditNodeEvt evt) {
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                return; // no reply
            }
        }

        CMapComponent cmapComp = evt._cmapComp;
        if( evt._ge instanceof GraphicalNode ){
            GraphicalNode gNode = (GraphicalNode)evt._ge;
            // remember the text and styles for the undo of the edit
            _origText = gNode.getNodeLabel();
            _origTextStyles = new Vector(5);
            Enumeration e2 = gNode.getLocalStyles();
            for( ; e2.hasMoreElements(); ){
                Object o = e2.nextElement();
                // Styles are kept in their toString form, the same form that hndlModifyEntityText
                // and hndlAddStyles compare and search.
                _origTextStyles.add( o.toString());
            }
            // The key event that triggered editing is passed on with the node.
            cmapComp.startTextEditNode(gNode, evt._kevt);
        }
    }

    /**
     * Ends the text edit in progress and replies with the node's new label and styles. The
     * component returns null when no edit is active, which ends the handler without a reply.
     * hndlStartTextEditNode must have run first, since _origTextStyles starts null and is cloned
     * for the undo.
     */
    public void hndlStopTextEditNode(CMapStopTextEditNodeEvt evt) {
        // only the authenticator mode can refuse this request
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            CMapEntityTextModifiedEvt textModifiedEvt = new CMapEntityTextModifiedEvt(this);
            textModifiedEvt._actionId = evt._actionId;
            textModifiedEvt._cmapComp = evt._cmapComp;
            textModifiedEvt._name = evt._name;
            textModifiedEvt._xcp = new InvalidEditModeXcp();
            evt.reply( textModifiedEvt );
            return;
        }

        // reply with the current text and styles of the edited node
        CMapComponent cmapComp = evt._cmapComp;
        GraphicalNode gNode = cmapComp.stopTextEditNode();
        if( gNode == null ){
            return;
        }

        CMapEntityTextModifiedEvt stopEditEvt = null;
        CMapModifyEntityTextEvt undoStopEditEvt = null;
        if( gNode instanceof GraphicalConcept ){
            stopEditEvt = new CMapConceptTextModifiedEvt(this);
            undoStopEditEvt = new CMapModifyConceptTextEvt(this);
        }else{ // GraphicalLinkingPhrase
            stopEditEvt = new CMapLinkingPhraseTextModifiedEvt(this);
            undoStopEditEvt = new CMapModifyLinkingPhraseTextEvt(this);
        }
        stopEditEvt._actionId = evt._actionId;
        stopEditEvt._cmapComp = evt._cmapComp;
        stopEditEvt._name = evt._name;
        stopEditEvt._ge = gNode;
        // The reply carries the node's local styles after editing, in the same string form as the
        // saved originals.
        stopEditEvt._text = gNode.getNodeLabel();
        stopEditEvt._localStyles = new Vector(5);
        Enumeration e2 = gNode.getLocalStyles();
        for( ; e2.hasMoreElements(); ){
            Object o = e2.nextElement();
            stopEditEvt._localStyles.add( o.toString() );
        }
        undoStopEditEvt._actionId = evt._actionId;
        undoStopEditEvt._cmapComp = evt._cmapComp;
        undoStopEditEvt._ge = gNode;
        undoStopEditEvt._name = evt._name;
        undoStopEditEvt._text = _origText;
        undoStopEditEvt._localStyles = (Vector)_origTextStyles.clone();
        stopEditEvt._undoEvents.add( undoStopEditEvt );
        evt.reply( stopEditEvt );
    }

    /**
     * Moves entities and replies with their new locations. A relative move applies only to the
     * whole selection, shifting it by evt._x, evt._y; a listed move places entities at given
     * points; the base event places evt._ge at (evt._x, evt._y). In each case the component
     * returns a table of the moved entities with their old and new positions, and when nothing
     * moved no reply is sent.
     */
    public void hndlModifyEnitityLocation(CMapModifyEntityLocationEvt evt) {
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapEntityLocationModifiedEvt entMovedEvt = new CMapEntityLocationModifiedEvt(this);
                entMovedEvt._actionId = evt._actionId;
                entMovedEvt._cmapComp = evt._cmapComp;
                entMovedEvt._ge = evt._ge;
                entMovedEvt._name = evt._name;
                entMovedEvt._xcp = new InvalidEditModeXcp();
                evt.reply(entMovedEvt);
                return;
            }
        }

        Hashtable hTable = null;
        CMapComponent cmapComp = evt._cmapComp;
        Vector vEntities = null; // the entities that were moved
        Vector vOrigLocs = null; // their locations before the move
        Vector vNewLocs = null; // their locations after the move
        if (evt instanceof CMapModifyEntityRelativeLocationEvt) {
            if (evt instanceof CMapModifySelectedRelativeLocationEvt ){
                hTable = cmapComp.moveSelectedGraphicalEntitysBy(evt._x, evt._y);
                vEntities = (Vector)hTable.get("moved_entities");
                vOrigLocs = (Vector)hTable.get("orig_pos_info");
                vNewLocs = (Vector)hTable.get("new_pos_info");
                if( vEntities == null || vEntities.isEmpty() ){
                    // nothing moved
                    return;
                }
            }else{
                // only relative moves of the selection are supported
                return;
            }
        } else if (evt instanceof CMapModifyVectorOfEntitiesLocationEvt) {
            CMapModifyVectorOfEntitiesLocationEvt movEsEvt =
                    (CMapModifyVectorOfEntitiesLocationEvt)evt;
            hTable = cmapComp.moveGraphicalEntitiesTo(movEsEvt._vEntities, movEsEvt._vExtPointValues);
            vEntities = (Vector)hTable.get("moved_entities");
            vOrigLocs = (Vector)hTable.get("orig_pos_info");
            vNewLocs = (Vector)hTable.get("new_pos_info");
            if( vEntities == null || vEntities.isEmpty() ){
                // nothing moved
                return;
            }
        } else {
            // A single entity is wrapped in one-element vectors so that it takes the same
            // component call as a listed move.
            Vector vGraphicalEntities = new Vector(1);
            vGraphicalEntities.add( evt._ge );
            Vector vExtPointValues = new Vector(1);
            vExtPointValues.add( new ExtPoint(evt._x, evt._y) );
            hTable = cmapComp.moveGraphicalEntitiesTo(vGraphicalEntities, vExtPointValues);
            vEntities = (Vector)hTable.get("moved_entities");
            vOrigLocs = (Vector)hTable.get("orig_pos_info");
            vNewLocs = (Vector)hTable.get("new_pos_info");
            if( vEntities == null || vEntities.isEmpty() ){
                // nothing moved
                return;
            }
        }
        // save transient flag...
        Boolean objIsTransient = (Boolean)hTable.get("is_transient_action");
        // Without the flag the move counts as not transient.
        if( objIsTransient == null ){
            objIsTransient = new Boolean(false); // default
        }
        CMapEntityLocationModifiedEvt entMovedEvt = null;
        CMapModifyVectorOfEntitiesLocationEvt undoMoveEvt = null;
        ExtPoint extPt = null; // used in single case operations
        // Several moved entities get a vector event carrying the new locations. A single entity
        // gets x and y from new_pos_info rather than from the request, so the reply reports the
        // position the component recorded.
        if (vEntities.size() > 1) {
            entMovedEvt = new CMapVectorOfEntitiesLocationModifiedEvt(this);
            ((CMapVectorOfEntitiesLocationModifiedEvt)entMovedEvt)._vEntities = vEntities;
            entMovedEvt._ge = null;
            ((CMapVectorOfEntitiesLocationModifiedEvt)entMovedEvt)._vExtPointValues = vNewLocs;
        } else {
            extPt = (ExtPoint)vNewLocs.elementAt(0);
            entMovedEvt = new CMapEntityLocationModifiedEvt(this);
            entMovedEvt._ge = (GraphicalEntity)vEntities.elementAt(0);
            entMovedEvt._x = extPt.x;
            entMovedEvt._y = extPt.y;
        }
        entMovedEvt._name = evt._name;
        entMovedEvt._actionId = evt._actionId;
        entMovedEvt._cmapComp = evt._cmapComp;
        entMovedEvt._bTransient = objIsTransient.booleanValue();
        // Do we want to Create an UndoEvent?
        if( (evt._actionId == null ||
                evt._actionId != CMapEvt.ignoreActionId) &&
                vEntities != null && !vEntities.isEmpty() )
        {
            // the undo moves the entities back to their original locations
            undoMoveEvt = new CMapModifyVectorOfEntitiesLocationEvt(this);
            undoMoveEvt._actionId = evt._actionId;
            undoMoveEvt._cmapComp = evt._cmapComp;
            undoMoveEvt._ge = evt._ge;
            undoMoveEvt._name = evt._name;
            undoMoveEvt._vEntities = vEntities;
            undoMoveEvt._vExtPointValues = vOrigLocs;
            undoMoveEvt._x = evt._x;
            undoMoveEvt._y = evt._y;
            entMovedEvt._undoEvents.add( undoMoveEvt );
        }
        evt.reply( entMovedEvt );
    }

    /**
     * Adds entities to the map together with what they need. Nodes are expanded to include the
     * children of big nodes, every connection of each node that has a representation in this map
     * is collected, and connections are moved behind all nodes in the list handed to the
     * component. The reply names what the component actually added, with an undo that deletes it,
     * or carries an exception when nothing was added.
     */
    public void hndlAddEntity(CMapAddEntityEvt evt){
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapEntityAddedEvt entityAddedEvt = new CMapEntityAddedEvt(this);
                entityAddedEvt._actionId = evt._actionId;
                entityAddedEvt._cmapComp = evt._cmapComp;
                entityAddedEvt._ge = evt._ge;
                entityAddedEvt._name = evt._name;
                entityAddedEvt._xcp = new InvalidEditModeXcp();
                evt.reply(entityAddedEvt);
                return;
            }
        }

        CMapComponent cmapComp = evt._cmapComp;
        Vector vEntitys = null;
        Exception origEntityXcp = null;
        // The vector form uses the requester's list itself, which the code below reorders and
        // extends in place until the component's result replaces it.
        if( evt instanceof CMapAddVectorOfEntitiesEvt ){
            vEntitys = ((CMapAddVectorOfEntitiesEvt)evt)._vEntities;
        } else{
            // default to single Entity operation
            vEntitys = new Vector(2);
            vEntitys.add(evt._ge);
        }
        // split the requested entities into connections and nodes
        Vector vValidEntitys = new Vector(10);
        Vector vConnectionNodes = new Vector(10);
        for( Enumeration e = vEntitys.elements(); e.hasMoreElements(); ){
            GraphicalEntity ge =(GraphicalEntity)e.nextElement();
            // Entities that are neither nodes nor connections stay in vEntitys where they are and
            // are passed to the component unchanged.
            if( !vConnectionNodes.contains(ge) ){
                if( ge instanceof GraphicalNode ){
                    vConnectionNodes.add(ge);
                }else if( ge instanceof GraphicalConnection ){
                    vValidEntitys.add(ge);
                }
            }
        }
        // The map's id selects each domain object's graphical representation in this map; objects
        // without one here are skipped by the catches below.
        ObjectId gcmapId = evt._cmapComp.getGraphicalConceptMapRef().getId();
        // add the children of big nodes and collect the connections of every node
        while( !vConnectionNodes.isEmpty() ){
            // Works as a work list: each node taken off is added to vEntitys if absent, and the
            // children of a big node are queued behind it; for example, adding big node B with
            // children C1 and C2 adds B, then C1 and C2.
            GraphicalNode gNode = (GraphicalNode)vConnectionNodes.firstElement();
            vConnectionNodes.remove(gNode);
            if( !vEntitys.contains(gNode) ){
                vEntitys.add(gNode);
            }
            Node node = gNode.getNodeRef();
            if( node.isBigNode() ){
                for( Enumeration e2 = node.getNodeWithinBigNodeRefs(); e2.hasMoreElements(); ){
                    Node child = (Node)e2.nextElement();
                    try{
                        GraphicalNode gChild = (GraphicalNode)child.getGraphicalRepRef(gcmapId);
                        if( !vConnectionNodes.contains(gChild) ){
                            vConnectionNodes.add(gChild);
                        }
                    }catch(Exception ex){
                        // no graphical representation in this map
                    }
                }
            }
            // Incoming and outgoing connections are both gathered, so the connections of added
            // nodes are added along with them.
            for( Enumeration e2 = node.getIncomingConnectionRefs(); e2.hasMoreElements(); ){
                Connection c = (Connection)e2.nextElement();
                try{
                    GraphicalConnection gConn = (GraphicalConnection)c.getGraphicalRepRef(gcmapId);
                    if( !vValidEntitys.contains(gConn) ){
                        vValidEntitys.add(gConn);
                    }
                }catch(Exception ex){
                    // no graphical representation in this map
                }
            }
            for( Enumeration e2 = node.getOutgoingConnectionRefs(); e2.hasMoreElements(); ){
                Connection c = (Connection)e2.nextElement();
                try{
                    GraphicalConnection gConn = (GraphicalConnection)c.getGraphicalRepRef(gcmapId);
                    if( !vValidEntitys.contains(gConn) ){
                        vValidEntitys.add(gConn);
                    }
                }catch(Exception ex){
                    // no graphical representation in this map
                }
            }
        }
        // connections go after the nodes, and only those not already in the map
        for( Enumeration e = vValidEntitys.elements(); e.hasMoreElements(); ){
            GraphicalConnection gConn =(GraphicalConnection)e.nextElement();
            boolean bSuccess = true;
            // Vector.remove drops only the first occurrence, so the loop repeats until no copy is
            // left, and the connection is then appended once unless the map already has it; for
            // example, [conn1, nodeA] becomes [nodeA, conn1].
            while (bSuccess) {
                bSuccess = vEntitys.remove(gConn);
            }
            if( null == evt._cmapComp.getGraphicalEntity(gConn.getId()) ){
                vEntitys.add(gConn);
            }
        }
        try{
            // The component returns the list of entities it added, which replaces vEntitys and is
            // what the reply and the undo report; evt._geAddTo and evt._bTransient are passed
            // through.
            vEntitys = cmapComp.addVectorOfGraphicalEntities(vEntitys,evt._geAddTo,evt._bTransient,true);
        }catch( Exception xcp ){
            origEntityXcp = xcp;
        }
        // an empty result is also an error
        if(origEntityXcp == null && (vEntitys == null || vEntitys.size() <= 0)){
            origEntityXcp = new nlk.exception.InvalidParameterXcp("_ge");
        }
        // undo is always a "delete vector", even for a single entity
        CMapDeleteEntityEvt delEntityEvt = null;
        CMapEntityAddedEvt entityAddedEvt = null;
        GraphicalEntity geAdded = evt._ge;
        if( origEntityXcp == null ){
            delEntityEvt = new CMapDeleteVectorOfEntitiesEvt(this);
            delEntityEvt._actionId = evt._actionId;
            delEntityEvt._cmapComp = evt._cmapComp;
            delEntityEvt._ge = evt._ge;
            delEntityEvt._name = evt._name;
            ((CMapDeleteVectorOfEntitiesEvt)delEntityEvt)._vEntities = vEntitys;
            // Several added entities get a vector event with its own copy of the list; a single
            // one gets the event type of its class and becomes the reply's _ge.
            if( vEntitys.size() > 1 ){
                entityAddedEvt = new CMapVectorOfEntitiesAddedEvt(this);
                ((CMapVectorOfEntitiesAddedEvt)entityAddedEvt)._vEntities = (Vector)vEntitys.clone();
            }else{
                geAdded = (GraphicalEntity)vEntitys.firstElement();
                if( geAdded instanceof GraphicalConcept ){
                    entityAddedEvt = new CMapConceptAddedEvt(this);
                }else if( geAdded instanceof GraphicalConnection ){
                    entityAddedEvt = new CMapConnectionAddedEvt(this);
                }else if( geAdded instanceof GraphicalLinkingPhrase ){
                    entityAddedEvt = new CMapLinkingPhraseAddedEvt(this);
                }else if( geAdded instanceof GraphicalResourceGroup ){
                    entityAddedEvt = new CMapResourceGroupAddedEvt(this);
                }else if( geAdded instanceof GraphicalResourceLink ){
                    entityAddedEvt = new CMapResourceLinkAddedEvt(this);
                }else{
                    entityAddedEvt = new CMapEntityAddedEvt(this);
                }
            }
        }else{
            // On failure the reply is a plain CMapEntityAddedEvt carrying the exception and the
            // requested _ge, with no undo.
            entityAddedEvt = new CMapEntityAddedEvt(this);
        }
        entityAddedEvt._actionId = evt._actionId;
        entityAddedEvt._cmapComp = evt._cmapComp;
        entityAddedEvt._name = evt._name;
        entityAddedEvt._ge = geAdded;
        entityAddedEvt._xcp = origEntityXcp;
        entityAddedEvt._bTransient = evt._bTransient;
        if( delEntityEvt != null ){
            entityAddedEvt._undoEvents.add(delEntityEvt);
        }
        evt.reply(entityAddedEvt);
    }

    /**
     * Begins drawing a new connection from evt._ge or evt._pt. The reply is always sent. A refusal
     * only sets its _xcp and leaves the drag state untouched, while an accepted start records the
     * origin component and point for hndlUpdateNewConnection and hndlStopNewConnection.
     */
    public void hndlStartNewConnection(CMapStartNewConnectionEvt evt){
        CMapNewConnectionStartedEvt newConnStarted = new CMapNewConnectionStartedEvt(this);
        newConnStarted._actionId = evt._actionId;
        newConnStarted._cmapComp = evt._cmapComp;
        newConnStarted._ge = evt._ge;
        newConnStarted._name = evt._name;
        newConnStarted._xcp = null;

        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                newConnStarted._xcp = new InvalidEditModeXcp();
            }
        }

        if( newConnStarted._xcp == null ){
            CMapComponent mapComp = evt._cmapComp;
            // The origin and the last-updated component start out equal; they only differ once the
            // drag enters another map.
            _cmcOrigin = mapComp;
            _cmcLastUpdate = mapComp;
            // save the origin location in map coordinates
            _ptOrigin = evt._pt;
            // When starting from a node, the origin becomes the node's getConnectionPoint with
            // argument 0 in the component's drawing context, instead of the mouse point.
            if( evt._ge instanceof GraphicalNode ){
                // start from the node's connection point instead
                GraphicalNode gNode = (GraphicalNode)evt._ge;
                _ptOrigin = gNode.getConnectionPoint(mapComp.getDrawingContext(), 0);
            }
            mapComp.startNewConnection(evt._ge, evt._pt, evt._iEnd);
        }

        evt.reply(newConnStarted);
    }

    /**
     * Updates the connection being drawn, also while the mouse is over a different map from the
     * one where it started. There is no permission check here, and if no start was recorded the
     * current component is taken as the origin.
     */
    public void hndlUpdateNewConnection(CMapUpdateNewConnectionEvt evt){
        if( _cmcOrigin == null ){
            _cmcOrigin = evt._cmapComp;
            _cmcLastUpdate = evt._cmapComp;
        }
        // The drag had entered a third map earlier: that map's preview is stopped and the
        // last-updated map is reset to the origin.
        if( _cmcLastUpdate != null && _cmcLastUpdate != _cmcOrigin && _cmcLastUpdate != evt._cmapComp ){
            // end the new connection in the map the mouse left
            _cmcLastUpdate.stopNewConnection();
            _cmcLastUpdate = _cmcOrigin;
        }
        Point pt = evt._pt;
        // The point is converted from the current map to the origin map through screen coordinates
        // (map, component, screen, origin component, origin map) and drawn there; then the origin
        // point is converted the other way to start a second preview in the current map. If both
        // maps turned map points into component points unchanged and the current map sat 300
        // pixels right of the origin map, map point (50, 40) would become (350, 40) in the origin
        // map.
        if( _cmcOrigin != evt._cmapComp ){
            // the mouse is over another map: update the origin map with the
            // converted point and draw the connection in the current map as well
            Point lastComponentPoint = evt._cmapComp.MapToComponent(pt);
            SwingUtilities.convertPointToScreen(lastComponentPoint, evt._cmapComp);
            SwingUtilities.convertPointFromScreen(lastComponentPoint, _cmcOrigin);
            Point cmPt = _cmcOrigin.ComponentToMap(lastComponentPoint);
            _cmcOrigin.updateNewConnection(cmPt);
            lastComponentPoint = _cmcOrigin.MapToComponent(_ptOrigin);
            SwingUtilities.convertPointToScreen(lastComponentPoint, _cmcOrigin);
            SwingUtilities.convertPointFromScreen(lastComponentPoint, evt._cmapComp);
            cmPt = evt._cmapComp.ComponentToMap(lastComponentPoint);
            evt._cmapComp.startNewConnection(cmPt, pt, 1);
            _cmcLastUpdate = evt._cmapComp;
        }
        // Every update ends by moving the preview in the map under the mouse.
        evt._cmapComp.updateNewConnection(evt._pt);
    }

    /**
     * Ends the connection preview in the event's map and, if the drag had moved into another map,
     * in that one too. Clearing the three fields lets the next start begin without leftover state.
     */
    public void hndlStopNewConnection(CMapStopNewConnectionEvt evt){
        evt._cmapComp.stopNewConnection();
        if( _cmcLastUpdate != _cmcOrigin ){
            _cmcLastUpdate.stopNewConnection();
        }
        _cmcLastUpdate = null;
        _cmcOrigin = null;
        _ptOrigin = null;
    }

    /**
     * Removes entities and always replies with the vector form of the deleted event, even for one
     * entity. Its _bTransient starts true and is then set by generateUndoEventsForRemovedEntitys
     * from what was removed; a refusal replies with this same event and an InvalidEditModeXcp.
     */
    public void hndlDeleteEntity(CMapDeleteEntityEvt evt) {
        CMapVectorOfEntitiesDeletedEvt entDeletedEvt = new CMapVectorOfEntitiesDeletedEvt(this);
        entDeletedEvt._actionId = evt._actionId;
        entDeletedEvt._cmapComp = evt._cmapComp;
        entDeletedEvt._ge = evt._ge;
        entDeletedEvt._name = evt._name;
        entDeletedEvt._bTransient = true;

        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                entDeletedEvt._xcp = new InvalidEditModeXcp();
                evt.reply(entDeletedEvt);
                return;
            }
        }

        Hashtable hTable = null;
        CMapComponent cmapComp = evt._cmapComp;
        if (evt instanceof CMapDeleteSelectedEntitiesEvt) {
            hTable = cmapComp.removeSelectedEntities();
        } else if (evt instanceof CMapDeleteVectorOfEntitiesEvt) {
            hTable = cmapComp.removeVectorOfEntities(
                    ((CMapDeleteVectorOfEntitiesEvt)evt)._vEntities);
        } else {
            hTable = cmapComp.removeGraphicalEntity(evt._ge);
        }
        // Attaches the restore events to the reply and returns every entity that was removed,
        // which becomes the reply's list.
        Vector vEntities = generateUndoEventsForRemovedEntitys(hTable,entDeletedEvt);
        entDeletedEvt._vEntities = vEntities;// save Actual Deleted Entitys
        evt.reply(entDeletedEvt);
    }

    /**
     * Builds undo events for a removal from the component's result table and returns all removed
     * entities. Children separated from big nodes get one add-to-big-node event each; then
     * transient and normal entities each get one restore event, in that order. _bTransient ends
     * false when any normal entity was removed and true when only transient ones were; for
     * example, two transient and one normal entity give three entities, two restore events and
     * false. A null table returns an empty vector and leaves the event as it was.
     */
    protected Vector generateUndoEventsForRemovedEntitys(Hashtable hTable,
            CMapDSChangedEvt entDeletedEvt){
        CMapAddVectorOfEntitiesEvt restoreDeletedEntities = null;
        CMapAddNodeToBigNodeEvt nodeRestoreChildEvt = null;
        // all removed entities
        Vector vEntities = new Vector(11);
        // entities removed as a transient action
        Vector vTransientBuffer = null;
        // entities removed normally
        Vector v = null;
        // big node / child pairs that were separated by the removal
        Vector vN_Child = null;
        if( hTable != null ) {
            v = (Vector) hTable.get("normal_entities");
            vTransientBuffer = (Vector) hTable.get("transient_entities");
            vN_Child = (Vector) hTable.get("bignode_n_child");
        }
        if( vN_Child != null && !vN_Child.isEmpty() ){
            // one undo event per child to put it back into its big node
            for( Enumeration e = vN_Child.elements(); e.hasMoreElements(); ){
                CMapComponent.BigNodeNChild bnn =(CMapComponent.BigNodeNChild)e.nextElement();
                // Pairs missing either side, or whose parent is not a node, get no undo.
                if( bnn.child != null && bnn.parent != null ){
                    if( bnn.parent instanceof GraphicalNode ){
                        nodeRestoreChildEvt = new CMapAddNodeToBigNodeEvt(this);
                        nodeRestoreChildEvt._actionId = entDeletedEvt._actionId;
                        nodeRestoreChildEvt._cmapComp = entDeletedEvt._cmapComp;
                        nodeRestoreChildEvt._ge = bnn.child;
                        nodeRestoreChildEvt._geBigNode = (GraphicalNode)bnn.parent;
                        entDeletedEvt._undoEvents.add(nodeRestoreChildEvt);
                    }
                }
            }
        }
        if( vTransientBuffer != null && !vTransientBuffer.isEmpty() ){
            vEntities.addAll(vTransientBuffer);
            restoreDeletedEntities = new CMapAddVectorOfEntitiesEvt(this);
            restoreDeletedEntities._actionId = entDeletedEvt._actionId;
            restoreDeletedEntities._cmapComp = entDeletedEvt._cmapComp;
            restoreDeletedEntities._ge = entDeletedEvt._ge;
            restoreDeletedEntities._name = entDeletedEvt._name;
            // The undo keeps its own copy of the list and is marked transient, so the entities are
            // restored the same way they were removed.
            restoreDeletedEntities._vEntities = (Vector)vTransientBuffer.clone();
            restoreDeletedEntities._bTransient = true;
            entDeletedEvt._undoEvents.add(restoreDeletedEntities);
            entDeletedEvt._bTransient = true;
        }
        if( v != null && !v.isEmpty() ){
            vEntities.addAll(v);
            restoreDeletedEntities = new CMapAddVectorOfEntitiesEvt(this);
            restoreDeletedEntities._actionId = entDeletedEvt._actionId;
            restoreDeletedEntities._cmapComp = entDeletedEvt._cmapComp;
            restoreDeletedEntities._ge = entDeletedEvt._ge;
            restoreDeletedEntities._name = entDeletedEvt._name;
            restoreDeletedEntities._vEntities = (Vector)v.clone();
            entDeletedEvt._undoEvents.add(restoreDeletedEntities);
            entDeletedEvt._bTransient = false;
        }
        return vEntities;
    }

    /**
     * Redraws the whole map or one entity. There is no reply, and a refused request is dropped
     * silently.
     */
    public void hndlRepaint(CMapRepaintEntityEvt evt) {
        // only the authenticator mode can refuse this request
        boolean fullfilled = true;
        if( evt != null && evt._cmapComp != null && evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            fullfilled = false;
        }
        if( !fullfilled ){
            return; // no reply
        }

        CMapComponent mapComp = evt._cmapComp;
        if( evt instanceof CMapRepaintAllEntitiesEvt ){
            mapComp.redrawAll();
        }else{
            mapComp.redrawEntity(evt._ge);
        }
    }

    /**
     * Moves, adds or removes a control point and replies with an undo that reverses the change.
     * Nodes only support moving; for connections the event type decides, and any other combination
     * of entity and event type gets no reply. Undo events are skipped when the action id is
     * CMapEvt.ignoreActionId.
     */
    public void hndlModifyCtrlPt(CMapModifyEntityCtrlPtEvt evt) {
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapEntityCtrlPtModifiedEvt entCtrlPtModfiedEvt = new CMapEntityCtrlPtModifiedEvt(this);
                entCtrlPtModfiedEvt._actionId = evt._actionId;
                entCtrlPtModfiedEvt._cmapComp = evt._cmapComp;
                entCtrlPtModfiedEvt._ge = evt._ge;
                entCtrlPtModfiedEvt._name = evt._name;
                entCtrlPtModfiedEvt._xcp = new InvalidEditModeXcp();
                evt.reply(entCtrlPtModfiedEvt);
                return;
            }
        }

        // an x of -9999 in the returned point means there was no such control point
        CMapComponent mapComp = evt._cmapComp;
        if( evt._ge instanceof GraphicalNode ){
            CMapModifyEntityCtrlPtLocationEvt undoMoveEvt = null;
            // The component returns the point's old location, which is where the undo moves it
            // back to.
            Point undoPoint = mapComp.moveGraphicalEntityCtrlPtTo(
                    evt._ge,evt._ctrlPt,evt._x, evt._y);
            // The undo needs a real old location, so it is skipped both when no point existed and
            // for CMapEvt.ignoreActionId.
            if( undoPoint.x != -9999 && (evt._actionId == null ||
                    evt._actionId != CMapEvt.ignoreActionId) ){
                undoMoveEvt = new CMapModifyEntityCtrlPtLocationEvt(this);
                undoMoveEvt._actionId = evt._actionId;
                undoMoveEvt._cmapComp = evt._cmapComp;
                undoMoveEvt._ctrlPt = evt._ctrlPt;
                undoMoveEvt._ge = evt._ge;
                undoMoveEvt._name = evt._name;
                undoMoveEvt._x = undoPoint.x;
                undoMoveEvt._y = undoPoint.y;
            }
            CMapEntityCtrlPtLocationModifiedEvt entCtrlPtMovedEvt = new CMapEntityCtrlPtLocationModifiedEvt(this);
            entCtrlPtMovedEvt._actionId = evt._actionId;
            entCtrlPtMovedEvt._cmapComp = evt._cmapComp;
            entCtrlPtMovedEvt._ge = evt._ge;
            entCtrlPtMovedEvt._ctrlPt = evt._ctrlPt;
            entCtrlPtMovedEvt._name = evt._name;
            entCtrlPtMovedEvt._x = evt._x ;
            entCtrlPtMovedEvt._y = evt._y;
            if( undoMoveEvt != null ){
                entCtrlPtMovedEvt._undoEvents.add(undoMoveEvt);
            }
            evt.reply(entCtrlPtMovedEvt);
        } else if( evt._ge instanceof GraphicalConnection ){
            GraphicalConnection gConn = (GraphicalConnection)evt._ge;
            if( evt instanceof CMapModifyConnectionCtrlPtLocationEvt ){
                CMapModifyConnectionCtrlPtLocationEvt undoMoveConnEvt = null;
                // A value of -1 in _NodeConnectionPt selects a bend point move; any other value
                // sets where the connection attaches to a node.
                if( ((CMapModifyConnectionCtrlPtLocationEvt)evt)._NodeConnectionPt == -1 ){
                    // normal control point move
                    Point undoPoint =
                            mapComp.moveGraphicalConnectionCtrlPtTo(
                            (GraphicalConnection)evt._ge, evt._ctrlPt, evt._x, evt._y);
                    if( undoPoint.x != -9999 && (evt._actionId == null ||
                            evt._actionId != CMapEvt.ignoreActionId) ){
                        undoMoveConnEvt =
                                new CMapModifyConnectionCtrlPtLocationEvt(this);
                        undoMoveConnEvt._actionId = evt._actionId;
                        undoMoveConnEvt._cmapComp = evt._cmapComp;
                        undoMoveConnEvt._ctrlPt = evt._ctrlPt;
                        undoMoveConnEvt._ge = evt._ge;
                        undoMoveConnEvt._name = evt._name;
                        undoMoveConnEvt._x = undoPoint.x;
                        undoMoveConnEvt._y = undoPoint.y;
                    }
                }else {
                    // change of the node connection point at one end of the connection
                    int nodeEnd = 0 ;
                    // _ctrlPt 0 selects the first end and any other value selects the second. For
                    // example, _ctrlPt 0 with _NodeConnectionPt 3, on a connection whose first
                    // position was 1, sets that position to 3, and the undo carries 1 with x and y
                    // of -1.
                    if( evt._ctrlPt == 0 ){
                        nodeEnd = ((GraphicalConnection)evt._ge).
                                getFirstNodeConnectionPointPos();
                        ((GraphicalConnection)evt._ge)
                                .setFirstNodeConnectionPointPos(((CMapModifyConnectionCtrlPtLocationEvt)evt)._NodeConnectionPt);
                    }else{
                        nodeEnd = ((GraphicalConnection)evt._ge).
                                getSecondNodeConnectionPointPos();
                        ((GraphicalConnection)evt._ge)
                                .setSecondNodeConnectionPointPos(
                                ((CMapModifyConnectionCtrlPtLocationEvt)evt)._NodeConnectionPt);
                    }
                    // The position is set on the connection directly rather than through the
                    // component, so the component is asked to redraw it.
                    mapComp.redrawEntity(evt._ge);
                    if( evt._actionId == null ||
                            evt._actionId != CMapEvt.ignoreActionId ){
                        undoMoveConnEvt =
                                new CMapModifyConnectionCtrlPtLocationEvt(this);
                        undoMoveConnEvt._actionId = evt._actionId;
                        undoMoveConnEvt._cmapComp = evt._cmapComp;
                        undoMoveConnEvt._ctrlPt = evt._ctrlPt;
                        undoMoveConnEvt._ge = evt._ge;
                        undoMoveConnEvt._name = evt._name;
                        undoMoveConnEvt._x = -1;
                        undoMoveConnEvt._y = -1;
                        undoMoveConnEvt._NodeConnectionPt = nodeEnd;
                    }
                }
                CMapConnectionCtrlPtLocationModifiedEvt connCtrlPtMovedEvt =
                        new CMapConnectionCtrlPtLocationModifiedEvt(this);
                connCtrlPtMovedEvt._actionId = evt._actionId;
                connCtrlPtMovedEvt._cmapComp = evt._cmapComp;
                connCtrlPtMovedEvt._ge = evt._ge;
                connCtrlPtMovedEvt._ctrlPt = evt._ctrlPt;
                connCtrlPtMovedEvt._NodeConnectionPt =
                        ((CMapModifyConnectionCtrlPtLocationEvt) evt)._NodeConnectionPt;
                connCtrlPtMovedEvt._name = evt._name;
                connCtrlPtMovedEvt._x = evt._x;
                connCtrlPtMovedEvt._y = evt._y;
                if( undoMoveConnEvt != null ){
                    connCtrlPtMovedEvt._undoEvents.add(undoMoveConnEvt);
                }
                evt.reply(connCtrlPtMovedEvt);
            }
            else if ( evt instanceof CMapAddEntityCtrlPtEvt ){
                // The undo removes the point again at the same index, _ctrlPt.
                mapComp.addGraphicalConnectionCtrlPtTo(
                        (GraphicalConnection)evt._ge, evt._ctrlPt, evt._x, evt._y);
                CMapRemoveConnectionCtrlPtEvt undoEvt = null;
                if( evt._actionId == null || evt._actionId != CMapEvt.ignoreActionId ){
                    undoEvt = new CMapRemoveConnectionCtrlPtEvt(this);
                    undoEvt._actionId = evt._actionId;
                    undoEvt._cmapComp = evt._cmapComp;
                    undoEvt._ctrlPt = evt._ctrlPt;
                    undoEvt._ge = evt._ge;
                    undoEvt._name = evt._name;
                }
                CMapConnectionCtrlPtAddedEvt connCtrlPtAddedEvt = new CMapConnectionCtrlPtAddedEvt(this);
                connCtrlPtAddedEvt._actionId = evt._actionId;
                connCtrlPtAddedEvt._cmapComp = evt._cmapComp;
                connCtrlPtAddedEvt._ge = evt._ge;
                connCtrlPtAddedEvt._ctrlPt = evt._ctrlPt;
                connCtrlPtAddedEvt._name = evt._name;
                connCtrlPtAddedEvt._x = evt._x ;
                connCtrlPtAddedEvt._y = evt._y;
                if( undoEvt != null ){
                    connCtrlPtAddedEvt._undoEvents.add(undoEvt);
                }
                evt.reply(connCtrlPtAddedEvt);
            } else if ( evt instanceof CMapRemoveEntityCtrlPtEvt ){
                // The component returns the removed point's location, so the undo can add it back
                // at the same index and place.
                Point undoPoint =
                        mapComp.removeGraphicalConnectionCtrlPtFrom((GraphicalConnection)evt._ge, evt._ctrlPt);
                CMapAddConnectionCtrlPtEvt undoEvt = null;
                if( undoPoint.x != -9999 && (evt._actionId == null ||
                        evt._actionId != CMapEvt.ignoreActionId) ){
                    undoEvt = new CMapAddConnectionCtrlPtEvt(this);
                    undoEvt._actionId = evt._actionId;
                    undoEvt._cmapComp = evt._cmapComp;
                    undoEvt._ctrlPt = evt._ctrlPt;
                    undoEvt._ge = evt._ge;
                    undoEvt._name = evt._name;
                    undoEvt._x = undoPoint.x;
                    undoEvt._y = undoPoint.y;
                }
                CMapConnectionCtrlPtRemovedEvt connCtrlPtRemovedEvt = new CMapConnectionCtrlPtRemovedEvt(this);
                connCtrlPtRemovedEvt._actionId = evt._actionId;
                connCtrlPtRemovedEvt._cmapComp = evt._cmapComp;
                connCtrlPtRemovedEvt._ge = evt._ge;
                connCtrlPtRemovedEvt._ctrlPt = evt._ctrlPt;
                connCtrlPtRemovedEvt._name = evt._name;
                if( undoEvt != null ){
                    connCtrlPtRemovedEvt._undoEvents.add(undoEvt);
                }
                evt.reply(connCtrlPtRemovedEvt);
            }
        }
    }

    /**
     * Opens the component's resource-link popup for a resource group. Other entities are ignored,
     * and no reply is sent in any case.
     */
    public void hndlShowResourceLinks(CMapShowResourceLinksEvt evt) {
        // only the authenticator mode can refuse this request
        boolean fullfilled = true;
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            fullfilled = false;
        }
        if( !fullfilled ){
            return; // no reply
        }

        if( evt != null && evt._cmapComp != null && evt._ge instanceof GraphicalResourceGroup ){
            CMapComponent mapComp = evt._cmapComp;
            GraphicalResourceGroup gRG = (GraphicalResourceGroup)evt._ge;
            mapComp.showResourceGroupLinksPopup( gRG );
        }
    }

    /**
     * Closes the resource-link popup whatever entity the event names; no reply is sent.
     */
    public void hndlHideResourceLinks(CMapHideResourceLinksEvt evt) {
        // only the authenticator mode can refuse this request
        boolean fullfilled = true;
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            fullfilled = false;
        }
        if( !fullfilled ){
            return; // no reply
        }

        if( evt != null && evt._cmapComp != null ){
            CMapComponent mapComp = evt._cmapComp;
            mapComp.hideResourceGroupLinksPopup( );
        }
    }

    /**
     * Gives rollover focus to evt._ge; no reply is sent.
     */
    public void hndlSetRolloverFocus(CMapSetRolloverFocusEvt evt) {
        // only the authenticator mode can refuse this request
        boolean fullfilled = true;
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            fullfilled = false;
        }
        if( !fullfilled ){
            return; // no reply
        }

        if( evt != null && evt._cmapComp != null ){
            CMapComponent mapComp = evt._cmapComp;
            mapComp.setRolloverFocus( evt._ge );
        }
    }

    /**
     * Connects a component to this module: it adds a new CMapListener bound to the component, the
     * Core and this module, and adds this module as the component's update listener so that
     * selectionChanged receives the component's own selection changes. No reply is sent.
     */
    public void hndlRegisterListeners(CMapRegisterListenersEvt evt){
        if( evt != null && evt._cmapComp != null ){
            CMapComponent mapComp = evt._cmapComp;
            mapComp.addCMapListener(new CMapListener(mapComp, _core, this));
            mapComp.addCMapUpdateListener(this);
        }
    }

    /**
     * Forwards the start, update and stop of a lasso selection to the component. Other subclasses
     * are ignored, and no reply is sent.
     */
    public void hndlLassoSelect(CMapLassoSelectEvt evt){
        // only the authenticator mode can refuse this request
        boolean fullfilled = true;
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            fullfilled = false;
        }
        if( !fullfilled ){
            return; // no reply
        }

        if( evt != null && evt._cmapComp != null ){
            if( evt instanceof CMapStartLassoSelectEvt ){
                CMapStartLassoSelectEvt lassoEvt =(CMapStartLassoSelectEvt)evt;
                lassoEvt._cmapComp.startLassoSelection(lassoEvt._x,lassoEvt._y);
            } else if( evt instanceof CMapStopLassoSelectEvt ){
                CMapStopLassoSelectEvt lassoEvt =(CMapStopLassoSelectEvt)evt;
                lassoEvt._cmapComp.stopLassoSelection();
            } else if( evt instanceof CMapUpdateLassoSelectEvt ){
                CMapUpdateLassoSelectEvt lassoEvt =(CMapUpdateLassoSelectEvt)evt;
                lassoEvt._cmapComp.updateLassoSelection(lassoEvt._x,lassoEvt._y);
            }
        }
    }

    /**
     * Forwards the start, update and stop of a drag selection to the component, passing the point
     * with each. Other subclasses are ignored, and no reply is sent.
     */
    public void hndlDragSelect(CMapDragSelectEvt evt){
        // only the authenticator mode can refuse this request
        boolean fullfilled = true;
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            fullfilled = false;
        }
        if( !fullfilled ){
            return; // no reply
        }

        if( evt != null && evt._cmapComp != null ){
            if( evt instanceof CMapStartDragSelectEvt ){
                CMapStartDragSelectEvt dragEvt =(CMapStartDragSelectEvt)evt;
                dragEvt._cmapComp.startDragSelection(dragEvt._x,dragEvt._y);
            } else if( evt instanceof CMapStopDragSelectEvt ){
                CMapStopDragSelectEvt dragEvt =(CMapStopDragSelectEvt)evt;
                dragEvt._cmapComp.stopDragSelection(dragEvt._x,dragEvt._y);
            } else if( evt instanceof CMapUpdateDragSelectEvt ){
                CMapUpdateDragSelectEvt dragEvt =(CMapUpdateDragSelectEvt)evt;
                dragEvt._cmapComp.updateDragSelection(dragEvt._x,dragEvt._y);
            }
        }
    }

    /**
     * Sets a node's label and local styles and replies with an undo that holds the old ones. When
     * neither the text nor the styles differ, nothing changes and no reply is sent. Concepts get
     * the concept event types, and every other node gets the linking-phrase types.
     */
    public void hndlModifyEntityText(CMapModifyEntityTextEvt evt) {
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapEntityTextModifiedEvt modifiedEvt = new CMapEntityTextModifiedEvt(this);
                modifiedEvt._actionId = evt._actionId;
                modifiedEvt._cmapComp = evt._cmapComp;
                modifiedEvt._ge = evt._ge;
                modifiedEvt._name = evt._name;
                modifiedEvt._xcp = new InvalidEditModeXcp();
                evt.reply(modifiedEvt);
                return;
            }
        }

        if( evt._cmapComp == null || evt._ge == null || evt._text == null ){
            return; // not enough params to perform the operation.
        }
        if( evt._ge instanceof GraphicalNode ){
            GraphicalNode gNode = (GraphicalNode)evt._ge;
            Node node = gNode.getNodeRef();
            String origText = node.getLabel();
            Vector origTextStyles = new Vector(5);
            Enumeration e2 = gNode.getLocalStyles();
            boolean stylesMatch = true; // initial assumption;
            Object o = null;
            // Styles are compared as strings, ignoring order. A null list matches only a node with
            // no styles; otherwise every current style must be in the new list and the sizes must
            // be equal. For example, current [a, b] against new [b, a] matches, while current [a]
            // against new [a, c] fails on the size check.
            if( evt._localStyles == null && e2.hasMoreElements() ){
                stylesMatch = false;
            }else{
                for( ; e2.hasMoreElements(); ){
                    o = e2.nextElement();
                    origTextStyles.add( o.toString() );
                    if( !evt._localStyles.contains(o.toString()) ){
                        stylesMatch = false;
                    }
                }
            }
            if( stylesMatch ){
                if( evt._localStyles != null ){
                    stylesMatch = !(origTextStyles.size() != evt._localStyles.size());
                }
            }
            // nothing to do if text and styles are unchanged
            if( !evt._text.equals(origText) || !stylesMatch ){
                // The label goes on the domain node and the styles on the graphical node; then
                // only this entity is redrawn.
                node.setLabel(evt._text);
                gNode.setLocalStyles(evt._localStyles);
                evt._cmapComp.redrawEntity( gNode );

                CMapEntityTextModifiedEvt modifiedEvt = null;
                CMapModifyEntityTextEvt undoEvt = null;
                if( gNode instanceof GraphicalConcept ){
                    modifiedEvt = new CMapConceptTextModifiedEvt(this);
                    undoEvt = new CMapModifyConceptTextEvt(this);
                }else{
                    modifiedEvt = new CMapLinkingPhraseTextModifiedEvt(this);
                    undoEvt = new CMapModifyLinkingPhraseTextEvt(this);
                }
                modifiedEvt._actionId = evt._actionId;
                modifiedEvt._cmapComp = evt._cmapComp;
                modifiedEvt._name = evt._name;
                modifiedEvt._ge = gNode;
                modifiedEvt._text = evt._text;
                modifiedEvt._localStyles = evt._localStyles;
                undoEvt._actionId = evt._actionId;
                undoEvt._cmapComp = evt._cmapComp;
                undoEvt._ge = gNode;
                undoEvt._name = evt._name;
                undoEvt._text = origText;
                undoEvt._localStyles = origTextStyles;
                modifiedEvt._undoEvents.add( undoEvt );
                evt.reply( modifiedEvt );
            }
        }
    }

    /**
     * Applies styles to an entity. While a node's text is being edited, recognised text keys apply
     * only to the selected character range, and the handler returns after a redraw without a
     * reply; the text editor's own undo records the state first. Otherwise the styles go into the
     * entity's style sheet, either as its parent sheet when the sheet is named or copied key by
     * key, with undo events for every value replaced, copied or overridden.
     */
    public void hndlAddStyles(CMapAddStylesEvt evt) {
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapEntityStylesAddedEvt stylesAddedEvt = new CMapEntityStylesAddedEvt(this);
                stylesAddedEvt._actionId = evt._actionId;
                stylesAddedEvt._cmapComp = evt._cmapComp;
                stylesAddedEvt._ge = evt._ge;
                stylesAddedEvt._name = evt._name;
                stylesAddedEvt._xcp = new InvalidEditModeXcp();
                evt.reply(stylesAddedEvt);
                return;
            }
        }

        // while a node's text is edited the styles apply to the selected text only
        if( evt._cmapComp.isInTextEditMode() && evt._ge != null && evt._ge instanceof GraphicalNode ){
            GraphicalNode gNode = (GraphicalNode)evt._ge;
            boolean bDirtyStyle = false;
            TextEditHandler textEditHandler = evt._cmapComp.getTextEditHandler();
            textEditHandler.addToUndo();
            Enumeration e = evt._styles.getAllKeys();
            int selStart = textEditHandler.getSelectionStart();
            int selEnd = textEditHandler.getSelectionEnd();
            // Keys are matched by their ending, so any key ending in one of these four suffixes
            // counts; keys that match none of them leave bDirtyStyle false.
            for( ; e.hasMoreElements(); ){
                String key = (String)e.nextElement();
                if( key.endsWith("text.font.name") ){
                    Object objFName = evt._styles.get(key);
                    if( objFName != null ){
                        gNode.localStylesAddStyleInfo(TextAttribute.FAMILY, objFName, selStart, selEnd);
                        bDirtyStyle = true;
                    }
                } else if( key.endsWith("text.font.size") ){
                    // The size is stored as an Integer but TextAttribute.SIZE takes a Float, so 12
                    // becomes 12.0f.
                    Integer iSize = (Integer)evt._styles.get(key);
                    Float fSize = new Float(iSize.intValue());
                    if( fSize != null ){
                        gNode.localStylesAddStyleInfo(TextAttribute.SIZE, fSize, selStart, selEnd);
                        bDirtyStyle = true;
                    }
                }else if( key.endsWith("text.color") ){
                    Object objF = evt._styles.get(key);
                    if( objF != null ){
                        gNode.localStylesAddStyleInfo(TextAttribute.FOREGROUND, objF, selStart, selEnd);
                        bDirtyStyle = true;
                    }
                }else if( key.endsWith("text.font.style") ){
                    Object objFStyle = evt._styles.get(key);
                    if( objFStyle != null && objFStyle instanceof Integer ){
                        // bit 1 is bold, bit 2 italic, bit 4 underline
                        int iStyleFlag = ((Integer)objFStyle).intValue();
                        bDirtyStyle = true;
                        // All three attributes are always set, so a flag also clears what it
                        // lacks; for example, 5 sets bold and underline and resets italic, and 0
                        // resets all three on the range.
                        boolean bBoldMatch = ( (iStyleFlag & 1) != 0x00);
                        gNode.localStylesAddStyleInfo(TextAttribute.WEIGHT,
                                bBoldMatch ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR, selStart, selEnd);
                        boolean bItalicMatch = ( (iStyleFlag & 2) != 0x00);
                        gNode.localStylesAddStyleInfo(TextAttribute.POSTURE,
                                bItalicMatch ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR, selStart, selEnd);
                        boolean bUnderlineMatch = ( (iStyleFlag & 4) != 0x00);
                        gNode.localStylesAddStyleInfo(TextAttribute.UNDERLINE,
                                bUnderlineMatch ? TextAttribute.UNDERLINE_LOW_ONE_PIXEL : GraphicalNode.UNDERLINE_OFF,
                                selStart, selEnd);
                    }
                }
            }
            // If no key was applied, the request falls through to the style-sheet path below even
            // though text editing is active.
            if( bDirtyStyle ){
                evt._cmapComp.redrawEntity(evt._ge);
                return;
            }
        }

        CMapEntityStylesAddedEvt stylesAddedEvt = new CMapEntityStylesAddedEvt(this);
        stylesAddedEvt._actionId = evt._actionId;
        stylesAddedEvt._cmapComp = evt._cmapComp;
        stylesAddedEvt._name = evt._name;
        stylesAddedEvt._ge = evt._ge;
        stylesAddedEvt._styles = evt._styles;
        stylesAddedEvt._bModifyDefault = evt._bModifyDefault;
        if( evt._cmapComp != null && evt._ge != null && evt._styles != null ){
            StyleSheet styleSheet = evt._ge.getStyleSheet();
            if( styleSheet != null && evt._ge != null && evt._ge instanceof GraphicalNode ){
                // drop local text styles that the new styles override
                boolean bLocalStylesRemoved = false;
                GraphicalNode gNode = (GraphicalNode)evt._ge;
                // The label and style strings are saved before anything is removed, so the undo
                // event below can restore them.
                String origText = gNode.getNodeRef().getLabel();
                Vector origTextStyles = new Vector(5);
                Enumeration e2 = gNode.getLocalStyles();
                for( ; e2.hasMoreElements(); ){
                    origTextStyles.add(e2.nextElement().toString());
                }
                Enumeration e = evt._styles.getAllKeys();
                for( ; e.hasMoreElements(); ){
                    String key = (String)e.nextElement();
                    // Each text key removes the local styles whose string contains the matching
                    // attribute marker; a font style key removes both weight and posture entries,
                    // while underline entries are not matched. For example, a key ending in
                    // text.font.size removes every local style whose string contains "|SIZE|".
                    String root = null, innerMatch = null;
                    if( key.endsWith("text.font.name") ){
                        root = "|FAMILY|";
                    } else if( key.endsWith("text.font.size") ){
                        root = "|SIZE|";
                    }else if( key.endsWith("text.color") ){
                        root = "|FOREGROUND|";
                    }else if( key.endsWith("text.font.style") ){
                        root = "|WEIGHT|";
                        innerMatch = "|POSTURE|";
                    }
                    if( origTextStyles != null && root != null ){
                        for (Enumeration e5 = origTextStyles.elements(); e5.hasMoreElements();) {
                            String test = (String)e5.nextElement();
                            if ( test.indexOf(root) != -1
                                    || ( innerMatch != null && test.indexOf(innerMatch) != -1)){
                                // The loop walks the saved string list rather than the node's own
                                // store, so removing from the node does not disturb the iteration.
                                gNode.localStylesRemoveStyleInfo(test);
                                bLocalStylesRemoved = true;
                            }
                        }
                    }
                }
                if( bLocalStylesRemoved ){
                    CMapModifyEntityTextEvt undoEvt = null;
                    if( gNode instanceof GraphicalConcept ){
                        undoEvt = new CMapModifyConceptTextEvt(this);
                    }else{ // GraphicalLinkingPhrase
                        undoEvt = new CMapModifyLinkingPhraseTextEvt(this);
                    }
                    undoEvt._actionId = evt._actionId;
                    undoEvt._cmapComp = evt._cmapComp;
                    undoEvt._ge = evt._ge;
                    undoEvt._name = evt._name;
                    undoEvt._text = origText;
                    undoEvt._localStyles = origTextStyles;
                    stylesAddedEvt._undoEvents.add( undoEvt );
                }
            }
            // styles to remove again on undo
            StyleSheet undoRemoveStyles = null;
            // styles to add back on undo
            StyleSheet undoAddStyles = null;
            // a named style sheet (other than the default one) becomes the parent of the entity's sheet
            boolean bTextStyling = evt._styles.getName() != null
                    && !evt._styles.getName().equalsIgnoreCase("akljapsfioub;klvcxz9p8797q2oihnvzxc-9v78a-7s43")
                    && !(evt._ge instanceof GraphicalConceptMap);
            // bTextStyling holds when the new sheet has a name other than the fixed name compared
            // here and the entity is not the map itself; only then is an existing parent replaced.
            // For example, with entity keys fill and line and an old parent holding fill that the
            // entity's sheet lacks, fill is copied in, and the undo events add the old parent back
            // and remove the copied fill.
            if( bTextStyling && styleSheet != null && styleSheet.getParent() != null ){
                // detach the old parent, keeping its values for this entity's keys
                StyleSheet oldParent = styleSheet.getParent();
                styleSheet.clearParent();
                String styleElements[] = evt._ge.getStyleSheetKeys();
                Vector parentKeys = oldParent.getAllKeysVector();
                for( int i=0;i< styleElements.length; i++ ){
                    if( parentKeys.contains(styleElements[i]) ){
                        Object innerObj = oldParent.get(styleElements[i]);
                        // putIfNotThere reports whether it stored the value, so only the copies
                        // this handler made are recorded for removal.
                        if( innerObj != null && styleSheet.putIfNotThere(styleElements[i], innerObj) ){
                            if( undoRemoveStyles == null ){
                                undoRemoveStyles = new StyleSheet();
                            }
                            undoRemoveStyles.put(styleElements[i], innerObj);
                        }
                    }
                }
                undoAddStyles = oldParent;
                if( undoAddStyles != null ){
                    CMapAddStylesEvt undoAddEvt = new CMapAddStylesEvt(this);
                    undoAddEvt._actionId = evt._actionId;
                    undoAddEvt._cmapComp = evt._cmapComp;
                    undoAddEvt._name = evt._name;
                    undoAddEvt._ge = evt._ge;
                    undoAddEvt._styles = undoAddStyles;
                    stylesAddedEvt._undoEvents.add(undoAddEvt);
                    // The holder is reset so that the next section starts its own undo sheet.
                    undoAddStyles = null;
                }
                if( undoRemoveStyles != null ){
                    CMapRemoveStylesEvt removeInheritedEvt = new CMapRemoveStylesEvt(this);
                    removeInheritedEvt._actionId = evt._actionId;
                    removeInheritedEvt._cmapComp = evt._cmapComp;
                    removeInheritedEvt._name = evt._name;
                    removeInheritedEvt._ge = evt._ge;
                    removeInheritedEvt._styles = undoRemoveStyles;
                    stylesAddedEvt._undoEvents.add(removeInheritedEvt);
                    undoRemoveStyles = null;
                }
            }
            if( styleSheet != null ){
                // remove the entity's own values for the new keys
                Enumeration e = evt._styles.getAllKeys();
                for( ; e.hasMoreElements(); ){
                    String key = (String)e.nextElement();
                    // Only values defined on this sheet itself are removed, not ones inherited
                    // from a parent, and each removed value is saved so that the undo adds it
                    // back.
                    if( styleSheet.getStyleSheetContainingKey(key) == styleSheet ){
                        Object objInner = styleSheet.get(key);
                        if( objInner != null ){
                            if( undoAddStyles == null ){
                                undoAddStyles = new StyleSheet();
                            }
                            styleSheet.remove(key);
                            undoAddStyles.put(key, objInner);
                        }
                    }
                }
                if( undoAddStyles != null ){
                    CMapAddStylesEvt undoAddEvt = new CMapAddStylesEvt(this);
                    undoAddEvt._actionId = evt._actionId;
                    undoAddEvt._cmapComp = evt._cmapComp;
                    undoAddEvt._name = evt._name;
                    undoAddEvt._ge = evt._ge;
                    undoAddEvt._styles = undoAddStyles;
                    stylesAddedEvt._undoEvents.add(undoAddEvt);
                }
            }
            // An entity without a sheet gets a new one that inherits from the map's sheet.
            if( styleSheet == null ){
                styleSheet = new StyleSheet();
                styleSheet.setParent(evt._cmapComp.getGraphicalConceptMapRef().getStyleSheet());
                evt._ge.setStyleSheet(styleSheet);
            }
            // A named sheet becomes the parent as a whole, and the undo removes it again, which
            // hndlRemoveStyles does by detaching it. Unnamed styles are copied key by key,
            // skipping null values, and the undo removes exactly those keys.
            if( bTextStyling ){
                styleSheet.setParent(evt._styles);
                undoRemoveStyles = evt._styles;
            } else{
                Enumeration e = evt._styles.getAllKeys();
                for( ; e.hasMoreElements(); ){
                    String key = (String)e.nextElement();
                    Object inner = evt._styles.get(key);
                    if( inner != null ){
                        if( undoRemoveStyles == null ){
                            undoRemoveStyles = new StyleSheet();
                        }
                        undoRemoveStyles.put(key, inner);
                        styleSheet.put(key, inner);
                    }
                }
            }
            if( undoRemoveStyles != null ){
                CMapRemoveStylesEvt undoRemoveEvt = new CMapRemoveStylesEvt(this);
                undoRemoveEvt._actionId = evt._actionId;
                undoRemoveEvt._cmapComp = evt._cmapComp;
                undoRemoveEvt._name = evt._name;
                undoRemoveEvt._ge = evt._ge;
                undoRemoveEvt._styles = undoRemoveStyles;
                stylesAddedEvt._undoEvents.add(undoRemoveEvt);
            }
            // One redraw and one reply cover every change made above.
            evt._cmapComp.redrawEntity(evt._ge);
            evt.reply( stylesAddedEvt );
            return;
        }
        // Reached when the component, the entity or the styles are null; the reply carries the
        // exception, and no change is made.
        stylesAddedEvt._xcp = new nlk.exception.InvalidParameterXcp("_cmapComp, _ge, or styles is NULL");
        evt.reply( stylesAddedEvt );
    }

    /**
     * Removes styles from an entity's sheet and replies with an undo that adds them back. The
     * entity must already have a sheet. A named sheet is removed only when it is the current
     * parent, and the parent then reverts to the map's sheet; unlike in hndlAddStyles, the map
     * entity is not excluded from this path. Otherwise each listed key is removed from the
     * entity's own sheet.
     */
    public void hndlRemoveStyles(CMapRemoveStylesEvt evt) {
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapEntityStylesRemovedEvt stylesRemovedEvt = new CMapEntityStylesRemovedEvt(this);
                stylesRemovedEvt._actionId = evt._actionId;
                stylesRemovedEvt._cmapComp = evt._cmapComp;
                stylesRemovedEvt._ge = evt._ge;
                stylesRemovedEvt._name = evt._name;
                stylesRemovedEvt._xcp = new InvalidEditModeXcp();
                evt.reply(stylesRemovedEvt);
                return;
            }
        }

        CMapEntityStylesRemovedEvt stylesRemovedEvt = new CMapEntityStylesRemovedEvt(this);
        stylesRemovedEvt._actionId = evt._actionId;
        stylesRemovedEvt._cmapComp = evt._cmapComp;
        stylesRemovedEvt._ge = evt._ge;
        stylesRemovedEvt._name = evt._name;
        stylesRemovedEvt._styles = evt._styles;
        stylesRemovedEvt._bModifyDefault = false;
        if( evt._cmapComp != null && evt._ge != null && evt._styles != null ){
            StyleSheet styleSheet = evt._ge.getStyleSheet();
            if( styleSheet == null ){
                stylesRemovedEvt._xcp = new nlk.exception.InvalidParameterXcp("_ge has no currently defined style sheet");
                evt.reply( stylesRemovedEvt );
                return;
            }
            boolean bTextStyling = (evt._styles.getName() != null
                    && !evt._styles.getName().equalsIgnoreCase("akljapsfioub;klvcxz9p8797q2oihnvzxc-9v78a-7s43"));
            if( bTextStyling ){
                // a named sheet is removed by detaching it as the parent
                if( styleSheet.getParent() == evt._styles ){
                    styleSheet.clearParent();
                    styleSheet.setParent(evt._cmapComp.getGraphicalConceptMapRef().getStyleSheet());
                    evt._cmapComp.redrawEntity(evt._ge);

                    CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
                    undoEvt._actionId = evt._actionId;
                    undoEvt._cmapComp = evt._cmapComp;
                    undoEvt._ge = evt._ge;
                    undoEvt._name = evt._name;
                    undoEvt._styles = evt._styles;
                    stylesRemovedEvt._undoEvents.add(undoEvt);
                }
            } else{
                // otherwise remove the individual keys
                StyleSheet removedProps = new StyleSheet();
                boolean bModified = false;
                Enumeration e = evt._styles.getAllKeys();
                for( ; e.hasMoreElements(); ){
                    String key = (String)e.nextElement();
                    // remove returns the value it took out, so only keys that were present are
                    // saved. For example, removing fill and font from a sheet holding only fill
                    // saves fill, and the undo adds fill back. When nothing was removed the reply
                    // has no undo.
                    Object inner = styleSheet.remove(key);
                    if ( inner!=null ) {
                        removedProps.put( key, inner );
                        bModified = true;
                    }
                }
                if( bModified ){
                    evt._cmapComp.redrawEntity(evt._ge);
                    CMapAddStylesEvt undoEvt = new CMapAddStylesEvt(this);
                    undoEvt._actionId = evt._actionId;
                    undoEvt._cmapComp = evt._cmapComp;
                    undoEvt._ge = evt._ge;
                    undoEvt._name = evt._name;
                    undoEvt._styles = removedProps;
                    stylesRemovedEvt._undoEvents.add(undoEvt);
                }
            }
            evt.reply( stylesRemovedEvt );
        } else{
            stylesRemovedEvt._xcp = new nlk.exception.InvalidParameterXcp("_cmapComp, _ge, or styles is NULL");
            evt.reply( stylesRemovedEvt );
        }
    }

    /**
     * Moves nodes into a big node. The request must name a component, a big node that is a
     * GraphicalNode, and at least one node; each failed check replies with an InvalidParameterXcp.
     * Nodes already in the target are skipped, and the others are grouped by where they came from
     * so the undo can return them: top-level nodes are removed from the target again, and nodes
     * from another big node are added back to it.
     */
    public void hndlAddNodeToBigNode(CMapAddNodeToBigNodeEvt evt) {
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapVectorOfNodesAddedToBigNodeEvt vNodesAddedEvt = new CMapVectorOfNodesAddedToBigNodeEvt(this);
                vNodesAddedEvt._actionId = evt._actionId;
                vNodesAddedEvt._cmapComp = evt._cmapComp;
                vNodesAddedEvt._ge = evt._ge;
                vNodesAddedEvt._name = evt._name;
                vNodesAddedEvt._xcp = new InvalidEditModeXcp();
                evt.reply(vNodesAddedEvt);
                return;
            }
        }

        CMapVectorOfNodesAddedToBigNodeEvt vNodesAddedEvt = new CMapVectorOfNodesAddedToBigNodeEvt(this);
        vNodesAddedEvt._actionId = evt._actionId;
        vNodesAddedEvt._cmapComp = evt._cmapComp;
        vNodesAddedEvt._ge = null;
        vNodesAddedEvt._geBigNode = evt._geBigNode;
        vNodesAddedEvt._name = evt._name;
        vNodesAddedEvt._vNodes = null; // default...
        if( evt._cmapComp == null ){
            vNodesAddedEvt._xcp = new nlk.exception.InvalidParameterXcp("_cmapComp == null");
            evt.reply(vNodesAddedEvt);
            return;
        }
        if( evt._geBigNode == null ){
            vNodesAddedEvt._xcp = new nlk.exception.InvalidParameterXcp("_geBigNode == null");
            evt.reply(vNodesAddedEvt);
            return;
        }
        if( !(evt._geBigNode instanceof GraphicalNode) ){
            vNodesAddedEvt._xcp = new nlk.exception.InvalidParameterXcp("_geBigNode is not an instanceof GraphicalNode");
            evt.reply(vNodesAddedEvt);
            return;
        }
        Vector vAddedNodes = null;
        if( evt instanceof CMapAddVectorOfNodesToBigNodeEvt ){
            vAddedNodes = ((CMapAddVectorOfNodesToBigNodeEvt)evt)._vNodes;
        }
        else if( evt._ge != null && evt._ge instanceof GraphicalNode ){
            vAddedNodes = new Vector(1);
            vAddedNodes.add( evt._ge );
        }
        if( vAddedNodes == null || vAddedNodes.isEmpty() ){
            vNodesAddedEvt._xcp = new nlk.exception.InvalidParameterXcp("No GraphicalNodes specified to be added");
            evt.reply(vNodesAddedEvt);
            return;
        }
        else{
            // The reply lists every requested node, including any skipped below.
            vNodesAddedEvt._vNodes = vAddedNodes;
        }
        // nodes that had another big node as parent, grouped by that parent, for undo
        Hashtable htParents = new Hashtable(3);
        // nodes that had no parent before
        Vector vRootNodes = new Vector(vAddedNodes.size());
        Node newParent = (Node)evt._geBigNode.getEntityRef();
        Object obj;
        for (Enumeration e3 = vAddedNodes.elements(); e3.hasMoreElements();) {
            obj = e3.nextElement();
            if( obj instanceof GraphicalNode ){
                GraphicalNode gNode = (GraphicalNode)obj;
                Node node = gNode.getNodeRef();
                Node curParent = node.getParentBigNodeRef();
                if( curParent != null ){
                    // A node already in the target is not moved and not recorded, so the undo
                    // leaves it there.
                    if( curParent == newParent ){
                        continue;
                    }
                    try{
                        // If the old parent has no representation in this map, the exception is
                        // printed and the node is moved without being recorded for undo.
                        GraphicalNode gcmapParent = (GraphicalNode)curParent.
                                getGraphicalRepRef( evt._cmapComp.getGraphicalConceptMapRef().getId() );
                        Vector localParentGroup = (Vector)htParents.get(gcmapParent);
                        if( localParentGroup == null ){
                            localParentGroup = new Vector(3);
                            htParents.put(gcmapParent, localParentGroup);
                        }
                        localParentGroup.add(gNode);
                    }catch( Exception xcp ){
                        xcp.printStackTrace();
                    }
                }else{
                    vRootNodes.add(gNode);
                }
                try{
                    // A failing add is printed, and the remaining nodes are still processed.
                    newParent.addNodeToBigNode( node );
                }catch( Exception xcp ){
                    xcp.printStackTrace();
                }
            }
        }
        if( !vRootNodes.isEmpty() ){
            // Undo events are created with the request's originating module, so in edit mode 3
            // they are judged by that module's name when they are handled.
            CMapRemoveVectorOfNodesFromBigNodeEvt rNodesEvt = new CMapRemoveVectorOfNodesFromBigNodeEvt(evt.getOriginatingModule());
            rNodesEvt._actionId = evt._actionId;
            rNodesEvt._cmapComp = evt._cmapComp;
            rNodesEvt._geBigNode = evt._geBigNode;
            rNodesEvt._name = evt._name;
            rNodesEvt._vNodes = vRootNodes;
            vNodesAddedEvt._undoEvents.add(rNodesEvt);
        }
        // refresh the drawing order
        evt._cmapComp.getGraphicalConceptMapRef().getDrawOrderListOfGEs(evt._cmapComp.getDrawingContext(), true);
        // The target and every former parent are redrawn. For example, adding A (top level) and B
        // (from P) to T redraws T and P and gives two undo events: remove A from T, and add B to
        // P.
        evt._cmapComp.redrawEntity(evt._geBigNode);
        for( Enumeration e3 = htParents.keys(); e3.hasMoreElements(); ){
            GraphicalNode gNode = (GraphicalNode)e3.nextElement();
            evt._cmapComp.redrawEntity( gNode );
            CMapAddVectorOfNodesToBigNodeEvt aNodesEvt = new CMapAddVectorOfNodesToBigNodeEvt(evt.getOriginatingModule());
            aNodesEvt._actionId = evt._actionId;
            aNodesEvt._cmapComp = evt._cmapComp;
            aNodesEvt._geBigNode = gNode;
            aNodesEvt._name = evt._name;
            aNodesEvt._vNodes = (Vector)htParents.get(gNode);
            vNodesAddedEvt._undoEvents.add(aNodesEvt);
        }
        evt.reply(vNodesAddedEvt);
    }

    /**
     * Takes nodes out of their big nodes and replies with undo events that add them back to their
     * former parents. Non-nodes, nodes without a parent and nodes whose parent has no
     * representation in this map are skipped. For example, removing A from P and B from Q with no
     * _geBigNode gives two undo events, while a _geBigNode of P removes only A.
     */
    public void hndlRemoveNodeFromBigNode(CMapRemoveNodeFromBigNodeEvt evt) {
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapVectorOfNodesRemovedFromBigNodeEvt vNodesRemovedEvt = new CMapVectorOfNodesRemovedFromBigNodeEvt(this);
                vNodesRemovedEvt._actionId = evt._actionId;
                vNodesRemovedEvt._cmapComp = evt._cmapComp;
                vNodesRemovedEvt._ge = evt._ge;
                vNodesRemovedEvt._name = evt._name;
                vNodesRemovedEvt._xcp = new InvalidEditModeXcp();
                evt.reply(vNodesRemovedEvt);
                return;
            }
        }

        CMapVectorOfNodesRemovedFromBigNodeEvt vNodesRemovedEvt = new CMapVectorOfNodesRemovedFromBigNodeEvt(this);
        vNodesRemovedEvt._actionId = evt._actionId;
        vNodesRemovedEvt._cmapComp = evt._cmapComp;
        vNodesRemovedEvt._ge = null;
        vNodesRemovedEvt._geBigNode = evt._geBigNode;
        vNodesRemovedEvt._name = evt._name;
        vNodesRemovedEvt._vNodes = null; // default...
        if( evt._cmapComp == null ){
            vNodesRemovedEvt._xcp = new nlk.exception.InvalidParameterXcp("_cmapComp == null");
            evt.reply(vNodesRemovedEvt);
            return;
        }
        Vector vRemovedNodes = null;
        if( evt instanceof CMapRemoveVectorOfNodesFromBigNodeEvt ){
            vRemovedNodes = ((CMapRemoveVectorOfNodesFromBigNodeEvt)evt)._vNodes;
        } else if( evt._ge != null ) {
            vRemovedNodes = new Vector(1);
            vRemovedNodes.add( evt._ge );
        }
        if( vRemovedNodes == null || vRemovedNodes.isEmpty() ){
            vNodesRemovedEvt._xcp = new nlk.exception.InvalidParameterXcp("No GraphicalNodes specified to be removed");
            evt.reply(vNodesRemovedEvt);
            return;
        }
        else{
            // The reply lists every requested entity, including any skipped below.
            vNodesRemovedEvt._vNodes = vRemovedNodes;
        }
        // removed nodes grouped by their former big node, for undo
        Hashtable htParents = new Hashtable(3);
        for (Enumeration e2 = vRemovedNodes.elements(); e2.hasMoreElements();) {
            GraphicalEntity ge = (GraphicalEntity)e2.nextElement();
            if( !(ge instanceof GraphicalNode) ){
                continue;
            }
            Node node = (Node)ge.getEntityRef();
            Node curParent = node.getParentBigNodeRef();
            if( node != null && curParent != null ){
                try{
                    GraphicalNode gcmapParent = (GraphicalNode)curParent.
                            getGraphicalRepRef( evt._cmapComp.getGraphicalConceptMapRef().getId() );
                    // if a big node is given, only its children are removed
                    if( evt._geBigNode != null && gcmapParent != evt._geBigNode ){
                        continue;
                    }
                    Vector localParentGroup = (Vector)htParents.get(gcmapParent);
                    if( localParentGroup == null ){
                        localParentGroup = new Vector(3);
                        htParents.put(gcmapParent, localParentGroup);
                    }
                    localParentGroup.add(ge);
                    // The removal is done on the domain parent by node id; then the removed node
                    // is redrawn.
                    curParent.removeNodeFromBigNode(node.getId());
                    evt._cmapComp.redrawEntity(ge);
                }catch( Exception xcp ){
                    xcp.printStackTrace();
                }
            }
        }
        // refresh the drawing order
        evt._cmapComp.getGraphicalConceptMapRef().getDrawOrderListOfGEs(evt._cmapComp.getDrawingContext(), true);
        for( Enumeration e3 = htParents.keys(); e3.hasMoreElements(); ){
            GraphicalNode gNode = (GraphicalNode)e3.nextElement();
            evt._cmapComp.redrawEntity( gNode );
            CMapAddVectorOfNodesToBigNodeEvt aNodesEvt = new CMapAddVectorOfNodesToBigNodeEvt(evt.getOriginatingModule());
            aNodesEvt._actionId = evt._actionId;
            aNodesEvt._cmapComp = evt._cmapComp;
            aNodesEvt._geBigNode = gNode;
            aNodesEvt._name = evt._name;
            aNodesEvt._vNodes = (Vector)htParents.get(gNode);
            vNodesRemovedEvt._undoEvents.add(aNodesEvt);
        }
        evt.reply(vNodesRemovedEvt);
    }

    /**
     * Expands or collapses a big node. A text edit in progress is ended first, and its result is
     * posted as a separate event that uses the originals saved by hndlStartTextEditNode as its
     * undo. The reply sets _bRequiresPerms false, and when the state already matches the request
     * it carries CMapExpandShrinkBigNode.ignoreActionId and no undo.
     */
    public void hndlExpandShrinkBigNode(CMapExpandShrinkBigNode evt) {
        // only the authenticator mode can refuse this request
        boolean fullfilled = true;
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            fullfilled = false;
        }
        if( !fullfilled ){
            CMapBigNodeExpandedStateChangedEvt cMapBigNodeExpandedStateChangedEvt = new CMapBigNodeExpandedStateChangedEvt(this);
            cMapBigNodeExpandedStateChangedEvt._actionId = evt._actionId;
            cMapBigNodeExpandedStateChangedEvt._cmapComp = evt._cmapComp;
            cMapBigNodeExpandedStateChangedEvt._ge = evt._ge;
            cMapBigNodeExpandedStateChangedEvt._name = evt._name;
            cMapBigNodeExpandedStateChangedEvt._xcp = new InvalidEditModeXcp();
            evt.reply(cMapBigNodeExpandedStateChangedEvt);
            return;
        }

        // A non-node entity or a missing component ends the handler without a reply.
        if( evt._ge == null || !(evt._ge instanceof GraphicalNode) ){
            return;
        }else if( evt._cmapComp == null ){
            return;
        }

        // finish a text edit in progress first
        GraphicalNode gNode = evt._cmapComp.stopTextEditNode();
        if( gNode != null ){
            CMapEntityTextModifiedEvt modifiedEvt = null;
            CMapModifyEntityTextEvt undoEvt = null;
            if( gNode instanceof GraphicalConcept ){
                modifiedEvt = new CMapConceptTextModifiedEvt(this);
                undoEvt = new CMapModifyConceptTextEvt(this);
            }else{
                modifiedEvt = new CMapLinkingPhraseTextModifiedEvt(this);
                undoEvt = new CMapModifyLinkingPhraseTextEvt(this);
            }
            modifiedEvt._cmapComp = evt._cmapComp;
            modifiedEvt._name = evt._name;
            modifiedEvt._ge = gNode;
            modifiedEvt._text = gNode.getNodeLabel();
            modifiedEvt._actionId = evt._actionId;
            undoEvt._actionId = evt._actionId;
            undoEvt._cmapComp = evt._cmapComp;
            undoEvt._ge = gNode;
            undoEvt._name = evt._name;
            undoEvt._text = _origText;
            undoEvt._localStyles = (Vector)_origTextStyles.clone();
            modifiedEvt._undoEvents.add( undoEvt );
            try{
                // The text event is posted rather than replied, so it is delivered apart from this
                // request's reply.
                _core.postModuleEvt(modifiedEvt);
            }catch( Exception xcp ){
                xcp.printStackTrace();
            }
        }

        // From here on gNode is the big node being expanded or collapsed, no longer the edited
        // node.
        gNode = (GraphicalNode)evt._ge;
        CMapBigNodeExpandedStateChangedEvt expandEvt = new CMapBigNodeExpandedStateChangedEvt(this);
        expandEvt._actionId = evt._actionId;
        expandEvt._cmapComp = evt._cmapComp;
        expandEvt._ge = evt._ge;
        expandEvt._name = evt._name;
        expandEvt._bRequiresPerms = false;
        if( evt._bExpand != gNode.isExpanded() ){
            gNode.setExpandedStatus(evt._bExpand);
            // refresh the drawing order
            evt._cmapComp.getGraphicalConceptMapRef().getDrawOrderListOfGEs(evt._cmapComp.getDrawingContext(), true);
            // Redrawing is left to the requester unless _bRepaintRequested is set.
            if( evt._bRepaintRequested ){
                evt._cmapComp.redrawEntity( gNode );
            }
            // the undo toggles the state back
            CMapExpandShrinkBigNode undoEvt = new CMapExpandShrinkBigNode(this);
            undoEvt._actionId = evt._actionId;
            undoEvt._bExpand = !evt._bExpand;
            undoEvt._cmapComp = evt._cmapComp;
            undoEvt._ge = evt._ge;
            undoEvt._name = evt._name;
            expandEvt._undoEvents.add(undoEvt);
        }else{
            // nothing changed
            expandEvt._actionId = CMapExpandShrinkBigNode.ignoreActionId;
        }
        evt.reply(expandEvt);
    }

    /**
     * Merges nodes into evt._ge through the component and replies with undo events that reverse
     * each part of the merge. The reply is built first so that refusals and parameter errors also
     * report the requested list.
     */
    public void hndlMergeNodes(CMapMergeNodesEvt evt) {
        CMapNodesMergedEvt nodesMergedEvt = new CMapNodesMergedEvt();
        nodesMergedEvt._actionId = evt._actionId;
        nodesMergedEvt._cmapComp = evt._cmapComp;
        nodesMergedEvt._ge = evt._ge;
        nodesMergedEvt._name = evt._name;
        nodesMergedEvt._vNodesMerged = evt._vNodesToMerge;
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                nodesMergedEvt._xcp = new InvalidEditModeXcp();
                evt.reply(nodesMergedEvt);
                return;
            }
        }

        if( evt._cmapComp == null ){
            nodesMergedEvt._xcp = new nlk.exception.InvalidParameterXcp("_cmapComp = null");
            evt.reply(nodesMergedEvt);
            return;
        }
        if( evt._ge == null ){
            nodesMergedEvt._xcp = new nlk.exception.InvalidParameterXcp("_ge = null");
            evt.reply(nodesMergedEvt);
            return;
        }
        if( evt._vNodesToMerge == null ){
            nodesMergedEvt._xcp = new nlk.exception.InvalidParameterXcp("_vNodesToMerge = null");
            evt.reply(nodesMergedEvt);
            return;
        }
        if( ! (evt._ge instanceof GraphicalNode) ){
            nodesMergedEvt._xcp = new nlk.exception.InvalidParameterXcp("_ge is not an instanceof GraphicalNode");
            evt.reply(nodesMergedEvt);
            return;
        }
        CMapComponent mapComp = evt._cmapComp;
        Hashtable hTable = mapComp.mergeNodes( (GraphicalNode)evt._ge, evt._vNodesToMerge );
        // mergeNodes returns the entities it added, normal and transient; the big-node children it
        // moved, keyed by big node; and the keys that generateUndoEventsForRemovedEntitys reads
        // for what it removed.
        Vector normalEntities = (Vector) hTable.get("added_normal_entities_key");
        Vector transientEntities = (Vector) hTable.get("added_transient_entities_key");
        Hashtable htBigNodeKids = (Hashtable) hTable.get("bignode_n_kids");
        // The added entities are deleted on undo. _bTransient is set here and by the big-node
        // step, then overwritten by generateUndoEventsForRemovedEntitys whenever anything was
        // removed; for example, a merge that added only transient entities and removed a normal
        // node ends with false.
        if( transientEntities != null && ! transientEntities.isEmpty() ){
            CMapDeleteVectorOfEntitiesEvt undoIncomingEvt = new CMapDeleteVectorOfEntitiesEvt(this);
            undoIncomingEvt._actionId = evt._actionId;
            undoIncomingEvt._cmapComp = evt._cmapComp;
            undoIncomingEvt._name = evt._name;
            undoIncomingEvt._vEntities = transientEntities;
            nodesMergedEvt._undoEvents.add(undoIncomingEvt);
            nodesMergedEvt._bTransient = true;
        }
        if( normalEntities != null && ! normalEntities.isEmpty() ){
            CMapDeleteVectorOfEntitiesEvt undoIncomingEvt = new CMapDeleteVectorOfEntitiesEvt(this);
            undoIncomingEvt._actionId = evt._actionId;
            undoIncomingEvt._cmapComp = evt._cmapComp;
            undoIncomingEvt._name = evt._name;
            undoIncomingEvt._vEntities = normalEntities;
            nodesMergedEvt._undoEvents.add(undoIncomingEvt);
            nodesMergedEvt._bTransient = false;
        }
        // put children back into the big nodes they were taken from
        if( htBigNodeKids != null && ! htBigNodeKids.isEmpty() ){
            Enumeration e = htBigNodeKids.keys();
            for( ; e.hasMoreElements(); ){
                GraphicalNode ge = (GraphicalNode)e.nextElement();
                Vector vKids = (Vector)htBigNodeKids.get(ge);
                CMapAddVectorOfNodesToBigNodeEvt undoAddToBigNodeEvt =
                        new CMapAddVectorOfNodesToBigNodeEvt(this);
                undoAddToBigNodeEvt._actionId = evt._actionId;
                undoAddToBigNodeEvt._cmapComp = evt._cmapComp;
                undoAddToBigNodeEvt._name = evt._name;
                undoAddToBigNodeEvt._geBigNode = ge;
                undoAddToBigNodeEvt._vNodes= vKids;
                nodesMergedEvt._undoEvents.add(undoAddToBigNodeEvt);
                nodesMergedEvt._bTransient = false;
            }
        }
        // Called last, so its restore events and transient flag come after the delete and big-node
        // undo events; its returned list is not used.
        generateUndoEventsForRemovedEntitys(hTable,nodesMergedEvt);
        evt.reply(nodesMergedEvt);
    }

    /**
     * Replaces one entity with another of the same kind. A missing component, a missing entity or
     * a kind mismatch ends the handler without a reply. Two replies follow: a replaced event whose
     * undo swaps the two back, and a deleted event that lists what the component removed, with
     * restore undos.
     */
    public void hndlReplaceEntity(CMapReplaceEntityEvt evt) {
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapEntityReplacedEvt theReplacedEvt = new CMapEntityReplacedEvt(this);
                theReplacedEvt._actionId = evt._actionId;
                theReplacedEvt._cmapComp = evt._cmapComp;
                theReplacedEvt._ge = evt._ge;
                theReplacedEvt._name = evt._name;
                theReplacedEvt._xcp = new InvalidEditModeXcp();
                evt.reply(theReplacedEvt);
                return;
            }
        }

        if( evt._cmapComp == null ){ return; }
        if( evt._ge == null ){ return; }
        if( evt._geNew == null ){ return; }
        // only entities of the same kind can replace each other
        if( ! ((evt._ge instanceof GraphicalConcept && evt._geNew instanceof GraphicalConcept)
                || (evt._ge instanceof GraphicalLinkingPhrase && evt._geNew instanceof GraphicalLinkingPhrase)
                || (evt._ge instanceof GraphicalConnection && evt._geNew instanceof GraphicalConnection)) ) {
            return;
        }
        // A missing action id is replaced by a new one, so both replies share it.
        ObjectId actionId = evt._actionId;
        if( actionId == null ){
            actionId = new ObjectId();
        }
        Hashtable hTable = null;
        if( evt._ge instanceof GraphicalNode ){
            hTable = evt._cmapComp.replaceNode((GraphicalNode)evt._ge, (GraphicalNode)evt._geNew);
        }else{ // GraphicalConnection
            hTable = evt._cmapComp.replaceConnection((GraphicalConnection)evt._ge, (GraphicalConnection)evt._geNew);
        }
        CMapEntityReplacedEvt entReplacedEvt = new CMapEntityReplacedEvt(this);
        entReplacedEvt._actionId = actionId;
        entReplacedEvt._cmapComp = evt._cmapComp;
        entReplacedEvt._ge = evt._ge;
        entReplacedEvt._geNew = evt._geNew;
        entReplacedEvt._name = evt._name;
        {
            CMapReplaceEntityEvt undoReplaceEvt = new CMapReplaceEntityEvt(this);
            undoReplaceEvt._actionId = actionId;
            undoReplaceEvt._cmapComp = evt._cmapComp;
            undoReplaceEvt._ge = evt._geNew;
            undoReplaceEvt._geNew = evt._ge;
            undoReplaceEvt._name = evt._name;
            entReplacedEvt._undoEvents.add(undoReplaceEvt);
        }
        evt.reply(entReplacedEvt);
        CMapVectorOfEntitiesDeletedEvt entsDeletedEvt = new CMapVectorOfEntitiesDeletedEvt(this);
        entsDeletedEvt._actionId = actionId;
        entsDeletedEvt._cmapComp = evt._cmapComp;
        entsDeletedEvt._ge = evt._ge;
        entsDeletedEvt._name = evt._name;
        entsDeletedEvt._bTransient = true;
        entsDeletedEvt._vEntities = generateUndoEventsForRemovedEntitys(hTable,entsDeletedEvt);
        evt.reply(entsDeletedEvt);
    }

    /**
     * Turns a table of changed entities per selection name into events. The key "__default.name__"
     * stands for the default selection and becomes a null name. Deselect events are moved ahead of
     * select events by inserting each at index 0, which reverses their order among themselves; for
     * example, [Sel(a), Desel(b), Desel(c)] becomes [Desel(c), Desel(b), Sel(a)], where Desel is
     * any CMapEntityDeselectedEvt instance.
     */
    protected Vector generateSelectionChangedEvents(Hashtable hTable, CMapComponent cmcRef){
        CMapEvt cMapSelEvt = null;
        // the table maps selection model names to changed entities
        Vector vSelEvents = new Vector(1);
        for( Enumeration e = hTable.keys(); e.hasMoreElements(); ){
            String selectionName =(String)e.nextElement();
            String moduleName = null;
            Vector changedSelEntities = (Vector) hTable.get(selectionName);
            if( selectionName.equals("__default.name__")){
                moduleName = null;
            }else{
                moduleName = selectionName;
            }
            vSelEvents.addAll( generateSelectionChangedEvents(changedSelEntities, moduleName, cmcRef) );
        }
        // deselection events go first
        Vector vSortedEvents = new Vector(vSelEvents.size());
        for( Enumeration e = vSelEvents.elements(); e.hasMoreElements(); ){
            cMapSelEvt =(CMapEvt)e.nextElement();
            if( cMapSelEvt instanceof CMapEntityDeselectedEvt ){
                vSortedEvents.insertElementAt(cMapSelEvt, 0);
            }else{
                vSortedEvents.addElement(cMapSelEvt);
            }
        }
        return vSortedEvents;
    }

    /**
     * Splits the changed entities by whether they are selected now: those still selected were
     * selected, and the rest were deselected. The caller's vector is changed in place and loses
     * the selected entities. For example, changed [A, B, C] with B and X now selected gives a
     * vector deselect event for [A, C] and a single select event for B, whose type follows B's
     * class.
     */
    protected Vector generateSelectionChangedEvents(Vector vChangedSelEntities, String currentModuleName, CMapComponent cmcRef){
        CMapEntitySelectionEvt cMapSelEvt = null;
        Vector vSelEvents = new Vector(2);
        // changed entities that are now selected were selected; the rest were deselected
        Enumeration e = cmcRef.getSelectedGraphicalEntitys(currentModuleName);
        Vector vSelLater = new Vector(10);
        for( ; e.hasMoreElements(); ){
            GraphicalEntity gReturned =(GraphicalEntity)e.nextElement();
            if( vChangedSelEntities.contains(gReturned) ){
                vChangedSelEntities.remove(gReturned);
                vSelLater.addElement(gReturned);
            }
        }
        if( !vChangedSelEntities.isEmpty() ){
            if( vChangedSelEntities.size() > 1 ){
                cMapSelEvt = new CMapVectorOfEntitiesDeselectedEvt(this);
                ((CMapVectorOfEntitiesDeselectedEvt)cMapSelEvt)._vEntities = vChangedSelEntities;
                cMapSelEvt._ge = null;
            } else{
                GraphicalEntity gReturned =(GraphicalEntity)vChangedSelEntities.elementAt(0);
                if( gReturned instanceof GraphicalConcept ){
                    cMapSelEvt = new CMapConceptDeselectedEvt(this);
                }else if( gReturned instanceof GraphicalConnection ){
                    cMapSelEvt = new CMapConnectionDeselectedEvt(this);
                }else if( gReturned instanceof GraphicalLinkingPhrase ){
                    cMapSelEvt = new CMapLinkingPhraseDeselectedEvt(this);
                }else{
                    cMapSelEvt = new CMapEntityDeselectedEvt(this);
                }
                cMapSelEvt._ge = gReturned;
            }
            cMapSelEvt._cmapComp = cmcRef;
            cMapSelEvt._name = currentModuleName;
            vSelEvents.addElement( cMapSelEvt );
        }
        if( !vSelLater.isEmpty() ){
            if( vSelLater.size() > 1 ){
                cMapSelEvt = new CMapVectorOfEntitiesSelectedEvt(this);
                ((CMapVectorOfEntitiesSelectedEvt)cMapSelEvt)._vEntities = vSelLater;
                cMapSelEvt._ge = null;
            }else{
                GraphicalEntity gReturned =(GraphicalEntity)vSelLater.elementAt(0);
                if( gReturned instanceof GraphicalConcept ){
                    cMapSelEvt = new CMapConceptSelectedEvt(this);
                }else if( gReturned instanceof GraphicalConnection ){
                    cMapSelEvt = new CMapConnectionSelectedEvt(this);
                }else if( gReturned instanceof GraphicalLinkingPhrase ){
                    cMapSelEvt = new CMapLinkingPhraseSelectedEvt(this);
                }else{
                    cMapSelEvt = new CMapEntitySelectedEvt(this);
                }
                cMapSelEvt._ge = gReturned;
            }
            cMapSelEvt._cmapComp = cmcRef;
            cMapSelEvt._name = currentModuleName;
            vSelEvents.addElement( cMapSelEvt );
        }
        return vSelEvents;
    }

    /**
     * Called by a component that this module was registered with in hndlRegisterListeners. Having
     * no request to reply to, it posts each event through the Core under one new action id; a
     * failing post is printed and the rest are still posted. A null component or a null or empty
     * table does nothing.
     */
    public void selectionChanged(CMapComponent cmcRef, Hashtable hTable){
        if( cmcRef == null || hTable == null || hTable.isEmpty() ){ return; }
        CMapEvt cMapSelEvt = null;
        Vector vSelectionChanged = generateSelectionChangedEvents(hTable, cmcRef);
        // post the changes under one action id
        ObjectId actionId = new ObjectId();
        for( Enumeration e = vSelectionChanged.elements(); e.hasMoreElements(); ){
            try{
                cMapSelEvt =(CMapEvt)e.nextElement();
                cMapSelEvt._actionId = actionId;
                _core.postModuleEvt(cMapSelEvt);
            }catch( Exception xcp ){
                System.out.println("stack trace in CMapRenderMod::selectionChanged");
                xcp.printStackTrace();
            }
        }
        return;
    }

    /**
     * Shows or hides entities and replies with what changed, without undo events. The subclasses
     * are tested before the base CMapModifyEntityVisibilityEvt, which sets visibility to
     * evt._visible directly; a new variant must be tested above it, or the base branch would take
     * it. Show variants act only on entities whose isTransparent is true, hide variants only on
     * visible ones, and hiding collapses an expanded node first.
     */
    public void hndlEntityVisibilityEvts(CMapModifyEntityVisibilityEvt evt) {
        // only the authenticator mode can refuse this request
        boolean fullfilled = true;
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            fullfilled = false;
        }
        if( !fullfilled ){
            CMapEntityVisibilityModifiedEvt cMapEntityVisModifiedEvt = new CMapEntityVisibilityModifiedEvt(this);
            cMapEntityVisModifiedEvt._actionId = evt._actionId;
            cMapEntityVisModifiedEvt._cmapComp = evt._cmapComp;
            cMapEntityVisModifiedEvt._ge = evt._ge;
            cMapEntityVisModifiedEvt._name = evt._name;
            cMapEntityVisModifiedEvt._xcp = new InvalidEditModeXcp();
            evt.reply(cMapEntityVisModifiedEvt);
            return;
        }

        CMapEntityVisibilityModifiedEvt resultEvt = null;
        if( evt instanceof CMapSmartlyShowVectorOfEntitiesEvt ){
            CMapSmartlyShowVectorOfEntitiesEvt smartlyShownEvt =
                    (CMapSmartlyShowVectorOfEntitiesEvt) evt;
            Vector vFullList = new Vector(3);
            for (Enumeration e = smartlyShownEvt._vEntities.elements(); e.hasMoreElements();) {
                vFullList.addAll( smartlyShowEntity((GraphicalEntity)e.nextElement(),
                        evt._cmapComp, evt._actionId) );
            }
            // The smart variants change several entities, so the whole map is redrawn once after
            // the loop.
            smartlyShownEvt._cmapComp.redrawAll();
            resultEvt = new CMapVectorOfEntitiesSmartlyShownEvt();
            ((CMapVectorOfEntitiesSmartlyShownEvt)resultEvt)._vEntities = vFullList;
        }else if( evt instanceof CMapSmartlyHideVectorOfEntitiesEvt ){
            CMapSmartlyHideVectorOfEntitiesEvt smartlyHiddenEvt =
                    (CMapSmartlyHideVectorOfEntitiesEvt) evt;
            Vector vFullList = new Vector(3);
            for (Enumeration e = smartlyHiddenEvt._vEntities.elements(); e.hasMoreElements();) {
                vFullList.addAll( smartlyHideEntity((GraphicalEntity)e.nextElement(),
                        evt._cmapComp, evt._actionId));
            }
            smartlyHiddenEvt._cmapComp.redrawAll();
            resultEvt = new CMapVectorOfEntitiesSmartlyHiddenEvt();
            ((CMapVectorOfEntitiesSmartlyHiddenEvt)resultEvt)._vEntities = vFullList;
        }else if( evt instanceof CMapSmartlyShowEntityEvt ){
            resultEvt = new CMapEntitySmartlyShownEvt();
            ((CMapEntitySmartlyShownEvt)resultEvt)._vEntities =
                    smartlyShowEntity(evt._ge,
                    evt._cmapComp, evt._actionId);
            evt._cmapComp.redrawAll();
        }else if( evt instanceof CMapSmartlyHideEntityEvt ){
            resultEvt = new CMapEntitySmartlyHiddenEvt();
            ((CMapEntitySmartlyHiddenEvt)resultEvt)._vEntities =
                    smartlyHideEntity(evt._ge,
                    evt._cmapComp, evt._actionId);
            evt._cmapComp.redrawAll();
        }else if( evt instanceof CMapShowVectorOfEntitiesEvt ){
            CMapShowVectorOfEntitiesEvt showEvt = (CMapShowVectorOfEntitiesEvt)evt;
            for (Enumeration e = showEvt._vEntities.elements(); e.hasMoreElements();) {
                GraphicalEntity ge = (GraphicalEntity)e.nextElement();
                // Only entities whose isTransparent is true are changed, but the reply lists the
                // whole requested vector, not just those changed.
                if( ge.isTransparent() ){
                    ge.setEntityVisible(true);
                }
            }
            showEvt._cmapComp.redrawAll();
            resultEvt = new CMapVectorOfEntitiesShownEvt();
            ((CMapVectorOfEntitiesShownEvt)resultEvt)._vEntities = showEvt._vEntities;
        }else if( evt instanceof CMapHideVectorOfEntitiesEvt ){
            CMapHideVectorOfEntitiesEvt hideEvt = (CMapHideVectorOfEntitiesEvt)evt;
            for (Enumeration e = hideEvt._vEntities.elements(); e.hasMoreElements();) {
                GraphicalEntity ge = (GraphicalEntity)e.nextElement();
                if( ge.isVisible() ){
                    if( ge instanceof GraphicalNode ){
                        if( ((GraphicalNode)ge).isExpanded() ){
                            ((GraphicalNode)ge).setExpandedStatus(false);
                        }
                    }
                    ge.setEntityVisible(false);
                }
            }
            hideEvt._cmapComp.redrawAll();
            resultEvt = new CMapVectorOfEntitiesHiddenEvt();
            ((CMapVectorOfEntitiesHiddenEvt)resultEvt)._vEntities = hideEvt._vEntities;
        }else if( evt instanceof CMapShowEntityEvt ){
            CMapShowEntityEvt showEvt = (CMapShowEntityEvt)evt;
            if( showEvt._ge.isTransparent() ){
                showEvt._ge.setEntityVisible(true);
                showEvt._cmapComp.redrawEntity( showEvt._ge );
            }
            resultEvt = new CMapEntityShownEvt();
        }else if( evt instanceof CMapHideEntityEvt ){
            CMapHideEntityEvt hideEvt = (CMapHideEntityEvt)evt;
            if( hideEvt._ge.isVisible() ){
                if( hideEvt._ge instanceof GraphicalNode ){
                    if( ((GraphicalNode)hideEvt._ge).isExpanded() ){
                        ((GraphicalNode)hideEvt._ge).setExpandedStatus(false);
                    }
                }
                hideEvt._ge.setEntityVisible(false);
                hideEvt._cmapComp.redrawEntity( hideEvt._ge );
            }
            resultEvt = new CMapEntityHiddenEvt();
        }else if( evt instanceof CMapModifyEntityVisibilityEvt ){
            CMapModifyEntityVisibilityEvt visModEvt = evt;
            visModEvt._ge.setEntityVisible(visModEvt._visible);
            visModEvt._cmapComp.redrawEntity( visModEvt._ge );
            resultEvt = new CMapEntityVisibilityModifiedEvt();
            resultEvt._visible = visModEvt._visible;
        }
        if( resultEvt != null ){
            resultEvt._actionId = evt._actionId;
            resultEvt._cmapComp = evt._cmapComp;
            resultEvt._ge = evt._ge;
            evt.reply(resultEvt);
        }
    }

    /**
     * Makes an entity visible together with what it needs and returns every entity it made
     * visible. A connection is shown only when neither end node is transparent. A linking phrase
     * needs an incoming connection from a non-transparent node and an outgoing one to a
     * non-transparent node; it then shows itself, its big-node children and those connections. Any
     * other node shows itself and its children, then tries each neighbouring linking phrase, or
     * each direct connection, under the same rules.
     */
    public Vector smartlyShowEntity(GraphicalEntity ge, CMapComponent cmapComp, ObjectId actionId){
        // shows the entity and what is needed around it; returns all entities made visible
        Vector vFullList = new Vector(3);
        ObjectId gcmapId = ge.getGraphicalContainerId();
        if ( ge instanceof GraphicalConnection ){
            // a connection is shown only if both its nodes are shown
            System.out.println("GraphicalConnection");
            GraphicalConnection gConn = (GraphicalConnection)ge;
            if( !gConn.getFirstGraphicalNodeRef().isTransparent()
                    && !gConn.getSecondGraphicalNodeRef().isTransparent() && ge.isTransparent() ){
                ge.setEntityVisible(true);
                vFullList.addElement(ge);
            }
        }else if ( ge instanceof GraphicalLinkingPhrase ){
            // a linking phrase is shown only if it links shown nodes on both sides
            Vector in = new Vector(2);
            Vector out = new Vector(2);
            Node node = ((GraphicalLinkingPhrase)ge).getNodeRef();
            for( Enumeration e5 = node.getIncomingConnectionRefs(); e5.hasMoreElements(); ){
                try{
                    GraphicalConnection gConn = (GraphicalConnection)((Connection)e5.nextElement()).getGraphicalRepRef(gcmapId);
                    if( !gConn.getFirstGraphicalNodeRef().isTransparent() ){
                        in.addElement(gConn);
                    }
                }catch( ItemNotFoundXcp xcp ){
                    xcp.printStackTrace();
                }
            }
            for( Enumeration e5 = node.getOutgoingConnectionRefs(); e5.hasMoreElements(); ){
                try{
                    GraphicalConnection gConn = (GraphicalConnection)((Connection)e5.nextElement()).getGraphicalRepRef(gcmapId);
                    if( !gConn.getSecondGraphicalNodeRef().isTransparent() ){
                        out.addElement(gConn);
                    }
                }catch( ItemNotFoundXcp xcp ){
                    xcp.printStackTrace();
                }
            }
            if( !in.isEmpty() && !out.isEmpty() ){
                if( ge.isTransparent() ){
                    ge.setEntityVisible(true);
                    vFullList.addElement( ge );
                    if( node.isBigNode() ){
                        for( Enumeration e5 = node.getNodeWithinBigNodeRefs(); e5.hasMoreElements(); ){
                            try{
                                vFullList.addAll(smartlyShowEntity(((Entity)e5.nextElement())
                                        .getGraphicalRepRef(gcmapId),cmapComp,actionId));
                            } catch(ItemNotFoundXcp xcp) {xcp.printStackTrace();}
                        }
                    }
                }

                for( Enumeration e5 = in.elements(); e5.hasMoreElements(); ){
                    GraphicalConnection entity = (GraphicalConnection)e5.nextElement();
                    if( entity.isTransparent() ){
                        entity.setEntityVisible(true);
                        vFullList.addElement( entity );
                    }
                }
                for( Enumeration e5 = out.elements(); e5.hasMoreElements(); ){
                    GraphicalConnection entity = (GraphicalConnection)e5.nextElement();
                    if( entity.isTransparent() ){
                        entity.setEntityVisible(true);
                        vFullList.addElement( entity );
                    }
                }
            }
        }else if( ge instanceof GraphicalNode ){
            if( ge.isTransparent() ){
                ge.setEntityVisible(true);
                vFullList.addElement( ge );
                Node node = ((GraphicalNode)ge).getNodeRef();
                if( node.isBigNode() ){
                    for( Enumeration e5 = node.getNodeWithinBigNodeRefs(); e5.hasMoreElements(); ){
                        try{
                            vFullList.addAll(smartlyShowEntity(((Entity)e5.nextElement())
                                    .getGraphicalRepRef(gcmapId),cmapComp,actionId));
                        } catch(ItemNotFoundXcp xcp) {xcp.printStackTrace();}
                    }
                }
            }
            // then try to show the linking phrases or connections around the node
            Node node = ((GraphicalNode)ge).getNodeRef();
            for( Enumeration e5 = node.getIncomingConnectionRefs(); e5.hasMoreElements(); ){
                Connection conn = (Connection)e5.nextElement();
                try{
                    // A connection that comes from a linking phrase is handled through that
                    // phrase, so the phrase decides whether it and its connections appear. For
                    // example, if concept A is shown, A links to phrase P, P links to a visible
                    // concept B, and A reads as non-transparent once shown, then P and both
                    // connections are shown too.
                    if( conn.getFirstNodeRef() instanceof LinkingPhrase ){
                        vFullList.addAll(smartlyShowEntity(conn.getFirstNodeRef()
                                .getGraphicalRepRef(gcmapId),cmapComp,actionId));
                    }else{
                        vFullList.addAll(smartlyShowEntity(conn.getGraphicalRepRef(gcmapId),cmapComp,actionId));
                    }
                } catch(ItemNotFoundXcp xcp) {xcp.printStackTrace();}
            }
            for( Enumeration e5 = node.getOutgoingConnectionRefs(); e5.hasMoreElements(); ){
                Connection conn = (Connection)e5.nextElement();
                try{
                    if( conn.getSecondNodeRef() instanceof LinkingPhrase ){
                        vFullList.addAll(smartlyShowEntity(conn.getSecondNodeRef()
                                .getGraphicalRepRef(gcmapId),cmapComp,actionId));
                    }else{
                        vFullList.addAll(smartlyShowEntity(conn.getGraphicalRepRef(gcmapId),cmapComp,actionId));
                    }
                } catch(ItemNotFoundXcp xcp) {xcp.printStackTrace();}
            }
        }else{
            if( ge.isTransparent() ){
                ge.setEntityVisible(true);
                vFullList.addElement(ge);
            }
        }

        return vFullList;
    }

    /**
     * Hides an entity and whatever depends on it, and returns every entity it hid. An entity
     * already hidden returns an empty list, which stops the recursion between nodes and
     * connections. A node hides its big-node children and all its connections; a connection hides
     * a linking phrase at either end once none of that phrase's connections on that side is
     * visible.
     */
    public Vector smartlyHideEntity(GraphicalEntity ge, CMapComponent cmapComp, ObjectId actionId){
        // hides the entity and what depends on it; returns all entities made invisible
        Vector vFullList = new Vector(3);
        if( !ge.isVisible() ){  return vFullList; }
        ge.setEntityVisible(false);
        vFullList.addElement(ge);
        ObjectId gcmapId = ge.getGraphicalContainerId();
        if( ge instanceof GraphicalNode ){
            Node node = ((GraphicalNode)ge).getNodeRef();
            if( node.isBigNode() ){
                for( Enumeration e5 = node.getNodeWithinBigNodeRefs(); e5.hasMoreElements(); ){
                    try{
                        vFullList.addAll(smartlyHideEntity(((Entity)e5.nextElement())
                                .getGraphicalRepRef(gcmapId),cmapComp,actionId));
                    } catch(ItemNotFoundXcp xcp) {xcp.printStackTrace();}
                }
            }
        }
        if ( ge instanceof GraphicalConnection ){
            // hide a linking phrase at either end once none of its connections on that side is visible
            GraphicalNode first = ((GraphicalConnection)ge).getFirstGraphicalNodeRef();
            GraphicalNode second = ((GraphicalConnection)ge).getSecondGraphicalNodeRef();

            // For example, hiding concept A in a chain from A to phrase P to B, where the
            // connection from A is P's only incoming one, hides A, the connection to P, then P and
            // the connection from P to B, and leaves B visible.
            if( first.isVisible() && first instanceof GraphicalLinkingPhrase ){
                boolean noneVisible = true;
                for( Enumeration e5 = first.getNodeRef().getOutgoingConnectionRefs(); e5.hasMoreElements(); ){
                    try {
                        if( ((Connection)e5.nextElement()).getGraphicalRepRef(gcmapId).isVisible() ){
                            noneVisible = false;
                            break;
                        }
                    } catch (ItemNotFoundXcp xcp) {
                        xcp.printStackTrace();
                    }
                }
                if( noneVisible ){
                    vFullList.addAll(smartlyHideEntity(first,cmapComp,actionId));
                }
            }
            if( second.isVisible() && second instanceof GraphicalLinkingPhrase ){
                boolean noneVisible = true;
                for( Enumeration e5 = second.getNodeRef().getIncomingConnectionRefs(); e5.hasMoreElements(); ){
                    try {
                        if( ((Connection)e5.nextElement()).getGraphicalRepRef(gcmapId).isVisible() ){
                            noneVisible = false;
                            break;
                        }
                    } catch (ItemNotFoundXcp xcp) {
                        xcp.printStackTrace();
                    }
                }
                if( noneVisible ){
                    vFullList.addAll(smartlyHideEntity(second,cmapComp,actionId));
                }
            }
        }else if( ge instanceof GraphicalNode ){
            // hide all connections of the node
            Node node = ((GraphicalNode)ge).getNodeRef();
            for( Enumeration e5 = node.getIncomingConnectionRefs(); e5.hasMoreElements(); ){
                try {
                    vFullList.addAll(smartlyHideEntity(((Entity) e5.nextElement()).getGraphicalRepRef(gcmapId),cmapComp,actionId));
                } catch (ItemNotFoundXcp xcp) {
                    xcp.printStackTrace();
                }
            }
            for( Enumeration e5 = node.getOutgoingConnectionRefs(); e5.hasMoreElements(); ){
                try {
                    vFullList.addAll(smartlyHideEntity(((Entity) e5.nextElement()).getGraphicalRepRef(gcmapId),cmapComp,actionId));
                } catch (ItemNotFoundXcp xcp) {
                    xcp.printStackTrace();
                }
            }
        }
        return vFullList;
    }

    /**
     * Sets entity transparency and replies with the entities changed and the requested level,
     * without undo events. As in hndlEntityVisibilityEvts, the subclasses must be tested before
     * the base event, which changes evt._ge alone and redraws only it.
     */
    public void hndlEntityTransparencyEvts(CMapModifyEntityTransparencyEvt evt) {
        // only the authenticator mode can refuse this request
        boolean fullfilled = true;
        if( evt._cmapComp.getEditMode() == 4
                && !evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
            fullfilled = false;
        }
        if( !fullfilled ){
            CMapEntityTransparencyModifiedEvt cMapEntityTransModifiedEvt = new CMapEntityTransparencyModifiedEvt(this);
            cMapEntityTransModifiedEvt._actionId = evt._actionId;
            cMapEntityTransModifiedEvt._cmapComp = evt._cmapComp;
            cMapEntityTransModifiedEvt._ge = evt._ge;
            cMapEntityTransModifiedEvt._name = evt._name;
            cMapEntityTransModifiedEvt._xcp = new InvalidEditModeXcp();
            evt.reply(cMapEntityTransModifiedEvt);
            return;
        }

        CMapEntityTransparencyModifiedEvt resultEvt = null;
        if( evt instanceof CMapSmartlySetVectorOfEntitiesTransparencyEvt ){
            CMapSmartlySetVectorOfEntitiesTransparencyEvt smartlySetVectorEvt =
                    (CMapSmartlySetVectorOfEntitiesTransparencyEvt) evt;
            Vector vFullList = new Vector(3);
            for (Enumeration e = smartlySetVectorEvt._vEntities.elements(); e.hasMoreElements();) {
                vFullList.addAll(smartlySetEntityTransparency((GraphicalEntity)e.nextElement(),
                        evt._cmapComp, evt._actionId, smartlySetVectorEvt._transparency));
            }
            smartlySetVectorEvt._cmapComp.redrawAll();
            resultEvt = new CMapVectorOfEntitiesTransparencySmartlySetEvt();
            ((CMapVectorOfEntitiesTransparencySmartlySetEvt)resultEvt)._vEntities = vFullList;
        }else if( evt instanceof CMapSmartlySetEntityTransparencyEvt ){
            CMapSmartlySetEntityTransparencyEvt smartlySetTransEvt = (CMapSmartlySetEntityTransparencyEvt)evt;
            resultEvt = new CMapEntityTransparencySmartlySetEvt();
            ((CMapEntityTransparencySmartlySetEvt)resultEvt)._vEntities =
                    smartlySetEntityTransparency(smartlySetTransEvt._ge,
                    smartlySetTransEvt._cmapComp, smartlySetTransEvt._actionId,
                    smartlySetTransEvt._transparency);
            smartlySetTransEvt._cmapComp.redrawAll();
        }else if( evt instanceof CMapSetVectorOfEntitiesTransparencyEvt ){
            CMapSetVectorOfEntitiesTransparencyEvt setEvt = (CMapSetVectorOfEntitiesTransparencyEvt)evt;
            for (Enumeration e = setEvt._vEntities.elements(); e.hasMoreElements();) {
                GraphicalEntity ge = (GraphicalEntity)e.nextElement();
                ge.setTransparencyLevel(setEvt._transparency);
            }
            setEvt._cmapComp.redrawAll();
            resultEvt = new CMapVectorOfEntitiesTransparencySetEvt();
            ((CMapVectorOfEntitiesTransparencySetEvt)resultEvt)._vEntities = setEvt._vEntities;
        }else if( evt instanceof CMapModifyEntityTransparencyEvt ){
            CMapModifyEntityTransparencyEvt modEvt = evt;
            modEvt._ge.setTransparencyLevel(modEvt._transparency);
            modEvt._cmapComp.redrawEntity( modEvt._ge );
            resultEvt = new CMapEntityTransparencyModifiedEvt();
        }
        if( resultEvt != null ){
            resultEvt._actionId = evt._actionId;
            resultEvt._cmapComp = evt._cmapComp;
            resultEvt._ge = evt._ge;
            resultEvt._transparency = evt._transparency;
            evt.reply(resultEvt);
        }
    }

    /**
     * Sets a transparency level on an entity and on what depends on it, and returns every entity
     * changed. It follows the same paths as smartlyHideEntity: an entity already at the level
     * returns an empty list, which ends the recursion; a node passes the level to its children and
     * connections; a connection passes it to a linking phrase at either end once all of that
     * phrase's connections on that side have it. Levels are compared with exact float equality.
     */
    public Vector smartlySetEntityTransparency(GraphicalEntity ge, CMapComponent cmapComp,
            ObjectId actionId, float newTransparency){
        // sets the transparency of the entity and what depends on it; returns the changed entities
        Vector vFullList = new Vector(3);
        if( ge.getTransparencyLevel() == newTransparency ){ return vFullList; }
        ge.setTransparencyLevel(newTransparency);
        vFullList.addElement(ge);
        ObjectId gcmapId = ge.getGraphicalContainerId();
        if( ge instanceof GraphicalNode ){
            Node node = ((GraphicalNode)ge).getNodeRef();
            if( node.isBigNode() ){
                for( Enumeration e5 = node.getNodeWithinBigNodeRefs(); e5.hasMoreElements(); ){
                    try{
                        vFullList.addAll(smartlySetEntityTransparency(((Entity)e5.nextElement())
                                .getGraphicalRepRef(gcmapId),cmapComp,actionId,newTransparency));
                    } catch(ItemNotFoundXcp xcp) {xcp.printStackTrace();}
                }
            }
        }
        if ( ge instanceof GraphicalConnection ){
            GraphicalNode first = ((GraphicalConnection)ge).getFirstGraphicalNodeRef();
            GraphicalNode second = ((GraphicalConnection)ge).getSecondGraphicalNodeRef();

            // For example, setting 0.5 on the only connection leaving phrase P sets P to 0.5 as
            // well, which then sets P's other connections.
            if( first.getTransparencyLevel() != newTransparency && first instanceof GraphicalLinkingPhrase ){
                boolean allAtNewLevel = true;
                for( Enumeration e5 = first.getNodeRef().getOutgoingConnectionRefs(); e5.hasMoreElements(); ){
                    try {
                        if( ((Connection)e5.nextElement()).getGraphicalRepRef(gcmapId).getTransparencyLevel() != newTransparency ){
                            allAtNewLevel = false;
                            break;
                        }
                    } catch (ItemNotFoundXcp xcp) {
                        xcp.printStackTrace();
                    }
                }
                if( allAtNewLevel ){
                    vFullList.addAll(smartlySetEntityTransparency(first,cmapComp,actionId,newTransparency));
                }

            }
            if( second.getTransparencyLevel() != newTransparency && second instanceof GraphicalLinkingPhrase ){
                boolean allAtNewLevel = true;
                for( Enumeration e5 = second.getNodeRef().getIncomingConnectionRefs(); e5.hasMoreElements(); ){
                    try {
                        if( ((Connection)e5.nextElement()).getGraphicalRepRef(gcmapId).getTransparencyLevel() != newTransparency ){
                            allAtNewLevel = false;
                            break;
                        }
                    } catch (ItemNotFoundXcp xcp) {
                        xcp.printStackTrace();
                    }
                }
                if( allAtNewLevel ){
                    vFullList.addAll(smartlySetEntityTransparency(second,cmapComp,actionId,newTransparency));
                }
            }
        }else if( ge instanceof GraphicalNode ){
            Node node = ((GraphicalNode)ge).getNodeRef();
            for( Enumeration e5 = node.getIncomingConnectionRefs(); e5.hasMoreElements(); ){
                try {
                    vFullList.addAll(smartlySetEntityTransparency(((Entity) e5.nextElement()).getGraphicalRepRef(gcmapId),cmapComp,actionId,newTransparency));
                } catch (ItemNotFoundXcp xcp) {
                    xcp.printStackTrace();
                }
            }
            for( Enumeration e5 = node.getOutgoingConnectionRefs(); e5.hasMoreElements(); ){
                try {
                    vFullList.addAll(smartlySetEntityTransparency(((Entity) e5.nextElement()).getGraphicalRepRef(gcmapId),cmapComp,actionId,newTransparency));
                } catch (ItemNotFoundXcp xcp) {
                    xcp.printStackTrace();
                }
            }
        }
        return vFullList;
    }

    /**
     * Reverses connections or changes whether one is bidirectional, and replies with an undo that
     * repeats the reversal or sets the old value. In the vector form a failure on one entity
     * records the exception and the loop goes on; the undo is attached only when no entity failed,
     * and the last exception recorded is the one reported. Any other subclass gets a reply
     * carrying an UnsupportedOperationException.
     */
    public void hndlCMapModifyConnectionDirectionEvt(CMapModifyConnectionDirectionEvt evt) {
        // Is the map in a restricted edit mode?
        if( evt._cmapComp.getEditMode() != 0 ){
            int curEditMode = evt._cmapComp.getEditMode();
            boolean fullfilled = false;
            switch (curEditMode){
                case 3:
                    Vector list = evt._cmapComp.getEditModeModuleList();
                    if( list != null && list.contains(evt.getOriginatingModule().getName()) ){
                        fullfilled = true;
                    }
                    break;
                case 4:
                    if( evt._cmapComp.getEditModeCMapEventAuthenticator().isEventAllowed(evt) ){
                        fullfilled = true;
                    }
                    break;
            }
            if( !fullfilled ){
                CMapConnectionDirectionModifiedEvt resultEvt = new CMapConnectionDirectionModifiedEvt(this);
                resultEvt._actionId = evt._actionId;
                resultEvt._cmapComp = evt._cmapComp;
                resultEvt._ge = evt._ge;
                resultEvt._name = evt._name;
                resultEvt._xcp = new InvalidEditModeXcp();
                evt.reply(resultEvt);
                return;
            }
        }
        CMapConnectionDirectionModifiedEvt resultEvt = null;
        if( evt instanceof CMapReverseVectorOfConnectionsEvt ){
            resultEvt = new CMapReversedVectorOfConnectionsEvt(this);
            resultEvt._actionId = evt._actionId;
            resultEvt._cmapComp = evt._cmapComp;
            resultEvt._name = evt._name;
            resultEvt._ge = evt._ge;
            Vector vEntities = ((CMapReverseVectorOfConnectionsEvt)evt)._vEntities;
            ((CMapReversedVectorOfConnectionsEvt)resultEvt)._vEntities = vEntities;
            for( int i=0; i < vEntities.size(); i++ ){
                GraphicalEntity ge =(GraphicalEntity)vEntities.elementAt(i);
                if( ge instanceof GraphicalNode ){
                    try{
                        evt._cmapComp.reverseConnectionDirection((GraphicalNode)ge);
                    }catch(Exception xcp){
                        resultEvt._xcp = xcp;
                    }
                } else if( ge instanceof GraphicalConnection ){
                    try{
                        evt._cmapComp.reverseConnectionDirection((GraphicalConnection)ge);
                    }catch(Exception xcp){
                        resultEvt._xcp = xcp;
                    }
                }else{
                    resultEvt._xcp = new nlk.exception.InvalidParameterXcp("_ge");
                }
            }
            if( resultEvt._xcp == null ){
                // Reversing again is the undo, applied to the same list.
                CMapReverseVectorOfConnectionsEvt undoEvt = new CMapReverseVectorOfConnectionsEvt(this);
                undoEvt._actionId = evt._actionId;
                undoEvt._cmapComp = evt._cmapComp;
                undoEvt._ge = evt._ge;
                undoEvt._name = evt._name;
                undoEvt._vEntities = vEntities;
                resultEvt._undoEvents.add( undoEvt );
            }
        } else if ( evt instanceof CMapReverseConnectionDirectionEvt ){
            resultEvt = new CMapReversedConnectionDirectionEvt(this);
            resultEvt._actionId = evt._actionId;
            resultEvt._cmapComp = evt._cmapComp;
            resultEvt._name = evt._name;
            resultEvt._ge = evt._ge;
            if( evt._ge instanceof GraphicalNode ){
                try{
                    evt._cmapComp.reverseConnectionDirection((GraphicalNode)evt._ge);
                }catch(Exception xcp){
                    resultEvt._xcp = xcp;
                }
            } else if( evt._ge instanceof GraphicalConnection ){
                try{
                    evt._cmapComp.reverseConnectionDirection((GraphicalConnection)evt._ge);
                }catch(Exception xcp){
                    resultEvt._xcp = xcp;
                }
            }else{
                resultEvt._xcp = new nlk.exception.InvalidParameterXcp("_ge");
            }
            if( resultEvt._xcp == null ){
                CMapReverseConnectionDirectionEvt undoEvt = new CMapReverseConnectionDirectionEvt(this);
                undoEvt._actionId = evt._actionId;
                undoEvt._cmapComp = evt._cmapComp;
                undoEvt._ge = evt._ge;
                undoEvt._name = evt._name;
                resultEvt._undoEvents.add( undoEvt );
            }
        }else if( evt instanceof CMapSetBidirectionalValueEvt ){
            resultEvt = new CMapBidirectionalValueChangedEvt(this);
            resultEvt._actionId = evt._actionId;
            resultEvt._cmapComp = evt._cmapComp;
            resultEvt._name = evt._name;
            resultEvt._ge = evt._ge;
            if( evt._ge instanceof GraphicalConnection ){
                GraphicalConnection gConn = (GraphicalConnection)evt._ge;
                boolean newBi = ((CMapSetBidirectionalValueEvt)evt)._bidirectional;
                boolean origBi = gConn.getConnectionRef().isBidirectional();
                // An unchanged value replies without an undo; a change redraws the connection, and
                // the undo sets the opposite value.
                if( origBi != newBi ){
                    gConn.getConnectionRef().setBidirectional(newBi);
                    evt._cmapComp.redrawEntity(gConn);
                    CMapSetBidirectionalValueEvt undoEvt = new CMapSetBidirectionalValueEvt(this);
                    undoEvt._actionId = evt._actionId;
                    undoEvt._cmapComp = evt._cmapComp;
                    undoEvt._bidirectional = !newBi;
                    undoEvt._ge = evt._ge;
                    undoEvt._name = evt._name;
                    resultEvt._undoEvents.add( undoEvt );
                }
            } else{
                resultEvt._xcp = new nlk.exception.InvalidParameterXcp("_ge");
            }
        }
        if( resultEvt == null ){
            resultEvt = new CMapConnectionDirectionModifiedEvt(this);
            resultEvt._actionId = evt._actionId;
            resultEvt._cmapComp = evt._cmapComp;
            resultEvt._name = evt._name;
            resultEvt._ge = evt._ge;
            resultEvt._xcp = new UnsupportedOperationException("Event not supported.");
        }
        evt.reply(resultEvt);
    }
}
