package cloud.torviria.nasseralghamidi;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call. */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int nextCode() {
        return lastCode.incrementAndGet();
    }
}
