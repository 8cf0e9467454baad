/*
 * Runs an edition's file downloads in order and settles one success flag on their shared
 * DownloadCompoundTask group. Tasks wait on a single daemon thread, so only one edition downloads
 * at a time. Before each file, run checks the target folder's free space, then fetches the file.
 * Once all files are done, the result comes from PDFManager when the group asks to be notified,
 * and otherwise from the tasks' necessaryForSuccess flags. All view work is posted to the main
 * looper, never done on the download thread.
 */
package cz.galrirex.inewshd;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import de.zalrevex.inews.util.LogUtils;

import inews.model.PDFTitle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the files of one edition (the DownloadTask list PDFManager builds): each file goes to
 * its temporary name first and is renamed to its target name when complete. It counts the page
 * PDFs into the edition and the progress bar, and finally hands the group to
 * PDFManager.notifyDownloadFinished. A plain class, not an androidx Worker.
 */
public class DownloadWorker {

	/** Below this much free space (MB) in the target folder the download stops. */
	static final int MIN_FREE_MB = 10;

	public ProgressBar indicator;
	public Runnable postCallback;
	public PDFManager pdfManager;
	public String editionID;
	public View editionUIItem;
	public PDFTitle.PublicationDate.PDFEdition pdfEdition;
	/** Runs on the download thread before the first file. */
	public Runnable preTask;

