/*
 * Drives the leaders' workbench through a Phone signed in as a leader, checking what the screen
 * shows against rows held by the in-process PortalServer. Every test starts from workbench(),
 * which signs in and opens the workbench tab. Some tests first edit portal rows, such as adding
 * custodies, bumping a draft or changing a role, so the screen has to reflect server state rather
 * than anything cached. Request tests read back the newest partner_requests row of a type to check
 * what was saved, and confirm() presses the positive button of the latest AlertDialog.
 */
package cn.ixnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/** Jobs 24-27: the leaders' workbench (team uploads, custody devices, accounts, requests), and that contributors do not get it. */
@RunWith(RobolectricTestRunner.class)
public class TeamWorkbenchTest {
    /**
     * Team id put on the custody rows that custodyDevicesByModelListAndDetail adds.
     */
    private static final String TEAM = "4e9b80de-ba2c-5135-af3c-6e1104914113";
    /**
     * Id of an existing draft request that requestRefusals bumps on the portal, so that its
     * submission is refused.
     */
    private static final String ZHOUJIE_DRAFT = "d56866c0-e785-553f-9915-fd313bf03d9b";

    @Test
    public void teamUploadsListSearchAndDetail() throws Exception {
        try (Phone phone = workbench()) {
            phone.tap("团队上传");
            phone.see("录制 27");
            // Each upload row carries one "原始录制 ID " label, so counting those labels counts rows.
            // The first page holds 25, and "加载更多" brings the total to 32, after which the button
            // disappears because no page is left.
            assertEquals(25, phone.all(TextView.class, view -> view.getText().toString().startsWith("原始录制 ID ")).size());
            phone.tap("加载更多");
            // The next page appears only after the click has been handled, so the count is polled
            // rather than asserted once.
            phone.waitFor("page 2", () -> phone.all(TextView.class, view -> view.getText().toString().startsWith("原始录制 ID ")).size() == 32);
            assertFalse(phone.shows("加载更多"));

            // Searching by a raw recording id narrows the list. Waiting for 录制 27 to vanish shows
            // that the result has replaced the full list before 录制 03 is opened.
            phone.type("搜索任务、录制名称或原始录制 ID", "dc280eb5-ffd8-5550-b971-ceef8d91ff68");
            phone.tap("搜索");
            phone.waitFor("search", () -> !phone.shows("录制 27"));
            phone.tap("录制 03");
            phone.see("上传详情");
            phone.see("画面遮挡超过 20%");
            phone.see("刘洋");
            phone.see("王敏");
            phone.see("dc280eb5-ffd8-5550-b971-ceef8d91ff68");
            phone.see("不合格片段 2");
        }
    }

    /** Every page of current custodies is read before they are grouped (34 here: two pages). */
    @Test
    public void custodyDevicesByModelListAndDetail() throws Exception {
        try (Phone phone = workbench()) {
            // Every device that has no custody row yet gets a current custody on TEAM (returned_at
            // null). This pushes current custodies past one page, so the grouped counts below are
            // only right if all pages were read.
            for (JSONObject device : phone.portal.select("devices", device -> phone.portal.select("custodies",
                    custody -> custody.optString("device_id").equals(device.optString("id"))).isEmpty())) {
                phone.portal.rows("custodies").put(new JSONObject().put("id", PortalServer.newId()).put("team_id", TEAM)
                    .put("asset_id", PortalServer.newId()).put("holding_id", PortalServer.newId()).put("device_id", device.getString("id"))
                    .put("project_id", "205eb5b2-7717-5dcb-a222-a206ec20673e").put("issued_at", "2025-03-01T09:00:00+08:00")
                    .put("returned_at", JSONObject.NULL));
            }
            phone.tap("团队设备");
            // Current custodies only: the EGO-4 returned in April is not counted.
            phone.see("保管中 22 台 · 查看序列号清单");
            // Each model group shows its own count: 22, 11 and 1 current custodies.
            phone.see("保管中 11 台 · 查看序列号清单");
            phone.see("保管中 1 台 · 查看序列号清单");
            phone.see("Vista 单目记录仪");
            phone.tap("奥比中光双目 EGO");
            phone.see("保管中的设备");
            phone.see("保管中 22 台");
            phone.see("SX2E0001024");
            // The EGO group's list is limited to its own serials, and SX4E0002048 is not among
            // them.
            assertFalse(phone.shows("SX4E0002048"));
            phone.tap("SX2E0005002");
            phone.see("设备保管详情");
            phone.see("AS-EGO2-0002");
            phone.see("城市道路采集 2025");
            // Issued as an asset but not yet held by the team.
            phone.see("保管状态待确认");

            // Going back returns to the grouped list, where searching by an asset code leaves a
            // single device in its group.
            phone.activity.onBackPressed();
            phone.type("搜索设备名称、编号或序列号", "AS-EGO2-0004");
            phone.tap("搜索");
            phone.waitFor("search", () -> !phone.shows("SX2E0001024"));
            phone.see("保管中 1 台");
            phone.tap("SX2E0005004");
            phone.see("团队保管");
        }
    }

