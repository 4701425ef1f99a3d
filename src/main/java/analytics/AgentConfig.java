package analytics;

/**
 * Session configuration handed to the agent with the continue-session time. The builder has no setter for it, so
 * it stays null; it carries no settings of its own.
 */
public class AgentConfig {
}
