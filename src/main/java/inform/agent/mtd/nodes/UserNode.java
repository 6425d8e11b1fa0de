/*
 * Derives a user's role from the tagged account content that getContent loads.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.NodeRecord;

import java.io.IOException;

/**
 * A user account (type 3).
 */
public class UserNode extends AccountNode {

    public UserNode(NodeRecord record) {
        super(record);
    }

    public UserRole getRole() {
        try {
            TaggedReader in = new TaggedReader(getContent());
            while (in.next()) {
                // Scans every record and returns ADMIN at the first tag 1 whose int is 1; any
                // other role value, or no tag 1, falls through to USER, and the content is parsed
                // again on each call.
                if (in.getCurrentTag() == TAG_ROLE && in.getInt() == 1) {
                    return UserRole.ADMIN;
                }
            }
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
        return UserRole.USER;
    }
}
