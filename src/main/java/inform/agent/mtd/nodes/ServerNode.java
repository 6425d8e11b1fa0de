/*
 * Represents the server's system node, whose content is a tagged binary stream of server-wide
 * settings. Descriptor parses that stream once into final fields, starting from Ini defaults and
 * letting some Ini values override stored ones. descriptor() builds it lazily from the stored
 * content and caches it. setContent first checks new content by parsing it and building a
 * UsersTable from it, and only then stores it. It then notifies the HTTP server and swaps in the
 * new descriptor, so content that fails to parse leaves the previous content and descriptor in
 * place.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Ini;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.request.ValidateLicense;
import inform.agent.web.HttpServer;

import java.io.IOException;
import java.sql.SQLException;

public class ServerNode extends SystemNode {

    /**
     * The asserts tie this class to records of type 6 with id 2; they take effect only when
     * assertions are enabled.
     */
    public ServerNode(NodeRecord record) {
        super(record);
        assert record.getType() == 6;
        assert record.getId() == 2.0;
    }

    public static class Descriptor {

        /**
         * Reads the stream in one pass and ignores tags not named in the switch. A repeated tag
         * generally overwrites the earlier value. The password period and failure count are
         * exceptions: they are taken from the stream only while the value so far is zero or
         * negative, so a positive Ini setting always wins.
         */
        public Descriptor(TaggedReader reader) throws IOException, TaggedReaderException {
            //default values
            int pp = Ini.authPeriodValidity;//password validity period
            int flc = Ini.authFailCount;//maximum authentication fails
            int wst = 0;//session_rest_timeout
            boolean rcep = Ini.authPasswordNotEmpty;//required change empty passsword
            boolean ausl = false;//all user single login
            boolean waep = false;//web allow emty passwords
            boolean ntl = false;//NTLM authentication
            double uss = 0;// user startup script
            double wu = 0;// web user
            double su = 0;//soap user
            double wdn = 0;// web default node
            String rlm = null;//realm
            byte[] ut = null;//usersTable
            byte[] rt = null;//rolesTable
            byte[] ct = null;//channelTable
            byte[] rnt = null;//receivingTable
            String l = null;//licence
            boolean useUsersTable = false;
            boolean useRolesTable = false;
            double anm = 0; // admin notify module
            boolean requiredRootNode = false;
            boolean useLDAP = false;
            byte[] ldap = null;
            boolean useTimeZone = false;
            // Defaults to 10800 seconds when no offset tag is present. The offset is stored
            // whether or not useTimeZone is set; only the separate valid tag turns that flag on.
            int timeZoneOffsetSec = 3 * 3600;
            double templateId = 0;

            // One reader variable is reused for each nested sub-stream scanned below.
            TaggedReader stream = null;
            while (reader.next()) {
                switch (reader.getCurrentTag()) {
                    case TAG_PASSWORD_PERIOD:
                        if (pp <= 0) {
                            pp = reader.getInt();
                        }
                        break;
                    case TAG_PASSWORD_LENGTH_LIMIT:
                        //not use now
                        break;
                    case TAG_PASSWORD_OPTIONS:
                        // not use now
                        break;
                    // Presence alone sets these flags, with no value read, so the stream can turn
                    // them on but never off. That applies here and to single login, empty web
                    // passwords, NTLM, required root node and time zone valid.
                    case TAG_PASSWORD_REQUIRE_CHANGE_IFEMPTY:
                        rcep = true;
                        break;
                    case TAG_FAILED_LOGIN_COUNT:
                        if (flc <= 0) {
                            flc = reader.getInt();
                        }
                        break;
                    case TAG_USER_STARTUP_SCRIPT:
                        reader.skip();
                        uss = reader.getDouble(TaggedReader.NODE_ID_TAG);
                        break;
                    case TAG_ALL_USER_SINGLE_LOGIN:
                        ausl = true;
                        break;
                    case TAG_REALM:
                        rlm = reader.getAnsi();
                        break;
                    case TAG_WEB_USER:
                        reader.skip();
                        wu = reader.getDouble(TaggedReader.NODE_ID_TAG);
                        break;
                    case TAG_WEB_SESSION_TIMEOUT:
                        wst = reader.getInt();
                        break;
                    // The whole sub-stream is kept as raw bytes, and is also scanned for the first
                    // table-use tag, whose boolean decides the flag. Resetting the flag to false
                    // first means the table counts as unused when that tag is absent.
                    case TAG_USERS_TABLE:
                        ut = reader.getSubStreamData();
                        useUsersTable = false;
                        stream = new TaggedReader(ut);
                        while (stream.next()) {
                            if (stream.getCurrentTag() == TAG_SYSTEM_TABLE_USE) {
                                useUsersTable = stream.getBoolean();
                                break;
                            }
                        }
                        break;
                    case TAG_ROLES_TABLE:
                        rt = reader.getSubStreamData();
                        useRolesTable = false;
                        stream = new TaggedReader(rt);
                        while (stream.next()) {
                            if (stream.getCurrentTag() == TAG_SYSTEM_TABLE_USE) {
                                useRolesTable = stream.getBoolean();
                                break;
                            }
                        }
                        break;
                    case TAG_RECV_NODES_TABLE:
                        rnt = reader.getSubStreamData();
                        break;
                    case TAG_REPLICATION_CHANNELS_TABLE:
                        ct = reader.getSubStreamData();
                        break;
                    case TAG_WEB_DEFAULT_NODE:
                        reader.skip();
                        wdn = reader.getDouble(TaggedReader.NODE_ID_TAG);
                        break;
                    case TAG_WEB_EMPTY_PASSWORDS:
                        waep = true;
                        break;
                    case TAG_NTLM:
                        ntl = true;
                        break;
                    case TAG_SOAP_USER:
                        reader.skip();
                        su = reader.getDouble(TaggedReader.NODE_ID_TAG);
                        break;
                    case TAG_ADMIN_NOTIFY_MODULE:
                        anm = reader.getNodeID();
                        break;
                    case TAG_REQUIRED_ROOT_NODE:
                        requiredRootNode = true;
                        break;
                    case TAG_LICENCE:
                        l = reader.getString();
                        break;
                    // Unlike the tables, LDAP is enabled by the mere presence of its use tag
                    // inside the sub-stream; the tag's value is not read.
                    case TAG_LDAP_SETTING:
                        ldap = reader.getSubStreamData();
                        useLDAP = false;
                        stream = new TaggedReader(ldap);
                        while (stream.next()) {
                            if (stream.getCurrentTag() == TAG_LDAP_SETTING_USE_LDAP) {
                                useLDAP = true;
                                break;
                            }
                        }
                        break;
                    case TAG_TIME_ZONE_OFFSET_SEC:
                        timeZoneOffsetSec = reader.getInt();
                        break;
                    case TAG_TIME_ZONE_OFFSET_VALID:
                        useTimeZone = true;
                        break;
                }
            }
            // Applied after parsing, so Ini.httpAuth can override the stored NTLM flag. Values
            // other than 1 and 2 leave the stored setting as it is, the same as 0.
            switch (Ini.httpAuth) {
                case 0:
                    //доверять настройкам APP
                    break;
                case 1:
                    //принудительно Windows
                    ntl = true;
                    break;
                case 2:
                    //принудительно BASIC
                    ntl = false;
                    break;
            }
            this.passwordPeriod = pp;// password period vaildity
            this.requiredChangeEmptyPassword = rcep;// required change of empty password
            this.failedLoginCount = flc;//failed login count
            this.userStartupScript = uss;
            this.allUserSingleLogin = ausl;
            this.realm = rlm;
            this.ntlm = ntl;
            this.webUser = wu;
            this.soapUser = su;
            this.webSessionTimeout = wst;
            this.webDefaultNode = wdn;
            this.usersTable = ut;
            this.rolesTable = rt;
            this.channelTable = ct;
            this.receivingTable = rnt;
            this.useUsersTable = useUsersTable;
            this.useRolesTable = useRolesTable;
            this.webAllowEmptyPasswords = waep;
            this.adminNotifyModule = anm;
            this.requiredRootNode = requiredRootNode;
            this.licence = l;
            this.useLDAP = useLDAP;
            this.ldap = ldap;
            this.useTimeZone = useTimeZone;
            this.timeZoneOffsetSec = timeZoneOffsetSec;
        }

        /**
         * Without a licence the Ini value is returned as it is. With one, the licence is validated
         * on every call, and its count is capped by a positive Ini value. Example: Ini 50 and
         * licence 100 give 50; Ini 0 and licence 100 give 100; Ini 50 and licence 20 give 20.
         */
        public int maxConnectionCount() {
            // без лицензии используется значение из настроек
            if (licence == null) {
                return Ini.MaxConnectionCount;
            }
            //проверяем валидность лицензии
            int mcc = ValidateLicense.validate(7, licence);
            if (Ini.MaxConnectionCount > 0 && mcc > Ini.MaxConnectionCount) {
                return Ini.MaxConnectionCount;
            }
            return mcc;
        }

        //System table ids and fields
        public static final int TAG_SYSTEM_TABLE_ID = 1;
        /**
         * These tags are read inside the table sub-streams, not the top-level stream. Their
         * numbers overlap top-level ones, such as 4 here and TAG_PASSWORD_OPTIONS; this is
         * harmless because each level has its own reader.
         */
        public static final int TAG_SYSTEM_TABLE_FIELD = 2;
        public static final int TAG_SYSTEM_TABLE_FIELD_ID = 3;

        public static final int TAG_SYSTEM_TABLE_USE = 4;

        //System options id
        private static final int TAG_PASSWORD_PERIOD = 3; // Срок действия пароля
        private static final int TAG_FAILED_LOGIN_COUNT = 6; // Максимальное число ошибок подключения
        private static final int TAG_PASSWORD_REQUIRE_CHANGE_IFEMPTY = 5; // сменить пустой пароль

        private static final int TAG_WEB_USER = 10; // User for WEB interface
        private static final int TAG_SOAP_USER = 25; // User for SOAP interface

        private static final int TAG_WEB_SESSION_TIMEOUT = 11; // Web interface session timeout
        private static final int TAG_WEB_DEFAULT_NODE = 13; // Web interface default node
        private static final int TAG_WEB_EMPTY_PASSWORDS = 14; // Web interface Enable empty password
        private static final int TAG_NTLM = 16; // NTLM authentication
        private static final int TAG_REALM = 9; // httpRealm
        private static final int TAG_ADMIN_NOTIFY_MODULE = 17; // mail sender
        private static final int TAG_REQUIRED_ROOT_NODE = 18;//requuired root node availability

        private static final int TAG_LDAP_SETTING = 28;//LDAP setting
        public static final int TAG_LDAP_SETTING_USE_LDAP = 1;//use LDAP
        public static final int TAG_LDAP_SETTING_USER_TEMPLATE = 2;//типовой пользователь
        public static final int TAG_LDAP_SETTING_MODULE = 3;//модуль
        public static final int TAG_LDAP_SETTING_MODULE_PARAM = 4;//параметры модуля
        public static final int TAG_LDAP_SETTING_USER_ACTUAL_PERIOD = 5;//Период получения актуального пользователя
        private static final int TAG_PASSWORD_LENGTH_LIMIT = 2;//валидация пароля
        private static final int TAG_PASSWORD_OPTIONS = 4; //формат пароля
        private static final int TAG_USER_STARTUP_SCRIPT = 7;
        private static final int TAG_ALL_USER_SINGLE_LOGIN = 8;

        private static final int TAG_USERS_TABLE = 12;
        private static final int TAG_ROLES_TABLE = 26;
        private static final int TAG_LICENCE = 24;
        private static final int TAG_RECV_NODES_TABLE = 29;
        private static final int TAG_REPLICATION_CHANNELS_TABLE = 30;

        private static final int TAG_TIME_ZONE_OFFSET_SEC = 31;
        private static final int TAG_TIME_ZONE_OFFSET_VALID = 32;

        /**
         * Node-id fields are 0, strings and byte arrays are null, and flags are false whenever
         * their tag is absent and no Ini default applies.
         */
        public final int passwordPeriod;
        public final boolean requiredChangeEmptyPassword;
        public final int failedLoginCount;
        public final double userStartupScript;
        public final boolean allUserSingleLogin;
        public final String realm;
        public final boolean ntlm;
        public final double webUser;
        public final double soapUser;
        public final int webSessionTimeout;
        /**
         * Raw sub-stream bytes as returned by getSubStreamData; UsersTable and other consumers
         * parse them further.
         */
        public final byte[] usersTable;
        public final byte[] rolesTable;
        public final byte[] channelTable;
        public final byte[] receivingTable;
        public final double webDefaultNode;
        public final boolean webAllowEmptyPasswords;
        public final boolean useUsersTable;
        public final boolean useRolesTable;
        public final double adminNotifyModule;
        public final boolean requiredRootNode;
        public final String licence;
        public final boolean useLDAP;
        public final byte[] ldap;
        public final boolean useTimeZone;
        public final int timeZoneOffsetSec;
        
    }

    public Descriptor descriptor() {
        // A parse failure is rethrown wrapped, and the cache stays null, so the next call parses
        // again.
        if (descriptor == null) {
            try {
                descriptor = new Descriptor(new TaggedReader(getContent()));
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
        }
        return descriptor;
    }

    @Override
    public void setContent(byte[] buffer, String dslContent, ModifyNodeArg arg) throws SQLException {
        //check
        Descriptor d;
        try {
            d = new Descriptor(new TaggedReader(buffer));
            new UsersTable(d);
        } catch (Throwable t) {
            throw InformException.wrap(t);
        }
        super.setContent(buffer, dslContent, arg);
        HttpServer.serverNodeUpdated(d);
        descriptor = d;
    }

    /**
     * Null until the first descriptor() call or a successful setContent.
     */
    private Descriptor descriptor;

}
