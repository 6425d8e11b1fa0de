package inform.agent;

import inform.adt.DateTime;
import inform.adt.TimeZoneHost;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public final class Core {

    public static final Logger logger = LoggerFactory.getLogger("inform");

    public static final TimeZoneHost serverTimeZoneHost = DateTime::serverZoneOffset;

    /**
     * The Rhino contexts of server scripts: interpreted, and Java primitives reach scripts as
     * script values.
     */
    public static final ContextFactory asmoJsContextFactory = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            return cx;
        }
    };

    private static final AtomicLong hostIds = new AtomicLong();
    /** ids start above the time of the start in microseconds, so they never repeat across starts */
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);

    private Core() {
    }

    /**
     * @return a millisecond tick for measuring time spans
     */
    public static long clock() {
        return System.nanoTime() / 1000000;
    }

    public static long newHostID() {
        return hostIds.incrementAndGet();
    }

    /**
     * @return a new id, unique in this process and never 0 or 1
     */
    public static double generateId() {
        return ids.incrementAndGet();
    }
}
