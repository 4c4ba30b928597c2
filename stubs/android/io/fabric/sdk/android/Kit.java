// Stand-in for Fabric (crash reporting), which no registry serves: a kit plugged into Fabric.
package io.fabric.sdk.android;

public abstract class Kit {
}
