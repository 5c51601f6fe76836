package nlk.dtservice.data.message;

import java.io.Serializable;

/** The header of a message of a discussion thread. */
public class MessageHeader implements Serializable {

    /** Who wrote a message. */
    public static class Sender implements Serializable {
        private String _fullName;

        public String getFullName() {
            return _fullName;
        }
    }

    private String _msgId, _subject;
    private Sender _sender;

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
