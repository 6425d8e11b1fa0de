/*
 * Round-trips every component kind through its tagged storage. fill gives each property a
 * non-default value, store writes a 28-byte header of seven little-endian ints followed by the
 * tagged records, and load rebuilds the component from the header's last int and reads the records
 * back. A kind passes when storing the reloaded component yields the same bytes again, so any
 * value the reload drops or alters shows up as a byte difference. The second test pins single
 * values that must survive a write.
 */
package inform.agent.mtd.obj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.TestMtd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;

/**
 * Each control and non-visual component writes to the tagged format what it reads back.
 */
class ComponentsTest {

    /** every kind, made from the options of its header */
    static final List<IntFunction<DComponent>> KINDS = List.of(
            o -> new DFormLabel(1, 1, 2, 30, 40, o), o -> new DFormEdit(2, 1, 2, 30, 40, o),
            o -> new DFormButton(3, 1, 2, 30, 40, o), o -> new DFormCheckBox(4, 1, 2, 30, 40, o),
            o -> new DFormPanel(5, 1, 2, 30, 40, o), o -> new DFormImage(6, 1, 2, 30, 40, o),
            o -> new DFormPageControl(7, 1, 2, 30, 40, o), o -> new DFormTabshit(8, 1, 2, 30, 40, o),
            o -> new DFormGrid(9, 1, 2, 30, 40, o), o -> new DFormNavigator(10, 1, 2, 30, 40, o),
            o -> new DFormFrame(11, 1, 2, 30, 40, o), o -> new DFormSplitter(12, 1, 2, 30, 40, o),
            o -> new DFormMetaTree(13, 1, 2, 30, 40, o), o -> new DFormTree(14, 1, 2, 30, 40, o),
            o -> new DFormTabs(15, 1, 2, 30, 40, o), o -> new DDeprecatedControl(99, 16, 1, 2, 30, 40, o),
            o -> new DFormLauncherComponent(21, o), o -> new DFormRowSelectorComponent(22, o),
            o -> new DPopupMenuComponent(23, o), o -> new DParamsInputComponent(24, o),
            o -> new DSecurityComponent(25, o), o -> new DServerTask(26, o), o -> new DSpellCheckComponent(27, o),
            o -> new DReportLauncherComponent(28, o), o -> new DScriptLauncher(29, o),
            o -> new DReplicaLauncherComponent(30, o), o -> new DNodeLauncherComponent(31, o),
            o -> new DMessageExchange(32, o), o -> new DExternalAppComponent(33, o));

    /** held by the form, not by the component's own records */
    static final Set<String> FORM_HELD = Set.of("control", "id", "name", "owner", "x", "y", "width", "height",
            "align", "anchors", "popupMenu", "visible", "enabled", "hint", "description");

    /**
     * Raised once per filled property so ints, strings and doubles differ from one property to the
     * next; it keeps counting across kinds within one test.
     */
    private int seed;

    /** gives every property of the object a value other than its default, items to arrays */
    private void fill(DProperty object, int depth) {
        for (DProperty p : new ArrayList<>(object.properties)) {
            // && binds tighter than ||, so form-held names are skipped only on a DComponent, while
            // largeBtn is skipped at every depth.
            if (object instanceof DComponent && FORM_HELD.contains(p.name) || "largeBtn".equals(p.name)) {
                continue; // largeBtn yields to imageSize by design
            }
            seed++;
            if (p instanceof DPropertyBool) {
                ((DPropertyBool) p).value = !((DPropertyBool) p).defaultValue;
            } else if (p instanceof DPropertyEnumSet) {
                ((DPropertyEnumSet) p).value = ((DPropertyEnumSet) p).defaultValue ^ 1;
            } else if (p instanceof DPropertyEnum) {
                DPropertyEnum e = (DPropertyEnum) p;
                // Takes the last choice: the last entry of mapValues when there is a map,
                // otherwise the index mapNames.length − 1.
                e.value = e.mapValues != null ? e.mapValues[e.mapValues.length - 1] : e.mapNames.length - 1;
            } else if (p instanceof DPropertyInt) {
                ((DPropertyInt) p).value = ((DPropertyInt) p).defaultValue + seed % 50 + 1;
            } else if (p instanceof DPropertyString) {
                ((DPropertyString) p).value = "s" + seed;
            } else if (p instanceof DPropertyDouble) {
                ((DPropertyDouble) p).value = 1000 + seed;
            } else if (p instanceof DPropertyValues) {
                ((DPropertyValues) p).value.add(seed);
            } else if (p instanceof DPropertySecurity) {
                ((DPropertySecurity) p).value = new byte[] {1, (byte) seed};
            } else if (p instanceof DArray && depth < 3) {
                DProperty item = ((DArray) p).getDefaultArrayItem();
                // The default item is added only once, so each array gets a single filled element.
                if (item != null && !p.properties.contains(item)) {
                    p.properties.add(item);
                    fill(item, depth + 1);
                }
            } else if (p instanceof DObject && depth < 3) {
                fill(p, depth + 1);
            }
        }
    }

