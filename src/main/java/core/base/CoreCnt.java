package core.base;

/** Base class of module classes kept by the host. */
public class CoreCnt {
    public CoreCnt() {
    }
}
