/*
 * Base activity that applies `Appearance` before the base `onCreate` and remembers which dark
 * setting was last applied. On resume and on configuration changes it re-applies the appearance
 * when dark mode is unchanged. When dark mode flips, it recreates the activity unless a subclass
 * vetoes the change through `canApplyAppearance`.
 */
package cn.welronia.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/** Reapplies the appearance on resume and on configuration changes,
 * recreating the activity when dark mode has changed. */
public abstract class ThemedActivity extends Activity {
    /**
     * The dark-mode value that was last applied to this activity.
     */
    private boolean appliedDark;

    @Override public void onCreate(Bundle state) {
        // Applied before `super.onCreate` so it takes effect before the base `Activity` setup
        // runs.
        Appearance.apply(this);
        appliedDark = Appearance.dark(this);
        super.onCreate(state);
    }

    @Override protected void onResume() {
        super.onResume();
        applyAppearanceIfNeeded();
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyAppearanceIfNeeded();
    }

    protected final void applyAppearanceIfNeeded() {
        boolean dark = Appearance.dark(this);
        // When a subclass vetoes, `appliedDark` keeps its old value, so the mismatch is seen again
        // on the next resume and nothing is applied until it is allowed.
        if (dark != appliedDark && canApplyAppearance()) {
            Appearance.apply(this);
            appliedDark = dark;
            onAppearanceChanged();
        } else if (dark == appliedDark) {
            Appearance.apply(this);
        }
    }

    protected void onAppearanceChanged() {
        // The default reaction rebuilds the activity; subclasses may override this to update in
        // place.
        recreate();
    }

    /** Override when an activity has pending input/results that recreate would destroy. */
    protected boolean canApplyAppearance() {
        return true;
    }
}