    @Test
    public void teamAccountsSearchDetailAndChangeRequest() throws Exception {
        try (Phone phone = workbench()) {
            phone.tap("团队账号");
            phone.see("赵航");
            phone.see("已暂停");
            phone.type("搜索姓名或登录名", "member01");
            phone.tap("搜索");
            // Waiting for the first listed account to disappear shows that the member01 search
            // result has replaced the list.
            phone.waitFor("search", () -> !phone.shows("赵航"));
            phone.tap("王敏");
            phone.see("账号详情");
            phone.see("采集成员");
            phone.tap("申请调整账号");
            // No state is picked on the form, so the shown 暂停使用 option is what gets saved as
            // SUSPENDED below.
            phone.see("暂停使用");
            chooseProject(phone, "城市道路采集 2025");
            phone.labelled("申请说明").setText("长期外派，暂停账号");
            phone.tap("保存申请草稿");
            phone.see("草稿");
            phone.see("长期外派，暂停账号");
            phone.see("提交审批");

            // The payload carries the account id, the account's row version 2 as
            // target_row_version, and the requested state. The chosen project is stored on the
            // request itself, not in the payload.
            JSONObject request = newest(phone, "ACCOUNT_CHANGE");
            JSONObject payload = request.getJSONObject("current_revision").getJSONObject("payload");
            assertEquals("24d6c694-2793-502b-afd8-3eb1635fefe9", payload.getString("account_id"));
            assertEquals(2, payload.getLong("target_row_version"));
            assertEquals("SUSPENDED", payload.getString("requested_state"));
            assertEquals("205eb5b2-7717-5dcb-a222-a206ec20673e", request.getString("project_id"));
        }
    }

    @Test
    public void requestsByTypeAndDetail() throws Exception {
        try (Phone phone = workbench()) {
            phone.tap("申请中心");
            // Requests are filtered by type tab. The account-opening draft is listed first with no
            // 变更账号 entry, and tapping 调整账号 swaps in the change requests and hides it.
            phone.see("开通账号 zhoujie");
            assertFalse(phone.shows("变更账号"));
            phone.tap("调整账号");
            phone.see("待审批　2025-06-12 09:00:00");
            assertFalse(phone.shows("开通账号 zhoujie"));
            phone.tap("开通账号");
            // An approved, completed request shows its details but offers no 提交审批 button.
            phone.tap("开通账号 member01");
            phone.see("申请详情");
            phone.see("已批准");
            phone.see("办理完成");
            phone.see("道路采集新成员");
            phone.see("member01");
            assertFalse(phone.shows("提交审批"));
        }
    }

    /** A new account's request is saved as a draft, then submitted with If-Match naming its version. */
    @Test
    public void requestANewAccountAndSubmitIt() throws Exception {
        try (Phone phone = workbench()) {
            phone.tap("申请开通账号");
            phone.see("保存申请草稿");
            chooseProject(phone, "室内作业场景");
            phone.labelled("成员姓名").setText("孟凡");
            phone.labelled("拟用账号").setText("mengfan");
            phone.labelled("申请说明").setText("室内项目新成员");
            phone.tap("保存申请草稿");
            phone.see("草稿");
            phone.see("mengfan");
            JSONObject request = newest(phone, "ACCOUNT_CREATE");
            assertEquals("开通账号 mengfan", request.getString("title"));
            assertEquals("CONTRIBUTOR", request.getJSONObject("current_revision").getJSONObject("payload").getString("portal_role"));

            // Submitting first raises a confirmation dialog. The request object read before the
            // tap then shows SUBMITTED and row version 2, so the portal's row itself was updated.
            phone.tap("提交审批");
            confirm(phone, "提交");
            phone.see("待审批");
            assertEquals("SUBMITTED", request.getString("approval_state"));
            assertEquals(2, request.getLong("row_version"));
            assertFalse(phone.shows("提交审批"));
        }
    }

