package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A user (type 3) or a group of users (type 4). The content holds the role (tag 1, int: 1 admin)
 * and the ids of the groups the account is in (tag 2, a double each).
 */
public class AccountNode extends BasicNode {

    public static final int TYPE_GROUP = 4;
    public static final int TAG_ROLE = 1;
    public static final int TAG_GROUP = 2;

    private double[] effectiveGroups;

    public AccountNode(NodeRecord record) {
        super(record);
    }

    public boolean isBlocked() {
        return (record.getFlags() & NodeRecord.FLAG_BLOCKED) != 0;
    }

    /**
     * @return the groups the account is in, directly or through other groups; computed once
     */
    public synchronized double[] effectiveGroups() {
        if (effectiveGroups == null) {
            Set<Double> groups = new LinkedHashSet<>();
            addGroups(this, groups);
            effectiveGroups = groups.stream().mapToDouble(Double::doubleValue).toArray();
        }
        return effectiveGroups;
    }

    private static void addGroups(AccountNode account, Set<Double> groups) {
        try {
            TaggedReader in = new TaggedReader(account.getContent());
            while (in.next()) {
                if (in.getCurrentTag() == TAG_GROUP) {
                    double id = in.getDouble();
                    AccountNode group = MtdEngine.cache().nodes().getAccount(id);
                    if (groups.add(id) && group != null) {
                        addGroups(group, groups);
                    }
                }
            }
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
    }
}
