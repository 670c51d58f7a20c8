// Stand-in for the platform's ScriptDeprecated.
package kd.sdk.annotation;

public @interface ScriptDeprecated {
}
