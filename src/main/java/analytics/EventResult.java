package analytics;

/**
 * EventResult describes the result of logging an event.
 *
 */
public enum EventResult {

	/**
	 * Event failed to be recorded.
	 */
	kFlurryEventFailed,

	/**
	 * Event has been successfully recorded.
	 */
	kFlurryEventRecorded,

	/**
	 * Unique event count exceeded.
	 */
	kFlurryEventUniqueCountExceeded,

	/**
	 * Params count is exceeded by passed params.
	 */
	kFlurryEventParamsCountExceeded,

	/**
	 * Event log count exceeded.
	 */
	kFlurryEventLogCountExceeded,

	/**
	 * Event logging has been delayed.
	 */
	kFlurryEventLoggingDelayed,

	/**
	 * Event analytics reporting has been disabled.
	 */
	kFlurryEventAnalyticsDisabled,

	/**
	 * Event params being used do not match the event's param list.
	 */
	kFlurryEventParamsMismatched

};
