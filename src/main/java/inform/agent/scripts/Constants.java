package inform.agent.scripts;

/**
 * The constants that a host keeps for its scripts. The scripts here need none beyond the
 * isolation levels that every executable carries.
 */
public class Constants {
}
