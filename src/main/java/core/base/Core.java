package core.base;

/** The module host (being written). */
public class Core {
    void postEvt(BaseEvt evt) throws Exception {
    }
}
