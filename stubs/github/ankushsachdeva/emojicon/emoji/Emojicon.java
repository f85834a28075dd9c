// Stand-in for github.ankushsachdeva.emojicon.emoji.Emojicon, which Maven Central does not serve;
// written for this project, not the library. One emoji as the text it inserts.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) { this.emoji = emoji; }

    public String getEmoji() { return emoji; }
}
