/*
 * Runs the command-line entry Main.run on files in a temporary directory and checks exit codes,
 * printed output and written files. The engine is started once with a single node, 1001 named
 * Orders, so node 999 in the search test does not exist. For each call, run swaps in captured
 * standard output and error and keeps their text in out and err for the assertions.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.agent.mtd.TestMtd;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's form commands: text to binary and back, a text that fails, the spec; a search text that fails.
 */
class FormCommandsTest {

    @TempDir
    Path dir;

    private String out;
    private String err;

    /**
     * Runs once before all tests, so every test in the class shares the engine state.
     */
    @BeforeAll
    static void engine() throws Exception {
        TestMtd.start(TestMtd.node(1001, 0, 3, "Orders", null));
    }

    private int run(String... args) throws Exception {
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(e, true, StandardCharsets.UTF_8));
        // Restoring and capturing in finally means a throwing command still leaves System.out and
        // System.err as they were, and out and err filled.
        try {
            return Main.run(args);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
            out = o.toString(StandardCharsets.UTF_8);
            err = e.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * A form with two datasources, a parameter, an edit, a grid, a button and a popup menu, in the
     * text form that form-text prints.
     */
    private static String form() throws Exception {
        // form.js is read as UTF-8 from the test class's own package on the classpath.
        return new String(FormCommandsTest.class.getResourceAsStream("form.js").readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void textToBinaryAndBackToTheSameText() throws Exception {
        Path text = Files.writeString(dir.resolve("form.js"), form());
        Path binary = dir.resolve("form.bin");
        assertEquals(0, run("form-load", text.toString(), binary.toString()));
        assertEquals(0, run("form-text", binary.toString()));
        // form-text must print exactly the text that form-load read.
        assertEquals(form(), out);

        Files.writeString(text, out);
        Path again = dir.resolve("again.bin");
        assertEquals(0, run("form-load", text.toString(), again.toString()));
        // Loading the printed text again must give the same bytes as the first load.
        assertArrayEquals(Files.readAllBytes(binary), Files.readAllBytes(again));
    }

    @Test
    void aTextWithAMistakeWritesNothing() throws Exception {
        // An unknown kind name makes form-load exit with 1 and an error that names it, without
        // creating the output file.
        Path text = Files.writeString(dir.resolve("bad.js"), form().replace("MtdForm.grid", "MtdForm.table"));
        Path binary = dir.resolve("bad.bin");
        assertEquals(1, run("form-load", text.toString(), binary.toString()));
        assertTrue(err.contains("table"), err);
        assertFalse(Files.exists(binary));
    }

    @Test
    void aSearchTextOverAMissingNodeWritesNothing() throws Exception {
        Path text = Files.writeString(dir.resolve("search.js"),
                "const search = MtdSearch.search({kind: 1, rootEntry: {entryId: 1, node: 999}});\n");
        Path binary = dir.resolve("search.bin");
        assertEquals(1, run("search-load", text.toString(), binary.toString()));
        // The search names node 999, which the engine does not hold, so search-load exits with 1
        // and writes nothing.
        assertTrue(err.contains("node 999 not found"), err);
        assertFalse(Files.exists(binary));
    }

    @Test
    void specListsThePropertiesOfEachKind() throws Exception {
        assertEquals(0, run("form-spec"));
        assertTrue(out.startsWith("MtdForm.form: "));
        // Each kind is printed as its name and a colon, followed by a tab-indented property list
        // in braces.
        assertTrue(out.contains("\nMtdForm.edit: \n{\n\tcontrol: "), out);
        assertTrue(out.contains("\teditMask: string,\n"));
        assertTrue(out.contains("\nMtdForm.grid: "));
        assertTrue(out.contains("\tcolumns: ["));
        assertTrue(out.contains("\nMtdForm.popupMenu: "));
    }
}
