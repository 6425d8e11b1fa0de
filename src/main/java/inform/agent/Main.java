package inform.agent;

import inform.agent.mtd.MtdEngine;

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
            default:
                System.err.println("unknown command: " + args[0]);
                return 2;
        }
    }
}
