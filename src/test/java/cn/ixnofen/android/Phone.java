/*
 * Drives the app under Robolectric the way a person would. The constructor patches the JDK's list
 * of HTTP methods, starts a PortalServer, publishes its base URL in a system property and only
 * then builds MainActivity. Every lookup (find, field, all, labelled) walks views(), which lists a
 * showing dialog's tree before the activity's window, so a dialog's text wins over the same text
 * behind it. Actions (tap, type, choose) first wait through waitFor, which keeps idling the main
 * looper because io-thread answers are posted there, then act and idle once more so posted work
 * runs before the next step. close takes the activity down before the portal.
 */
package cn.ixnofen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/**
 * Plays the phone and its user for the tests and the start: the host settings a phone has, the
 * portal stand-in on this machine, MainActivity, and the taps and typing of a person.
 */
final class Phone implements AutoCloseable {
    final PortalServer portal;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Phone() throws java.io.IOException {
        // Runs before any connection exists, since setRequestMethod checks the method against this
        // list.
        allowPatch();
        portal = PortalServer.start(0);
        // Set before the activity is built, so anything it reads while being created already sees
        // this portal's address.
        System.setProperty("cn.ixnofen.android.portal", portal.baseUrl());
        // setup() takes the activity through create, start, resume and visible, so it is on screen
        // when the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Android's HttpURLConnection accepts PATCH; the JDK's takes it in TRACE's place. */
    private static void allowPatch() {
        try {
            // The private static array of permitted method names is changed in place, so the swap
            // lasts for the whole JVM; a second Phone finds no TRACE and changes nothing.
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] names = (String[]) methods.get(null);
            for (int i = 0; i < names.length; i++) if (names[i].equals("TRACE")) names[i] = "PATCH";
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or opened aborts the constructor, so no test runs
            // without PATCH.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, as the io thread's answers arrive. */
    void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time, since idling the looper does not move it.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // Runs every task already due on the main looper, which is where the io thread posts
            // its answers.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The message carries texts(), the visible text at that moment, to show where the flow
            // stopped.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen: " + texts());
            try {
                // A short sleep gives the background thread time to post its next answer before
                // the looper is idled again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until a view shows this text (or has it as content description), and returns it. */
    View see(String text) {
        waitFor("\"" + text + "\"", () -> find(text) != null);
        // Looked up again because the condition keeps no result; nothing ran between the two
        // lookups, so the same view is found.
        return find(text);
    }

    /**
     * Unlike see, checks once without waiting, so it suits asserting that something is absent.
     */
    boolean shows(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return find(text) != null;
    }

    /** Taps the view that shows this text, or its nearest clickable parent. */
    void tap(String text) {
        // If the found view is not clickable, the loop climbs to its nearest clickable ancestor,
        // such as a row holding a label; when none is clickable, it stops at the top view and
        // clicks that.
        View view = see(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        // A person cannot click a disabled view, although performClick would run its listener.
        if (!view.isEnabled()) throw new AssertionError(text + " is disabled");
        view.performClick();
        // Idles so the click's handler and anything it posts have run before the caller's next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field whose hint is given. */
    void type(String hint, String value) {
        waitFor("field " + hint, () -> field(hint) != null);
        field(hint).setText(value);
        // Lets work posted by text listeners run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    EditText field(String hint) {
        for (View view : views()) {
            // The first EditText in views() order wins, so a dialog's field is chosen over one
            // with the same hint behind it.
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                return (EditText) view;
            }
        }
        return null;
    }

    /** Signs in as a person does: reads the captcha image's code and types the three fields. */
    void signIn(String account, String password) {
        // Waits both for a captcha code on the portal and for an enabled login button, so the code
        // typed below is the portal's latest one.
        waitFor("captcha", () -> portal.latestCaptchaCode() != null && find("登录") != null
                && find("登录").isEnabled());
        type("请输入成员账号", account);
        type("请输入密码", password);
        type("请输入验证码", portal.latestCaptchaCode());
        tap("登录");
    }

    /** The items of the list dialog shown last. */
    List<String> items() {
        // Needs the latest dialog to be a showing AlertDialog with a list; a message-only dialog
        // keeps the wait going.
        waitFor("a list dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog dialog
                && dialog.isShowing() && dialog.getListView() != null);
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> items = new ArrayList<>();
        // Items are compared through String.valueOf, so an adapter holding other objects is
        // matched by their toString.
        for (int i = 0; i < adapter.getCount(); i++) items.add(String.valueOf(adapter.getItem(i)));
        return items;
    }

    /** Picks an item of the list dialog shown last. */
    void choose(String item) {
        // items() waits on its own, so with no list dialog the inner wait times out first, after
        // 30 s, with "a list dialog".
        waitFor("list item " + item, () -> items().contains(item));
        // The index comes from a fresh items() and matches the first occurrence if an item
        // repeats.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(items().indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The field that the label with this text names (setLabelFor). */
    EditText labelled(String label) {
        // Only shown labels that name a target through setLabelFor count, and the first in views()
        // order is used.
        waitFor("field " + label, () -> !all(TextView.class, view -> view.isShown()
                && label.contentEquals(view.getText()) && view.getLabelFor() != View.NO_ID).isEmpty());
        TextView shown = all(TextView.class, view -> view.isShown() && label.contentEquals(view.getText())
                && view.getLabelFor() != View.NO_ID).get(0);
        // Searched from the label's root view, so the target must be in the label's window;
        // otherwise this returns null.
        return shown.getRootView().findViewById(shown.getLabelFor());
    }

    View find(String text) {
        for (View view : views()) {
            // A view without text can match only through its content description.
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
            // Views that are not shown, including those under a hidden ancestor, never match, so a
            // screen kept behind the current one gives no answer.
            if (view.isShown() && (shown != null && text.contentEquals(shown)
                    || text.contentEquals(String.valueOf(view.getContentDescription())))) {
                return view;
            }
        }
        return null;
    }

    <T extends View> List<T> all(Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        // The predicate receives the view already cast to the requested type, and results keep
        // views() order.
        for (View view : views()) if (type.isInstance(view) && test.test(type.cast(view))) found.add(type.cast(view));
        return found;
    }

    /** Every view of the activity's window and of a dialog shown over it, the dialog's first. */
    List<View> views() {
        List<View> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is visited, and only while it shows; its tree goes first so
        // lookups prefer it.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        // Pre-order depth-first: a parent comes before its children, and children follow index
        // order.
        out.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    String texts() {
        StringBuilder text = new StringBuilder();
        for (View view : views()) {
            // Empty texts are skipped, so a timeout message lists only what a person would read.
            if (view instanceof TextView shown && view.isShown() && shown.getText().length() > 0) {
                text.append('[').append(shown.getText()).append(']');
            }
        }
        return text.toString();
    }

    @Override
    public void close() {
        // The activity goes down first, while its portal is still running.
        controller.pause().stop().destroy();
        portal.stop();
    }
}
