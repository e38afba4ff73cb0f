package com.motorola.blur.util.database;

import android.database.Cursor;

/** Chooses the rows of a cursor that FilteredCursorWrapper hides. */
public interface CursorFilter {
    /** Called before the rows of c are checked. */
    void prepare(Cursor c);

    /** Whether the filter hides nothing, so the rows need not be checked. */
    boolean isEmpty();

    /** Whether the row c is on (its position is row) is hidden. */
    boolean shouldFilter(Cursor c, int row);
}
