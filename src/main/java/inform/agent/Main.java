package inform.agent;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.obj.search.DSearch;
import inform.agent.mtd.obj.search.MtdSearch;
import inform.agent.scripts.AdminNotifier;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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
            case "search-text":
                return searchText(args);
            case "search-load":
                return searchLoad(args);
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

    /**
     * search-text IN: prints the text form of the search whose tagged binary is in the file IN.
     */
    private static int searchText(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: search-text IN");
            return 2;
        }
        DSearch search = new DSearch();
        search.loadTaggedContent(new TaggedReader(Files.readAllBytes(Path.of(args[1]))));
        StringBuilder out = new StringBuilder();
        search.storeTextContent(0, out, 0, false);
        System.out.print(out);
        return 0;
    }

    /**
     * search-load IN OUT: makes a search from its text form in the file IN and writes its tagged
     * binary to the file OUT.
     */
    private static int searchLoad(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: search-load IN OUT");
            return 2;
        }
        DSearch search = MtdSearch.load(Files.readString(Path.of(args[1]), StandardCharsets.UTF_8));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        search.storeTaggedContent(out);
        out.flush();
        Files.write(Path.of(args[2]), data.toByteArray());
        return 0;
    }
}
