// Stand-in for Fabric's kit base class (Fabric is retired and not served by the registry).
package io.fabric.sdk.android;

public abstract class Kit {
}