    /** the header, then the records */
    static byte[] store(DComponent component) throws IOException {
        // storeTaggedContent fills the seven header ints; they are written little-endian at
        // offsets 0, 4, …, 24, and 7 × 4 = 28 is where the records begin.
        int[] header = new int[7];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        component.storeTaggedContent(header, out);
        out.flush();
        byte[] bytes = new byte[28 + data.size()];
        for (int i = 0; i < 7; i++) {
            LittleEndian.setInteger(header[i], bytes, 4 * i);
        }
        // Only data.size() bytes are copied, since the internal buffer may be longer than what was
        // written.
        System.arraycopy(data.internalBuffer(), 0, bytes, 28, data.size());
        return bytes;
    }

    static DComponent load(IntFunction<DComponent> kind, byte[] bytes) throws IOException {
        // The int at offset 24, the seventh, is passed as the options argument of the kind's
        // constructor, rebuilding the component with what its header recorded.
        DComponent component = kind.apply(LittleEndian.getInt(bytes, 24));
        component.loadTaggedContent(new TaggedReader(Arrays.copyOfRange(bytes, 28, bytes.length)));
        return component;
    }

    @Test
    void everyKindReadsBackWhatItWrote() throws IOException {
        for (IntFunction<DComponent> kind : KINDS) {
            // Created with options 0; the header written by store then carries whatever options
            // the component reports.
            DComponent component = kind.apply(0);
            fill(component, 0);
            byte[] written = store(component);
            String name = component.getClass().getSimpleName();
            // Only the deprecated control and the security component may write nothing beyond the
            // 28-byte header.
            assertTrue(written.length > 28 || component instanceof DDeprecatedControl || component instanceof DSecurityComponent, name);
            assertArrayEquals(written, store(load(kind, written)), name);
        }
    }

    /** values that a write lost or changed before their slips were mended */
    @Test
    void valuesThatOnceGotLost() throws IOException {
        // KINDS positions used here: 1 DFormEdit, 14 DFormTabs, 8 DFormGrid, 28
        // DExternalAppComponent, 0 DFormLabel.
        DFormEdit edit = (DFormEdit) KINDS.get(1).apply(0);
        edit.debugMode.value = true;
        byte[] written = store(edit);
        DFormEdit editBack = (DFormEdit) load(KINDS.get(1), written);
        assertTrue(editBack.debugMode.value);
        // debugMode set alone must come back without switching multiLine on, and a second store
        // must match byte for byte.
        assertFalse(editBack.multiLine.value);
        assertArrayEquals(written, store(editBack));

        // Tabs stored with their defaults must reload with multiLine off.
        DFormTabs tabs = (DFormTabs) load(KINDS.get(14), store(KINDS.get(14).apply(0)));
        assertFalse(tabs.multiLine.value);

        DFormGrid grid = (DFormGrid) KINDS.get(8).apply(0);
        grid.noFocusSelected.value = true;
        // A grid column added by hand, next to two scalar values, must all come back after one
        // store and load.
        grid.columns.properties.add(new DGridColumn(grid.columns));
        grid.modalResult.value = 2;
        DFormGrid gridBack = (DFormGrid) load(KINDS.get(8), store(grid));
        assertTrue(gridBack.noFocusSelected.value);
        assertEquals(1, gridBack.columns.properties.size());
        assertEquals(2, gridBack.modalResult.value);

        // Built directly with options 0 but read back through KINDS entry 28, the same kind.
        DExternalAppComponent app = new DExternalAppComponent(33, 0);
        app.useSelfDb.value = true;
        assertTrue(((DExternalAppComponent) load(KINDS.get(28), store(app))).useSelfDb.value);

        DFormLabel label = (DFormLabel) KINDS.get(0).apply(0);
        // A value nested inside formatOption must be stored with the label.
        label.formatOption.minValue.value = "5";
        assertEquals("5", ((DFormLabel) load(KINDS.get(0), store(label))).formatOption.minValue.value);

        // Layout items are stored without a header, through TestMtd.tagged, and read into a fresh
        // list; the item's size 40 must come back.
        DLayoutItems items = new DLayoutItems(null, "items");
        DLayoutItem item = new DLayoutItem(items);
        item.size.value = 40;
        item.autoSize = false;
        items.properties.add(item);
        DLayoutItems itemsBack = new DLayoutItems(null, "items");
        itemsBack.loadTaggedContent(new TaggedReader(TestMtd.tagged(items::storeTaggedContent)));
        assertEquals(40, ((DLayoutItem) itemsBack.properties.get(0)).size.value);
    }
}
