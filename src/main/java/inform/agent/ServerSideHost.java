package inform.agent;

import inform.adt.TimeZoneHost;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.Client;
import inform.agent.net.Security;

/**
 * What server-side code runs for: a client's request or the server itself. The time zone offset
 * is in seconds east of UTC.
 */
public interface ServerSideHost extends TimeZoneHost {

    long getHostID();

    double getNodeID();

    double getUserID();

    double getEffectiveUserID();

    double getSessionID();

    void personalSessionCreated(ConnectionManager ps);

    void personalSessionClosed(ConnectionManager ps);

    void idle();

    void putRequestStateCaption(String v) throws Exception;

    void putRequestStateText(String v) throws Exception;

    void putRequestStateResultText(String text) throws Exception;

    void putRequestStateInstruction(String v) throws Exception;

    void putRequestStateProgressMin(int v) throws Exception;

    void putRequestStateProgressMax(int v) throws Exception;

    void putRequestStateProgressPosition(int v) throws Exception;

    void putRequestStateProgressVisible(boolean v) throws Exception;

    void putRequestStateLog(String v) throws Exception;

    void putRequestStateEnter() throws Exception;

    void putRequestStateLeave() throws Exception;

    void writeLog(String v);

    void appendToLog(String v);

    void writeLogLine(String v);

    VersionInfo getClientVersion();

    void sendResult();

    Client client();

    Security security();

    /**
     * @return the login to the database for this host's user, or null to use the database's own
     */
    DatabaseDescriptor getDBLogin(DatabaseDescriptor database);

    RequestStatistics.Value rqstat();

    void rqstat(RequestStatistics.Value v);

    boolean isCancelled();

    String getCancelReason();

    void standing(long time);

    String toLogString();
}
