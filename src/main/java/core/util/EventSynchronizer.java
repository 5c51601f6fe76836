package core.util;

import core.base.BaseEvt;
import core.base.Core;
import core.base.Module;
import core.exception.NoReplyEvtXcp;

import java.util.Vector;

/**
 * Posts requests and waits for their replies: go returns once the expected number of replies of
 * the expected classes has come, or the timeout (ms; -1 for none) has passed, and throws
 * NoReplyEvtXcp when none came. Replies reach it straight from BaseEvt.reply, in whatever thread
 * the replying module runs.
 */
public class EventSynchronizer implements BaseEvt.ReplyWaiter {
    private final Core _core;
    private final Vector _toPost = new Vector();
    private final Vector _expected = new Vector();
    private final Vector _replies = new Vector();
    private int _nrExpected = 1;
    private long _timeout = -1;

    public EventSynchronizer(Core core, Module module) {
        _core = core;
    }

    public synchronized void reset() {
        _toPost.clear();
        _expected.clear();
        _replies.clear();
        _nrExpected = 1;
        _timeout = -1;
    }

    public void addEventToPost(BaseEvt evt) {
        _toPost.add(evt);
    }

    public void addExpectedReplyEvent(BaseEvt pattern) {
        _expected.add(pattern.getClass());
    }

    public void setNrExpectedReplies(int nr) {
        _nrExpected = nr;
    }

    public void setTimeout(long timeout) {
        _timeout = timeout;
    }

    /** Posts the requests, then waits for the replies. The priority is that of the caller's module. */
    public synchronized void go(long delay, int priority) throws NoReplyEvtXcp {
        try {
            for (int i = 0; i < _toPost.size(); i++) {
                BaseEvt evt = (BaseEvt) _toPost.get(i);
                evt.setReplyWaiter(this);
                _core.postModuleEvt(evt);
            }
            long end = System.currentTimeMillis() + _timeout;
            while (_replies.size() < _nrExpected) {
                long left = end - System.currentTimeMillis();
                if (_timeout < 0)
                    wait();
                else if (left > 0)
                    wait(left);
                else
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (_replies.isEmpty())
            throw new NoReplyEvtXcp("no reply to " + _toPost);
    }

    public synchronized void replyArrived(BaseEvt request, BaseEvt reply) {
        for (int i = 0; i < _expected.size(); i++)
            if (((Class) _expected.get(i)).isInstance(reply)) {
                _replies.add(reply);
                notifyAll();
                return;
            }
    }

    /** The first reply that came, or null. */
    public synchronized BaseEvt getReplyEvent() {
        return _replies.isEmpty() ? null : (BaseEvt) _replies.get(0);
    }
}
