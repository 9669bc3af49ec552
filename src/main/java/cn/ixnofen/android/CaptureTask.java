/*
 * Normalises a capture's task link to a source kind and a lowercase UUID, and maps that kind to
 * field names, payload version and API paths. Instances come from an active-task object through
 * fromTask or from a stored reference through fromReference; both return null unless the source is
 * execution or assignment and the id has UUID form. Records compare by value, so matchesReference
 * is true only when the reference resolves to the same source and id.
 */
package cn.ixnofen.android;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Link from a capture to an execution item or a legacy assignment. */
record CaptureTask(String source,String id) {
    static final String PATH="/v1/collection-client/active-tasks";
    private static final String EXECUTION="execution";
    private static final String ASSIGNMENT="assignment";
    private static final Pattern ID=Pattern.compile(
            "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

    static CaptureTask fromTask(JSONObject task) {
        return of(ExecutionItem.text(task,"task_source"),ExecutionItem.text(task,"id"));
    }

    /**
     * A reference must carry exactly one id; both set gives null, and both missing or empty gives
     * null at the next check.
     */
    static CaptureTask fromReference(JSONObject reference) {
        if(reference==null||!reference.isNull("assignment_id")
                &&!reference.isNull("execution_item_id")) return null;
        String assignment=ExecutionItem.text(reference,"assignment_id");
        String execution=ExecutionItem.text(reference,"execution_item_id");
        if(assignment.isEmpty()==execution.isEmpty()) return null;
        return assignment.isEmpty()?of(EXECUTION,execution):of(ASSIGNMENT,assignment);
    }

    /**
     * Lowercasing makes ids that differ only in case compare equal.
     */
    private static CaptureTask of(String source,String id) {
        if(!EXECUTION.equals(source)&&!ASSIGNMENT.equals(source)
                ||!ID.matcher(id).matches()) return null;
        return new CaptureTask(source,id.toLowerCase(Locale.ROOT));
    }

    boolean legacy() {
        return ASSIGNMENT.equals(source);
    }

    String idField() {
        return legacy()?"assignment_id":"execution_item_id";
    }

    String nameField() {
        return legacy()?"assignment_name":"execution_item_name";
    }

    String otherIdField() {
        return legacy()?"execution_item_id":"assignment_id";
    }

    /**
     * Legacy assignments use payload version 1; execution items use 2.
     */
    int payloadVersion() {
        return legacy()?1:2;
    }

    String detailPath() {
        return PATH+"/"+source+"/"+id;
    }

    String sourceDevicesPath() {
        return "/v1/collection-client/"
                +(legacy()?"assignments":"execution-items")+"/"+id+"/source-devices";
    }

    /** True when the reference names exactly this task. */
    boolean matchesReference(JSONObject reference) {
        // An invalid reference yields null, which never equals this task.
        return equals(fromReference(reference));
    }
}
