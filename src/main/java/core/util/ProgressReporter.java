package core.util;

/** What a long task reports its progress to (a CoreProgressDialog). */
public interface ProgressReporter {
}
