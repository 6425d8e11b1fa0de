package inform.agent;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.obj.DForm;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.MtdForm;
import inform.agent.mtd.obj.search.DSearch;
import inform.agent.mtd.obj.search.MtdSearch;
import inform.agent.schemes.VisioOldFormatsConverter;
import inform.agent.schemes.VsdxReader;
import inform.agent.scripts.AdminNotifier;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.mozilla.javascript.RhinoException;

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
            case "form-text":
                return formText(args);
            case "form-load":
                return formLoad(args);
            case "form-spec":
                return formSpec();
            case "search-text":
                return searchText(args);
            case "search-load":
                return searchLoad(args);
            case "import-vsdx":
                return importVisio(args, false);
            case "import-vssx":
                return importVisio(args, true);
            case "import-wmf":
                return importWmf(args);
            case "import-vsd":
                return importOldVisio(args);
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
     * form-text IN: prints the text form of the form whose tagged binary is in the file IN.
     */
    private static int formText(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: form-text IN");
            return 2;
        }
        DForm form = new DForm();
        form.loadTaggedContent(new TaggedReader(Files.readAllBytes(Paths.get(args[1]))));
        StringBuilder out = new StringBuilder();
        form.storeTextContent(0, out, 0, false);
        print(out);
        return 0;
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
        search.loadTaggedContent(new TaggedReader(Files.readAllBytes(Paths.get(args[1]))));
        StringBuilder out = new StringBuilder();
        search.storeTextContent(0, out, 0, false);
        print(out);
        return 0;
    }

    /**
     * form-load IN OUT: builds a form from its text form in the file IN and writes its tagged
     * binary to the file OUT; a text that fails writes nothing.
     */
    private static int formLoad(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: form-load IN OUT");
            return 2;
        }
        DForm form;
        try {
            form = MtdForm.load(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        } catch (RhinoException | InformException e) {
            System.err.println(e.getMessage());
            return 1;
        }
        write(form, args[2]);
        return 0;
    }

    /**
     * form-spec: prints the spec of the form object model.
     */
    private static int formSpec() throws IOException {
        StringBuilder out = new StringBuilder();
        new DForm().storeSpec(0, out, 0, false);
        print(out);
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
        DSearch search;
        try {
            search = MtdSearch.load(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        } catch (RhinoException | InformException e) {
            System.err.println(e.getMessage());
            return 1;
        }
        write(search, args[2]);
        return 0;
    }

    /**
     * Writes the tagged binary of a metadata object to a file.
     */
    private static void write(DItem item, String path) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        item.storeTaggedContent(out);
        out.flush();
        Files.write(Paths.get(path), data.toByteArray());
    }

    private static void print(StringBuilder text) throws IOException {
        System.out.write(text.append('\n').toString().getBytes(StandardCharsets.UTF_8));
        System.out.flush();
    }

    /**
     * import-vsdx IN OUT, import-vssx IN OUT: writes the scheme of the Visio drawing IN, or the
     * primitive library of the Visio stencil IN, to the file OUT.
     */
    private static int importVisio(String[] args, boolean stencil) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: " + args[0] + " IN OUT");
            return 2;
        }
        byte[] content = Files.readAllBytes(Paths.get(args[1]));
        VsdxReader reader = new VsdxReader();
        try {
            return write(stencil ? reader.importVssx(content) : reader.importVsdx(content), args);
        } catch (Exception e) {
            return fail(args, e);
        }
    }

    /**
     * import-wmf IN OUT: writes a scheme holding the EMF or WMF picture IN to the file OUT.
     */
    private static int importWmf(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: import-wmf IN OUT");
            return 2;
        }
        try {
            return write(new VsdxReader().importWmf(Files.readAllBytes(Paths.get(args[1]))), args);
        } catch (Exception e) {
            return fail(args, e);
        }
    }

    /**
     * import-vsd IN OUT: converts the old-format Visio drawing IN (a stencil when it ends in .vss)
     * with the converter library in lib/ under the server root, then imports it as import-vsdx
     * (import-vssx) does.
     */
    private static int importOldVisio(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: import-vsd IN OUT");
            return 2;
        }
        boolean stencil = args[1].toLowerCase().endsWith(".vss");
        byte[] content = Files.readAllBytes(Paths.get(args[1]));
        try {
            content = new VisioOldFormatsConverter(null).convertOldVisioFormatToNew(content,
                stencil ? VisioOldFormatsConverter.SaveFormat.VSSX : VisioOldFormatsConverter.SaveFormat.VSDX);
            VsdxReader reader = new VsdxReader();
            reader.setImportFromOldFormat();
            return write(stencil ? reader.importVssx(content) : reader.importVsdx(content), args);
        } catch (Exception e) {
            return fail(args, e);
        }
    }

    /**
     * Reports the error an import ended in, with its cause.
     */
    private static int fail(String[] args, Exception e) {
        System.err.println(args[0] + ": " + (e.getMessage() != null ? e.getMessage() : e)
            + (e.getCause() != null ? " (" + e.getCause().getMessage() + ")" : ""));
        return 1;
    }

    /**
     * Writes what an import gave to the file OUT; nothing given is an error.
     */
    private static int write(byte[] result, String[] args) throws IOException {
        if (result == null) {
            System.err.println(args[0] + ": nothing imported from " + args[1]);
            return 1;
        }
        Files.write(Paths.get(args[2]), result);
        return 0;
    }
}
