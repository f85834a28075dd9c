/*
 * Intercepts the context menu's paste action. When the first clipboard item carries HTML, that
 * item is converted to plain text and placed over the current selection or at the cursor. Any
 * other paste, and every other menu action, goes to EditText unchanged.
 */
package at.g4g.shakeit.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text input that pastes clipboard HTML as its text (markup removed) at the cursor.
 */
public class HTMLPasteAcceptingEditText extends EditText {

    public HTMLPasteAcceptingEditText(Context context) {
        super(context);
    }

    public HTMLPasteAcceptingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getHtmlText() != null) {
                String text = Html.fromHtml(clip.getItemAt(0).getHtmlText()).toString();
                // The selection's ends can come in either order, and are -1 when there is none, so
                // they are sorted and clamped at 0; a selection running from 7 back to 3 becomes 3
                // to 7.
                int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
                int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
                getText().replace(start, end, text);
                return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }
}
