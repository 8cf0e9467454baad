package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {

    @Test
    public void fetchesFilesUnderTmpNameThenTargetName() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().getBytes("UTF-8");
            ex.sendResponseHeaders(body.length > 8 ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File dir = Files.createTempDirectory("dw").toFile();
            DownloadCompoundTask group = new DownloadCompoundTask();
            group.notifyOnFinish = true;
            DownloadTask a = task(group, base + "/p1.pdf", new File(dir, "e/p_001.pdf"), new File(dir, "e/p.001_tmp"));
            DownloadTask b = task(group, base + "/i1.png", new File(dir, "e/i.001"), null);
            DownloadTask zip = task(group, base + "/missing.zip", new File(dir, "e/articles.zip"), null);
            zip.necessaryForSuccess = false;

            DownloadWorker w = new DownloadWorker();
            w.pdfManager = new PDFManager(RuntimeEnvironment.getApplication(), dir.getPath(), null);
            assertTrue(w.run(a, b, zip));
            assertTrue(group.downloadedOK);

            assertEquals("/p1.pdf", new String(Files.readAllBytes(a.targetFile.toPath()), "UTF-8"));
            assertEquals("/i1.png", new String(Files.readAllBytes(b.targetFile.toPath()), "UTF-8"));
            assertFalse(a.targetFileTmpName.exists() || zip.targetFile.exists() || zip.success);
        } finally {
            server.stop(0);
        }
    }

    private static DownloadTask task(DownloadCompoundTask g, String url, File target, File tmp) {
        DownloadTask t = new DownloadTask();
        t.parent = g;
        t.sourceURL = url;
        t.targetFile = target;
        t.targetFileTmpName = tmp;
        g.subtasks.add(t);
        return t;
    }
}
