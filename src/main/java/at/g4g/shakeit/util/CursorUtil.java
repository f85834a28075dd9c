package at.g4g.shakeit.util;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;

/**
 * Determines the type of a column in the current row of a cursor.
 *
 */
public class CursorUtil {
    /**
     * Returns 0 for null, 1 for integer, 2 for float, 3 for string, 4 for blob and -1 otherwise.
     */
    public static int getColumnType(Cursor c, int column) {
        // This only works with an SQLiteCursor, since any other cursor throws ClassCastException.
        // The cursor must already be on a row, because the window is read at that position.
        CursorWindow window = ((SQLiteCursor) c).getWindow();
        int pos = c.getPosition();
        int type;

        // Null is tested first, so a null value is never reported as another type.
        if (window.isNull(pos, column))
            type = 0;
        else if (window.isLong(pos, column))
            type = 1;
        else if (window.isFloat(pos, column))
            type = 2;
        else if (window.isString(pos, column))
            type = 3;
        else if (window.isBlob(pos, column))
            type = 4;
        else
            type = -1;

        return type;
    }
}
