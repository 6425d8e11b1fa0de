/*
 * Keeps the in-memory index of metadata nodes keyed by their double id, plus secondary indexes:
 * ident to node, account nodes by id, and account nodes grouped by exact name. put keeps all of
 * these consistent when a node with an existing id is replaced. init initializes every node and
 * collects those needing a content attribute, which getUnsettedContentAttrNodes hands over once.
 * buildChildrenCache derives each parent's ordered child-id array, gathers nodes whose parent is
 * missing or cannot hold children, and adds a lost+found folder for them. User lookups try the
 * server's users table first when the server descriptor enables it, then scan the account indexes.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.agent.Core;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.request.NodeStatus;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class NodeHashTable {

    /**
     * The cache is used only to check whether accounts lie in the trash during user and admin
     * lookups; init takes its own cache argument instead.
     */
    public NodeHashTable(MtdCache mtdCache) {
        this.mtdCache = mtdCache;
    }

    /**
     * Returns null when no node with that id has been put.
     */
    public synchronized Node get(double id) {
        return nodes.get(id);
    }

    public synchronized Node getByIdent(String ident) {
        return byIdent.get(ident);
    }

    /**
     * put Node into Nodes hash
     *
     * @return true if already have Node with the same hash key
     */
    public synchronized boolean put(Node node) {
        boolean replaced = false;
        // add returns the node already stored under the same id. Its ident is removed before the
        // new one is registered, so byIdent never maps an old ident to a replaced node; a replaced
        // account leaves the account lists the same way.
        Node old = nodes.add(node);
        if (old != null) {
            replaced = true;
            String ident = old.getIdentName();
            if (!Strings.isVoid(ident)) {
                byIdent.remove(ident);
            }
            if (old instanceof AccountNode) {
                accountNodes.remove(old.getId());
                accountsByName.get(old.getName()).remove(old.getId());
            }
        }
        String ident = node.getIdentName();
        if (!Strings.isVoid(ident)) {
            byIdent.put(ident, node);
        }
        //account
        if (node instanceof AccountNode) {
            // The account goes into the id index and into the group for its exact, case-sensitive
            // name; the group is created on first use.
            accountNodes.add((AccountNode) node);
            String name = node.getName();
            DoubleHash<AccountNode> accounts = accountsByName.get(name);
            if (accounts == null) {
                accountsByName.put(name, accounts = new DoubleHash<>());
            }
            accounts.add((AccountNode) node);
        }
        return replaced;
    }

    public synchronized AccountNode getAccount(double id) {
        return accountNodes.get(id);
    }

    public synchronized DoubleHash<AccountNode> getAccountsWithName(String name) {
        return accountsByName.get(name);
    }

    /**
     * With external set and the users table enabled, a user from that table is returned first.
     * Otherwise, or when the table has no such name, the exact-name group is scanned and the first
     * loaded account found that is not blocked, is of user type and is not in the trash wins. Null
     * means no match.
     */
    public UserNode getUserNodeByName(String name, boolean external) throws InformException {
        if (external) {
            if (MtdEngine.serverNode().descriptor().useUsersTable) {
                //используется таблица
                try {
                    VirtualUser node = VirtualUser.getUser(name);
                    if (node != null) {
                        return node;
                    }
                } catch (IOException | SQLException ex) {
                    throw InformException.wrap(ex);
                }
            }
        }
        // The users-table lookup above runs without the monitor; only the scan of the in-memory
        // indexes is synchronized.
        synchronized (this) {
            DoubleHash<AccountNode> accounts = accountsByName.get(name);
            if (accounts != null) {
                for (AccountNode node : accounts) {
                    node.checkLoaded();
                    // type 3: user account
                    if (!node.isBlocked() && node.getType() == 3 && !node.isInTrashRecursive(mtdCache)) {
                        return (UserNode) node;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Unlike getUserNodeByName, the users table is tried whenever the descriptor enables it, and
     * the fallback scans every account comparing names ignoring case. The whole method holds the
     * monitor, including the table lookup.
     */
    public synchronized UserNode[] findUsersIgnoreCase(String name) throws InformException {
        if (MtdEngine.serverNode().descriptor().useUsersTable) {
            //используется таблица
            try {
                VirtualUser node = VirtualUser.getUser(name);
                if (node != null) {
                    return new UserNode[]{node};
                }
            } catch (IOException | SQLException ex) {
                throw InformException.wrap(ex);
            }
        }
        // Sized for the worst case, then trimmed: with 5 accounts and 2 matches, a 5-slot array
        // gets count 2 and copyOf returns a 2-element array.
        UserNode[] accounts = new UserNode[accountNodes.size()];
        int count = 0;
        for (AccountNode node : accountNodes) {
            node.checkLoaded();
            if (!node.isBlocked() && node.getType() == 3 && name.equalsIgnoreCase(node.getName()) && !node.isInTrashRecursive(mtdCache)) {
                accounts[count++] = (UserNode) node;
            }
        }
        return Arrays.copyOf(accounts, count);
    }

    /**
     * Forces each account to load and returns a new array in the index's iteration order; the
     * assert checks the index never yields more entries than its size.
     */
    public synchronized AccountNode[] getAccounts() throws InformException {
        AccountNode[] accounts = new AccountNode[accountNodes.size()];
        int count = 0;
        for (AccountNode node : accountNodes) {
            assert count < accounts.length;
            node.checkLoaded();
            accounts[count++] = node;
        }
        return accounts;
    }

    /**
     * Stops at the first loaded, unblocked, user-type account outside the trash whose role is
     * ADMIN; blocked or trashed admins do not count.
     */
    public synchronized boolean containsAdminAccount() throws InformException {
        for (AccountNode node : accountNodes) {
            node.checkLoaded();
            if (!node.isBlocked() && node.getType() == 3 && !node.isInTrashRecursive(mtdCache)) {
                if (((UserNode) node).getRole() == UserRole.ADMIN) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Sorts by orderNo ascending and breaks ties by id so the child order is deterministic.
     * Example: orderNo 2 against 5 gives -3; equal orderNo with ids 10 and 7 gives 1.
     */
    private static class NodeOrderComparator implements Comparator<Node> {

        @Override
        public int compare(Node o1, Node o2) {
            int result = o1.getOrderNo() - o2.getOrderNo();
            if (result == 0) {
                if (o1.getId() < o2.getId()) {
                    return -1;
                } else if (o1.getId() > o2.getId()) {
                    return 1;
                }
                return 0;
            }
            return result;
        }
    }

    /**
     * Initializes all nodes and collects those that need a content attribute.
     *
     * @throws java.lang.InterruptedException
     */
    public synchronized void init(MtdCache mtdCache) throws InterruptedException, InformException {
        // A fresh set replaces any earlier one, so nodes collected by a previous init but not yet
        // taken are dropped.
        contentAttrNodes = new DoubleHash<>();
        for (Node node : nodes) {
            node.initNode(mtdCache);
            if (node.needCreateContentAttr()) {
                contentAttrNodes.add(node);
            }
        }
    }

    /**
     * Rebuilds the lost set and every children cache from scratch. Each node is first reset to an
     * empty array, so a node left with no children keeps that empty array. Only parents that gain
     * children are overwritten at the end.
     */
    public synchronized void buildChildrenCache() throws InformException {
        lostNodes.clear();
        HashMap<Node, ArrayList<Node>> childrenCache = new HashMap<>();
        for (Node node : nodes) {
            //init data fields;
            node.setChildrenCache(Empty.doubleArray);
            double nodeId = node.getId();
            // Id 0 is never filed under a parent and is never counted as lost.
            if (nodeId == 0) {
                // system root
                continue;
            }
            double parentId = node.getParentId();
            Node parentNode = nodes.get(parentId);
            // A missing parent is logged here and then also fails the BasicNode test below,
            // because null is not an instance of anything. So it is logged twice and added to
            // lostNodes.
            if (parentNode == null) {
                Core.logger.error("Не найден родительский узел(nodeId: {}, parentId: {})", (long) nodeId, (long) parentId);
            }
            BasicNode parent;
            if (parentNode instanceof BasicNode) {
                parent = (BasicNode) parentNode;
            } else {
                parent = null;
                Core.logger.error("Узел не может выступать в качестве родительского (nodeId: {}, parentId: {})", (long) nodeId, (long) parentId);
            }
            if (parent == null) {
                lostNodes.add(node);
                continue;
            }
            ArrayList<Node> children = childrenCache.get(parent);
            if (children == null) {
                children = new ArrayList<>();
                childrenCache.put(parent, children);
            }
            children.add(node);
        }
        // lost+found is created only when something is lost and no node with id 9 exists yet, so
        // repeated builds reuse it. Its parent is node 2, the id ServerNode asserts for the server
        // node.
        if (!lostNodes.empty() && nodes.get(9.0) == null) {
            //create Lost folders
            NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
            record.setId(9.0);
            record.setType(0);
            record.setParentId(2.0);
            record.setName("lost+found");
            long time = System.currentTimeMillis();
            record.setCreationTime(time);
            record.setModificationContentTime(time);
            record.setModificationAttributeTime(time);
            Node lostFound = new LostFoundNode(record);
            lostFound.checkLoaded();
            lostFound.afterCreateSystem();
            // Added straight to nodes rather than through put, so it enters no ident or account
            // index. It joins its parent's list before sorting, so it takes its place by orderNo
            // among that parent's children.
            nodes.add(lostFound);
            childrenCache.computeIfAbsent(nodes.get(lostFound.getParentId()), k -> new ArrayList<>()).add(lostFound);
            //сохранить изменения
            lostFound.applyChanges();
        }
        // Converts each parent's sorted list into the id array the parent keeps. For children with
        // orderNo 1, 1, 0 and ids 5, 3, 8, the array is 8, 3, 5.
        for (Map.Entry<Node, ArrayList<Node>> entry : childrenCache.entrySet()) {
            Node parent = entry.getKey();
            ArrayList<Node> parentChildren = entry.getValue();
            Collections.sort(parentChildren, new NodeOrderComparator());
            double[] children = new double[parentChildren.size()];
            int index = 0;
            for (Node node : parentChildren) {
                children[index++] = node.getId();
            }
            parent.setChildrenCache(children);
        }
    }

    /**
     * Reports the ids gathered by the latest buildChildrenCache; the result is empty before the
     * first build.
     */
    public synchronized double[] getLostNodes() {
        double[] result = new double[lostNodes.size()];
        int idx = 0;
        for (Node n : lostNodes) {
            result[idx++] = n.getId();
        }
        return result;
    }

    /**
     * Calls effectiveGroups on every account and discards the returned value, then logs the
     * elapsed milliseconds. Unlike most members, it runs without taking the monitor.
     */
    public void buildRoles() throws InformException {
        long t = System.currentTimeMillis();
        for (AccountNode n : accountNodes) {
            n.effectiveGroups();
        }
        Core.logger.info("roles builded in {}ms", System.currentTimeMillis() - t);
    }

    /**
     * Hands the set over once: the field is cleared, so later calls return null until init runs
     * again. An empty set is also turned into null, so callers need only a null check.
     */
    public synchronized DoubleHash<Node> getUnsettedContentAttrNodes() {
        DoubleHash<Node> unsettedNodes = contentAttrNodes;
        contentAttrNodes = null;
        if (unsettedNodes != null && unsettedNodes.empty()) {
            unsettedNodes = null;
        }
        return unsettedNodes;
    }

    private final DoubleHash<Node> nodes = new DoubleHash<>();
    /**
     * Non-null only between init and the first getUnsettedContentAttrNodes call.
     */
    private DoubleHash<Node> contentAttrNodes = null;
    private final DoubleHash<Node> lostNodes = new DoubleHash<>();
    private final DoubleHash<AccountNode> accountNodes = new DoubleHash<>();
    /**
     * Keyed by exact name. A group can be left empty after its accounts are replaced under another
     * name.
     */
    private final Map<String, DoubleHash<AccountNode>> accountsByName = new HashMap<>();
    private final HashMap<String, Node> byIdent = new HashMap<>();
    private final MtdCache mtdCache;
}