	/** One edition at a time: a second one waits until the first is done. */
	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "DownloadWorker");
		t.setDaemon(true);
		return t;
	});
	private static final Handler UI = new Handler(Looper.getMainLooper());

	/** Queues the download and returns at once. */
	public void executeNowOrLater(final DownloadTask... tasks) {
		QUEUE.execute(() -> run(tasks));
	}

	/**
	 * Downloads on the calling thread and returns whether every file needed for success arrived
	 * (DownloadCompoundTask.downloadedOK).
	 */
	public boolean run(DownloadTask... tasks) {
		// Every task is taken to share the first task's parent group. An empty call has no group,
		// so no result is stored and true is returned.
		DownloadCompoundTask group = tasks.length > 0 ? tasks[0].parent : null;
		// A failing preTask is only logged, and the downloads still go ahead.
		try {
			if (preTask != null)
				preTask.run();
		} catch (Exception e) {
			LogUtils.e(e);
		}

		for (DownloadTask t : tasks) {
			File dir = t.targetFile.getParentFile();
			dir.mkdirs();
			// Free space is counted in whole MB of 1048576 bytes, so 10485759 free bytes give 9 MB
			// and the download stops. With IDebug.TEST_LOW_SPACE set, IDebug.TESTLOWSPACE_MB
			// replaces the measured value.
			long freeMB = IDebug.TEST_LOW_SPACE ? IDebug.TESTLOWSPACE_MB : dir.getUsableSpace() / 1048576;
			if (freeMB < MIN_FREE_MB) {
				LogUtils.e("Download stopped, only " + freeMB + " MB free in " + dir);
				if (group != null)
					group.insufficientSpace = true;
				// The remaining tasks are not fetched, so their success stays as it was before
				// this run.
				break;
			}
			fetch(t);
			if (group != null)
				group.totalSize += t.length;
			// An already present page PDF also counts as downloaded, because fetch marks it
			// successful.
			if (t.success && t.isPDF && pdfEdition != null) {
				pdfEdition.downloadedPages++;
				if (editionID != null)
					MainActivity.pageNumberDownloadIndication.put(editionID, pdfEdition.downloadedPages);
				if (indicator != null)
					UI.post(this::updateProgressBar);
			}
		}

		// Only failed tasks marked necessaryForSuccess make ok false. Any other task may fail
		// without changing the result.
		boolean ok = true;
		for (DownloadTask t : tasks)
			if (!t.success && t.necessaryForSuccess)
				ok = false;
		if (group != null && pdfManager != null && group.notifyOnFinish) {
			try {
				pdfManager.notifyDownloadFinished(group);
				// PDFManager's verdict replaces the result computed from the tasks.
				ok = group.downloadedOK;
			} catch (RuntimeException e) {
				// PDFManager built without a MainActivity fails at its last step (marking the
				// edition in the database), after the "downloaded" marker is written.
				LogUtils.e("notifyDownloadFinished", e);
				// ok stays the tasks' result, and is further limited by whether PDFManager reports
				// the edition as downloaded. The outcome is stored on the group.
				if (group.tagObj instanceof PDFTitle.PublicationDate.PDFEdition)
					ok = ok && pdfManager.isEditionDownloaded((PDFTitle.PublicationDate.PDFEdition) group.tagObj);
				group.downloadedOK = ok;
			}
		} else if (group != null) {
			group.downloadedOK = ok;
		}
		// A failed edition counts as partly downloaded: PDFManager.clearOldPartiallyDownloadedEditions removes it at a later start.
		if (!ok && group != null && group.tagObj instanceof PDFTitle.PublicationDate.PDFEdition && MainActivity.dataSource != null)
			MainActivity.dataSource.setEditionAsDownloaded((PDFTitle.PublicationDate.PDFEdition) group.tagObj, 2);

		// Cleared whatever the outcome, which detaches this worker from the edition.
		if (pdfEdition != null) {
			pdfEdition.downloading = false;
			pdfEdition.downloadWorkerLink = null;
		}
		// Something is posted to the UI thread only when there is a view or callback to act on.
		if (indicator != null || editionUIItem != null || postCallback != null)
			UI.post(this::finishOnUi);
		LogUtils.i("Edition " + editionID + " download finished, ok: " + ok);
		return ok;
	}

	/** Shows the number of page PDFs downloaded so far on the indicator (UI thread). */
	public void updateProgressBar() {
		// indicator is a public field, so it is read once into a local and the null check and the
		// use see the same bar.
		ProgressBar bar = indicator;
		if (bar != null && pdfEdition != null)
			bar.setProgress(pdfEdition.downloadedPages);
	}

	private void finishOnUi() {
		if (indicator != null)
			indicator.setVisibility(View.GONE);
		// The tile linked last may show another edition by now: all shown tiles are refreshed.
		if (editionUIItem != null && MainActivity.instance != null)
			MainActivity.instance.downloadEnded();
		if (postCallback != null)
			postCallback.run();
	}

	/** Downloads one file: sourceURL to its temporary name, then renamed to targetFile. */
	static void fetch(DownloadTask t) {
		t.success = false;
		// An existing non-empty file is kept unless alwaysReplace is set. Its length is cast to
		// int, like that of downloaded files.
		if (!t.alwaysReplace && t.targetFile.isFile() && t.targetFile.length() > 0) {
			t.length = (int) t.targetFile.length();
			t.success = true;
			return;
		}
		// Without an explicit temporary name, the target path plus "_tmp" is used, in the same
		// folder.
		File tmp = t.targetFileTmpName != null ? t.targetFileTmpName : new File(t.targetFile.getPath() + "_tmp");
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(t.sourceURL).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(60000);
			// Any status other than 200 becomes an IOException and is handled as a failed download
			// below.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode());
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				Tools.copyStream(in, out, 16384);
			}
			// The size is taken from the temporary file before it is renamed away.
			int n = (int) tmp.length();
			// If the old target cannot be deleted, the download counts as failed and the temporary
			// file is removed.
			if (t.targetFile.exists() && !t.targetFile.delete())
				throw new IOException("cannot replace " + t.targetFile);
			if (!tmp.renameTo(t.targetFile))
				throw new IOException("cannot rename " + tmp + " to " + t.targetFile);
			t.length = n;
			t.success = true;
		} catch (Exception e) {
			LogUtils.e("Download failed: " + t.sourceURL + " (" + e + ")");
			// On any failure success stays false and the partial temporary file is deleted.
			tmp.delete();
		} finally {
			if (c != null)
				c.disconnect();
		}
	}
}
