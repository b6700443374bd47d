/*
 * Provides an in-memory content provider that supports only what is needed to find a row by its
 * _data path, add a row and rewrite a row by id.
 */
package com.valnetia.suaraheroml;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media provider (set up with Robolectric.setupContentProvider under "media"):
 * Robolectric's own one refuses the DATA column, which SetRingtoneService writes as an app
 * targeting API 28 may. Rows are kept in a list; _id is index + 1.
 */
public class MediaStandIn extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
        for (int i = 0; i < rows.size(); i++) {
            // The where clause is ignored; args[0] is compared with each row's _data, and each
            // match yields its id, so a match on the second row gives _id 2.
            if (rows.get(i).getAsString("_data").equals(args[0])) {
                cursor.addRow(new Object[] {i + 1});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/x-wav";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // The new id is the list size after the add, so the first insert returns the uri ending in
        // /1.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The parsed id is turned back into a list index, so an id of 2 replaces rows.get(1); the
        // count is always 1.
        rows.set((int) ContentUris.parseId(uri) - 1, values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletion removes nothing and always reports zero rows.
        return 0;
    }
}
