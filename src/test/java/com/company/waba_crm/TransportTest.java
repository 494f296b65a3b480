package com.company.waba_crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    @Test
    public void callReachesItsHandlerAndTheReplyGoesBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> reply = Dart.call(activity, "kz.moldir.crm/files", "cacheDirectory", null);
        assertEquals(activity.getAttachmentDir().getAbsolutePath(), reply.get(0));
        assertNull(Dart.call(activity, "kz.moldir.crm/files", "noSuchMethod", null));
        Map<String, Object> state = (Map<String, Object>) Dart.call(activity, "kz.moldir.crm/audio", "state", null).get(0);
        assertTrue(state.containsKey("playing"));
    }
}