    /**
     * The form sends nothing without a project, a 3-character reason and a valid account name; a
     * draft changed since it was shown is not submitted and the button comes back.
     */
    @Test
    public void requestRefusals() throws Exception {
        try (Phone phone = workbench()) {
            // Counts the stored requests before the refused saves, so the test can prove that none
            // were written.
            int before = phone.portal.rows("partner_requests").length();
            phone.tap("申请开通账号");
            phone.labelled("成员姓名").setText("孟凡");
            // The refusals come in order: no project, then a reason that is too short once trimmed
            // (" 新人 " is 4 characters but only 2 after trimming, while "新成员" has 3), then
            // "MengFan" rejected as an account name.
            phone.labelled("拟用账号").setText("MengFan");
            phone.labelled("申请说明").setText("新成员");
            phone.tap("保存申请草稿");
            phone.see("请先选择申请项目。");
            chooseProject(phone, "室内作业场景");
            phone.labelled("申请说明").setText(" 新人 ");
            phone.tap("保存申请草稿");
            assertEquals("请至少填写 3 个字", String.valueOf(phone.labelled("申请说明").getError()));
            phone.labelled("申请说明").setText("新成员");
            phone.tap("保存申请草稿");
            assertTrue(String.valueOf(phone.labelled("拟用账号").getError()).startsWith("请输入 3"));
            assertEquals(before, phone.portal.rows("partner_requests").length());

            phone.activity.onBackPressed();
            phone.tap("申请中心");
            phone.tap("开通账号 zhoujie");
            phone.see("提交审批");
            // bump makes the stored draft differ from the one on screen, so the submission that
            // names the shown version is refused.
            phone.portal.bump(phone.portal.find("partner_requests", ZHOUJIE_DRAFT));
            phone.tap("提交审批");
            confirm(phone, "提交");
            phone.see("暂未确认提交结果");
            // After the refusal, the button is enabled again and a second attempt is refused the
            // same way.
            assertTrue(((Button) phone.see("提交审批")).isEnabled());
            phone.tap("提交审批");
            confirm(phone, "提交");
            phone.waitFor("the second refusal", () -> phone.see("提交审批").isEnabled());
            // Two refusals still leave a single message on screen, and the draft stays in DRAFT.
            assertEquals(1, phone.all(TextView.class, view -> "暂未确认提交结果".contentEquals(view.getText())).size());
            assertEquals("DRAFT", phone.portal.find("partner_requests", ZHOUJIE_DRAFT).getString("approval_state"));
        }
    }

    /** A leader whose role was taken away meanwhile is told the page is not theirs, not to check the network. */
    @Test
    public void workbenchPageRefusedAfterTheRoleChanged() throws Exception {
        try (Phone phone = workbench()) {
            // The role is changed on the portal after sign-in, so the next workbench page is
            // refused with a permission message instead of a network error.
            phone.portal.account("6f6a4137-6012-50e5-8658-6984caa12a54").put("portal_role", "CONTRIBUTOR");
            phone.tap("团队账号");
            phone.see("当前账号无权查看此内容。");
            // No account row is loaded when the page is refused.
            assertNull(phone.find("陈立"));
        }
    }

    /**
     * Signs in as leader01 and waits for the workbench's account-opening button, so every test
     * starts from the same screen.
     */
    private static Phone workbench() throws Exception {
        Phone phone = signedIn("leader01", "Leader#2025");
        phone.tap("团队工作台");
        phone.see("申请开通账号");
        return phone;
    }

    private static Phone signedIn(String account, String password) throws Exception {
        Phone phone = new Phone();
        phone.signIn(account, password);
        return phone;
    }


    private static void chooseProject(Phone phone, String project) {
        phone.tap("选择项目");
        phone.choose(project);
        phone.see(project);
    }

    private static void confirm(Phone phone, String button) {
        // Takes the most recently created dialog and waits until it shows before pressing its
        // positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        phone.waitFor("confirmation", dialog::isShowing);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Checks that the pressed button carried the expected label.
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    private static JSONObject newest(Phone phone, String type) {
        // The last matching row is taken as the newest, which relies on select returning rows in
        // the order they were stored.
        List<JSONObject> rows = phone.portal.select("partner_requests", row -> type.equals(row.optString("request_type")));
        return rows.get(rows.size() - 1);
    }
}
