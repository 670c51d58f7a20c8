// Stand-in for the platform's SdkInternal.
package kd.sdk.annotation;

public @interface SdkInternal {
}
