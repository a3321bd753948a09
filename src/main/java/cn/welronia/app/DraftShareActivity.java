/*
 * Starts the draft editor as the system share entry point.
 */
package cn.welronia.app;

/** 以系统分享方式进入的草稿编辑器。 */
public final class DraftShareActivity extends DraftEditorActivity {
    @Override protected boolean sharedEntry() { return true; }
}
