package nlk.mom;

/** A piece of work shown by a dialog: cancel stops it, done closes the dialog. */
public interface Cancelable {
	void cancel();

	void done();
}
