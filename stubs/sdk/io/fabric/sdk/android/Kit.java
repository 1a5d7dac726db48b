// Stand-in for Fabric's Kit: the base of the kits Fabric.with is given.
package io.fabric.sdk.android;

public abstract class Kit {
}
