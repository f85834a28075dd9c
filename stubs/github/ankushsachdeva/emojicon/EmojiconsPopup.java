// Stand-in for github.ankushsachdeva.emojicon.EmojiconsPopup, which Maven Central does not serve;
// written for this project, not the library. A popup at the bottom of the root view with a grid
// of emoji and a backspace key; taps go to the listeners the caller sets.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    /**
     * The grid offers only this fixed list, on a single page, whereas the library's popup has
     * category tabs, a recently used page and many more emoji.
     */
    private static final int[] CODE_POINTS = {
        0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60B,
        0x1F60D, 0x1F60E, 0x1F618, 0x1F61C, 0x1F622, 0x1F62D, 0x1F620, 0x1F631, 0x1F633, 0x1F634,
        0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x1F4AA, 0x2764, 0x1F494, 0x1F525, 0x1F389, 0x1F381,
        0x1F339, 0x1F37A, 0x1F382, 0x2600, 0x1F319, 0x2B50, 0x1F436, 0x1F431, 0x1F48B, 0x1F440 };

    private final View rootView;
    private EmojiconGridView.OnEmojiconClickedListener clickedListener;
    private OnEmojiconBackspaceClickedListener backspaceListener;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        String[] emoji = new String[CODE_POINTS.length];
        for (int i = 0; i < emoji.length; i++) emoji[i] = new String(Character.toChars(CODE_POINTS[i]));
        final ArrayAdapter<String> items = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, emoji);
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (48 * context.getResources().getDisplayMetrics().density));
        grid.setAdapter(items);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clickedListener != null) clickedListener.onEmojiconClicked(new Emojicon(items.getItem(position)));
            }
        });
        Button backspace = new Button(context);
        backspace.setText("\u232B");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) backspaceListener.onEmojiconBackspaceClicked(v);
            }
        });
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The height is a fixed 250 dp here, whereas the library sizes the popup to the soft
        // keyboard through calls of its own.
        setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) { clickedListener = listener; }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) { backspaceListener = listener; }

    /** Shows the popup over the bottom of the root view. */
    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }
}
