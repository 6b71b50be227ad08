/*
 * Declares start and stop callbacks for an object tied to a lifecycle.
 */
package cn.ixrivel.lgyxscanner;

public interface IActivityLifiCycle {

    public void onStart();
    public void onStop();
}
