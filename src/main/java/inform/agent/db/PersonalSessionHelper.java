package inform.agent.db;

import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;

import java.util.Arrays;

/**
 * The personal sessions that a host's scripts opened, kept in an array whose closed slots are null.
 */
public final class PersonalSessionHelper {

    private PersonalSessionHelper() {
    }

    public static ConnectionManager[] init() {
        return new ConnectionManager[0];
    }

    public static ConnectionManager[] add(ConnectionManager[] sessions, ConnectionManager session) {
        for (int i = 0; i < sessions.length; i++) {
            if (sessions[i] == null) {
                sessions[i] = session;
                return sessions;
            }
        }
        sessions = Arrays.copyOf(sessions, sessions.length + 1);
        sessions[sessions.length - 1] = session;
        return sessions;
    }

    public static void remove(ConnectionManager[] sessions, ConnectionManager session) {
        for (int i = 0; i < sessions.length; i++) {
            if (sessions[i] == session) {
                sessions[i] = null;
            }
        }
    }

    /**
     * Releases every session, uncommitted work rolled back, and tells the host it is closed.
     */
    public static void closeAll(ServerSideHost host, ConnectionManager[] sessions) {
        for (ConnectionManager session : sessions) {
            if (session != null) {
                session.release();
                host.personalSessionClosed(session);
            }
        }
    }
}
