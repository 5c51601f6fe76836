package nlk.dtservice;

import java.io.Serializable;
import java.util.Vector;

import nlk.dtservice.data.message.MessageHeader;

/** A discussion thread resource: its messages in order. */
public class DiscussionThread implements Serializable {

    /** A message's body. */
    public static class Message implements Serializable {
        private String _text;

        public String getMessage() {
            return _text;
        }
    }

    private final Vector _headers = new Vector();
    private final Vector _bodies = new Vector();

    /** The headers of all messages (no filter is kept here). */
    public MessageHeader[] getHeaders(Object filter) {
        return (MessageHeader[]) _headers.toArray(new MessageHeader[_headers.size()]);
    }

    public Message getMessage(String msgId, Boolean markRead) {
        for (int i = 0; i < _headers.size(); i++)
            if (((MessageHeader) _headers.get(i)).getMsgId().equals(msgId))
                return (Message) _bodies.get(i);
        return null;
    }
}
