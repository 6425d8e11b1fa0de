package inform.agent;

/**
 * The program version of a connected client. Runs without a client have none.
 */
public class VersionInfo {
}
