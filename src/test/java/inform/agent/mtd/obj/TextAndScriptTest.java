/*
 * Checks how form items print themselves as script text and how they take values from script
 * objects. Script text is run through a Rhino context to get an object literal, which
 * loadScriptContent consumes; assign then copies one item into another, and printed text is used
 * to compare the results. The last test pushes a datamodel through a text load, a tagged store and
 * load, and an assign.
 */
package inform.agent.mtd.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.mtd.TestMtd;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * The text form of metadata objects, and their loading from script objects.
 */
class TextAndScriptTest {

    /**
     * Every call here passes 0 and false as the third and fourth arguments; only the text options
     * vary.
     */
    static String text(DItem item, int textOptions) {
        StringBuilder out = new StringBuilder();
        item.storeTextContent(textOptions, out, 0, false);
        return out.toString();
    }

    static ScriptableObject eval(String script) {
        // Each evaluation enters its own context and exits it in finally, so a failing script does
        // not leave the thread inside a context; the cast holds because every script here ends
        // with an object literal.
        Context cx = Core.asmoJsContextFactory.enterContext();
        try {
            return (ScriptableObject) cx.evaluateString(cx.initStandardObjects(), script, "test", 1, null);
        } finally {
            Context.exit();
        }
    }

    @Test
    void textForm() {
        DFormLauncherComponent launcher = new DFormLauncherComponent(4, 0);
        launcher.caption.value = "Open \"it\"";
        launcher.overridedProps.explicitShow.value = 5;
        launcher.addUnhandled(99, new byte[] {1, 2});
        // Quotes in the caption are escaped, explicitShow is shown in hex, and the unhandled tag
        // 99 is listed with its two bytes as the hex string 0102.
        assertEquals("MtdForm.formLauncher\n"
                + "({\n"
                + "\tid: 4,\n"
                + "\toverridedProps: {explicitShow: 0x5},\n"
                + "\tcaption: \"Open \\\"it\\\"\",\n"
                + "\tunknownTags:\n"
                + "\t[\n"
                + "\t\t{tag: 99, data: \"0102\"}\n"
                + "\t]\n"
                + "})", text(launcher, 0));

        DFormButton button = new DFormButton(5, 10, 20, 110, 45, 0);
        button.scriptName.value = "ok";
        button.tabStop.value = true;
        // With options 4 a named item is printed as a const declaration under its script name; x
        // and y come from the first corner given to the constructor, and width 100 and height 25
        // from the second, 110 - 10 and 45 - 20.
        assertEquals("const ok = MtdForm.button\n"
                + "({\n"
                + "\tcontrol: 3/*button*/,\n"
                + "\tid: 5,\n"
                + "\tname: \"ok\",\n"
                + "\tx: 10,\n"
                + "\ty: 20, width: 100,\n"
                + "\theight: 25,\n"
                + "\talign: 0/*none*/,\n"
                + "\tanchors: 0x3/*left, top*/,\n"
                + "\tonClick: \"\",\n"
                + "\tonHelp: \"\",\n"
                + "\ttabStop: true,\n"
                + "\tglyphLayout: 1/*right*/\n"
                + "});", text(button, 4));
        // With options 0 the named button prints only its name.
        assertEquals("ok", text(button, 0));
    }

    @Test
    void loadFromScriptThenAssign() {
        DFormTree tree = new DFormTree(1, 0, 0, 10, 10, 0);
        // Keys missing from the literal keep their constructed values, and the columns array
        // becomes one child property per element.
        tree.loadScriptContent(eval("({id: 7, x: 3, readOnly: true, showLines: 1, disabledActions: 5,"
                + " columns: [{caption: 'A', width: 50}, {caption: 'B'}], visible: false})"));
        assertEquals(7, tree.id.value);
        assertEquals(1, tree.showLines.value);
        assertEquals(5, tree.disabledActions.value);
        assertEquals(2, tree.columns.properties.size());
        assertEquals(50, ((DTreeColumn) tree.columns.properties.get(0)).width.value);

        DFormTree copy = new DFormTree(2, 0, 0, 10, 10, 0);
        copy.modalResult.value = 4;
        copy.assign(tree);
        assertEquals(4, copy.modalResult.value, "only what the script set is copied");
        // Dropping the modalResult line from the copy's text must give exactly the source's text,
        // so every other printed value was carried over.
        assertEquals(text(tree, 0), text(copy, 0).replace("\tmodalResult: 4,\n", ""));

        DFormTabs tabs = new DFormTabs(3, 0, 0, 10, 10, 0);
        tabs.loadScriptContent(eval("({onTabChanging: 'next()'})"));
        assertEquals("next()", tabs.onTabChanging.value);

        DDeprecatedControl old = new DDeprecatedControl(99, 1, 0, 0, 1, 1, 0);
        // Even an empty literal is rejected with InformException for this control.
        assertThrows(InformException.class, () -> old.loadScriptContent(eval("({})")));
        assertTrue(text(tree, 0).startsWith("MtdForm.tree\n({"));
    }

    @Test
    void datamodelCopiesItsTreeAndKeepsNamesUnique() throws Exception {
        // Two levels of datasources, uid 1 holding uid 2, give the nesting the copy must keep.
        DForm form = MtdForm.load("MtdForm.form({datamodel: MtdForm.datamodel({uid: -1, datasources: "
                + "[MtdForm.datasource({uid: 1, datasources: [MtdForm.datasource({uid: 2})]})]})})");
        DForm loaded = new DForm();
        // The datamodel passes through a tagged store and load before the copy, so assign works on
        // loaded objects.
        loaded.loadTaggedContent(new TaggedReader(TestMtd.tagged(form::storeTaggedContent)));
        DDatamodel copy = new DDatamodel(null);
        copy.assign(loaded.datamodel);
        assertEquals(1, copy.datasources.properties.size());
        assertEquals(1, ((DDatamodelNode) copy.datasources.properties.get(0)).datasources.properties.size());

        // canAddUniqueString turns false once the same string has been added.
        assertTrue(copy.canAddUniqueString("orders"));
        copy.addUniqueString("orders");
        assertFalse(copy.canAddUniqueString("orders"));
    }
}
