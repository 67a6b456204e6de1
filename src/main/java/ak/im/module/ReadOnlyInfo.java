/*
 * Holds two independent flags, both false after the no-arg constructor. Nothing ties forceUse to
 * func_open, so either may be true on its own.
 */
package ak.im.module;

/**
 * Global burn-after-reading config: the feature is on / its use is forced.
 */
public class ReadOnlyInfo {

    private boolean func_open;
    private boolean forceUse;

    public ReadOnlyInfo() {
    }

    public ReadOnlyInfo(boolean func_open, boolean forceUse) {
        this.func_open = func_open;
        this.forceUse = forceUse;
    }

    public boolean isFunc_open() {
        return func_open;
    }

    public void setFunc_open(boolean func_open) {
        this.func_open = func_open;
    }

    public boolean isForceUse() {
        return forceUse;
    }

    public void setForceUse(boolean forceUse) {
        this.forceUse = forceUse;
    }
}
