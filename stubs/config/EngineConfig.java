/* Stand-in for an outside library type (used by ObjectHolder only as a type): plain class. */
package config;

public class EngineConfig {
}
