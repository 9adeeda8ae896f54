// Stand-in for the Egret native runtime (no JS engine, no GL): it keeps the URL it was asked to load,
// gives a root layout, keeps the native interfaces by name and records what native code sends to the page.
// Tests and the start example play the game page through current(), callNative() and sentToPage().
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EgretNativeAndroid {

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
        public String cachePath;
    }

    private static volatile EgretNativeAndroid current;

    public final Config config = new Config();
    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new ConcurrentHashMap<>();
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private FrameLayout rootLayout;
    private String url;

    public EgretNativeAndroid(Context context) {
        this.context = context;
        config.cachePath = new File(context.getCacheDir(), "egret").getAbsolutePath();
        current = this;
    }

    /** The runtime most recently created, as the game page would find it. */
    public static EgretNativeAndroid current() {
        return current;
    }

    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        this.url = url;
        new File(config.cachePath).mkdirs();
        rootLayout = new FrameLayout(context);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public String getUrl() {
        return url;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    /** Native code sending to the page; safe from any thread. Kept as "name:message". */
    public void callExternalInterface(String name, String message) {
        sent.add(name + ":" + message);
    }

    /** The page calling a native interface by name, as its JS would. */
    public void callNative(String name, String message) {
        interfaces.get(name).callback(message);
    }

    public List<String> sentToPage() {
        return sent;
    }
}
