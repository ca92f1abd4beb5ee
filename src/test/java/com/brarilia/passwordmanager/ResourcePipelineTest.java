package com.brarilia.passwordmanager;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The fixed ids of src/main/r-ids reach both the generated R and the resource table Robolectric loads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {

    @Test
    public void literalIdIsThePinnedName() {
        // BaseFillDialog looks its list up by the literal 2131362336, pinned as R$id.items_list
        assertEquals(2131362336, R.id.items_list);
        Resources res = ApplicationProvider.getApplicationContext().getResources();
        assertEquals("items_list", res.getResourceEntryName(2131362336));
        assertEquals("Security", res.getString(R.string.app_name));
    }
}
