package eu.quamera.baxi.log;

/**
 * Trace levels; a smaller value is more important. A log writes a line when the line's level is
 * at most the configured one, and never when the configured level is LOG_NEVER.
 */
public enum enTraceLevel {
	LOG_NEVER(0),
	LOG_ALWAYS(1),
	LOG_ERR(2),
	LOG_TRACE(3),
	LOG_DEBUG(4);

	private final int value;

	enTraceLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Any int is taken: 0 and below give LOG_NEVER, 4 and above LOG_DEBUG.
	 */
	public static enTraceLevel setFromIntValue(int value) {
		if (value <= LOG_NEVER.value) {
			return LOG_NEVER;
		}
		// Exact match for 1..4; 0 and below have already returned, and anything above 4 falls
		// through to LOG_DEBUG.
		for (enTraceLevel level : values()) {
			if (level.value == value) {
				return level;
			}
		}
		return LOG_DEBUG;
	}
}
