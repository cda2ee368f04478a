public final class ProfileRecord {
	String name;
	byte typeCode;
	byte classCode;
	byte tier;
	byte subTier;
	byte flag;
	String title;
	String description;

	/**
	 * The engine argument is unused, so fields keep their defaults: null strings and zero bytes.
	 */
	public ProfileRecord(GameEngine engine) {
	}
}
