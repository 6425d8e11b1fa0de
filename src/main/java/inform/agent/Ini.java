package inform.agent;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The server settings, read from the settings file agent.ini (lines of name=value) in the server
 * root. A setting that the file lacks keeps its default.
 */
public final class Ini {

    public static final String FILE_NAME = "agent.ini";

    public static String RootPath = ".";
    /** password validity period in days; above 0 it overrides the server node's setting */
    public static int authPeriodValidity = 0;
    /** authentication failures before an account is blocked; above 0 it overrides the server node's */
    public static int authFailCount = 0;
    public static boolean authPasswordNotEmpty = false;
    /** 0 keeps the server node's choice, 1 forces NTLM, 2 forces BASIC */
    public static int httpAuth = 0;
    /** above 0 it caps the number of connections */
    public static int MaxConnectionCount = 0;
    /** the JDBC URL of the database of the node tree; by default an H2 file database under the root */
    public static String DbUrl = null;
    public static String DbUser = "sa";
    public static String DbPassword = "";

    private Ini() {
    }

    public static void load(File root) throws IOException {
        RootPath = root.getPath();
        Properties p = new Properties();
        File file = new File(root, FILE_NAME);
        if (file.isFile()) {
            try (Reader in = Files.newBufferedReader(file.toPath())) {
                p.load(in);
            }
        }
        authPeriodValidity = Integer.parseInt(p.getProperty("authPeriodValidity", String.valueOf(authPeriodValidity)));
        authFailCount = Integer.parseInt(p.getProperty("authFailCount", String.valueOf(authFailCount)));
        authPasswordNotEmpty = Boolean.parseBoolean(p.getProperty("authPasswordNotEmpty", String.valueOf(authPasswordNotEmpty)));
        httpAuth = Integer.parseInt(p.getProperty("httpAuth", String.valueOf(httpAuth)));
        MaxConnectionCount = Integer.parseInt(p.getProperty("MaxConnectionCount", String.valueOf(MaxConnectionCount)));
        DbUrl = p.getProperty("DbUrl", "jdbc:h2:file:" + new File(root, "data/agent").getAbsolutePath());
        DbUser = p.getProperty("DbUser", DbUser);
        DbPassword = p.getProperty("DbPassword", DbPassword);
    }

    public static String describe() {
        return "RootPath=" + RootPath + ", authPeriodValidity=" + authPeriodValidity + ", authFailCount=" + authFailCount
                + ", authPasswordNotEmpty=" + authPasswordNotEmpty + ", httpAuth=" + httpAuth
                + ", MaxConnectionCount=" + MaxConnectionCount;
    }
}
