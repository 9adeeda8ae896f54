package com.norriria.usrcck.mobileinfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备环境信息载体。
 * <p>
 * 字段由 {@link MobileInfoUtils} 填充。{@link #toJson()} 输出 {@code MQ001~MQ010} 精简字段子集，
 * {@link #toString()} 输出便于调试的全量 JSON。
 */
public class MobileInfo {

    /** 内核 QEMU 标识（{@code ro.kernel.qemu}）。 */
    String qemuVal;

    /** {@code ro.product.name}，无值回退 {@link android.os.Build#PRODUCT}。 */
    String productName;

    /** {@code ro.product.model}，无值回退 {@link android.os.Build#MODEL}。 */
    String productModel;

    /** {@code ro.product.device}，无值回退 {@link android.os.Build#DEVICE}。 */
    String productDevice;

    /** {@code ro.hardware}，无值回退 {@link android.os.Build#HARDWARE}。 */
    String hardware;

    /** {@code ro.product.board}，无值回退 {@link android.os.Build#BOARD}。 */
    String board;

    /** {@link android.os.Build#DEVICE}。 */
    String device;

    /** {@code ro.build.fingerprint}，无值回退 {@link android.os.Build#FINGERPRINT}。 */
    String fingerprint;

    /** {@code ro.product.brand}，无值回退 {@link android.os.Build#BRAND}。 */
    String brand;

    /** {@link android.os.Build#MODEL}。 */
    String model;

    /** {@code ro.product.device}，无值回退 {@link android.os.Build#DEVICE}（与 {@link #productDevice} 取值相同）。 */
    String deviceName;

    /** {@code ro.product.manufacturer}，无值回退 {@link android.os.Build#MANUFACTURER}。 */
    String manufacturer;

    /** 依次取 {@code ro.product.cpu.abi}、{@code ro.product.cpu.abilist}、{@link android.os.Build#CPU_ABI} 中第一个非空值。 */
    String cpuArchitecture;

    /** {@link android.os.Build#SUPPORTED_ABIS} 聚合字符串（逗号分隔），API &lt; 21 时退化为 {@link android.os.Build#CPU_ABI}。 */
    String supportedAbis;

    /** {@link android.os.Build.VERSION#RELEASE}。 */
    String androidVersion;

    /** {@link android.os.Build.VERSION#SDK_INT} 的字符串形式。 */
    String androidSdk;

    /** 网络运营商名（{@link android.telephony.TelephonyManager#getNetworkOperatorName()}）；为空或获取失败时为 null。 */
    String networkOperator;

    /** SIM 运营商名；同上。 */
    String simOperator;

    /** 模拟器结论（存在已知 QEMU 设备文件时为 {@code true}）。 */
    boolean isQEMU;

    /** 包名列表，当前始终为空数组。 */
    JSONArray packages;

    /** 传感器列表，元素形如 {@code {"n":<sensorName>,"v":<sensorVendor>}}。 */
    JSONArray sensors;

    /** 内核 QEMU 标识值。 */
    public String getQemuVal() { return qemuVal; }

    /** 产品名（{@code ro.product.name}）。 */
    public String getProductName() { return productName; }

    /** 产品型号（{@code ro.product.model}）。 */
    public String getProductModel() { return productModel; }

    /** 产品设备（{@code ro.product.device}）。 */
    public String getProductDevice() { return productDevice; }

    /** 硬件名（{@code ro.hardware}）。 */
    public String getHardware() { return hardware; }

    /** 主板名（{@code ro.product.board}）。 */
    public String getBoard() { return board; }

    /** 设备名（{@link android.os.Build#DEVICE}）。 */
    public String getDevice() { return device; }

    /** 构建指纹（{@code ro.build.fingerprint}）。 */
    public String getFingerprint() { return fingerprint; }

    /** 品牌（{@code ro.product.brand}）。 */
    public String getBrand() { return brand; }

    /** 型号（{@link android.os.Build#MODEL}）。 */
    public String getModel() { return model; }

    /** 设备名（与 {@link #productDevice} 取值相同）。 */
    public String getDeviceName() { return deviceName; }

    /** 制造商（{@code ro.product.manufacturer}）。 */
    public String getManufacturer() { return manufacturer; }

    /** 主 ABI。 */
    public String getCpuArchitecture() { return cpuArchitecture; }

    /** 支持的 ABI 列表（逗号分隔，API &lt; 21 时退化为 CPU_ABI）。 */
    public String getSupportedAbis() { return supportedAbis; }

    /** Android 版本字符串（{@link android.os.Build.VERSION#RELEASE}）。 */
    public String getAndroidVersion() { return androidVersion; }

    /** Android SDK 版本号的字符串形式（{@link android.os.Build.VERSION#SDK_INT}）。 */
    public String getAndroidSdk() { return androidSdk; }

    /** 网络运营商名。 */
    public String getNetworkOperator() { return networkOperator; }

    /** SIM 运营商名。 */
    public String getSimOperator() { return simOperator; }

    /** 是否判定为 QEMU 模拟器。 */
    public boolean isQEMU() { return isQEMU; }

    /** 包名列表（当前始终为空）。 */
    public JSONArray getPackages() { return packages; }

    /** 传感器列表。 */
    public JSONArray getSensors() { return sensors; }

    /**
     * 生成精简 JSON 字段子集。
     * <p>
     * 输出字段：
     * <pre>
     * { "MQ001": "qemuVal",              // null 时为空串
     *   "MQ002": "hardware,board,device", // 跳过空项后以逗号拼接
     *   "MQ003": "productName",
     *   "MQ004": "fingerprint",
     *   "MQ005": "brand,model,deviceName",
     *   "MQ006": "manufacturer",
     *   "MQ007": isQEMU(bool),
     *   "MQ008": packages (JSONArray),
     *   "MQ009": "cpuArchitecture",
     *   "MQ010": sensors (JSONArray) }
     * </pre>
     *
     * @return 上述精简字段集 JSON；单个 put 失败时仅丢弃该字段
     */
    public JSONObject toJson() {
        // Any put whose value is null drops the key, because org.json removes a mapping when given
        // null. So MQ003, MQ004, MQ006 and MQ009 may be absent, while MQ001 is always present.
        JSONObject json = new JSONObject();

        put(json, "MQ001", valueOrEmpty(qemuVal));
        // Null or zero-length parts are skipped, so hardware "a", board null and device "c" give
        // "a,c". If all three are empty the result is "".
        put(json, "MQ002", join(",", hardware, board, device));
        put(json, "MQ003", productName);
        put(json, "MQ004", fingerprint);
        put(json, "MQ005", join(",", brand, model, deviceName));
        put(json, "MQ006", manufacturer);
        // A primitive boolean, so MQ007 is always written, even when no context was supplied.
        put(json, "MQ007", isQEMU);
        // MQ008 and MQ010 are omitted only if the arrays are null. After
        // MobileInfoUtils.getMobileInfo they are always at least empty arrays.
        put(json, "MQ008", packages);
        put(json, "MQ009", cpuArchitecture);
        put(json, "MQ010", sensors);

        return json;
    }

    /**
     * 生成全量字段的 JSON 字符串，供日志/调试使用。
     * <p>
     * 单个 put 失败时仅丢弃该字段，不抛出。
     *
     * @return 全量字段的 JSON 字符串表示
     */
    @Override
    public String toString() {
        // Unlike toJson, this output has no empty-string defaults, so any null field is left out
        // entirely.
        JSONObject json = new JSONObject();

        put(json, "qemuVal", qemuVal);
        put(json, "productName", productName);
        put(json, "productModel", productModel);
        put(json, "productDevice", productDevice);
        put(json, "hardware", hardware);
        put(json, "board", board);
        put(json, "device", device);
        put(json, "fingerprint", fingerprint);
        put(json, "brand", brand);
        put(json, "model", model);
        put(json, "deviceName", deviceName);
        put(json, "manufacturer", manufacturer);
        put(json, "cpuArchitecture", cpuArchitecture);
        put(json, "supportedAbis", supportedAbis);
        put(json, "androidVersion", androidVersion);
        put(json, "androidSdk", androidSdk);
        put(json, "networkOperator", networkOperator);
        put(json, "simOperator", simOperator);
        // isQEMU comes only from the device-file check. It may disagree with qemuVal.
        put(json, "isQEMU", isQEMU);
        put(json, "packages", packages);
        put(json, "sensors", sensors);

        return json.toString();
    }

    /**
     * 过滤空值后用 separator 拼接，避免出现连续分隔符或首尾残留。
     *
     * @param separator 字段间分隔符
     * @param values    待拼接的字段值列表（允许 null，将被跳过）
     * @return 仅由非空字段拼接而成的字符串，全空时返回空串
     */
    private static String join(String separator, String... values) {
        StringBuilder result = new StringBuilder();
        // A null varargs array is possible only when a caller passes an explicit (String[]) null.
        if (values == null) {
            return result.toString();
        }

        for (String value : values) {
            // Only null and "" are skipped. A whitespace-only value such as " " is kept, which is
            // looser than isEmpty in MobileInfoUtils.
            if (value == null || value.length() == 0) {
                continue;
            }

            // The separator goes in only between kept items, so there is never a leading, trailing
            // or doubled comma.
            if (result.length() > 0) {
                result.append(separator);
            }

            result.append(value);
        }

        return result.toString();
    }

    /**
     * 将 null 字段值规范化为空串。
     *
     * @param value 原始字段值，允许为 null
     * @return 非 null 时返回原值，null 时返回空串
     */
    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * 包裹 {@link JSONObject#put(String, Object)} 并吞掉所有异常，保证 best-effort 语义。
     * <p>
     * 单字段写入失败仅丢弃该字段，不影响 {@link #toJson()} / {@link #toString()} 的整体结果。
     *
     * @param json  目标 JSONObject（必须非 null）
     * @param key   字段 key
     * @param value 字段 value（{@code String}、{@code Boolean}、{@code JSONArray} 等）
     */
    private static void put(JSONObject json, String key, Object value) {
        // Any exception, such as from a null key, loses just this one field. The rest of the
        // object is still built.
        try {
            json.put(key, value);
        } catch (Exception ignored) {
            // best-effort
        }
    }
}
