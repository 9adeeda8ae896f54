// Stand-in for the Egret native runtime: the interface type that the game page's named calls arrive through.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
