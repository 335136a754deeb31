package com.ralbenex.mp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EngineTest extends AppTestBase {
    @Test
    public void settingsReadBackWithTheirDefaults() {
        NeutronMP.setSettingValue("Engine:Count", "42", true);
        assertEquals("42", NeutronMP.getSettingString("Engine:Count"));
        assertEquals(42, NeutronMP.getSettingInt("Engine:Count"));
        assertEquals("Label", NeutronMP.getStringValue("Label"));

        assertNull(NeutronMP.getSettingString("Engine:Never"));
        assertEquals(0, NeutronMP.getSettingInt("Engine:Never"));
        assertFalse(NeutronMP.hasSettingTrue("Engine:Never"));
        NeutronMP.setSettingValue("Engine:Wrap", "4294967297", true);
        assertEquals(1, NeutronMP.getSettingInt("Engine:Wrap"));
        NeutronMP.setSettingValue("Engine:On", "TRUE", true);
        assertTrue(NeutronMP.hasSettingTrue("Engine:On"));

        assertTrue(NeutronMP.getSystemPropertyBoolean("engine.never", true));
        NeutronMP.setSettingValue("SystemProperty:engine.off", "0", true);
        assertFalse(NeutronMP.getSystemPropertyBoolean("engine.off", true));
    }

    @Test
    public void forcedDisplayModeIsReappliedOnSettingChanges() {
        NeutronMPCore core = start();
        NeutronMP.setSettingValue("ForceDisplayMode", "x", true);
        assertEquals(-1, NeutronMP.getForcedDisplayMode());

        NeutronMP.setSettingValue("ForceDisplayMode", "1", true);
        NeutronMP.onSettingUpdate(0);
        assertEquals(1, core.getRequestedOrientation());

        NeutronMP.setSettingValue("ForceDisplayMode", "0", true);
        NeutronMP.onSettingChanged("Other");
        assertEquals(1, core.getRequestedOrientation());
        NeutronMP.onSettingChanged("ForceDisplayMode");
        assertEquals(0, core.getRequestedOrientation());
        NeutronMP.setSettingValue("ForceDisplayMode", null, true);

        NeutronMP.setService(null);
        NeutronMP.onSettingUpdate(0);
    }

    @Test
    public void mediaLibraryGoesThroughTheEngine() throws Exception {
        assertArrayEquals(new Object[0], NeutronMP.browseMedia("audio"));
        NeutronMP.playItem("Song A");
        assertEquals("APPMlibTreeLeaf audio browse\nAPPMlibTreeLeaf Song A play\n", trace());
    }
}
