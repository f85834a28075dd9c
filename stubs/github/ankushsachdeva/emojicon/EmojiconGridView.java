// Stand-in for github.ankushsachdeva.emojicon.EmojiconGridView, which Maven Central does not
// serve; written for this project, not the library. Holds the listener type of an emoji tap.
package github.ankushsachdeva.emojicon;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
