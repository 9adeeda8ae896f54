package com.norriria.usrcck.mobileinfo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备环境信号采集工具类。
 * <p>
 * 采集内容：
 * <ul>
 *   <li><strong>QEMU 模拟器检测</strong>——读取系统属性 {@code ro.kernel.qemu}、
 *       扫描已知模拟器设备文件路径（{@code /dev/qemu_trace}、{@code /dev/qemu-fb}、
 *       {@code /dev/qemu-tty}、{@code /dev/socket/qemu_logd}、{@code /dev/qemu_pipe}）</li>
 *   <li><strong>产品与硬件信息</strong>——读取 {@code ro.product.*}、{@code ro.hardware}、
 *       {@code ro.build.fingerprint} 等系统属性，无值时回退 {@link Build} 字段</li>
 *   <li><strong>网络运营商</strong>——网络运营商名与 SIM 运营商名</li>
 *   <li><strong>CPU 架构信息</strong>——读取 {@code ro.product.cpu.abi}、
 *       {@code ro.product.cpu.abilist}；API&nbsp;21+ 经由 {@link Build#SUPPORTED_ABIS} 聚合，
 *       老版本回退 {@link Build#CPU_ABI}</li>
 *   <li><strong>传感器列表</strong>——遍历 {@link SensorManager#getSensorList(int)}，仅读取名称与厂商</li>
 * </ul>
 * <p>
 * 采集过程中的异常均被忽略，对应字段保持 null。
 */
public final class MobileInfoUtils {

    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private MobileInfoUtils() {
    }

    /**
     * 采集设备环境信号，返回填充好的 {@link MobileInfo}。
     * <p>
     * 若传入 null Context，系统属性与 {@link Build} 字段照常采集，
     * 运营商字段保持 null，包名与传感器列表为空数组。
     *
     * @param ctx 上下文，允许为 null；优先使用其 Application Context
     * @return 填充采集结果的 {@link MobileInfo}
     */
    public static MobileInfo getMobileInfo(Context ctx) {
        MobileInfo mobileInfo = new MobileInfo();

        // Read raw with no Build fallback. It is null when the property is missing, blank or
        // unreadable.
        mobileInfo.qemuVal = getProp("ro.kernel.qemu");
        mobileInfo.productName = firstNonEmpty(getProp("ro.product.name"), Build.PRODUCT);
        mobileInfo.productModel = firstNonEmpty(getProp("ro.product.model"), Build.MODEL);
        mobileInfo.productDevice = firstNonEmpty(getProp("ro.product.device"), Build.DEVICE);
        mobileInfo.hardware = firstNonEmpty(getProp("ro.hardware"), Build.HARDWARE);
        mobileInfo.board = firstNonEmpty(getProp("ro.product.board"), Build.BOARD);
        // Taken straight from Build with no property lookup. It can therefore differ from
        // productDevice, which prefers ro.product.device.
        mobileInfo.device = Build.DEVICE;
        mobileInfo.fingerprint = firstNonEmpty(getProp("ro.build.fingerprint"), Build.FINGERPRINT);
        mobileInfo.brand = firstNonEmpty(getProp("ro.product.brand"), Build.BRAND);
        // Taken straight from Build, so it can differ from productModel, which prefers
        // ro.product.model.
        mobileInfo.model = Build.MODEL;
        // Uses the same lookup chain as productDevice, so both fields always hold the same value.
        mobileInfo.deviceName = firstNonEmpty(getProp("ro.product.device"), Build.DEVICE);
        mobileInfo.manufacturer = firstNonEmpty(getProp("ro.product.manufacturer"), Build.MANUFACTURER);
        // If ro.product.cpu.abi is blank, the whole ro.product.cpu.abilist value is used unsplit.
        // Build.CPU_ABI is tried last, and the result is null if all three are blank.
        mobileInfo.cpuArchitecture = firstNonEmpty(getProp("ro.product.cpu.abi"), getProp("ro.product.cpu.abilist"),
                getLegacyCpuAbi());
        mobileInfo.supportedAbis = getSupportedAbis();
        mobileInfo.androidVersion = Build.VERSION.RELEASE;
        mobileInfo.androidSdk = String.valueOf(Build.VERSION.SDK_INT);
        mobileInfo.isQEMU = isEmulator();

        // Both arrays are set before any context check. With a null context they stay empty but
        // non-null, so toJson still emits MQ008 and MQ010.
        mobileInfo.packages = new JSONArray();
        mobileInfo.sensors = new JSONArray();

        // The application context is preferred. If getApplicationContext returns null, the given
        // context is used instead, and with a null ctx both collectors return early.
        Context appCtx = ctx == null ? null : ctx.getApplicationContext();
        if (appCtx == null) {
            appCtx = ctx;
        }

        collectTelephonyInfo(appCtx, mobileInfo);
        collectSensors(appCtx, mobileInfo);

        return mobileInfo;
    }

    // ====================================================================
    // telephony 采集
    // ====================================================================

    /**
     * 采集运营商名称填入 {@link MobileInfo}。
     * <p>
     * 任一异常时相应字段保持 null。
     *
     * @param ctx 上下文，为 null 时直接返回
     * @param mobileInfo 待填充的设备信息对象
     */
    private static void collectTelephonyInfo(Context ctx, MobileInfo mobileInfo) {
        if (ctx == null) {
            return;
        }
        // SecurityException must be caught before RuntimeException because it is a subclass.
        // Reversing the two catch blocks would not compile.
        try {
            TelephonyManager tm =
                    (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return;
            }
            // A blank operator name becomes null, so "no value" always reads as null. If the first
            // call throws, both fields stay null.
            mobileInfo.networkOperator = emptyToNull(tm.getNetworkOperatorName());
            mobileInfo.simOperator = emptyToNull(tm.getSimOperatorName());
        } catch (SecurityException ignored) {
            // 权限拒绝，保持 null
        } catch (RuntimeException ignored) {
            // TelephonyManager 不可用，保持 null
        }
    }

    // ====================================================================
    // sensor 采集
    // ====================================================================

    /**
     * 采集传感器清单填入 {@link MobileInfo#sensors}：仅读取元数据，不注册 listener。
     * <p>
     * 每条传感器用 JSONObject 记录 {@code n}（名称）/ {@code v}（厂商）。
     * Context 为 null 时不修改该字段；SensorManager 不可用或异常时
     * 写入空数组或已采集到的部分结果。
     *
     * @param ctx 上下文，为 null 时直接返回
     * @param mobileInfo 待填充的设备信息对象
     */
    private static void collectSensors(Context ctx, MobileInfo mobileInfo) {
        if (ctx == null) {
            return;
        }

        // The array is built locally and assigned at the end. If an exception hits mid-loop, the
        // sensors gathered so far are still stored.
        JSONArray sensors = new JSONArray();
        try {
            SensorManager sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                mobileInfo.sensors = sensors;
                return;
            }

            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
            if (sensorList != null) {
                for (int i = 0; i < sensorList.size(); i++) {
                    Sensor sensor = sensorList.get(i);
                    // Null entries are skipped rather than stored as empty objects.
                    if (sensor == null) {
                        continue;
                    }

                    JSONObject sensorObj = new JSONObject();
                    // A null name or vendor drops that key, so an entry may lack "n" or "v".
                    put(sensorObj, "n", sensor.getName());
                    put(sensorObj, "v", sensor.getVendor());
                    sensors.put(sensorObj);
                }
            }
        } catch (RuntimeException ignored) {
            // 传感器服务不可用时保留已采集结果，不抛异常
        }

        mobileInfo.sensors = sensors;
    }

    // ====================================================================
    // QEMU 模拟器检测
    // ====================================================================

    /**
     * 判定当前设备是否模拟器环境。
     * <p>
     * 仅检查特定设备路径：
     * <pre>
     * /dev/qemu_trace, /dev/qemu-fb, /dev/qemu-tty,
     * /dev/socket/qemu_logd, /dev/qemu_pipe
     * </pre>
     * 本方法永不抛异常。
     *
     * @return {@code true} 当设备文件检测命中；否则 {@code false}
     */
    private static boolean isEmulator() {
        return checkEmulatorDeviceFile();
    }

    /**
     * 依次检查模拟器特定设备路径。
     *
     * @return {@code true} 第一次 {@link File#exists()} 命中即返回；{@code false} 全部 miss
     */
    private static boolean checkEmulatorDeviceFile() {
        String[] emulatorFiles = {
                "/dev/qemu_trace",
                "/dev/qemu-fb",
                "/dev/qemu-tty",
                "/dev/socket/qemu_logd",
                "/dev/qemu_pipe",
        };

        // Each path has its own try, so a SecurityException on one path counts as a miss and the
        // remaining paths are still checked.
        for (String path : emulatorFiles) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (SecurityException ignored) {
                // 安全策略拒绝该路径访问，等同于 miss。
            }
        }
        return false;
    }

    // ====================================================================
    // CPU ABI
    // ====================================================================

    /**
     * 读取 CPU 支持 ABI 列表，按主→副顺序拼接返回。
     * <p>
     * API&nbsp;21+ 使用 {@link Build#SUPPORTED_ABIS} 聚合；更早版本回退到单值
     * {@link Build#CPU_ABI}。
     *
     * @return 逗号分隔的 ABI 列表（如 {@code "arm64-v8a,armeabi-v7a,armeabi"}）；
     *         SDK&nbsp;21 以下返回单个 ABI；无可用值时返回 null
     */
    private static String getSupportedAbis() {
        // SUPPORTED_ABIS exists only from API 21. The SDK check stops older devices from reading
        // it and sends them to CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS != null) {
            StringBuilder result = new StringBuilder();
            for (String abi : Build.SUPPORTED_ABIS) {
                // Blank entries are skipped, so {"arm64-v8a", "", "armeabi-v7a"} gives
                // "arm64-v8a,armeabi-v7a".
                if (isEmpty(abi)) {
                    continue;
                }
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append(abi);
            }
            // If every entry is blank this returns null. It does not fall back to CPU_ABI.
            return emptyToNull(result.toString());
        }
        return getLegacyCpuAbi();
    }

    /**
     * 单 ABI 老版本路径取值。
     *
     * @return {@link Build#CPU_ABI} 非空时返回之；为空、纯空白或 null 时返回 null
     */
    private static String getLegacyCpuAbi() {
        return emptyToNull(Build.CPU_ABI);
    }

    // ====================================================================
    // 反射读取 SystemProperties
    // ====================================================================

    /**
     * 反射调用 {@code android.os.SystemProperties.get(key)} 读取系统属性。
     * <p>
     * 任一异常路径（类找不到、方法签名不匹配、目标方法抛出）返回 null。
     *
     * @param key 系统属性 key（如 {@code "ro.kernel.qemu"}）
     * @return 系统属性值；为空或任一异常路径返回 null
     */
    private static String getProp(String key) {
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection. Any
            // failure, such as a missing class or method, a denied access or a non-String result,
            // yields null instead of throwing.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getDeclaredMethod("get", String.class);
            method.setAccessible(true);
            // The receiver is null because get(String) is static.
            return emptyToNull((String) method.invoke(null, key));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 取第一个非空值（忽略 null 与纯空白字符串）。
     * <p>
     * 用于"主信源缺失时落回下一个"的回退链。
     *
     * @param values 按优先级排列的候选值
     * @return 第一个非空值；全部为空时返回 null
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }

        for (String value : values) {
            if (!isEmpty(value)) {
                // The value is returned untrimmed, so surrounding whitespace stays. Only the
                // emptiness test uses trim.
                return value;
            }
        }

        return null;
    }

    /**
     * 判断字符串是否空或纯空白。
     * <p>
     * 纯空白定义：{@code String.trim()} 后长度为 0；null 直接返回 true。
     *
     * @param value 待判定字符串，允许为 null
     * @return null / 空 / 纯空白均返回 true；含非空白内容返回 false
     */
    private static boolean isEmpty(String value) {
        // Here trim() strips every char at or below U+0020, so a value made only of control
        // characters also counts as empty.
        return value == null || value.trim().length() == 0;
    }

    /**
     * 把空值/空白值规整为 null。
     * <p>
     * 与 {@link #isEmpty(String)} 共用空判定基准。
     *
     * @param value 待归一字符串，允许为 null
     * @return 非空 value 原样返回；null / 空 / 纯空白返回 null
     */
    private static String emptyToNull(String value) {
        return isEmpty(value) ? null : value;
    }

    /**
     * 包裹 {@link JSONObject#put(String, Object)} 并吞掉所有异常，保证 best-effort 语义。
     * <p>
     * 单字段写入失败仅丢弃该字段。
     *
     * @param json  目标 JSONObject（必须非 null）
     * @param key   字段 key
     * @param value 字段 value
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception ignored) {
            // best-effort
        }
    }
}
