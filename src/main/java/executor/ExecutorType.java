package executor;

/**
 * The executor a job runs on: IO for network work, Worker for local work.
 */
public enum ExecutorType {
    /**
     * JobEnvironment.getExecutor maps IO to a cached pool and any other type to one serial thread.
     */
    IO,
    Worker
}
