package core.base;

/**
 * A module of the host: Core loads it by class name and calls its life-cycle
 * methods in the order they are declared here.
 */
public interface Module {
    void initialize(Core core) throws Exception;
    String getName();
    String getVersion();
    String getDescription();
    String getAuthorAddress();
    void registerDSTypes() throws Exception;
    void registerPopupTypes() throws Exception;
    void addMenus() throws Exception;
    void addEvtHandlers() throws Exception;
    void addDSInstances() throws Exception;
    void getFromCore() throws Exception;
    void initCompleted();
    boolean okToTerminate();
    void preliminaryCleanup() throws Exception;
    void finalCleanup();
}
