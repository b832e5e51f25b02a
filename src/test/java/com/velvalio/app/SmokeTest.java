package com.velvalio.app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void startsWithControlSetList() {
        Velvalio a = Robolectric.buildActivity(Velvalio.class).setup().get();
        assertNotNull(a.findViewById(R.id.controlset_list));
    }
}
