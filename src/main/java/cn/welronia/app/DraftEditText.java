/*
 * The draft editor's text field. refreshLinksNow turns bare http and https links into link spans
 * through DraftLinks, and pastePlainText replaces the selection with the clipboard's text, dropping
 * its spans. Undo and redo are the platform's, through android.R.id.undo and redo.
 */
package cn.welronia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

final class DraftEditText extends EditText {
    DraftEditText(Context context) { super(context); }

    void refreshLinksNow() { DraftLinks.refresh(getText()); }

    /** Returns false, changing nothing, when the clipboard holds no text. */
    boolean pastePlainText() {
        ClipData clip = getContext().getSystemService(ClipboardManager.class).getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(getContext());
        if (text == null || text.length() == 0) return false;
        int start = Math.max(0, getSelectionStart()), end = Math.max(0, getSelectionEnd());
        getText().replace(Math.min(start, end), Math.max(start, end), text.toString());
        return true;
    }
}
