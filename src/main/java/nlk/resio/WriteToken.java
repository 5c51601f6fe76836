package nlk.resio;

/** Names a write in progress; it is also the token id of writeResourceBytes. */
public class WriteToken extends nlk.base.ObjectId {
}
