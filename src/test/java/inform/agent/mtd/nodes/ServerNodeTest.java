/*
 * Checks how ServerNode.Descriptor reads server settings from tagged content, how Ini fields
 * override some of them, how saving new content is validated and published to HttpServer, and how
 * the connection limit is derived. Tests change static Ini fields, so resetIni sets them back to 0
 * after each one.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TestMtd;
import inform.agent.web.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static inform.agent.mtd.TestMtd.node;
import static inform.agent.mtd.TestMtd.tagged;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerNodeTest {

    @AfterEach
    void resetIni() {
        Ini.authPeriodValidity = 0;
        Ini.httpAuth = 0;
        Ini.MaxConnectionCount = 0;
    }

    /**
     * Builds a descriptor directly from tagged bytes, with no database or node involved.
     */
    private static ServerNode.Descriptor parse(TestMtd.Content content) throws Exception {
        return new ServerNode.Descriptor(new TaggedReader(tagged(content)));
    }

    @Test
    void serverSettings() throws Exception {
        // No server node is given, so TestMtd's default node 2 supplies these values.
        TestMtd.start();
        ServerNode.Descriptor d = MtdEngine.serverNode().descriptor();
        assertEquals(10800, d.timeZoneOffsetSec);
        assertFalse(d.useUsersTable || d.ntlm || d.useLDAP);
        assertEquals(0, d.adminNotifyModule);

        TestMtd.Content content = out -> {
            out.putInt32(3, 90);
            out.putEmpty(16);
            out.putDouble(17, 55);
            out.putRaw(12, tagged(t -> t.putBool(ServerNode.Descriptor.TAG_SYSTEM_TABLE_USE, true)));
            out.putRaw(26, tagged(t -> t.putBool(ServerNode.Descriptor.TAG_SYSTEM_TABLE_USE, false)));
            out.putRaw(28, tagged(t -> t.putBool(ServerNode.Descriptor.TAG_LDAP_SETTING_USE_LDAP, false)));
        };
        // Without Ini overrides the stored password period 90 is used; tag 16 written empty turns
        // ntlm on and tag 17 gives the notify module 55.
        d = parse(content);
        assertEquals(90, d.passwordPeriod);
        assertTrue(d.ntlm && d.useUsersTable && d.useLDAP);
        assertFalse(d.useRolesTable);
        assertEquals(55, d.adminNotifyModule);
        // The same content parsed again: Ini.authPeriodValidity 30 replaces the stored 90, and
        // Ini.httpAuth 2 turns ntlm off.
        Ini.authPeriodValidity = 30;
        Ini.httpAuth = 2;
        d = parse(content);
        assertEquals(30, d.passwordPeriod);
        assertFalse(d.ntlm);
    }

    @Test
    void savingSettings() throws Exception {
        byte[] old = tagged(out -> out.putAnsi(9, "old realm"));
        TestMtd.start(node(2, 0, 6, "server", old));
        ServerNode server = MtdEngine.serverNode();
        ServerNode.Descriptor before = server.descriptor();
        ServerNode.Descriptor web = HttpServer.settings();
        // the users table is used but names no table node
        byte[] bad = tagged(out -> out.putRaw(12, tagged(t -> t.putBool(ServerNode.Descriptor.TAG_SYSTEM_TABLE_USE, true))));
        // Both a descriptor that fails validation and bytes that are not a tagged stream must
        // throw, and afterwards the node keeps the same descriptor object, HttpServer keeps its
        // settings, and the database keeps the old content.
        assertThrows(InformException.class, () -> server.setContent(bad, null, new ModifyNodeArg()));
        assertThrows(InformException.class, () -> server.setContent(new byte[]{1, 2, 3}, null, new ModifyNodeArg()));
        assertSame(before, server.descriptor());
        assertSame(web, HttpServer.settings());
        // A fresh start reads the stored content back, showing that neither failed save wrote
        // anything.
        assertArrayEquals(old, MtdEngine.start().nodes().get(2).getContent());

        byte[] good = tagged(out -> out.putAnsi(9, "new realm"));
        // A valid save publishes the new descriptor: HttpServer's settings become the very object
        // the server node returns, and the new bytes are stored.
        MtdEngine.serverNode().setContent(good, null, new ModifyNodeArg());
        assertEquals("new realm", HttpServer.settings().realm);
        assertSame(HttpServer.settings(), MtdEngine.serverNode().descriptor());
        assertArrayEquals(good, MtdEngine.start().nodes().get(2).getContent());
    }

    @Test
    void connectionLimit() throws Exception {
        // Without tag 24 the limit is Ini.MaxConnectionCount; with tag 24 holding either an empty
        // string or ABCD-1234, maxConnectionCount throws.
        Ini.MaxConnectionCount = 50;
        assertEquals(50, parse(out -> { }).maxConnectionCount());
        for (String licence : new String[]{"", "ABCD-1234"}) {
            ServerNode.Descriptor d = parse(out -> out.putString(24, licence));
            assertThrows(InformException.class, d::maxConnectionCount);
        }
    }
}
