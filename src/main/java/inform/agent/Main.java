package inform.agent;

import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.AdminNotifier;

import java.io.File;

/**
 * The start: reads the settings of the server root (the system property agent.root, else the
 * current directory) and runs.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Ini.load(new File(System.getProperty("agent.root", ".")));
        Core.logger.info("started with " + Ini.describe());
        MtdEngine.start();
        System.exit(run(args));
    }

    /**
     * Runs the command that the arguments name, if any.
     *
     * @return the exit code
     */
    static int run(String[] args) throws Exception {
        if (args.length == 0) {
            return 0;
        }
        switch (args[0]) {
            case "notify":
                return notify(args);
            default:
                System.err.println("unknown command: " + args[0]);
                return 2;
        }
    }

    /**
     * notify MESSAGE: runs the admin notification module of the server settings with the message.
     */
    private static int notify(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: notify MESSAGE");
            return 2;
        }
        return AdminNotifier.execute(args[1]) ? 0 : 1;
    }
}
