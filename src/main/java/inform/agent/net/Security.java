package inform.agent.net;

/**
 * The rights a host acts with. ZERO is the server's own, for runs without a user.
 */
public class Security {

    public static final Security ZERO = new Security();
}
