/**
 * Holds one entry's fields; the constructor leaves them all at defaults.
 */
public final class ProfileRecord {
	String name;
	byte requiredLevel;
	byte prerequisite;
	byte maxLevel;
	byte skillId;
	byte passive;
	String levelEffects;
	String description;

	public ProfileRecord(GameEngine engine) {
	}
}
