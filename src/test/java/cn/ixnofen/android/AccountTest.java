/*
 * Robolectric UI tests that drive the app through a Phone and the portal it holds. They cover the
 * captcha image, sign-in for a leader and a member, the login form's errors, a session expiring
 * while signed in, and log-out. Each test opens its Phone in try-with-resources, so the phone is
 * closed even when an assertion fails. Error lines are found by their text colour and prefix
 * through seeError.
 */
package cn.ixnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-4: start, sign in, session expiry, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** Job 1: the login screen shows the captcha image the portal drew; tapping it loads another. */
    @Test
    public void startShowsCaptchaFromPortal() throws Exception {
        try (Phone phone = new Phone()) {
            ImageView image = (ImageView) ((ViewGroup) phone.see("更换图形验证码")).getChildAt(0);
            // The ImageView is the first child of the view labelled for changing the captcha.
            Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // The stand-in's PNG: four digits 28 px apart, 44 px high.
            assertEquals(16 + 4 * 28, first.getWidth());
            assertEquals(44, first.getHeight());
            phone.tap("更换图形验证码");
            // Another captcha means another Bitmap object; the pixels are not compared.
            phone.waitFor("another captcha", () -> image.getDrawable() != null
                    && ((BitmapDrawable) image.getDrawable()).getBitmap() != first);
        }
    }

    /** Job 2: both partner accounts sign in; bootstrap and the team context make the header. */
    @Test
    public void signInAsLeaderAndAsMember() throws Exception {
        try (Phone phone = new Phone()) {
            // Each role signs in on its own Phone, so the second sign-in starts from a fresh app.
            phone.signIn("leader01", "Leader#2025");
            phone.see("东区采集一队");
            phone.see("负责人");
            phone.see("团队工作台");
        }
        try (Phone phone = new Phone()) {
            phone.signIn("member01", "Member#2025");
            phone.see("东区采集一队");
            phone.see("采集成员");
            // Only the leader's header shows the team workbench.
            assertFalse(phone.shows("团队工作台"));
            phone.tap("我的");
            phone.see("王敏");
            phone.see("member01 · 采集成员");
        }
    }

    /**
     * Job 2's errors: empty fields are named before any request; a wrong captcha, a wrong
     * password (a 401 while nobody is signed in) and a non-partner account show the portal's
     * message on the login screen, and each failure brings a new captcha.
     */
    @Test
    public void signInErrors() throws Exception {
        try (Phone phone = new Phone()) {
            phone.see("更换图形验证码");
            // The empty fields are named in order: account, then password, then captcha.
            phone.tap("登录");
            seeError(phone, "请输入成员账号");
            phone.type("请输入成员账号", "member01");
            phone.tap("登录");
            seeError(phone, "请输入密码");
            phone.type("请输入密码", "Member#2025");
            phone.tap("登录");
            seeError(phone, "请输入图形验证码");

            String shown = phone.portal.latestCaptchaCode();
            // Types a code that cannot match the shown one: "1111" if the portal drew "0000", else
            // "0000".
            phone.type("请输入验证码", shown.equals("0000") ? "1111" : "0000");
            phone.tap("登录");
            seeError(phone, "图形验证码错误或已失效，请刷新后重试");
            // A failed sign-in empties the password field.
            assertEquals("", phone.field("请输入密码").getText().toString());

            // The portal's 401 for a wrong password stays on the login screen as an error line (its
            // text is the app's own here: the JDK's HttpURLConnection drops a 401's body after a
            // streamed POST, Android's keeps it).
            phone.signIn("member01", "Wrong#2025");
            // An empty prefix accepts any non-empty error line.
            seeError(phone, "");
            // With nobody signed in, a 401 is a login error, not the expired-session notice.
            assertFalse(phone.shows("请重新登录"));
            assertTrue(phone.activity.account().isEmpty());

            phone.signIn("ops01", "Ops#2025");
            seeError(phone, "此账号不是团队成员账号，请使用团队成员账号登录");
            assertTrue(phone.activity.account().isEmpty());
        }
    }

    /** Job 3: a 401 while signed in returns to login with the notice; signing in again works. */
    @Test
    public void expiredSessionReturnsToLogin() throws Exception {
        try (Phone phone = new Phone()) {
            phone.signIn("member01", "Member#2025");
            phone.see("城市道路采集 / 晨间路口 A");
            // From here the portal answers a request with 401, while the app still holds its
            // account.
            phone.portal.expireSessions();
            // Tapping history sends a request, which meets the expired session.
            phone.tap("历史任务");
            phone.see("请重新登录");
            phone.see("团队会话已失效。本机的现场记录仍保留。");
            phone.tap("知道了");
            phone.see("图形验证码");
            assertTrue(phone.activity.account().isEmpty());
            phone.signIn("member01", "Member#2025");
            phone.see("城市道路采集 / 晨间路口 A");
        }
    }

    /** Job 4: log out from the Mine tab's settings; the portal session ends with it. */
    @Test
    public void logOutFromMine() throws Exception {
        try (Phone phone = new Phone()) {
            phone.signIn("member01", "Member#2025");
            openSettings(phone);
            phone.tap("退出登录");
            phone.see("退出登录？");
            // The confirm button in the dialog has the same label as the settings entry.
            phone.tap("退出登录");
            phone.see("图形验证码");
            assertTrue(phone.activity.account().isEmpty());
            // Signing in again shows that log-out left the login flow working.
            phone.signIn("member01", "Member#2025");
            phone.see("城市道路采集 / 晨间路口 A");
        }
    }

    private static void openSettings(Phone phone) {
        phone.tap("我的");
        phone.tap("设置");
    }

    /**
     * Phone.signIn once the captcha image has arrived: the portal knows the code before the app
     * has the image, and login stays disabled until then (at the start and after each failure).
     */

    /** The login error line (dark red) starts with the message; the portal's request id may follow. */
    private static void seeError(Phone phone, String message) {
        // waitFor keeps checking until a shown TextView has the error colour, non-empty text and
        // the message as its prefix.
        phone.waitFor("error " + message, () -> !phone.all(TextView.class, view -> view.isShown()
                && view.getCurrentTextColor() == 0xFFA8071A && view.length() > 0
                && view.getText().toString().startsWith(message)).isEmpty());
    }
}
