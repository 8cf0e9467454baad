package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUuidFactoryTest {

    @Test
    public void idIsStableAndStored() {
        Context ctx = RuntimeEnvironment.getApplication();
        String first = new DeviceUuidFactory(ctx).getDeviceUuid().toString();
        assertEquals(first, new DeviceUuidFactory(ctx).getDeviceUuid().toString());
        assertEquals(first, ctx.getSharedPreferences(DeviceUuidFactory.PREFS_FILE, Context.MODE_PRIVATE)
                .getString(DeviceUuidFactory.PREFS_DEVICE_ID, null));
    }
}
