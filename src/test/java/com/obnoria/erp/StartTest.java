package com.obnoria.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.obnoria.erp.configuration.preselling.activities.MainMenu;
import com.obnoria.erp.helpers.SQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheMainMenuWithItsTilesAndTheDemoTables() throws Exception {
        Activity activity = AppStart.launch();
        assertTrue(activity instanceof MainMenu);
        GridView menu = activity.findViewById(com.obnoria.erp.liteerp.R.id.menu);
        assertTrue(menu.getAdapter().getCount() >= 5);
        assertTrue(SQLiteHelper.isTableExist("ref_products"));
    }
}
