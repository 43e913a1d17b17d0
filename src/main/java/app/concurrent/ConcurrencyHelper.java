/*
 * Offers two static helpers: null-aware equality and a null check whose exception trace starts at
 * the caller. It also declares abstract boolean checks and void callbacks over Transaction,
 * RequestNode and ThreadNode values for subclasses to implement.
 */
package app.concurrent;

import app.sync.RequestNode;
import app.sync.ThreadNode;
import app.sync.Transaction;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Shared static helpers plus abstract compare-and-set style operations.
 */
public abstract class ConcurrencyHelper {
    public static long lastTimestamp;
    public static Method cachedMethod;

    public static boolean objectsEqual(Object a, Object b) {
        // Two nulls count as equal, and a null never equals a non-null; equals is called only when
        // a is non-null.
        return a == null ? b == null : a.equals(b);
    }

    public static void checkNotNull(Serializable value, String token) {
        if (value == null) {
            NullPointerException cause = new NullPointerException(token.concat(" must not be null"));
            String anchor = ConcurrencyHelper.class.getName();
            StackTraceElement[] trace = cause.getStackTrace();
            int cutIdx = -1, len = trace.length;
            for (int i = 0; i < len; i++) {
                // No break, so cutIdx ends at the last matching index, which is the outermost
                // frame of this class.
                if (anchor.equals(trace[i].getClassName())) cutIdx = i;
            }
            // Step past that frame; with no match, -1 becomes 0 and the whole trace is kept. For
            // example, frames [helper, caller, main] give cutIdx 0, then 1, leaving [caller,
            // main].
            cutIdx++;
            // Drop this helper's own frames from the reported trace.
            cause.setStackTrace(Arrays.copyOfRange(trace, cutIdx, len));
            throw cause;
        }
    }

    public abstract boolean acceptsRequest(Transaction tx, RequestNode node);

    public abstract boolean acceptsPair(Transaction tx, Object a, Object b);

    public abstract boolean acceptsTransition(Transaction tx, ThreadNode from, ThreadNode to);

    public abstract void onPairReleased(ThreadNode pair, ThreadNode pair2);

    public abstract void onOwnerChanged(ThreadNode pair, Thread t);
}
