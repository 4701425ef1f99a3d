package job;

/**
 * A one-shot job runs once and is removed; a persistent job stays and runs again whenever it is not done.
 */
public enum JobType {
    OneShot,
    /**
     * Its completed state changes through updateState, and only while dependencies are met.
     */
    Persistent
}
