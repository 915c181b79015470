package agent.main;

/**
 * Holds the running agent under a short, fixed name, once premain (or the bundle activator) has
 * started it; null while no agent runs.
 */
public final class AgentShim {

    /**
     * Volatile so that a thread reading it sees the agent as soon as it is set.
     */
    public static volatile IAgent kAgent;

    private AgentShim() {
    }
}
