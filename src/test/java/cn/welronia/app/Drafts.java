/*
 * Static helpers shared by the draft tests. draft builds an unsaved Draft, while save and list
 * each open a DraftStore on the app context and close it again. menu clicks an item of the most
 * recent popup menu by title. pickOutput and pickInput answer the document picker the activity
 * started, with a content Uri registered in the shadow content resolver.
 */
package cn.welronia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.PopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Store access and picker answers shared by the draft tests. */
final class Drafts {
    private Drafts() {}

    static Draft draft(String title, String body) {
        Draft d = new Draft();
        d.title = title;
        d.body = body;
        return d;
    }

    static Draft save(Draft d) {
        // try-with-resources closes the store after each call, so no connection stays open between
        // steps.
        try (DraftStore store = new DraftStore(RuntimeEnvironment.getApplication())) { store.save(d); }
        return d;
    }

    static List<Draft> list(String filter, String query) {
        try (DraftStore store = new DraftStore(RuntimeEnvironment.getApplication())) { return store.list(filter, query); }
    }

    static void menu(String label) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++)
            if (label.equals(items.getItem(i).getTitle().toString())) {
                // Calls the popup's listener directly with the matching item, then idles so its
                // effects run; a missing label fails the test.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
                Screen.idle();
                return;
            }
        fail("no menu item " + label);
    }

    /** Answers the document picker the activity just opened; returns what the activity writes there. */
    static ByteArrayOutputStream pickOutput(Activity activity) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Uri uri = Uri.parse("content://picked/out");
        // Registered before the result is delivered, so whatever the activity writes on receiving
        // it lands in out.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        pick(activity, uri);
        return out;
    }

    static void pickInput(Activity activity, byte[] data) {
        Uri uri = Uri.parse("content://picked/in");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        pick(activity, uri);
    }

    private static void pick(Activity activity, Uri uri) {
        // Takes the pending picker request off the queue, so each pick answers exactly one
        // request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Reports success with the chosen Uri as data, as a real document picker would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
