/*
 * Carries one new discussion-thread message in public fields, each stored as given by the
 * constructor: the message id, the author's user name, the subject, the body text and the thread's
 * resource info.
 */
package nlk.event.dt;

import core.base.Module;
import core.event.ModuleEvt;
import nlk.base.ResourceInfo;

/** A message was added to a discussion thread. */
public class NewMsgAddedToDTEvt extends ModuleEvt {

    public String _msgId, _userName, _subject, _messageText;
    public ResourceInfo _dtResourceInfo;

    public NewMsgAddedToDTEvt(Module source, String msgId, String userName, String subject, String messageText,
            ResourceInfo dtResourceInfo) {
        super(source);
        _msgId = msgId;
        _userName = userName;
        _subject = subject;
        _messageText = messageText;
        _dtResourceInfo = dtResourceInfo;
    }
}
