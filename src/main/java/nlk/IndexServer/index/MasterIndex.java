package nlk.IndexServer.index;

/** The type of ISIndex._masterIndex, which nothing sets: the searches go to the Updater's MultiSearcher. */
class MasterIndex {
}
