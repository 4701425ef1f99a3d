/*
 * String IDs that name jobs and the IDs each job waits on, kept as constants so a job's own ID and
 * every dependency that names it stay the same string.
 */
package job;

/**
 * Job IDs. A dependency on an ID that no scheduled job or task has counts as met.
 */
public final class JobConstants {

    public static final String INIT_JOB_ID = "init";
    public static final String INIT_NOTIFY_JOB_ID = "init_notify";
    public static final String DEFAULT_PARAMETER_JOB_ID = "default_parameter";
    public static final String DEFAULT_PARAMETER_JOB_TAG = "default_parameters";
    /**
     * Same literal as SESSION_INDEX_SECOND_DEPENDENCY_ID, so the default-parameter job and the
     * session-index job wait on one install ID.
     */
    public static final String DEFAULT_PARAMETER_DEPENDENCY_ID = "install";
    public static final String SESSION_INDEX_JOB_ID = "session_index";
    /**
     * Aliases INIT_JOB_ID, as SMARTLINK_DEPENDENCY_JOB does, so both jobs wait on whatever ID the
     * init job uses.
     */
    public static final String SESSION_INDEX_FIRST_DEPENDENCY_ID = INIT_JOB_ID;
    public static final String SESSION_INDEX_SECOND_DEPENDENCY_ID = "install";
    public static final String SESSION_INDEX_THIRD_DEPENDENCY_ID = "install_referrer";
    public static final String SESSION_INDEX_FOURTH_DEPENDENCY_ID = "privacy";
    public static final String SMARTLINK_DEEPLINK_JOB = "smartlink_deeplink";
    public static final String SMARTLINK_DEPENDENCY_JOB = INIT_JOB_ID;

    private JobConstants() {
    }
}
