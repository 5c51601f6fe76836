package nlk.base;

/** The id of a server: a new unique ObjectId. */
public class ServerId extends ObjectId {
}
