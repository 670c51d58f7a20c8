// Stand-in for the platform's ScriptDeprecated: an annotation of the platform's SDK; it marks and keeps nothing.
package kd.sdk.annotation;

public @interface ScriptDeprecated {
}
