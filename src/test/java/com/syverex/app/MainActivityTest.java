package com.syverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithBothPluginsAndTheServerFromTheSettings() {
        Page page = new Page();
        assertEquals(MainActivity.class.getName(), page.activity.getPackageManager()
                .getLaunchIntentForPackage("com.syverex.app").getComponent().getClassName());
        Bridge bridge = page.activity.getBridge();
        assertNotNull(bridge.getPlugin("SyverexPhone"));
        assertNotNull(bridge.getPlugin("SyverexUpdate"));
        assertEquals("https://localhost", bridge.getServerUrl());
    }
}
