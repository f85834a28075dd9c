// Stand-in for github.ankushsachdeva.emojicon.EmojiconEditText, which Maven Central does not serve;
// written for this project, not the library. A plain EditText: the platform draws emoji itself.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context) { super(context); }

    public EmojiconEditText(Context context, AttributeSet attrs) { super(context, attrs); }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
