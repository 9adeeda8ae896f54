/*
 * Launches a native game player and connects it to the Aimiplay SDK for login, payment, role
 * reporting and lifecycle events. onCreate configures the player, registers the handlers the
 * game's script can call, and initializes the SDK. The SDK's init-success result posts the
 * Runnable that loads the game page and lays a background image and status text over it. When the
 * game calls checkUpdata, a background thread compares the packageVersion in a remote version.json
 * with a previously downloaded copy or the bundled asset; on a mismatch it downloads res.zip and
 * extracts it under the files directory. Success and the handled failures alike end by sending
 * startGame to the game.
 */
package com.velrevik.mitang588;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aimiplay.sdk.AimiSdkAccount;
import com.aimiplay.sdk.AimiSdkPay;
import com.aimiplay.sdk.AimiplaySdk;
import com.aimiplay.sdk.base.AimiLoginResult;
import com.aimiplay.sdk.base.AimiPayParams;
import com.aimiplay.sdk.base.AimiPayResult;
import com.aimiplay.sdk.base.AimiRoleData;
import com.aimiplay.sdk.platform.AimiSdkResultListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

/**
 * A single Activity holds the player, the overlay views and the update state, so the update
 * threads and the SDK callbacks all read and write these fields.
 */
public class MainActivity extends Activity {
    private final String TAG = "MainActivity";
    private EgretNativeAndroid nativeAndroid;
    /**
     * Set to this in onCreate; copyText uses it, so it must not run before onCreate.
     */
    private MainActivity instance;
    private File localVersionFile;
    private String latestVersion;
    private String localVersion;
    private TextView txt;
    private ImageView image;
    private String loginToken = "";
    private String loginUid = "";
    /**
     * Becomes true only in the SDK's init-success branch; the initSdk handler checks it to decide
     * between logging in now and deferring.
     */
    private boolean isInitSdk = false;
    private ActionBar.LayoutParams imageParams;
    private ActionBar.LayoutParams textParams;
    /**
     * Status text: loadBg sets it to the initial message, unzip overwrites it with the entry being
     * extracted, and setContentString pushes it into txt.
     */
    private String content = null;
    
    /**
     * Created in onCreate on the main thread; the init-success branch and clearAppCache post work
     * through it, so neither may run before onCreate.
     */
    private Handler handler = null;

    /**
     * Base address for the game pages, version.json and res.zip; onCreate replaces it when the
     * launch Intent carries a gameUrlPort extra.
     */
    private String gameUrlPort = "https://fscdn.example/app141";

    /**
     * Records an initSdk request that arrived before the SDK finished initializing, so that the
     * init-success branch can perform the login then.
     */
    private boolean pendingLogin = false;

    /**
     * checkThread and downloadThread hold the worker threads started by checkUpdata and downZip.
     */
    Runnable checkRunnable;
    Thread checkThread;
    Thread downloadThread;

    /**
     * Posted to handler only when SDK init succeeds, so the game page never loads before the SDK
     * is ready.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            // The random query value makes each launch request a different URL for the page. If
            // the player fails to initialize, the method returns before any content view exists.
            if (!nativeAndroid.initialize(gameUrlPort + "/index_zy.html?v=" + Math.random())) {
                Toast.makeText(MainActivity.this, "Initialize native failed.", Toast.LENGTH_LONG).show();
                return;
            }

            // The player's root layout becomes the content view first; loadBg then uses
            // addContentView, which stacks the image and text above it.
            setContentView(nativeAndroid.getRootFrameLayout());
            loadBg();
        }
    };

    /**
     * Derived from the default gameUrlPort when fields are initialized; onCreate recomputes it
     * after an override because this initializer has already run by then.
     */
    private String gameUrl = gameUrlPort + "/index_android.html";

