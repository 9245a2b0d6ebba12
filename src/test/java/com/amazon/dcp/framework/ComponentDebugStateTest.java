/*
 * Tests that ComponentDebugState, created by the injected factory for the component "sync", stores
 * key-value state and id-keyed rows through ComponentDebugStateProvider. Each test writes, reads
 * back and deletes, and waits on each write's result before the next read.
 */
package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.amazon.roboguice.RoboGuice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentDebugStateTest {

    private ComponentDebugState mState;

    @Before
    public void registerProvider() {
        // As Android registers it from the manifest
        Robolectric.setupContentProvider(ComponentDebugStateProvider.class,
                "com.amazon.dcp.framework.ComponentState");
        // The state object is created after the provider is registered, because its reads and
        // writes go through that provider.
        mState = RoboGuice.getInjector("test", RuntimeEnvironment.getApplication())
                .getInstance(ComponentDebugState.Factory.class).create("sync");
    }

    @Test
    public void stateIsWrittenReadAndDeletedThroughTheProvider() throws Exception {
        // Calling get() waits for the write, so the read below sees the new value.
        mState.setState(ComponentDebugState.COMP_STATE_KEY, "Running").get();
        assertEquals("Running", mState.getState(ComponentDebugState.COMP_STATE_KEY));
        mState.deleteState(ComponentDebugState.COMP_STATE_KEY).get();
        assertNull(mState.getState(ComponentDebugState.COMP_STATE_KEY));
    }

    @Test
    public void rowsGrowColumnsAndAreReplacedById() throws Exception {
        // A missing row comes back as an empty ContentValues, not as null.
        assertEquals(0, mState.getRow("jobs", "j1").size());
        mState.addOrUpdateRow("jobs", "j1", values("count", "1")).get();
        // The second write for "j1" replaces the row rather than merging into it: afterwards count
        // has no value, while mode and the id column are set.
        mState.addOrUpdateRow("jobs", "j1", values("mode", "push")).get();
        ContentValues row = mState.getRow("jobs", "j1");
        assertEquals("j1", row.getAsString(ComponentDebugStateProvider.COLUMN_ID));
        assertNull(row.getAsString("count"));
        assertEquals("push", row.getAsString("mode"));
        mState.deleteRow("jobs", "j1").get();
        // Once deleted, the row reads as empty again.
        assertEquals(0, mState.getRow("jobs", "j1").size());
    }

    private static ContentValues values(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }
}
