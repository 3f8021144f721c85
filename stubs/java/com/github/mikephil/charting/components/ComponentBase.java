// Stand-in for MPAndroidChart (com.github.mikephil.charting): served only by JitPack, which this
// build does not use. Only the members this app calls.
package com.github.mikephil.charting.components;

/** What every chart part has: it can be switched off. */
public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