    /**
     * Entry point of the update chain, triggered from the game via checkUpdata. The network fetch
     * runs on a new thread, and every later step (version comparison, download, unzip, enterGame)
     * runs on worker threads, not the UI thread.
     */
    private void checkUpdata() {
        // The URL-derived subdirectory of the files directory. unzip extracts into the same
        // directory, so a version.json delivered in res.zip is the one found here on later runs.
        String gamePath = getFilesDir().getAbsolutePath() + "/" + getFileDirByUrl(gameUrl);
        Log.d(TAG, gamePath);
        File file = new File(gamePath);
        Log.d(TAG, "是否存在文件夹" + file);
        if (!file.exists()) {
            Log.d(TAG, "不存在->创建" + file);
            file.mkdirs();
        }
        Log.d(TAG, "version路径：" + gamePath);
        // If this file is present, a previous update has been extracted. Otherwise the comparison
        // falls back to the version bundled in the APK assets.
        localVersionFile = new File(gamePath, "version.json");
        if (!localVersionFile.exists()) {
            // The flag is set only here and is not reset within this class.
            noLocalVersion = true;
            Log.d(TAG, "不存在资源版本");
        }else {
            Log.d(TAG, "存在资源版本");
        }
        nativeAndroid.callExternalInterface("updateContent", "正在为您检查更新...");
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "下载最新资源编号配置");
                    // The random v parameter makes each check a distinct URL, so the latest
                    // version.json is requested each time.
                    String urlStr = gameUrlPort + "/android_update/version.json" + "?v=" + Math.random();
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Only HTTP 200 continues. Any other status, and any exception in connecting,
                    // reading or parsing, goes to updateFailed, which still starts the game.
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();

