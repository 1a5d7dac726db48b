/*
 * Callback given to PmsManager.request; it carries the asked-for Target, and subclasses override
 * the empty outcome hooks.
 */
package dev.as.core.pms;

public class PmsListener {
    private Target target;

    public PmsListener(Target target) {
        this.target = target;
    }

    public void onAccepted() {

    }

    public void onCancelled() {

    }

    public Target getTarget() {
        return target;
    }
}
