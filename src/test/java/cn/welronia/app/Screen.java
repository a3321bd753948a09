package cn.welronia.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Finds and taps views by what a user reads on them, and waits for background work. */
final class Screen {
    private Screen() {}

    static List<View> views(View root) {
        List<View> found = new ArrayList<>();
        found.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i)));
        }
        return found;
    }

    /** The first shown view whose content description, else whose text, is {@code label}, or null. */
    static View find(View root, String label) {
        for (View view : views(root))
            if (view.isShown() && label.equals(String.valueOf(view.getContentDescription()))) return view;
        for (View view : views(root))
            if (view.isShown() && view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        return null;
    }

    static View find(Activity activity, String label) { return find(activity.getWindow().getDecorView(), label); }

    /** True when some shown text contains {@code part}. */
    static boolean shows(View root, String part) {
        for (View view : views(root))
            if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return true;
        return false;
    }

    static boolean shows(Activity activity, String part) { return shows(activity.getWindow().getDecorView(), part); }

    /** Taps the view labelled {@code label}, or the nearest clickable parent holding it. */
    static void tap(View root, String label) {
        View view = find(root, label);
        assertNotNull("no view labelled " + label, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void tap(Activity activity, String label) { tap(activity.getWindow().getDecorView(), label); }

    /** Waits for the latest alert dialog to show with {@code title}, and returns it. */
    static AlertDialog dialog(String title) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's text field whose hint is {@code hint}. */
    static EditText field(AlertDialog dialog, String hint) {
        for (View view : views(dialog.getWindow().getDecorView()))
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        throw new AssertionError("no field " + hint);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until {@code condition} holds, for up to 20 s of background work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
