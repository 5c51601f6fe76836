package nlk.mom;

/** A piece of work shown by a dialog: cancel stops it. */
public interface Cancelable {
	void cancel();
}
