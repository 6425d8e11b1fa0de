package inform.agent.db.connect;

import inform.adt.InformException;
import inform.agent.Ini;

/**
 * A database that scripts reach by id, and the login to it. Id 0 is the database of the settings.
 */
public class DatabaseDescriptor {

    public final String url;
    public final String user;
    public final String password;

    public DatabaseDescriptor(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public static DatabaseDescriptor get(double id) {
        if (id != 0) {
            throw new InformException("no database " + (long) id + ": only the database of the settings (0) is known");
        }
        return new DatabaseDescriptor(Ini.DbUrl, Ini.DbUser, Ini.DbPassword);
    }
}
