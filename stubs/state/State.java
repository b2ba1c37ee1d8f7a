/* Stand-in for an outside library type (used by ObjectHolder only as a type): plain class. */
package state;

import config.EngineConfig;

public class State {
    public final int value;
    public EngineConfig config;

    public State(int value) {
        this.value = value;
    }
}