                        InputStreamReader ir = new InputStreamReader(is, "UTF-8");
                        BufferedReader br = new BufferedReader(ir);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }

                        br.close();
                        ir.close();
                        JSONObject json = new JSONObject(sb.toString());
                        // getString throws if packageVersion is missing, and that throw is caught
                        // below as a failed update.
                        latestVersion = json.getString("packageVersion");
                        Log.d(TAG, "版本资源是:" + latestVersion);
                        // Chooses the local version source: the bundled asset when no extracted
                        // version.json exists, otherwise the extracted file.
                        if (noLocalVersion) {
                            Log.d(TAG, "本地:");
                            seeApkJson();
                        } else {
                            Log.d(TAG, "非本地:");
                            seePreloadJson(localVersionFile);
                        }

                        checkThread.interrupt();
                    } else {
                        updateFailed();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "a===========" + e);
                    e.printStackTrace();
                    updateFailed();
                }
            }
        };
        checkThread = new Thread(checkRunnable);
        checkThread.start();
    }

    /**
     * Uses reflection in two independent try blocks, so a failure in the first does not skip the
     * second. The first looks up the hidden PackageParser$Package(String) constructor and marks it
     * accessible. The second takes the current ActivityThread and sets its mHiddenApiWarningShown
     * field to true. Exceptions are only printed, so on platforms without these members the method
     * has no effect.
     */
    private void closeAndroidPDialog(){
        Class aClass = null;
        try {
            aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class<?> cl = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = cl.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = cl.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Deletes depth-first because File.delete cannot remove a non-empty directory. For
     * dir/a/b.txt, the order is b.txt, then a, then dir.
     */
    private void deleteDirectory(File file) {
        if (file.isDirectory()) {
            String[] files = file.list();
            for (String child : files) {
                deleteDirectory(new File(file, child));
            }
        }
        // Reached for files and for directories after their children are gone. The boolean result
        // is ignored, so a failed delete is silent.
        file.delete();
    }

    /**
     * Set by checkUpdata before checkRunnable reads it.
     */
    private boolean noLocalVersion = false;

    /**
     * Downloads the full res.zip into the files directory on a new thread, reporting progress to
     * the game, then hands the archive to unzip. Any failure ends in updateFailed.
     */
    private void downZip() {
        String zipPath = getFilesDir().getAbsolutePath();
        Log.d(TAG, zipPath);

        File file = new File(zipPath);
        Log.d(TAG, "是否存在文件夹" + file);
        if (!file.exists()) {
            Log.d(TAG, "不存在->创建" + file);
            file.mkdirs();
        }
        // The archive sits directly in the files directory, so unzip's getParent() resolves back
        // to that directory.
        File zipFile = new File(zipPath, "res.zip");
        Log.d(TAG, "zipFile" + zipFile.getAbsolutePath());
        Log.d(TAG, "存不存在1" + zipFile.exists());
        // Creates an empty res.zip ahead of the download. The download opens a new
        // FileOutputStream, which truncates the file either way.
        if (!zipFile.exists()) {
            try {
                Log.d(TAG, "不存在->创建res.zip");
                FileOutputStream resFos = new FileOutputStream(zipFile);
                resFos.close();
                Log.d(TAG, "存不存在2" + zipFile.exists());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        Runnable downloadRunnable = new Runnable() {
            @Override
            public void run() {
                boolean download = false;
                try {
                    URL url = new URL(gameUrlPort + "/android_update/res.zip");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    Log.d(TAG, "请求下载url");
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();
                        byte[] buf = new byte[4096];
                        FileOutputStream fos = new FileOutputStream(zipFile);
                        int readLength = is.read(buf);
                        // Total size in MB with one decimal, from integer arithmetic. For a
                        // Content-Length of 52,428,800 bytes: ×10 = 524,288,000; ÷1,048,576 = 500;
                        // ÷10.0 = 50.0 MB. When Content-Length is unknown, getContentLength
                        // returns -1 and this gives 0.0.
                        double totalSize = Math.round(conn.getContentLength() * 10 / (1024 * 1024)) / 10.0;
                        Log.d(TAG, "length------2----" + totalSize + "M");
                        int i = 1;
                        // Progress throttling. i counts reads and idx is the reporting interval,
                        // starting at 55. The first report comes after 54 reads, since i starts at
                        // 1. After each report, idx grows by one and i resets to 1, so reports
                        // come 54, 55, 56 reads apart, and so on.
                        int idx = 55;
                        while (readLength != -1) {
                            i++;
                            if (i % idx == 0) {
                                idx++;
                                // Bytes written so far, shown in MB with three decimals. For
                                // example, 3,145,728 bytes gives 3,145,728,000 ÷ 1,048,576 = 3000,
                                // so 3.0 MB. The size is read before the current buffer is
                                // written.
                                double size = Math.round(fos.getChannel().size() * 1000 / (1024 * 1024)) / 1000.0;
                                Log.d(TAG, "length------2----" + size + "M");

                                nativeAndroid.callExternalInterface("updateContent", "资源下载的剩余进度:" + size + "M/" + totalSize + "M");
                                i = 1;
                            }
                            // readLength can be smaller than the 4096-byte buffer, so only that
                            // many bytes are written.
                            fos.write(buf, 0, readLength);
                            readLength = is.read(buf);
                        }
                        fos.close();
                        is.close();
                        // Set only after the stream is fully copied and closed. A non-200 response
                        // or any exception leaves it false, which leads to updateFailed below.
                        download = true;
                    }

                    downloadThread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (download) {
                    Log.d(TAG, "解压");
                    nativeAndroid.callExternalInterface("updateContent", "更新包下载完成，正在解析资源");
                    unzip(zipFile);
                } else {
                    updateFailed();
                }
            }
        };
        downloadThread = new Thread(downloadRunnable);
        downloadThread.start();
    }

    /**
     * Tells the game to start through its startGame interface. This is the final step of every
     * update path.
     */
    private void enterGame() {
        Log.d(TAG, "资源更新完成,进入游戏");
        nativeAndroid.callExternalInterface("startGame", "startgame");
    }

    /**
     * An update failure is reported to the game and then the game starts anyway, with whatever
     * resources are already present.
     */
    private void updateFailed() {
        nativeAndroid.callExternalInterface("updateContent", "资源更新失败");
        enterGame();
    }

    /**
     * Extracts every archive entry into the same URL-derived directory that checkUpdata reads
     * version.json from. The archive is deleted on success and on failure, and each ending calls
     * enterGame, directly or through updateFailed.
     */
    private void unzip(File file) {
        // For the archive in the files directory, the target is files/<getFileDirByUrl(gameUrl)>/,
        // matching checkUpdata's gamePath.
        String targetDir = file.getParent() + "/" + getFileDirByUrl(gameUrl) + "/";
        try {
            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zipEntry;
            BufferedOutputStream bufferedOutputStream = null;
            Log.d(TAG,"解压资源");
            try {
                while ((zipEntry = zipInputStream.getNextEntry()) != null)//循环读文件压缩包文件中的文件
                {
                    byte data[] = new byte[4096];
                    String unzipFileName = zipEntry.getName();
                    // Entry names are appended to targetDir as they are, so nested names such as
                    // a/b.png land in subdirectories.
                    File unzipFile = new File(targetDir + unzipFileName);
                    // Rejects any entry whose canonical path escapes targetDir, such as ../x. The
                    // throw is caught by the inner catch, which aborts the whole extraction and
                    // reports failure.
                    if (!isInsideDir(unzipFile, targetDir)) {
                        throw new IOException("Zip entry outside target directory: " + unzipFileName);
                    }
                    // Entries ending in a slash are directories; creating them and skipping the
                    // copy avoids opening a directory as a file.
                    if (unzipFileName.endsWith("/")) {
                        unzipFile.mkdirs();
                        continue;
                    }
                    // Parent directories are created on demand, because a file entry can come
                    // before its directory entry, or the archive may have no directory entry at
                    // all.
                    File parentFile = new File(unzipFile.getParent());
                    if (!parentFile.exists())//判断目录文件夹是否存在
                    {
                        parentFile.mkdirs();// 创建文件夹
                    }
                    FileOutputStream fos = new FileOutputStream(unzipFile);
                    // Updates the shared status string and the log only; txt changes only when
                    // setContentString is called.
                    content = "解析资源:"+unzipFile;

                    Log.d(TAG, content);
                    bufferedOutputStream = new BufferedOutputStream(fos, 4096);
                    int readLength;
                    while ((readLength = zipInputStream.read(data, 0, 4096)) != -1) {
                        bufferedOutputStream.write(data, 0, readLength);
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            } catch (Exception e) {
                // On a mid-archive failure, both streams are closed and the partial archive is
                // deleted. Files already extracted stay in place.
                e.printStackTrace();
                zipInputStream.close();
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                file.delete();
                updateFailed();
                return;
            }

            zipInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            updateFailed();
            return;
        }
        // Reached only after every entry was written without an exception.
        nativeAndroid.callExternalInterface("updateContent", "资源更新完成");
        file.delete();
        enterGame();
    }

    /**
     * Compares canonical paths, which resolves .. and symbolic links. Appending the separator
     * keeps a sibling such as /data/game2 from matching the base /data/game.
     */
    private boolean isInsideDir(File file, String dir) throws IOException {
        String basePath = new File(dir).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    String getFileDirByUrl(String url) {
        String dirname = url.substring(0, url.lastIndexOf('/') + 1);
        return dirname.replaceFirst("://", "/").replace(":", "#0A");
    }

    /**
     * FLAG_KEEP_SCREEN_ON stays on this window for as long as it is shown.
     */
    public static void keepScreenLongLight(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Must run after setContentView. addContentView stacks views in call order, so the image
     * covers the game and the text sits above the image.
     */
    private void loadBg() {

        imageParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.FILL_HORIZONTAL
                | Gravity.FILL_VERTICAL;
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(R.drawable.login_bg);
        // The parameters request wrap_content with fill gravity, and CENTER_CROP fills the view
        // while keeping the drawable's aspect ratio.
        this.addContentView(image, imageParams);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);


        textParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;
        txt = new TextView(this);

        txt.setTextSize(16);
        txt.setGravity(Gravity.CENTER); //TextView内容在布局中居中
        // Using the full screen width lets the text's own centering place the message in the
        // middle horizontally.
        txt.setWidth(dm.widthPixels);
        content = "正在为您检查更新...";
        txt.setText(content);
        this.addContentView(txt, textParams);
        // Places the text 180 pixels above the bottom of the screen. On a 1920-pixel-high display
        // its top is at y = 1740.
        txt.setY(dm.heightPixels - 180);
    }

    /**
     * Runs on the SDK's logout result: the overlay is shown again on the UI thread, and the game
     * is told through phoneLogout.
     */
    private void phoneLogout() {
        Log.d(TAG, "退出游戏，返回登录界面");
        this.runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                showLoadBg();
            }
        });
        nativeAndroid.callExternalInterface("phoneLogout", "phoneLogout");
    }

    /**
     * Maps the game's role JSON onto AimiRoleData and submits it to the SDK. roleType "1", "2" and
     * "3" come from the onCreateRole, onLogin and onLevelUp handlers.
     */
    private void reportRoleInfo(String roleData, String roleType) {
        // Null or empty input is skipped with an error log, so nothing is submitted.
        if (roleData == null || roleData.length() == 0) {
            Log.e(TAG, "角色信息为空，跳过上报");
            return;
        }

        try {
            // Keys without an explicit default become an empty string through optString. A message
            // that is not valid JSON throws here, and the catch below logs it without submitting.
            JSONObject dataObj = new JSONObject(roleData);
            AimiRoleData data = new AimiRoleData();

            data.setRoleType(roleType); // 1-创建 2-登录 3-升级

            // 角色基础信息
            data.setRoleId(dataObj.optString("roleId"));
            data.setRoleName(dataObj.optString("roleName"));
            data.setServerId(dataObj.optString("serverid"));
            data.setServerName(dataObj.optString("serverName"));
            data.setLevel(dataObj.optString("roleLevel"));
            data.setRoleCreateTime(dataObj.optString("roleCTime"));

            data.setZs(dataObj.optString("zhuan", "0"));
            data.setVip(dataObj.optString("vip", "0"));
            data.setPower(dataObj.optString("power", "0"));

            // 角色类型信息
            data.setJob(dataObj.optString("profession", "无"));
            data.setJobID(dataObj.optString("professionId", "0"));
            data.setSex(dataObj.optString("roleGender", "0"));

            // 经济信息
            data.setBalance(dataObj.optString("coinNum", "0"));

            // 公会/帮派信息
            data.setPartyId(dataObj.optString("guildId", "无"));

            // 帮派名称
            data.setPartyName(dataObj.optString("guildName", "无"));

            // 好友列表（JSON数组格式）
            data.setFriendList(dataObj.optString("friendList", "[]"));

            // 角色公会身份信息
            data.setPartyRoleId(dataObj.optString("partyRoleId", "无"));
            data.setPartyRoleName(dataObj.optString("partyRoleName", "无"));

            // Every case is empty, so the role type has no effect beyond the setRoleType call
            // above.
            switch (roleType) {
                case "1": // 创建角色
                    break;
                case "2": // 角色登录
                    break;
                case "3": // 角色升级
                    break;
            }
            // Called with this Activity as the second argument.
            AimiSdkAccount.getInstance().submitData(data, this);

            Log.d(TAG, "已上报角色信息 roleType=" + roleType + " : " + roleData);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "角色信息解析失败: " + e.getMessage());
        }
    }

    /**
     * 重启APP
     */
    public static void restartApp(Context context) {
        // Does nothing when the package has no launch intent; in that case the process is not
        // killed either.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // CLEAR_TOP together with NEW_TASK starts the launcher activity fresh from a
            // non-Activity context as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // The new launch is requested first, and then the current process is terminated, so
            // the app comes back up in a fresh process.
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Only valid after SDK init; the initSdk handler and the init-success branch make sure of that
     * order.
     */
    private void sdkLogin() {
        AimiSdkAccount.getInstance().login(this);
    }

    /**
     * Reads packageVersion from the version.json bundled in assets/game and compares it with
     * latestVersion. Any read or parse failure is treated as outdated and starts a download.
     */
    private void seeApkJson() {
        try {
            AssetManager assets = getAssets();
            InputStream is = assets.open("game/version.json");
            InputStreamReader ir = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(ir);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            ir.close();

            JSONObject json = new JSONObject(sb.toString());
            localVersion = json.getString("packageVersion");
            Log.d(TAG, "本地资源版本:" + localVersion + "||更新包最新版本:" + latestVersion);
            // An exact string comparison: any difference, not only a newer remote version,
            // triggers a full res.zip download.
            if (!localVersion.equals(latestVersion)) {
                nativeAndroid.callExternalInterface("updateContent", "正在为您下载更新资源...");
                downZip();
            } else {
                nativeAndroid.callExternalInterface("updateContent", "资源检测已完成,不需要更新");
                enterGame();
            }
        } catch (Exception e) {
            e.printStackTrace();
            nativeAndroid.callExternalInterface("updateContent", "正在为您下载更新资源...");
            downZip();
        }
    }


    /**
     * Same comparison as seeApkJson, but the local version comes from the version.json extracted
     * by an earlier update. A missing or corrupt file also leads to a download.
     */
    private void seePreloadJson(File versionFile) {
        try {
            FileInputStream fis = new FileInputStream(versionFile);
            InputStreamReader ir = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(ir);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            ir.close();

            JSONObject json = new JSONObject(sb.toString());
            localVersion = json.getString("packageVersion");
            Log.d(TAG, "预加载目录资源版本:" + localVersion + "||更新包最新版本:" + latestVersion);
            if (!localVersion.equals(latestVersion)) {
                Log.d(TAG, "下载资源包");
                nativeAndroid.callExternalInterface("updateContent", "正在为您下载更新资源...");
                downZip();
            } else {
                Log.d(TAG, "发送启动游戏消息");
                nativeAndroid.callExternalInterface("updateContent", "资源检测已完成,不需要更新");
                enterGame();
            }
        } catch (Exception e) {
            e.printStackTrace();
            nativeAndroid.callExternalInterface("updateContent", "正在为您下载更新资源...");
            downZip();
        }
    }
    /**
     * Dialog shown for the SDK's result code 15. Confirming calls onDestroy, which also forwards
     * to the SDK, and then ends the VM. Cancelling only dismisses the dialog.
     */
    private void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认退出游戏吗？");
        builder.setTitle("提示");

        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.onDestroy();
                System.exit(0);

            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    /**
     * Registers the named handlers the game's script can call. Each receives a single string, and
     * several parse it as JSON. This must run before the player loads the game so the names exist
     * when the game calls them.
     */
    private void setExternalInterfaces() {
        nativeAndroid.setExternalInterface("updateContent", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("updateContent", message);
                // txt is null until loadBg runs, so early messages are only logged.
                if (txt != null) {
                    txt.setText(message);
                }
            }
        });

        nativeAndroid.setExternalInterface("initSdk", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("initSdk", "a===================");
                // If the SDK is ready, login happens now. Otherwise the request is stored and
                // replayed by the init-success branch.
                if (isInitSdk) {
                    sdkLogin();
                } else {
                    pendingLogin = true;
                }
            }
        });

        nativeAndroid.setExternalInterface("ReloadFunc", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("ReloadFunc", "a===================");
                // Exits the VM directly, with no dialog and no SDK onDestroy call.
                System.exit(0);
            }
        });

        nativeAndroid.setExternalInterface("hideBg", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("hideBg", "a===================");
            }
        });

        nativeAndroid.setExternalInterface("checkUpdata", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("checkUpdata", "a===================");

                // Starts the background version check, which ends with startGame being sent to the
                // game.
                checkUpdata();
            }
        });

        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "---------------------------egert------@onJSError: message=" + message);
            }
        });
        // Builds AimiPayParams from the game's order JSON and starts an SDK payment. Invalid JSON
        // is logged and no payment starts.
        nativeAndroid.setExternalInterface("onPay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("onPay",message);
                try {
                    JSONObject json=new JSONObject(message);

                    AimiPayParams payParams=new AimiPayParams();
                    payParams.setAmount(json.optString("price"));
                    // buyNum defaults to 1 and payCount to 0 when missing.
                    payParams.setCount(json.optInt("buyNum",1));
                    payParams.setGameCount(json.optInt("payCount",0));
                    payParams.setRatio(json.optString("ratio"));
                    payParams.setProductid(json.optString("prodId"));
                    payParams.setProductname(json.optString("productName"));
                    payParams.setProductDesc(json.optString("description"));

                    // paytoken and remarks are set only when orderid is a JSON object. remarks
                    // joins its order_id and the top-level extension with "#", so order_id "A1"
                    // and extension "x" give "A1#x".
                    JSONObject orderObj = json.optJSONObject("orderid");
                    if (orderObj != null) {
                        payParams.setPaytoken(orderObj.optString("sign"));
                        payParams.setRemarks(orderObj.optString("order_id")+"#"+json.optString("extension"));
                    }

                    payParams.setServerid(json.optString("serverid"));
                    payParams.setServername(json.optString("serverName"));
                    payParams.setRoleid(json.optString("roleId"));
                    payParams.setRolename(json.optString("roleName"));
                    payParams.setBalance(json.optString("coinNum","0"));
                    // 帮派名称
                    payParams.setPartyName(json.optString("guildName", "无"));
                    payParams.setVip(json.optString("vip","0"));
                    // 角色信息
                    payParams.setLevel(json.optString("roleLevel"));
                    payParams.setRoleCreateTime(json.optString("roleCTime"));
                    Log.e(TAG, "上报支付参数: " + new JSONObject(payParams.getDataMap()).toString());
                    // The result arrives later through the init listener's onPayResult.
                    AimiSdkPay.getInstance().pay(payParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "支付参数解析失败: " + e.getMessage());
                }
            }
        });

        // The role handlers differ only in the roleType passed to reportRoleInfo: "1" for
        // creation, "2" for login, "3" for level-up.
        nativeAndroid.setExternalInterface("onCreateRole", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("onCreateRole", message);
                reportRoleInfo(message, "1");
            }
        });

        nativeAndroid.setExternalInterface("onLogin", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("onLogin", message);
                reportRoleInfo(message, "2");
            }
        });

        nativeAndroid.setExternalInterface("onLevelUp", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("onLevelUp", message);
                reportRoleInfo(message, "3");
            }
        });

        nativeAndroid.setExternalInterface("onZhuanUp", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("onZhuanUp", message);
            }
        });

        // The message is the literal text to copy, not JSON.
        nativeAndroid.setExternalInterface("copyText", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("copyText", message);
                copyText(message);
            }
        });

        // Clears caches and restarts the app about one second later.
        nativeAndroid.setExternalInterface("clearAppCache", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("clearAppCache", message);
                clearAppCache();
            }
        });
        // The message is used directly as a URI for an ACTION_VIEW Intent. If no activity can
        // handle it, startActivity throws ActivityNotFoundException.
        nativeAndroid.setExternalInterface("openUrl", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("openUrl", message);
                Intent intent = new Intent();
                intent.setData(Uri.parse(message));//Url 就是你要打开的网址
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent); //启动浏览器
            }
        });
        // The dialog is built directly in the callback.
        nativeAndroid.setExternalInterface("quitGame", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d("quitGame", message);
                showQuitDialog();
            }
        });




    }

    /**
     * Removes the player's cache directory and two WebView database files, then schedules a
     * restart one second later through handler. handler must already exist, which onCreate
     * ensures.
     */
    public void clearAppCache() {
        File cacheDirectory = new File(nativeAndroid.config.cachePath);
        deleteDirectory(cacheDirectory);

        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.restartApp(MainActivity.this);
            }
        }, 1000);
    }

    /**
     * Posts the clipboard write to the UI thread through instance. The text goes in as plain-text
     * ClipData with the label "Copied Text".
     */
    public void copyText(final String text) {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("copyText---------------------------",text);
                ClipboardManager clipboard = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Copied Text", text);
                clipboard.setPrimaryClip(clipData);
            }
        });

    }

    /**
     * Called on a successful SDK login. The views are hidden with GONE, not removed, so showLoadBg
     * can bring them back.
     */
    public void hideLoadBg() {
        if (image != null) {
            image.setVisibility(View.GONE);
        }if (txt != null) {
            txt.setVisibility(View.GONE);
        }
    }
    /**
     * The null checks cover a call made before loadBg has created the views.
     */
    private void showLoadBg() {
        if (image != null) {
            image.setVisibility(View.VISIBLE);
        }if (txt != null) {
            txt.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Each lifecycle and input override below calls super first and then forwards the same
     * arguments to the SDK. Any new callback the SDK needs should follow the same pattern.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AimiplaySdk.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        AimiplaySdk.getInstance().dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AimiplaySdk.getInstance().onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AimiplaySdk.getInstance().onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AimiplaySdk.getInstance().onWindowFocusChanged(hasFocus);
    }

    /**
     * Back is consumed here and handed to the SDK's exit flow, whose outcome returns as result
     * code 15 or 16 in onResult.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK){
            AimiSdkAccount.getInstance().exit(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AimiplaySdk.getInstance().onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        AimiplaySdk.getInstance().onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AimiplaySdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        AimiplaySdk.getInstance().onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        AimiplaySdk.getInstance().onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AimiplaySdk.getInstance().onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AimiplaySdk.getInstance().onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AimiplaySdk.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    // 获取SDK版本
    private String getVersionName() {
        // Returns null if the SDK throws while reporting its version.
        try {
            return AimiplaySdk.getInstance().getSDKVersionInfo().getVersion();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Runs once per Activity creation, and order matters: the URL override comes first so gameUrl
     * is right, then player configuration, handler registration and handler creation, and SDK init
     * last so its callbacks find everything ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启动Intent可用 gameUrlPort 指向其他资源服务器（如本机）
        String urlPort = getIntent().getStringExtra("gameUrlPort");
        if (urlPort != null) {
            gameUrlPort = urlPort;
            // Recomputed because the field initializer built gameUrl from the default gameUrlPort.
            gameUrl = gameUrlPort + "/index_android.html";
        }
        // 初始化Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        CrashReport.setDeviceModel(this, Build.MODEL);

        nativeAndroid = new EgretNativeAndroid(this);
        // Returns before SDK init on devices without OpenGL ES 2.0, so the game never loads and
        // handler stays null.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        // These are player config fields, set before the player is initialized in runnableUi.
        nativeAndroid.config.clearCache = true;

        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = true;

        // Points the player's preload path at the files directory, the same root under which unzip
        // writes its URL-derived directory.
        nativeAndroid.config.preloadPath = getFilesDir().getAbsolutePath()+"/";

        // Keeps the first value assigned. Since the field belongs to each Activity object, it is
        // always this instance.
        if (instance == null) {
            instance = this;
        }

        /**
         * 绑定接口
         */
        setExternalInterfaces();

        keepScreenLongLight(this);

        // Created on the main thread, so Runnables posted to it (runnableUi, the restart) run on
        // the UI thread.
        handler = new Handler();
        // Called before SDK init, so the reflective field change is made before the SDK starts.
        closeAndroidPDialog();

        // The listener is the single place where SDK outcomes come back: init, login, logout,
        // exit, account switch and payment.
        AimiplaySdk.getInstance().init(this, new AimiSdkResultListener() {
            @Override
            public void onSwitchAccountResult(int code, AimiLoginResult loginResult, String message) {
                // Codes 27, 28 and 29 only show a toast; other codes are ignored.
                switch (code) {
                    case 27: //切换账号重新登录
                        Toast.makeText(MainActivity.this, "切换账号重新登录成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 28: //切换账号成功
                        Toast.makeText(MainActivity.this, "切换账号成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 29: //切换账号失败
                        Toast.makeText(MainActivity.this, "切换账号失败", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onResult(int responseCode, String responseMes) {
                Log.e(TAG, "结果：paramInt=" + responseCode + ",paramString:" + responseMes);
                // Only the listed codes act; all others are just logged.
                switch (responseCode) {
                    case -10003: //登录出错
                        Toast.makeText(MainActivity.this, "登录出错：" + responseMes, Toast.LENGTH_SHORT).show();
                        break;
                    case 5: //登录失败
                        Toast.makeText(MainActivity.this, "登录失败：" + responseMes, Toast.LENGTH_SHORT).show();
                        break;
                    case 1: //初始化成功
                        // The flag must be set before sdkLogin can run, because the initSdk
                        // handler checks it.
                        isInitSdk = true;
                        // Loading the game page is deferred to the UI thread through handler, and
                        // happens only after successful init.
                        handler.post(runnableUi);
                        // Replays a login the game requested before init finished, and clears the
                        // flag so the login runs once.
                        if (pendingLogin) {
                            pendingLogin = false;
                            sdkLogin();
                        }

                        break;
                    // Logout shows the overlay again and notifies the game.
                    case 8: //登出
                        phoneLogout();
                        break;
                    case 15: //退出游戏：继续游戏
                        showQuitDialog();
                        break;
                    // Confirmed exit: onDestroy runs, which forwards to the SDK, and then the VM
                    // ends.
                    case 16: //退出游戏：确定退出游戏
                        MainActivity.this.onDestroy();
                        System.exit(0);
                        break;
                    default: break;
                }
                Log.e(TAG, "结果：code=" + responseCode + ",msg:" + responseMes);
            }

            @Override
            public void onPayResult(AimiPayResult payResult) {
                Log.e(TAG, "支付结果，errorCode:" + payResult.getErrorCode());
                // The branch has no effect; only the log line above changes anything.
                if (payResult.getErrorCode() != 20
                    && payResult.getErrorCode() != 11) {
                    payResult.getErrorCode();
                }

            }

            // On login success, the overlay is hidden and the credentials are passed to the game.
            @Override
            public void onLoginResult(AimiLoginResult loginResult) {
                hideLoadBg();
                Log.e(TAG, "MainActivity登录成功，uid:" + loginResult.getUid() + ",username:" + loginResult.getUsername());
                // Sends "uid,token,username" as one comma-joined string. A comma inside any part
                // would shift the fields for a receiver that splits on commas.
                nativeAndroid.callExternalInterface("setLoginToken",loginResult.getUid() + ","+loginResult.getToken()+","+loginResult.getUsername());
            }
        });

        // Forwards the saved state to the SDK after init has been requested.
        AimiplaySdk.getInstance().onCreate(savedInstanceState);
    }


    /**
     * Copies the shared content string into txt. It does nothing before loadBg creates txt.
     */
    public void setContentString() {
        if (txt != null) {
            txt.setText(content);
        }
    }
}
