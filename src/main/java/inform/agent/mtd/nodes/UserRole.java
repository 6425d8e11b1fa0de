/*
 * The two roles UserNode.getRole can return; ADMIN only for a stored role of 1.
 */
package inform.agent.mtd.nodes;

public enum UserRole {
    USER,
    ADMIN
}
