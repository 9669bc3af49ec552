/*
 * Static helpers over execution-item JSON: they build display names, decide whether a stored
 * binding or a device payload belongs to an item, and map quality statuses to labels. Every field
 * is read through text(), so missing, null or non-string fields all read as an empty string. As a
 * result, a field absent on both sides compares as equal unless a separate non-empty check guards
 * it.
 */
package cn.ixnofen.android;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONObject;

final class ExecutionItem {

    static final String RECORDINGS = "/v1/partner/me/execution-recordings";

    private ExecutionItem() { }

    /**
     * Falls back to "name" when task_name is empty. For example, parent "A" and child "B" give "A
     * / B", equal parent and child give only the child, and both empty give the default label.
     */
    static String name(JSONObject item) {
        String parent = text(item, "task_name");
        String child = text(item, "task_item_name");
        if (parent.isEmpty())
            parent = text(item, "name");
        if (child.isEmpty())
            return parent.isEmpty() ? "采集项" : parent;
        return parent.isEmpty() || parent.equals(child)
                ? child : parent + " / " + child;
    }

    /** 从本地绑定读取执行项名称，缺省时使用 assignment_name。 */
    static String localName(JSONObject local) {
        String name = text(local, "execution_item_name");
        return name.isEmpty() ? text(local, "assignment_name") : name;
    }

    /**
     * Needs a CaptureTask parsed from the item and non-empty id and serial. The binding must carry
     * that id, the task reference, the item's project, collector and hardware serial, and the
     * given serial as device_id.
     */
    static boolean bindingMatches(
            JSONObject item, JSONObject binding, String id, String serial
    ) {
        CaptureTask task = CaptureTask.fromReference(item);
        return task != null && !id.isEmpty() && !serial.isEmpty()
                && id.equals(text(binding, "id"))
                && task.matchesReference(binding)
                && text(item, "project_id").equals(text(binding, "project_id"))
                && text(item, "collector_id").equals(text(binding, "collector_id"))
                && text(item, "hardware_serial").equals(text(binding, "hardware_serial"))
                && serial.equals(text(binding, "device_id"));
    }

    /**
     * optInt reads a missing schema_version as 0. The payload must not contain the task's other id
     * field, and binding_id and account_id must equal the non-empty id and account.
     */
    static boolean payloadMatches(
            JSONObject payload, String id, JSONObject item, String account
    ) {
        CaptureTask task = CaptureTask.fromReference(item);
        return payload != null && task != null
                && payload.optInt("schema_version") == task.payloadVersion()
                && writeLocationMatches(
                        item.optJSONObject("location"),
                        payload.optJSONObject("task_write_location")
                )
                && !payload.has(task.otherIdField())
                && task.matchesReference(payload)
                && !id.isEmpty() && id.equals(text(payload, "binding_id"))
                && text(item, "collector_id").equals(
                        text(payload, "collector_id")
                )
                && !account.isEmpty()
                && account.equals(text(payload, "account_id"));
    }

    /**
     * With no location, or no write_requested_at in it, the payload must carry no
     * task_write_location. Otherwise the key counts must match and every key must hold an equal
     * value, with numbers compared as doubles so that 5 and 5.0 match.
     */
    private static boolean writeLocationMatches(
            JSONObject location, JSONObject complete
    ) {
        if (location == null || !location.has("write_requested_at"))
            return complete == null;
        if (complete == null || location.length() != complete.length())
            return false;
        Iterator<String> keys = location.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object required = location.opt(key);
            Object actual = complete.opt(key);
            if (required instanceof Number number
                    && actual instanceof Number other) {
                if (number.doubleValue() != other.doubleValue())
                    return false;
            } else if (!Objects.equals(required, actual)) {
                return false;
            }
        }
        return true;
    }

    /** 质检状态对应的中文文案。 */
    static String qualityLabel(String status) {
        // Unlisted statuses get the default label; a null status throws NullPointerException in
        // the switch.
        return switch (status) {
            case "NOT_RUN" -> "尚未质检";
            case "QUEUED" -> "等待质检";
            case "RUNNING" -> "质检中";
            case "PASS" -> "通过";
            case "FAIL" -> "未通过";
            case "WARN" -> "存在警告";
            case "WAITING" -> "等待质检条件";
            case "CANCELLED" -> "已取消";
            case "SUPERSEDED" -> "因升级结束的旧执行";
            case "UNKNOWN", "INCONCLUSIVE" -> "暂无法判定";
            case "STOPPING" -> "正在停止";
            case "FAILED" -> "质检执行失败";
            default -> "状态暂不可用";
        };
    }

    /**
     * Trims only String values; numbers, booleans, nested objects and a null json all give an
     * empty string.
     */
    static String text(JSONObject json, String name) {
        Object value = json == null ? null : json.opt(name);
        return value instanceof String s ? s.trim() : "";
    }
}
