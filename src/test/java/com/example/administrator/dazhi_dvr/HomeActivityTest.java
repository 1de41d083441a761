package com.example.administrator.dazhi_dvr;

import android.app.Activity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dvr.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void startWithoutDvrWifiAsksToConnect() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), null, false);
        Activity home = host.launch();
        assertTrue(home instanceof HomeActivity);
        assertTrue(host.dialogText(), host.dialogText().contains(home.getString(R.string.noDvrWifi)));
        assertEquals(0, host.dvr.requests().size());
    }
}
