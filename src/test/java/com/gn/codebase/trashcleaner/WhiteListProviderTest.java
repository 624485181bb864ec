package com.gn.codebase.trashcleaner;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import com.gn.codebase.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhiteListProviderTest {

    @Test
    public void insertQueryDeleteThroughTheRegisteredAuthority() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse(AppSettings.store.getContentUris().getString("CONTENT_URI_KEY_TRASH_CLEANER"));
        ContentValues values = new ContentValues();
        values.put("name", "Foo");
        values.put("package", "com.foo");
        values.put("trash_group", 0);
        Uri row = resolver.insert(uri, values);
        Cursor c = resolver.query(uri, null, "package=?", new String[]{"com.foo"}, null);
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(1, resolver.delete(row, null, null));
    }
}
