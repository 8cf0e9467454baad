package de.zalrevex.inews.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    @Test
    public void mapsBecomeObjectsOfAnArray() throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", "a1");
        m.put("n", 3);
        m.put("ok", true);
        List<Object> l = new ArrayList<>();
        l.add(m);
        assertEquals("[{\"id\":\"a1\",\"n\":3,\"ok\":true}]", JsonUtils.toJsonString(l));
    }
}
