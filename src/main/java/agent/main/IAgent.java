package agent.main;

/**
 * The agent as seen from outside the agent's own packages; com.dorratra.introscope.agent.IAgent
 * extends it.
 */
public interface IAgent {
}
