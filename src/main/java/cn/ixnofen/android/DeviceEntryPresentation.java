/*
 * Derives display values from device records held as JSONObject: support status, a model grouping
 * key and a serial label. Missing, JSON null and blank fields are all read as an empty string.
 * groupByModel keeps groups in order of first appearance.
 */
package cn.ixnofen.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class DeviceEntryPresentation {
    private DeviceEntryPresentation() {
    }

    /** 支持标记和已知型号码必须同时满足。 */
    static boolean isSupported(String modelCode, boolean supportedFlag) {
        return supportedFlag && SelvalixEgoModel.fromCode(modelCode) != null;
    }

    static String modelKey(JSONObject device) {
        String id = value(device, "model_id");
        // model_id takes precedence over model_code; e.g. {model_id:"7"} gives "id:7",
        // {model_code:"X"} gives "code:X", and neither gives "unknown".
        if (!id.isEmpty()) return "id:" + id;
        String code = value(device, "model_code");
        return code.isEmpty() ? "unknown" : "code:" + code;
    }

    static String serial(JSONObject device) {
        String serial = value(device, "hardware_serial");
        return serial.isEmpty() ? "序列号未提供" : serial;
    }

    private static String value(JSONObject object, String name) {
        return object == null || object.isNull(name)
            ? "" : object.optString(name, "").trim();
    }

    static Map<String, List<JSONObject>> groupByModel(List<JSONObject> devices) {
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject device : devices) {
            groups.computeIfAbsent(modelKey(device), ignored -> new ArrayList<>()).add(device);
        }
        return groups;
    }
}
