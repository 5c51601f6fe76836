package edu.cyverix.utils;

/**
 * What the host knows of the request the current thread handles: the requesting
 * account, and how long receiving its data took and how many bytes it had.
 */
public class SharedInfo {
    private static final ThreadLocal _info = new ThreadLocal();

    public static void setRequestInfo(String requester, long writeTime, int numBytesWritten) {
        _info.set(new Object[] {requester, new Long(writeTime), new Integer(numBytesWritten)});
    }

    private static Object field(int i) {
        Object[] info = (Object[]) _info.get();
        return info == null ? null : info[i];
    }

    public static String getRequester() {
        return (String) field(0);
    }

    public static long getWriteTime() {
        Object o = field(1);
        return o == null ? 0 : ((Long) o).longValue();
    }

    public static int getNumBytesWritten() {
        Object o = field(2);
        return o == null ? 0 : ((Integer) o).intValue();
    }
}
