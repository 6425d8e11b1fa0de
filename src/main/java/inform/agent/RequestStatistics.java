package inform.agent;

/**
 * Statistics of the requests that clients send. Runs without a client keep none.
 */
public class RequestStatistics {

    /**
     * The statistics of one request.
     */
    public static class Value {
    }
}
