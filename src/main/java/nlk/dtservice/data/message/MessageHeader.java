package nlk.dtservice.data.message;

import java.io.Serializable;

/** The header of a message of a discussion thread. */
public class MessageHeader implements Serializable {

    /** Who wrote a message. */
    public static class Sender implements Serializable {
        private final String _fullName;

        public Sender(String fullName) {
            _fullName = fullName;
        }

        public String getFullName() {
            return _fullName;
        }
    }

    private final String _msgId, _subject;
    private final Sender _sender;

    public MessageHeader(String msgId, Sender sender, String subject) {
        _msgId = msgId;
        _sender = sender;
        _subject = subject;
    }

    public String getMsgId() {
        return _msgId;
    }

    public Sender getSender() {
        return _sender;
    }

    public String getSubject() {
        return _subject;
    }
}
