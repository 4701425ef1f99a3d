package job;

/**
 * A job ready to be scheduled.
 */
public interface JobBuilder extends ScheduledJob<JobRunContext> {
}
