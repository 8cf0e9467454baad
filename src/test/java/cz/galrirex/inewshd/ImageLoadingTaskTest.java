package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTaskTest {

    @Test
    public void loadsCachesAndCallsBothHooks() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("stubs/content/images/bar_home.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        try {
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            List<Boolean> calls = new CopyOnWriteArrayList<>();
            ImageLoadingTask t = new ImageLoadingTask(view, true, 0);
            t.saveImageName = "BAR_test";
            t.onResultCall = (bmp, data, last) -> {
                calls.add(last && bmp != null);
                if (last)
                    view.setImageBitmap(bmp);
            };
            t.onPostResultCall = t.onResultCall;
            t.executeNowOrLater("http://127.0.0.1:" + server.getAddress().getPort() + "/bar_home.png");
            // first hook on the loading thread, the second posted to the UI thread
            for (int i = 0; i < 500 && calls.size() < 2; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(List.of(false, true), calls);
            assertTrue(ImageLoadingTask.isCached("BAR_test"));
            assertTrue(ImageLoadingTask.getCached("BAR_test").getWidth() > 0);
            assertNotNull(view.getDrawable());
        } finally {
            server.stop(0);
        }
    }
}
