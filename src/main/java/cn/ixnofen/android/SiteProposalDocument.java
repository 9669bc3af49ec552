/*
 * Builds, reads and checks the JSON document for a site proposal with org.json. create seeds a new
 * document with defaults and a single scene that newScene fills from a parent object's name and
 * target codes, while copy deep-copies by reparsing the serialized text. editable,
 * displayedDocument and version read a proposal wrapper whose state, reviews, document, etag and
 * row_version fields decide editability, which document is shown and the version token.
 * submissionIssue walks the document in a fixed order and returns the first validation message, or
 * an empty string when nothing fails. text and the private helpers let reads tolerate null objects
 * and missing keys, so callers need no null checks of their own.
 */
package cn.ixnofen.android;

import java.time.ZoneId;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SiteProposalDocument {
    private SiteProposalDocument() {
    }

    /**
     * Serializing and reparsing gives an independent tree, so edits to the result never reach
     * source. A null source yields an empty object rather than an exception.
     */
    static JSONObject copy(JSONObject source) throws JSONException {
        return source == null ? new JSONObject() : new JSONObject(source.toString());
    }

    static JSONObject create(JSONObject parent) throws JSONException {
        JSONObject document = new JSONObject()
                .put("name", "")
                .put("timezone", "Asia/Shanghai")
                .put("location", new JSONObject().put("country", "中国").put("coordinate_system", "WGS84"))
                .put("photos", new JSONArray())
                .put("business_tags", new JSONArray())
                .put("photo_metadata", new JSONArray());
        // A new document always starts with exactly one scene, which already satisfies the
        // at-least-one-scene check in submissionIssue.
        document.put("scenes", new JSONArray().put(newScene(parent)));
        return document;
    }

    /**
     * Each call draws a fresh random UUID, so two scenes made from the same parent still get
     * distinct ids. Parent fields that are missing or JSON null become empty strings through text,
     * and a null parent gives empty strings throughout.
     */
    static JSONObject newScene(JSONObject parent) throws JSONException {
        return new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("name", text(parent, "name"))
                .put("type_code", text(parent, "target_scene_type_code"))
                .put("job_title", text(parent, "target_job_type_code"))
                .put("job_sop", text(parent, "target_job_sop"))
                .put("type_other", "")
                .put("description", "")
                .put("photos", new JSONArray())
                .put("skill_version_ids", new JSONArray())
                .put("skill_other", "")
                .put("skill_other_enabled", false);
    }

    /**
     * When the key is absent or holds something other than an array, a new empty array is attached
     * to object first. Callers can then append to the returned array in place and the change lands
     * inside object.
     */
    static JSONArray array(JSONObject object, String name) throws JSONException {
        JSONArray array = object.optJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            object.put(name, array);
        }
        return array;
    }

    /**
     * A null proposal counts as editable, which covers a document that has no proposal wrapper
     * yet. Otherwise only the DRAFT and CHANGES_REQUESTED states allow edits.
     */
    static boolean editable(JSONObject proposal) {
        return proposal == null || "DRAFT".equals(text(proposal, "state"))
                || "CHANGES_REQUESTED".equals(text(proposal, "state"));
    }

    static JSONObject displayedDocument(JSONObject proposal) {
        if ("APPROVED".equals(text(proposal, "state"))) {
            JSONArray reviews = proposal.optJSONArray("reviews");
            if (reviews != null) {
                // Scanning from the end picks the newest qualifying review. For example, two
                // approving reviews that both carry a normalized_document yield the second one.
                // Null entries read as an empty decision and are skipped.
                for (int index = reviews.length() - 1; index >= 0; index--) {
                    JSONObject review = reviews.optJSONObject(index);
                    if ("APPROVED".equals(text(review, "decision"))
                            && review.optJSONObject("normalized_document") != null) {
                        return review.optJSONObject("normalized_document");
                    }
                }
            }
        }
        // Falls back to the proposal's own document when it is not approved or no review
        // qualifies.
        return proposal == null ? null : proposal.optJSONObject("document");
    }

    static String version(JSONObject proposal) {
        if (proposal == null) {
            return null;
        }
        // An etag string wins when present. Otherwise row_version is wrapped in double quotes,
        // e.g. 7 becomes "7" with the quotes, and a missing row_version becomes "0" quoted.
        return proposal.optString("etag", "\"" + proposal.optLong("row_version") + "\"");
    }

    static String text(JSONObject object, String name) {
        // Absent keys and JSON null both read as an empty string. Other non-string values come
        // back through optString's string conversion.
        return object == null || object.isNull(name) ? "" : object.optString(name, "");
    }

    static String submissionIssue(JSONObject document) {
        if (text(document, "name").trim().isEmpty()) {
            return "请填写场地名称。";
        }
        try {
            // ZoneId.of throws for unknown or empty IDs, so a missing timezone also fails here.
            ZoneId.of(text(document, "timezone"));
        } catch (Exception exception) {
            return "请填写有效时区，例如 Asia/Shanghai。";
        }
        JSONObject location = document.optJSONObject("location");
        if (text(location, "country").trim().isEmpty()) {
            return "请填写国家或地区。";
        }
        if (text(location, "address").trim().isEmpty()) {
            return "请填写详细地址。";
        }
        // Longitude must lie within ±180 and latitude within ±90, with both bounds inclusive.
        if (!coordinate(location, "longitude", 180) || !coordinate(location, "latitude", 90)) {
            return "请填写有效经纬度。";
        }
        String coordinateSystem = text(location, "coordinate_system");
        if (!"WGS84".equals(coordinateSystem) && !"GCJ02".equals(coordinateSystem)) {
            return "请选择 WGS84 或 GCJ02 坐标系。";
        }
        JSONArray scenes = document.optJSONArray("scenes");
        if (scenes == null || scenes.length() == 0) {
            return "请至少添加一个场景。";
        }
        int sitePhotoCount = length(document.optJSONArray("photos"));
        int scenePhotoCount = 0;
        for (int index = 0; index < scenes.length(); index++) {
            JSONObject scene = scenes.optJSONObject(index);
            // Scene messages carry the one-based position, so the first scene's prefix is built
            // from 1.
            String prefix = "场景 " + (index + 1) + "：";
            if (text(scene, "name").trim().isEmpty()) {
                return prefix + "请填写名称。";
            }
            if (text(scene, "job_title").trim().isEmpty()) {
                return prefix + "请填写岗位。";
            }
            if (text(scene, "type_code").isEmpty()) {
                return prefix + "请选择业务场景分类。";
            }
            if ("OTHER".equals(text(scene, "type_code")) && text(scene, "type_other").trim().isEmpty()) {
                return prefix + "请填写其它分类说明。";
            }
            // Photos are added to the running total before the per-scene limit is checked. A scene
            // with 11 or more photos returns at once.
            scenePhotoCount += length(scene.optJSONArray("photos"));
            if (length(scene.optJSONArray("photos")) > 10) {
                return prefix + "照片最多 10 张。";
            }
            // The explanation must be non-blank when the flag is on or when any text was typed.
            // For example, skill_other set to two spaces with the flag off still fails.
            if ((scene.optBoolean("skill_other_enabled") || !text(scene, "skill_other").isEmpty())
                    && text(scene, "skill_other").trim().isEmpty()) {
                return prefix + "请填写未收录技能说明。";
            }
        }
        // Site and scene photos are pooled, so a single photo anywhere in the document is enough.
        if (sitePhotoCount + scenePhotoCount == 0) {
            return "请至少上传一张场地或场景照片。";
        }
        return "";
    }

    private static int length(JSONArray array) {
        return array == null ? 0 : array.length();
    }

    /**
     * Only JSON numbers pass. A numeric string such as "120" fails, as do NaN, infinities and
     * anything past the bound, e.g. latitude 90.5 against 90.
     */
    private static boolean coordinate(JSONObject object, String name, int maximum) {
        Object value = object == null ? null : object.opt(name);
        return value instanceof Number
                && Double.isFinite(((Number) value).doubleValue())
                && Math.abs(((Number) value).doubleValue()) <= maximum;
    }
}
