/*
 * Checks saved searches against a small catalogue of nodes that start installs before each test. A
 * search is loaded from its text, printed again, stored as tagged binary and loaded from that
 * binary, with text and bytes each expected to come back unchanged. Entries name catalogue nodes
 * by id, so loading fails when the node behind an entry is absent, from binary and from text
 * alike.
 */
package inform.agent.mtd.obj.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.TestMtd;

import org.junit.jupiter.api.Test;

/**
 * Saved searches: their text form, their tagged binary, and entries over another search.
 */
class SearchTest {

    /**
     * Body of the script region; the round-trip test also hands it to the binary-loaded search
     * before printing.
     */
    static final String SCRIPT = "function onOpen() {}\n";

    static final String TEXT =
            "//#region PARAMETERS\n"
            + "const parameters = \n"
            + "[\n"
            + "\tMtdSearch.parameter\n"
            + "\t({\n"
            + "\t\tid: 1,\n"
            + "\t\tdataType: 2/*float*/,\n"
            + "\t\tname: \"limit\",\n"
            + "\t\tvalues: [100]\n"
            + "\t})\n"
            + "];\n"
            + "//#endregion PARAMETERS\n"
            + "//#region SEARCH STRUCTURE\n"
            + "const search = MtdSearch.search\n"
            + "({\tkind: 1/*advanced*/,\n"
            + "\tfetchLimit: 50,\n"
            + "\tdatabaseOptions: {oracle: {leading: [2/*customers*/]}},\n"
            + "\tsorting: \n"
            + "\t[\n"
            + "\t\t{\n"
            + "\t\t\tentry: 2/*customers*/,\n"
            + "\t\t\tfield: 2/*Name [NAME]*/,\n"
            + "\t\t\tdescending: true\n"
            + "\t\t}\n"
            + "\t],\n"
            + "\trootEntry: \n"
            + "\t{\n"
            + "\t\tentryId: 1,\n"
            + "\t\tnode: 10/*orders*/,\n"
            + "\t\tchildren: \n"
            + "\t\t[\n"
            + "\t\t\t{\n"
            + "\t\t\t\tentryId: 2,\n"
            + "\t\t\t\tnode: 11/*customers*/,\n"
            + "\t\t\t\tlink: 2\n"
            + "\t\t\t},\n"
            + "\t\t\t{\n"
            + "\t\t\t\tentryId: 3,\n"
            + "\t\t\t\tnode: 20/*big customers*/,\n"
            + "\t\t\t\tparameters: \n"
            + "\t\t\t\t[\n"
            + "\t\t\t\t\t{\n"
            + "\t\t\t\t\t\tid: 1,\n"
            + "\t\t\t\t\t\tdataType: 2/*float*/,\n"
            + "\t\t\t\t\t\tparameterBind: 1\n"
            + "\t\t\t\t\t}\n"
            + "\t\t\t\t]\n"
            + "\t\t\t}\n"
            + "\t\t]\n"
            + "\t},\n"
            + "\tfields: \n"
            + "\t[\n"
            + "\t\t{\n"
            + "\t\t\tid: 1,\n"
            + "\t\t\tname: \"total\",\n"
            + "\t\t\texpression: \n"
            + "\t\t\t[\n"
            + "\t\t\t\t{entry: 1/*orders*/, field: 3/*Amount [AMOUNT]*/, scale: 0},\n"
            + "\t\t\t\t{func: 1/*add*/, scale: 0},\n"
            + "\t\t\t\t{parameter: 1, scale: 0},\n"
            + "\t\t\t\t{scale: 0, valueBool: false}\n"
            + "\t\t\t]\n"
            + "\t\t}\n"
            + "\t]\n"
            + "});\n"
            + "//#endregion SEARCH STRUCTURE\n"
            + "//#region SEARCH SCRIPT\n"
            + SCRIPT
            + "//#endregion SEARCH SCRIPT\n";

    /** the tables orders (10) and customers (11), and the search 20 over customers with one parameter */
    static void start(boolean withSearchNode) throws Exception {
        // Eight bytes holding two little-endian 32-bit integers, 1 at offset 0 and 2 at offset 4,
        // stored raw under tag 1 and later placed under tag 202 of the search node.
        byte[] params = TestMtd.tagged(out -> {
            byte[] header = new byte[8];
            LittleEndian.setInteger(1, header, 0);
            LittleEndian.setInteger(2, header, 4);
            out.putRaw(1, header);
        });
        TestMtd.start(
                TestMtd.node(10, 0, 12, "orders", TestMtd.tagged(out -> {
                    out.putString(1, "ORDERS");
                    out.putInt32(3, 3);
                    out.putString(4, "AMOUNT");
                    out.putString(5, "Amount");
                })),
                TestMtd.node(11, 0, 12, "customers", TestMtd.tagged(out -> {
                    out.putString(1, "CUSTOMERS");
                    out.putInt32(3, 2);
                    out.putString(4, "NAME");
                    out.putString(5, "Name");
                })),
                TestMtd.node(withSearchNode ? 20 : 21, 0, 13, "big customers", TestMtd.tagged(out -> {
                    out.putEmpty(150);
                    out.putDouble(151, 11);
                    out.putEmpty(153);
                    out.putRaw(202, params);
                })));
    }

    static String text(DSearch search) {
        StringBuilder out = new StringBuilder();
        search.storeTextContent(0, out, 0, false);
        return out.toString();
    }

    static byte[] binary(DSearch search) throws Exception {
        return TestMtd.tagged(search::storeTaggedContent);
    }

    @Test
    void textToBinaryAndBack() throws Exception {
        start(true);
        DSearch search = MtdSearch.load(TEXT);
        // Loading the text and printing it again must reproduce every character, tabs and region
        // markers included.
        assertEquals(TEXT, text(search));

        byte[] binary = binary(search);
        DSearch loaded = new DSearch();
        loaded.loadTaggedContent(new TaggedReader(binary));
        // The script is handed in before printing, and the expected text carries it in the script
        // region.
        loaded.createStructJavaScriptObject(null, SCRIPT);
        assertEquals(TEXT, text(loaded));
        // A second store of the loaded search must give the same bytes as the first.
        assertArrayEquals(binary, binary(loaded));
    }

    @Test
    void aProcedureSearchKeepsItsProcedure() throws Exception {
        start(true);
        // kind 2 with a procedure name; only the procedure is checked after the binary round trip.
        DSearch search = MtdSearch.load("const search = MtdSearch.search({kind: 2, procedure: \"p_orders\","
                + " rootEntry: {entryId: 1, node: 10}});\n");
        DSearch loaded = new DSearch();
        loaded.loadTaggedContent(new TaggedReader(binary(search)));
        // The printed text doubles as the failure message, so a mismatch shows what was printed.
        assertTrue(text(loaded).contains("procedure: \"p_orders\""), text(loaded));
    }

    @Test
    void entryOverMissingNode() throws Exception {
        start(true);
        // The binary is made while node 20 exists, then the catalogue is set up again without it.
        byte[] binary = binary(MtdSearch.load(TEXT));
        start(false);
        // The binary load must report exactly node 20 not found; the text load below is only
        // required to contain it in its message.
        Exception e = assertThrows(RuntimeException.class, () -> new DSearch().loadTaggedContent(new TaggedReader(binary)));
        assertEquals("node 20 not found", e.getMessage());
        e = assertThrows(RuntimeException.class, () -> MtdSearch.load(TEXT));
        assertTrue(e.getMessage().contains("node 20 not found"), e.getMessage());
    }
}
