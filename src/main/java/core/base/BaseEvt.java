package core.base;

import java.io.Serializable;

/**
 * The base of every event of the host. An event remembers the module that made it and, once
 * posted, the Core that carries it, so that a handler can reply to it.
 */
public class BaseEvt implements Serializable {
    protected transient Module _originatingModule;
    transient Core _core;
    private transient ReplyWaiter _waiter;

    public BaseEvt() {
    }

    public BaseEvt(Module originatingModule) {
        _originatingModule = originatingModule;
    }

    public Module getOriginatingModule() {
        return _originatingModule;
    }

    /** Whoever posts an event and waits for its replies. */
    public interface ReplyWaiter {
        void replyArrived(BaseEvt request, BaseEvt reply);
    }

    public void setReplyWaiter(ReplyWaiter waiter) {
        _waiter = waiter;
    }

    /** Hands the reply to whoever waits on this event, then posts it to the handlers of its class. */
    public void reply(BaseEvt replyEvt) {
        if (replyEvt == null)
            return;
        if (_waiter != null)
            _waiter.replyArrived(this, replyEvt);
        if (_core != null) {
            try {
                _core.postModuleEvt(replyEvt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
