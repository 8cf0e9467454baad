/*
 * Manages the on-disk side of PDF editions: two preview image caches, one directory per edition
 * under rootDir, downloading, metadata files, the download and read state shown on edition tiles,
 * and removal of editions older than the archive life. A download runs in this order:
 * startEditionDownload reloads the page list on one thread, then builds a DownloadCompoundTask on
 * a second thread and hands its subtasks to a DownloadWorker. notifyDownloadFinished takes that
 * compound task, writes the "downloaded" marker that isEditionDownloaded checks, and writes "info"
 * JSON files that the directory-correction methods read back. Per-edition state is shared with the
 * UI through edition.downloading, edition.downloadWorkerLink, the static
 * MainActivity.pageNumberDownloadIndication map and the static downloadProperties start times.
 * archiveLife, kept in activity preferences, drives both setArchiveMinDate and applyArchiveLife.
 */
package cz.galrirex.inewshd;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.WorkManager;

import de.zalrevex.inews.util.AndroidUtils;
import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.FileUtils;
import de.zalrevex.inews.util.GoogleAnalyticsUtils;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.NewsstandUtils;
import de.valdezo.android.purchase.call.ServiceCallJson;

import inews.model.AppConfig;
import inews.model.PDFTitle;
import inews.model.PDFTitle.PublicationDate;
import inews.model.PDFTitle.PublicationDate.PDFEdition;
import inews.model.PDFTitle.PublicationDate.PDFEdition.PDFPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class PDFManager implements IDebug, Constants {

	/**
	 * Static formatters created lazily, both at once, on the first call of
	 * updateEditionUIState_forDatessPage, and shared by every PDFManager.
	 */
	static SimpleDateFormat sdfSmall;
	static SimpleDateFormat sdfLarge;
	
	public static final int SIZE_SMALL = 0;
	public static final int SIZE_MED = 1;
	public static final int SIZE_MED_HALF = 2;
	
	private final DataSource dataSource;
	/**
	 * Preview images are stored flat here, named by edition id with the page type digit appended,
	 * so edition id "A7" with type 1 becomes pcache/A71.
	 */
	private final String previewCacheDir;
	/**
	 * Uses the same naming as previewCacheDir; deleteEditionImagesForArchivedEdition removes
	 * entries from this folder only.
	 */
	private final String previewCacheDir4Archive;
	private final String rootDir;
	/**
	 * Number of days downloaded editions are kept; only the MainActivity constructor loads it, so
	 * with the Context constructor it stays 0.
	 */
	private int	archiveLife;
	/**
	 * Set only by the MainActivity constructor; downloads, tile updates and the archive-life
	 * methods all dereference it, so they need an instance built that way.
	 */
	private MainActivity mainActivity;
	
	/**
	 * Placeholder that both constructors replace with the R.string.ellipsis resource before any
	 * title is truncated.
	 */
	String ellipsis = "...";
	/**
	 * Static, so all instances share it; key "download.start.<edition id>" holds the start time in
	 * milliseconds set by startEditionDownload and is removed by the tile updaters once they
	 * report the duration.
	 */
	private static final Properties downloadProperties = new Properties(); 

	/**
	 * Variant without an activity: mainActivity stays null and archiveLife stays 0.
	 */
	public PDFManager(Context c, String rootDir, DataSource dataSource) {
		this.rootDir = rootDir;
		this.dataSource = dataSource;
		previewCacheDir = rootDir + File.separator + "pcache";
		previewCacheDir4Archive = rootDir + File.separator + "a_cache";
		ellipsis = c.getResources().getString(R.string.ellipsis);
		
		// Both cache folders are created up front because cacheEditionTitlePageImage opens its
		// file directly without creating parents; failures are swallowed, so a later write would
		// only log its exception.
		try {
			File d = new File(previewCacheDir);
			if (!d.exists())
				d.mkdirs();

			File d2 = new File(previewCacheDir4Archive);
			if (!d2.exists())
				d2.mkdirs();
			
		} catch (Exception e) {
		}
	}

	/**
	 * Main variant: keeps the activity, takes its DataSource and loads archiveLife from its
	 * preferences.
	 */
	public PDFManager(MainActivity c, String rootDir) {
		this.mainActivity = c;
		this.rootDir = rootDir;
		dataSource = c.getDataSource();
		previewCacheDir = rootDir + File.separator + "pcache";
		previewCacheDir4Archive = rootDir + File.separator + "a_cache";
		ellipsis = c.getResources().getString(R.string.ellipsis);
		
		try {
			File d = new File(previewCacheDir);
			if (!d.exists())
				d.mkdirs();

			File d2 = new File(previewCacheDir4Archive);
			if (!d2.exists())
				d2.mkdirs();
			
		} catch (Exception e) {
		}
		
		// Key "a_l" is the same one setArchiveLife writes; 14 days is used when it was never
		// saved.
		SharedPreferences settings = mainActivity.getPreferences(Context.MODE_PRIVATE);
		this.archiveLife = settings.getInt("a_l", 14);
	}

	public String getPreviewCacheDir() {
		return previewCacheDir;
	}
	
	/**
	 * Deletes all images (minipage images in archive) for the specified PDFEdition which are located not in cache
	 * but in archive folder.
	 * @param edition
	 */
	public void deleteEditionImagesForArchivedEdition(final PDFEdition edition) {
		// Removes the files for page types 1, 2 and 0, which match SIZE_MED, SIZE_MED_HALF and
		// SIZE_SMALL; copies in pcache are kept, and delete() results are not checked, so missing
		// files cause no error.
		try {
			File f;
			
			f = new File(previewCacheDir4Archive + File.separator + edition.id + "1");
			f.delete();
			
			f = new File(previewCacheDir4Archive + File.separator + edition.id + "2");
			f.delete();

			f = new File(previewCacheDir4Archive + File.separator + edition.id + "0");
			f.delete();
			
			LogUtils.i("deleteEditionImagesForArchivedEdition edition front images deleted"); //NOI18N
		} catch (Exception e) {
			LogUtils.e(e);
		}		
	}

	
	/**
	 * @param pageType 0 = small preview, 1 = medium preview version
	 */
	public Bitmap getEditionTitlePageCachedImage4Archive(PDFEdition e, int pageType) {
		// Looks in a_cache first and falls back to pcache. On a pcache hit the file is copied into
		// a_cache, so the next call is served by the first branch. RGB_565 uses two bytes per
		// pixel and has no alpha channel, and inScaled=false keeps the stored pixel size
		// regardless of screen density. Returns null when neither file exists or decodes, and also
		// when an exception is logged.
		Bitmap bmp = null;
		
		try {
			File archiveFile = new File(previewCacheDir4Archive + File.separator + e.id + pageType);
			
			if (archiveFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inPreferredConfig = Config.RGB_565;
				bmp = BitmapFactory.decodeFile(archiveFile.getAbsolutePath(), options);
			}
			//zkusime normalni cache
			if (bmp == null) {
				File cacheFile = new File(previewCacheDir + File.separator + e.id + pageType);
			
				if (cacheFile.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					options.inPreferredConfig = Config.RGB_565;
					bmp = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
					
					//prekopirujeme obrazek z cache adresare do a_cache, at to priste da rychleji
					Tools.copyFile(cacheFile, archiveFile);
				}
			}

		} catch (Exception ex) {
			LogUtils.e(ex);
		}
		
		return bmp;
	}
	
	/**
	 * @param pageType 0 = small preview, 1 = medium preview version
	 */
	public Bitmap getEditionTitlePageCachedImage(PDFEdition e, int pageType, boolean delete) {
		
		// Reads pcache first and consults a_cache only when delete is true and the pcache lookup
		// gave no bitmap; unlike the archive variant it never copies files between the folders.
		Bitmap bmp = null;
		
		try {
			File f = new File(previewCacheDir + File.separator + e.id + pageType);
			
			if (f.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inScaled = false;
		        options.inPreferredConfig = Config.RGB_565;
				bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
			}
			if (bmp == null && delete) {
				f = new File(previewCacheDir4Archive + File.separator + e.id + pageType);
				
				if (f.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
			        options.inScaled = false;
			        options.inPreferredConfig = Config.RGB_565;
					bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
				}				
				
			}
		} catch (Exception ex) {
			LogUtils.e(ex);
		}
		
		return bmp;
	}
	
	/**
	 * @param pageType 0 = small preview, 1 = medium preview version
	 */
	public void cacheEditionTitlePageImage(PDFEdition e, Bitmap bmp, byte[] data, int pageType, boolean storeInA_cache) {
		
		
		// Without writable storage nothing is cached and the caller gets no signal.
		if (!Tools.isSDCardWritable())
			return;
		
		
		FileOutputStream fos = null;

		try {
			String fname;
			// The target folder is chosen by storeInA_cache, and the file name uses the same
			// id-plus-pageType scheme that both readers build.
			if (storeInA_cache) {
				fname = previewCacheDir4Archive + File.separator + e.id + pageType;
			} else {
				fname = previewCacheDir + File.separator + e.id + pageType;
			}
			fos = new FileOutputStream(fname);
			// Raw bytes are written unchanged when given; otherwise bmp is re-encoded as JPEG at
			// quality 90, so one of data or bmp must be non-null.
			if (data != null) {
				fos.write(data);
			} else {
				bmp.compress(CompressFormat.JPEG, 90, fos);
			}
		} catch (Exception ex) {
			LogUtils.e(ex);
		} finally {
			try {
				// Closing is attempted even after a failed write, and any exception from close is
				// ignored.
				fos.close();
			} catch(Exception ex) {
				
			}
		}
		
	}

	
	/**
	 * Static variant for callers with only string ids. The path is built from
	 * MainActivity.dataSource.DATADIR_PUBLICATIONS rather than rootDir. Only plain files are
	 * deleted, so a subdirectory makes the final directory delete fail quietly. The download
	 * indication for delta_id is reset even when the directory is missing.
	 */
	public static void deleteEditionDataWithStringID(String delta_id, String publicationTitle, String pdfEditiontTitle, String localRootIDString) {
		final String rootDir = MainActivity.dataSource.DATADIR_PUBLICATIONS + File.separator + publicationTitle + File.separator + pdfEditiontTitle + File.separator + localRootIDString;
		LogUtils.d("deleteEditionDataWithStringID() id: " + delta_id + " title: " + publicationTitle + " etag: " + pdfEditiontTitle +" edition: "+ localRootIDString);
		LogUtils.d("deleteEditionDataWithStringID() rootDir: " + rootDir);
		File[] fs;
		fs = new File(rootDir).listFiles();

		if (fs != null) {
			for(File f : fs) {
				if (f != null) {
					try {
						if (f.isFile()) {
							f.delete(); 
						}

					} catch (Exception e) {
						LogUtils.e(e);
					}
				}
			}
			
			try {
				new File(rootDir).delete();
			} catch (Exception e1) {
				
			}
			
			
		}
		// A value of 0 makes the tile updaters stop treating this edition as having a pending PDF
		// download.
		MainActivity.pageNumberDownloadIndication.put(delta_id, 0);
	}
	
	public void deleteEditionData(final PDFEdition edition) {
		// Same cleanup as the static variant, for the directory from getEditionDir; the sizes of
		// deleted files are summed only for the log line.
		final String rootDir = getEditionDir(edition);
        
		File[] fs;
		long bytes = 0;
		fs = new File(rootDir).listFiles();

		if (fs != null) {
			for(File f : fs) {
				if (f != null) {
					try {
						if (f.isFile()) {
							bytes += f.length();
							f.delete(); 
						}
					} catch (Exception e) {
						LogUtils.e(e);
					}
				}
					
			}
			
			try {
				new File(rootDir).delete();
			} catch (Exception e1) {
				
			}
			
			
		}
		
		// Reset even when no files were found, so tiles fall back to the marker check in
		// isEditionDownloaded.
		MainActivity.pageNumberDownloadIndication.put(edition.id, 0);
		
		LogUtils.i("PDF edition: " + edition.id + " deleted: " + edition.name + " " + edition.getOwner().name + " " + bytes + " bytes"); //NOI18N
		
	}
	
	
	/**
	 * Returns at once when offline or when storage is not writable. Work then splits across two
	 * new threads: PageDataLoader reloads the page list and then starts PDFPageLoader, which
	 * queues the downloads. The caller is not blocked and gets no result; progress reaches it
	 * through indicator, editionUIItem and the edition fields.
	 */
	public void startEditionDownload(final PDFEdition edition, boolean forceDownload, final ProgressBar indicator, final View editionUIItem, boolean forPlayerDemo) {
		LogUtils.i("startEditionDownload offlineMode: " + mainActivity.offlineMode + " isSDCardWritable: " + Tools.isSDCardWritable()); //NOI18N
		
		if (mainActivity.offlineMode || !Tools.isSDCardWritable())
			return;
		
		// Any WorkManager job with unique name "download" is cancelled before new downloads are
		// queued.
		WorkManager.getInstance(mainActivity).cancelUniqueWork("download"); //NOI18N

		final String rootDir = getEditionDir(edition);

		File downloadedMarker = new File(rootDir + File.separator + "downloaded"); //NOI18N

		// With the marker present, an unforced call does nothing. A forced call deletes the
		// marker, so isEditionDownloaded reports false until notifyDownloadFinished creates it
		// again.
		if (downloadedMarker.exists() && !forceDownload)
			return;
		else if (downloadedMarker.exists()) {
			downloadedMarker.delete();
		}

		// Runs only after pageInfoLoader has filled edition.pages, because every subtask is
		// derived from that list.
		final Runnable imagesLoader = new Runnable() {
		
			@Override
			public void run() {
				// Interstitials are fetched synchronously on this background thread before any
				// page is queued.
				if (dataSource.config.showInterstitials) {
					loadInterstitials(edition.name, edition.getOwner().id);
				}
				
				DownloadCompoundTask task = new DownloadCompoundTask();
				task.notifyOnFinish = true;
				task.editionID = edition.id;			
				
				Iterator<PDFPage> it = edition.pages.iterator();
				while (it.hasNext()) {
					try {
						PDFPage p = it.next();
												
						// A page without a URL gets neither a preview nor a PDF task.
						if (CommonUtils.isEmpty(p.url))
							continue;
						
						// The file stem is index2 padded to three digits: index2 7 gives "007", so
						// the files are i.007, p_007.pdf and the temporary p.007_tmp.
						String filename = String.format(Locale.getDefault(), "%03d", p.index2); //NOI18N
						
						File previewFile = new File(rootDir + File.separator + "i." + filename);
						// Because && binds tighter than ||, the preview is skipped when a
						// non-empty preview file exists or when forPlayerDemo is set; the PDF task
						// below is queued in every case.
						if (previewFile.exists() && previewFile.length() > 0 || forPlayerDemo) {
							LogUtils.e("skipping image " + previewFile.getName() ); //NOI18N
						} else {
							DownloadTask previewTask = new DownloadTask();
							previewTask.parent = task;
							
							// The URL root is decided by whether p.url starts with "/", even
							// though the preview path comes from p.previewSmall: baseURL is used
							// then, defaultURL otherwise.
							if (p.url.startsWith("/")) //NOI18N
								previewTask.sourceURL = mainActivity.getDataSource().getConfig().baseURL + p.previewSmall;
							else
								previewTask.sourceURL = mainActivity.getDataSource().getConfig().defaultURL + p.previewSmall;
							previewTask.targetFile = previewFile;
							task.subtasks.add(previewTask);
						}
						
						DownloadTask pageTask = new DownloadTask();
						pageTask.parent = task;
						
						if (p.url.startsWith("/")) //NOI18N
							pageTask.sourceURL = mainActivity.getDataSource().getConfig().baseURL + p.url;
						else
							pageTask.sourceURL = mainActivity.getDataSource().getConfig().defaultURL + p.url;
						
						pageTask.targetFile = new File(rootDir + File.separator + "p_" + filename + ".pdf");
						// PDF subtasks get both a final and a temporary file name, and isPDF plus
						// page let the worker relate the file to its page.
						pageTask.targetFileTmpName = new File(rootDir + File.separator + "p." + filename + "_tmp");
						pageTask.isPDF = true;						
						pageTask.page = p;
						task.subtasks.add(pageTask);

						LogUtils.i("queuing " + pageTask.sourceURL); //NOI18N
						
					} catch (ConcurrentModificationException ce) {
						ce.printStackTrace();
						return; // another start refilled the page list and queues its own download
					}
				}
				
				// notifyDownloadFinished checks tagObj with instanceof to decide whether to
				// finalize an edition directory, so it must be set before execution.
				task.tagObj = edition;
				
				// The articles archive is queued only when zippedArticlesUrl is configured.
				if (CommonUtils.notEmpty(mainActivity.getDataSource().getConfig().zippedArticlesUrl)) {
					DownloadTask zipTask = new DownloadTask();
					zipTask.parent = task;
					
					String zipName = NewsstandUtils.getRemoteNewsstandZipFilename(mainActivity.getDataSource(), edition);

					// With statistics on, the appID and uuid2 preference values are appended as
					// &uuid1= and &uuid2=, each left out when empty. For example, appID "X" with
					// an empty uuid2 gives zippedArticlesUrl + zipName + "&uuid1=X".
					if (mainActivity.getDataSource().getConfig().epaperStatistics) {
						String uuid1 = ""; //NOI18N
						try {
							uuid1 = mainActivity.getDataSource().getUsedContext().getSharedPreferences("", Context.MODE_PRIVATE).getString("appID", ""); //NOI18N
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						String uuid2 = uuid1;
						if (uuid1 != null && uuid1.length() > 0) {
							uuid1 = "&uuid1=" + uuid1;
						} else {
							uuid1 = ""; //NOI18N
						}
						
						try {
							uuid2 = mainActivity.getDataSource().getUsedContext().getSharedPreferences("", Context.MODE_PRIVATE).getString("uuid2", ""); //NOI18N
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if (uuid2 != null && uuid2.length() > 0) {
							uuid2 = "&uuid2=" + uuid2;
						} else {
							uuid2 = ""; //NOI18N
						}
						
						zipTask.sourceURL = mainActivity.getDataSource().getConfig().zippedArticlesUrl + zipName + uuid1 + uuid2;
					} else {
						zipTask.sourceURL = mainActivity.getDataSource().getConfig().zippedArticlesUrl + zipName;
					}
					
					LogUtils.i("ArticlesUrl: " + zipTask.sourceURL); //NOI18N
					zipTask.targetFile = new File(rootDir + File.separator + "articles.zip");
					zipTask.targetFileTmpName = new File(rootDir + File.separator + "articles.zip_tmp");
					zipTask.isPDF = false;
					// A failed archive download does not stop the edition from being marked as
					// downloaded.
					zipTask.necessaryForSuccess = false;
					
					task.subtasks.add(zipTask);
				}
	        	
				// The worker receives the progress bar and tile view to update, and
				// downloadWorkerLink lets later tile updates give it a different view.
				DownloadWorker w =  new DownloadWorker();
				w.indicator = indicator;
				w.postCallback = null;
				w.pdfManager = PDFManager.this;
				w.editionID = edition.id;
				w.editionUIItem = editionUIItem;
				w.pdfEdition = edition;
				// These fields are set before execution so any tile redrawn meanwhile shows the
				// in-progress state with zero pages.
				edition.downloading = true;
				edition.downloadWorkerLink = w;
				edition.downloadedPages = 0; 
				MainActivity.pageNumberDownloadIndication.put(edition.id, edition.downloadedPages);
				
				// Page boxes, cleared by pageInfoLoader, are reloaded through this hook the worker
				// receives as preTask.
				w.preTask = new Runnable() {
					
					@Override
					public void run() {
						dataSource.loadPageBoxes(edition);
						
					}
				};
				
				// Start time stored as a string, read back by the tile updaters to send the
				// download duration.
				downloadProperties.setProperty("download.start." + edition.id, "" + System.currentTimeMillis()); //NOI18N
				
				// The subtasks are passed as an array, sized from the list so toArray fills it in
				// place.
				w.executeNowOrLater(task.subtasks.toArray(new DownloadTask[task.subtasks.size()]));
				
				// The tile is refreshed only on the editions screen and not for player demos; the
				// update is posted to the UI thread because this code runs on PDFPageLoader.
				if (!forPlayerDemo && editionUIItem != null && mainActivity.getActivePage() == SCREEN_IPAPER_EDITIONS) {
					mainActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (dataSource.getConfig().epaperViewActive)
								updateEditionUIState_forDatessPage(editionUIItem, edition);
							else {
								updateEditionUIState_forEditionsPage(editionUIItem, edition);
								if (!dataSource.getConfig().epaperShowEditMode)
									editionUIItem.findViewById(R.id.close_mark).setVisibility(View.VISIBLE);
							}
							
						}
					});
					
				}
			}
		};
		
		// Clears the stored page boxes and the page list, then refetches pages by one of two paths
		// chosen by retrieveTitlesNewMode. On failure it clears downloading, shows a toast and
		// never starts imagesLoader.
		Runnable pageInfoLoader = new Runnable() {
		
			@Override
			public void run() {
				dataSource.deletePageBoxes(edition);
				edition.pages.clear();
				
				if (CommonUtils.isEmpty(edition.pages)) {
					try {
						
						if (dataSource.getConfig().retrieveTitlesNewMode) {
							edition.getOwner().getOwner().loadEditionPages(dataSource, edition);
							// The info tree is saved only when the title loader actually returned
							// pages.
							if (edition.pages.size() > 0) {
								dataSource.savePDFInfoTree(edition);
							}
						} else {
							edition.fetchPagesFromServer(dataSource);
						}
					} catch (Exception e) {
						e.printStackTrace();

						edition.downloading = false;
						
						mainActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.ns_msg_load_error), Toast.LENGTH_LONG).show();								
							}
						});
						return; // without pages the loader would mark the edition downloaded
					}
						
				}
				
				// Started only after the page list has been rebuilt, from this thread.
				Thread th = new Thread(imagesLoader, "PDFPageLoader"); //NOI18N
	    		th.start();
			}
		};
		
		Thread t = new Thread(pageInfoLoader, "PageDataLoader"); //NOI18N
		t.start();
	}
	
	/**
	 * Uses the same cutoff arithmetic as applyArchiveLife, with maxDaysDiff instead of
	 * archiveLife. Editions whose directory no longer exists are skipped and keep their database
	 * records. Matching editions lose their a_cache images and files first, and then their records
	 * are removed in one batch.
	 */
	public void clearOldPartiallyDownloadedEditions(int maxDaysDiff) {
		
		if (!Tools.isSDCardWritable())
			return;
		
		// partially downloaded editions older than maxDaysDiff are removed together with their images and records
		ArrayList<PDFEdition> eds = dataSource.getDownloadedPDFEditions(2);
		long now = System.currentTimeMillis();
		// The cutoff lies maxDaysDiff days before now; only editions with pDownloadDate strictly
		// earlier are removed.
		long min = now - Tools.daysToMs(maxDaysDiff);
		
		ArrayList<PDFEdition> toRemove = new ArrayList<>();
		
		for(PDFEdition ed : eds) {
			String edDir = getEditionDir(ed);
			if (!new File(edDir).exists())
				continue;
			
			if (ed.pDownloadDate < min) {
				LogUtils.i("Cleaning partially downloaded edition: " + ed.name + "/" + ed.getOwner().name); //NOI18N
				deleteEditionImagesForArchivedEdition(ed);
				deleteEditionData(ed);
				toRemove.add(ed);
			}
		}
		
		if (toRemove.size() > 0) {
			LogUtils.i("Cleaning " + toRemove.size() + " editions from pdftree and PDFINF"); //NOI18N
			dataSource.removeEditionsFromDownloaded(toRemove);
			dataSource.removeEditionsFromPDFTree(toRemove);
		}		
	}
	
	
	
	
	/**
	 * Layout is rootDir/title name/date name/edition name, so root "/r", title "T", date "D" and
	 * edition "E" give "/r/T/D/E"; every path built from an edition must match this.
	 */
	public String getEditionDir(final PDFEdition edition) {
		PDFTitle title = edition.getOwner().getOwner();
		PublicationDate date = edition.getOwner();
		return rootDir + File.separator + title.name + File.separator + date.name + File.separator + edition.name;
	}
	
	public String getPublicationDateDir(final PublicationDate date) {
		PDFTitle title = date.getOwner();
		return rootDir + File.separator + title.name + File.separator + date.name;
	}
	
	/**
	 * Only the marker file's existence counts; it is created empty by notifyDownloadFinished.
	 */
	public boolean isEditionDownloaded(PDFEdition ed) {		
		String rootDir = getEditionDir(ed);
		File downloadedMarker = new File(rootDir + File.separator + "downloaded"); //NOI18N
		return downloadedMarker.exists();
	}
	
	/**
	 * Reads the "info" JSON written by the write*Metadata methods; a missing file gives null, and
	 * a read or parse error is logged and also gives null.
	 */
	public JSONObject getDirectoryMetadata(String path) {
		
		try {
			File metaFile = new File(path + File.separator + "info");
			if (metaFile.exists()) {
				
				String jsonString = Tools.readFileAsString(metaFile.getAbsolutePath(), "utf-8");
				return new JSONObject(jsonString);
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
		
		return null;
	}	
	
	/**
	 * Moves one edition directory from its old title, date and edition names to the new ones. It
	 * returns quietly if any old level is missing, and moves nothing if the new edition directory
	 * already exists. Old parent directories are left behind, and the result of renameTo is not
	 * checked.
	 */
	public void correctPdfDirectory(String titleName, String newTitleName, String publicationDate, String newPublicationDate, String pdfEdition, String newPdfEdition) {
		
		File roots = new File(rootDir); 
		File title = new File(roots, titleName);
		
		if (!title.exists())
			return;
		
		File publDate = new File(title, publicationDate);
		
		if (!publDate.exists())
			return;
		
		File edition = new File(publDate, pdfEdition);
		
		if (!edition.exists())
			return;
		
		//existuje folder se spatnym nazvem, zkusim ho prejmenovat
		new File(roots.getPath() + "/" + newTitleName + "/" + newPublicationDate).mkdirs();
		
		File d = new File(roots.getPath() + "/" + newTitleName + "/" + newPublicationDate + "/" + newPdfEdition);		
		if (!d.exists())
			edition.renameTo(d);
	}

    /**
     * Delegates only when retrieveTitlesNewMode is set; otherwise nothing is moved.
     */
    public void corecctPdfDirectories(String titleName) {
        if (dataSource.getConfig().retrieveTitlesNewMode) {
            corecctPdfDirectoriesOld(titleName);
        }
    }

    /**
     * Walks rootDir three levels deep and considers only directories that have an info file. An
     * edition whose info name differs from its id is moved under the title and date names from
     * metadata, unless that target already exists. Any exception, for example a null directory
     * listing, ends the whole walk and is logged.
     */
    public void corecctPdfDirectoriesOld(String titleName) {
		
		try {
			File roots = new File(rootDir); 
			File[] titles = roots.listFiles();
			
			for(int i = 0; i < titles.length; i++) {
				if (!titles[i].isDirectory())
					continue;
				
				JSONObject titleMeta = getDirectoryMetadata(titles[i].getPath());
				if (titleMeta == null)
					continue;
				
				// A non-empty titleName replaces the metadata title name for every title directory
				// visited, not just one.
				String titleDirName = titleName.length() > 0 ? titleName : "" + titleMeta.get("name"); 
				File[] publicationDates = titles[i].listFiles();
				
				for(int a = 0; a < publicationDates.length; a++) {
					if (!publicationDates[a].isDirectory())
						continue;
				
					JSONObject dateMeta = getDirectoryMetadata(publicationDates[a].getPath());
				
					if (dateMeta == null)
						continue;
					
					File[] editions = publicationDates[a].listFiles();
					
					for(int j = 0; j < editions.length; j++) {
						if (!editions[j].isDirectory())
							continue;

						JSONObject editionMeta = getDirectoryMetadata(editions[j].getPath());
					
						if (editionMeta == null)
							continue;
						
						if (!editionMeta.get("name").equals(editionMeta.get("id"))) { //problem je pouze pro skutecne zvolene id na servru			
							LogUtils.i("Found title dir for " + titleMeta.get("name") + "/" + dateMeta.get("name") + "/" + editionMeta.get("name") + ":" + editions[j].getPath()); //NOI18N
							
							//existuje folder se spatnym nazvem, zkusim ho prejmenovat
							
							new File(roots.getPath() + "/" + titleDirName + "/" + dateMeta.get("name")).mkdirs(); //NOI18N
							
							File d = new File(roots.getPath() + "/" + titleDirName + "/" + dateMeta.get("name") + "/" + editionMeta.get("name")); //NOI18N
							
							if (!d.exists())
								editions[j].renameTo(d); 
						}
						
						
						
					}
				}
				
				
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		} 		
	}
	
	/**
	 * The compound result is false as soon as any subtask with necessaryForSuccess failed;
	 * optional subtasks such as the articles archive never affect it. For an edition, success
	 * unpacks and removes the archive, creates the marker, writes info files at all three
	 * directory levels and records the edition as downloaded. On failure the disk is left as it
	 * is; downloadedOK is written in both cases.
	 */
	public void notifyDownloadFinished(DownloadCompoundTask t) {
        
		boolean ok = true;
		
		for(DownloadTask d : t.subtasks) {
			if (!d.success && d.necessaryForSuccess)
				ok = false;
		}
		
		if (t.tagObj instanceof PDFEdition) {
			PDFEdition edition = (PDFEdition)t.tagObj;			
			
			LogUtils.i("Edition downloaded ok: " + ok); //NOI18N
			
			String rootDir = getEditionDir(edition);
			File downloadedMarker = new File(rootDir + File.separator + "downloaded"); //NOI18N
			
			LogUtils.i("Edition isDownloaded File: " + rootDir + File.separator + "downloaded" + " success: " + ok); //NOI18N
			String zipFile;
			
	        if (ok) {
	        	//rozzipovani newsstand adresare
	    		zipFile = rootDir + File.separator + "articles.zip"; //NOI18N
	    		LogUtils.i("Edition Articles File: " + rootDir + File.separator + "articles.zip"); //NOI18N
	    		
	    		File zipF = new File(zipFile);
	    		
		    	// The archive is deleted after unpacking, so a later finish does not unpack it
		    	// again; a missing archive is skipped.
		    	if (zipF.exists()) {	    		
		    		FileUtils.unzipNewsStand(dataSource, zipF.getPath(), edition, true);
		    		zipF.delete();	    		
		    	}
		    	
		    	if (!downloadedMarker.exists())
		    		Tools.createEmptyFile(downloadedMarker);

		    	writeEditionMetadata(edition, rootDir);

		    	dataSource.setEditionAsDownloaded(edition, 1);
		    	
		    	if (edition.getOwner() != null) {
		    		// The parent of the edition directory is the date directory and its
		    		// grandparent is the title directory, matching getEditionDir, so
		    		// getDirectoryMetadata finds these files later.
		    		writePublicationMetadata(edition.getOwner(), new File(rootDir).getParent());
			    	
			    	if (edition.getOwner().getOwner() != null)
			    		writePDFTitleMetadata(edition.getOwner().getOwner(), new File(rootDir).getParentFile().getParent());
		    	}
	        }
		}
		
		t.downloadedOK = ok;
	}
	
	/**
	 * Overwrites any existing info file; the _type field records which level of the tree the file
	 * describes, and errors are only logged.
	 */
	private void writePDFTitleMetadata(PDFTitle t, String dir) {
		
		try {
			JSONObject meta = new JSONObject();
			meta.put("name", t.name); //NOI18N
			meta.put("title",t.title); //NOI18N
			meta.put("id",t.id); //NOI18N
			meta.put("href",t.href); //NOI18N
			meta.put("_type", "PDFTitle"); //NOI18N

			try (FileWriter fw = new FileWriter(dir + File.separator + "info")) { //NOI18N
				fw.write(meta.toString());
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}
	
	private void writePublicationMetadata(PublicationDate d, String dir) {
		
		try {
			JSONObject meta = new JSONObject();
			meta.put("name", d.name); //NOI18N
			meta.put("id",d.id); //NOI18N
			meta.put("href",d.href); //NOI18N
			meta.put("_type", "PublicationDate"); //NOI18N

			try (FileWriter fw = new FileWriter(dir + File.separator + "info")) { //NOI18N
				fw.write(meta.toString());
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
		
	}
	
	private void writeEditionMetadata(PDFEdition e, String dir) {		
		
		try {
			JSONObject meta = new JSONObject();
			meta.put("name", e.name); //NOI18N
			meta.put("title",e.title); //NOI18N
			meta.put("id",e.id); //NOI18N
			meta.put("href",e.href); //NOI18N
			meta.put("_type", "PDFEdition"); //NOI18N

			try (FileWriter fw = new FileWriter(dir + File.separator + "info")) { //NOI18N
				fw.write(meta.toString());
			}
		} catch (Exception ex) {
			LogUtils.e(ex);
		}
		
	}
	
	/**
	 * Archive tiles always show the read icon and a two-line label: the possibly truncated edition
	 * name, then the formatted date. Any exception, such as a missing view, is printed and the
	 * rest of the update is skipped.
	 */
	public void updateEditionUIState_archive(final View editionUIItem, final PDFEdition edition) {
		
		try {
			ImageView readMark = (ImageView)editionUIItem.findViewById(MainActivity.show_readmark_on_bottom ? R.id.read_mark: R.id.read_mark_top);
			
			readMark.setImageResource(MainActivity.ipaper_readResId);
		
			View labelDate = editionUIItem.findViewById(R.id.date);
			
			// The limit comes from a string resource, so a non-numeric value throws and ends the
			// update through the outer catch.
			int maxChars = Integer.parseInt(mainActivity.getResources().getString(R.string.ipaper_title_no_chars));
			
			String editionName = this.dataSource.getEditionNameByID(edition.name);
			
			if (editionName == null)
				editionName = edition.name;
			
			StringBuilder text = new StringBuilder();
			
			// The name is cut one character short of the limit before the ellipsis is appended:
			// with maxChars 10, a 15-character name keeps 9 characters.
			if (editionName.length() > maxChars) {
				editionName = editionName.substring(0, maxChars - 1); //kvuli trem teckam...
				editionName += ellipsis;
			} 
			
			text.append(editionName).append("\n").append(getEditionFormattedDate(edition)); //NOI18N
			
			if (labelDate instanceof TextView)
				((TextView)labelDate).setText(text.toString());
			else if (labelDate instanceof EllipsizingTextView)
				((EllipsizingTextView)labelDate).setText(text.toString());
			
			
			// The worker's indicator and view are rebound to this tile, because the view may
			// differ from the one passed to startEditionDownload; the maximum is the current page
			// count.
			if (edition.downloading && edition.downloadWorkerLink != null) {
				ProgressBar indicator = (ProgressBar)editionUIItem.findViewById(R.id.progressBar);
				edition.downloadWorkerLink.indicator = indicator;
				indicator.setVisibility(View.VISIBLE);
				indicator.setMax(edition.pages.size());
				edition.downloadWorkerLink.editionUIItem = editionUIItem;
				edition.downloadWorkerLink.updateProgressBar();				
			} else {
				editionUIItem.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Chooses the tile icon from three states in order: downloading, not downloaded with no
	 * pending pages, or downloaded. It then sets the truncated name, rebinds any running worker,
	 * and sends the pending download timing once. All exceptions are swallowed silently.
	 */
	public void updateEditionUIState_forEditionsPage(final View editionUIItem, final PDFEdition edition) {
		
		editionUIItem.setTag(edition);
		
		if (editionUIItem.getTag() instanceof PDFEdition) {
			PDFEdition taggedEdition = (PDFEdition)editionUIItem.getTag();
			if (!edition.id.equals(taggedEdition.id)) {
				LogUtils.v("updateEditionUIState_forEditionsPage not this edition"); //NOI18N
				return;
			}
		}
		
		try {
			ImageView readMark = (ImageView)editionUIItem.findViewById(MainActivity.show_readmark_on_bottom ? R.id.read_mark: R.id.read_mark_top);
			ImageView imgPreview = (ImageView)editionUIItem.findViewById(R.id.image);
			
			// The edition counts as pending only for a map value above 0; a missing entry or 0
			// means no pending download.
			Integer pdfDownloadPendingCount = MainActivity.pageNumberDownloadIndication.get(edition.id);
			boolean pdfDownloadPending = pdfDownloadPendingCount != null && pdfDownloadPendingCount > 0;
			
            if (edition.downloading) {
            	// While downloading, the plain read icon appears once a page has arrived or pages
            	// are pending; otherwise the read2 variant is shown.
            	if (edition.downloadedPages > 0 || pdfDownloadPending) {
            		readMark.setImageResource(MainActivity.ipaper_readResId);
            	} else {
            		readMark.setImageResource(MainActivity.ipaper_read2ResId);
            	}
                imgPreview.setContentDescription("previewRead");
            } else if (!isEditionDownloaded(edition) && !pdfDownloadPending) {

                // Offline, the mark is hidden; online, paid editions get the download icon,
                // buyable ones the buy icon, and any other edition gets no mark.
                if (AndroidUtils.isNetworkConnected(mainActivity)) {
                    readMark.setVisibility(View.VISIBLE);
                    if (isEditionPaid(edition)) {
                        readMark.setImageResource(MainActivity.ipaper_downloadResId);
                        imgPreview.setContentDescription("previewDownload");
                    } else if (isEditionBuyable(edition)) {
                        readMark.setImageResource(MainActivity.ipaper_buyResId);
                    } else {
                        readMark.setVisibility(View.GONE);
                    }
                } else {
                    readMark.setVisibility(View.GONE);
                }

            } else {
				readMark.setImageResource(MainActivity.ipaper_readResId);
                readMark.setVisibility(View.VISIBLE);

                // The close mark is shown when edit mode is not configured, or when it is
                // configured and currently active.
                if (!dataSource.getConfig().epaperShowEditMode || MainActivity.editionEditMode)
					editionUIItem.findViewById(R.id.close_mark).setVisibility(View.VISIBLE);
                imgPreview.setContentDescription("previewRead");
            }
	
			
			int maxChars = Integer.parseInt(mainActivity.getResources().getString(R.string.ipaper_title_no_chars));

			
			String editionName = this.dataSource.getEditionNameByID(edition.name);
			
			if (editionName == null)
				editionName = edition.name;
			
			
			if (editionName.length() > maxChars) {
				editionName = editionName.substring(0, maxChars - 1); //kvuli trem teckam...
				editionName += ellipsis;
			} 
			
			TextView headline = (TextView)editionUIItem.findViewById(R.id.tvEditionHeadline);
			
			View labelDate = editionUIItem.findViewById(R.id.date);
			if (labelDate instanceof TextView) {
				((TextView)labelDate).setSingleLine(true);
				((TextView)labelDate).setText(editionName);
			} else if (labelDate instanceof EllipsizingTextView) {
				((EllipsizingTextView)labelDate).setText(editionName);
			}
			
			// The headline is filled only when empty, so text set elsewhere is kept.
			if (headline.getText().length() == 0)
				headline.setText(editionName);
			
			LogUtils.v("ed.down = " + edition.downloading );
			LogUtils.v("ed.downloadWorkerLink = " + edition.downloadWorkerLink);
			if (edition.downloading && edition.downloadWorkerLink != null) {
				ProgressBar indicator = (ProgressBar)editionUIItem.findViewById(R.id.progressBar);
				edition.downloadWorkerLink.indicator = indicator;
				indicator.setVisibility(View.VISIBLE);
				indicator.setMax(edition.pages.size());
				edition.downloadWorkerLink.editionUIItem = editionUIItem;
				edition.downloadWorkerLink.updateProgressBar();
				
			} else {
				editionUIItem.findViewById(R.id.progressBar).setVisibility(View.GONE);
				
				// Timing is reported once, on the first redraw after the tile stops showing a
				// download. The duration is now minus the stored start, so a start at 1000 ms
				// redrawn at 61000 ms reports 60000. The label is yyyyMMdd.title.edition, and the
				// key is removed so later redraws send nothing.
				String label = downloadProperties.getProperty("download.start." + edition.id);
				if (CommonUtils.notEmpty(label)) {
					long d = System.currentTimeMillis() - Long.parseLong(label);
					label = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(edition.getOwner().date);
					label += "." + edition.getOwner().getOwner().name + "." + edition.name;
					
					GoogleAnalyticsUtils.sendTiming(mainActivity, d, "publicationdownload", label, "publicationdownload_duration");
					downloadProperties.remove("download.start." + edition.id);
				}					
			}
			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Same state logic as the editions-page variant, with these differences: the name is the
	 * publication date formatted by sdfSmall, the date label view is not set, the close mark is
	 * never shown, and edit mode hides the read mark.
	 */
	public void updateEditionUIState_forDatessPage(final View editionUIItem, final PDFEdition edition) {
		
		editionUIItem.setTag(edition);
		
		if (editionUIItem.getTag() instanceof PDFEdition) {
			PDFEdition taggedEdition = (PDFEdition)editionUIItem.getTag();
			if (!edition.id.equals(taggedEdition.id)) {
				LogUtils.v("updateEditionUIState_forEditionsPage not this edition"); //NOI18N
				return;
			}
		}
		
		try {
			ImageView readMark = (ImageView)editionUIItem.findViewById(MainActivity.show_readmark_on_bottom ? R.id.read_mark: R.id.read_mark_top);
			ImageView imgPreview = (ImageView)editionUIItem.findViewById(R.id.image);
			
			Integer pdfDownloadPendingCount = MainActivity.pageNumberDownloadIndication.get(edition.id);
			boolean pdfDownloadPending = pdfDownloadPendingCount != null && pdfDownloadPendingCount > 0;
			
			if (edition.downloading) {
				if (edition.downloadedPages > 0 || pdfDownloadPending) {
            		readMark.setImageResource(MainActivity.ipaper_readResId);
            	} else {
            		readMark.setImageResource(MainActivity.ipaper_read2ResId);
            	}
                imgPreview.setContentDescription("previewRead");
            } else if (!isEditionDownloaded(edition) && !pdfDownloadPending) {

                if (AndroidUtils.isNetworkConnected(mainActivity)) {
                    readMark.setVisibility(View.VISIBLE);
                    if (isEditionPaid(edition)) {
                        readMark.setImageResource(MainActivity.ipaper_downloadResId);
                        imgPreview.setContentDescription("previewDownload");
                    } else if (isEditionBuyable(edition)) {
                        readMark.setImageResource(MainActivity.ipaper_buyResId);
                    } else {
                        readMark.setVisibility(View.GONE);
                    }
                } else {
                    readMark.setVisibility(View.GONE);
                }

            } else {
				readMark.setImageResource(MainActivity.ipaper_readResId);
                readMark.setVisibility(View.VISIBLE);
                imgPreview.setContentDescription("previewRead");
            }
			
			// Checked after the state branches so edit mode hides the mark whatever state was
			// chosen.
			if (MainActivity.editionEditMode)
				readMark.setVisibility(View.GONE);
			
			int maxChars = Integer.parseInt(mainActivity.getResources().getString(R.string.ipaper_title_no_chars));
			
			// The formatters are built once from the resources at first use; later resource or
			// locale changes do not affect them.
			if (sdfSmall == null) {
				sdfSmall = new SimpleDateFormat(mainActivity.getResources().getString(R.string.ipaper4_dateformat_small), Locale.getDefault());
				sdfLarge = new SimpleDateFormat(mainActivity.getResources().getString(R.string.ipaper4_dateformat_large), Locale.getDefault());
			}
			
			String editionName = sdfSmall.format(edition.getOwner().date);
			
			if (editionName.length() > maxChars) {
				editionName = editionName.substring(0, maxChars - 1); //kvuli trem teckam...
				editionName += ellipsis;
			} 
			
			TextView headline = (TextView)editionUIItem.findViewById(R.id.tvEditionHeadline);
			
			if (headline.getText().length() == 0)
				headline.setText(editionName);
			
			LogUtils.v("ed.down = " + edition.downloading );
			LogUtils.v("ed.downloadWorkerLink = " + edition.downloadWorkerLink);
			if (edition.downloading && edition.downloadWorkerLink != null) {
				ProgressBar indicator = (ProgressBar)editionUIItem.findViewById(R.id.progressBar);
				edition.downloadWorkerLink.indicator = indicator;
				indicator.setVisibility(View.VISIBLE);
				indicator.setMax(edition.pages.size());
				edition.downloadWorkerLink.editionUIItem = editionUIItem;
				edition.downloadWorkerLink.updateProgressBar();
				
			} else {
				editionUIItem.findViewById(R.id.progressBar).setVisibility(View.GONE);
				
				String label = downloadProperties.getProperty("download.start." + edition.id);
				if (CommonUtils.notEmpty(label)) {
					long d = System.currentTimeMillis() - Long.parseLong(label);
					label = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(edition.getOwner().date);
					label += "." + edition.getOwner().getOwner().name + "." + edition.name;
					
					GoogleAnalyticsUtils.sendTiming(mainActivity, d, "publicationdownload", label, "publicationdownload_duration");
					downloadProperties.remove("download.start." + edition.id);
				}					
			}
			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Uses the configured interstitial service URL, or the purchase server URL plus the service
	 * path when it is empty. Each entry of the returned JSON array becomes one INTERSTITIALS row.
	 * A failure stops processing, but rows already inserted are kept.
	 */
	private void loadInterstitials(String editionName, String edition) {
	
		try {
			
			ServiceCallJson s = new ServiceCallJson();
			if (this.dataSource.config.globalPurchase_interstitial.length() > 0) {
				s.setGlobalPurchaseInterstitial(this.dataSource.config.globalPurchase_interstitial);
			} else {
				s.setGlobalPurchaseInterstitial(this.dataSource.config.globalPurchase_serverurl + "/alfaGlobalPurchase/services/");
			}
			
			String res = s.getInterstitials(editionName, this.dataSource.config.pdfTitlesObject, edition);
			
			SQLiteDatabase db = dataSource.getDb();
			
			JSONArray jarr = new JSONArray(res);
			int c = jarr.length();
			
			
			for(int i = 0; i < c; i++) {
				JSONObject jo = jarr.getJSONObject(i);
				
				ContentValues cv = new ContentValues();
				cv.put("pubday", jo.getString("pubday"));
				cv.put("paper", jo.getString("paper"));
				cv.put("edition", jo.getString("edition"));
				cv.put("position", jo.getString("position"));
				cv.put("section", jo.getString("section"));
				cv.put("page", jo.getInt("page"));
				cv.put("title", jo.getString("title"));
				cv.put("adid", jo.getString("adid"));
				cv.put("landing", jo.getString("landing"));
				
				JSONArray njarr = jo.getJSONArray("motivList");
				int c1 = njarr.length();
				
				for(int j = 0; j < c1; j++) {
					JSONObject n = njarr.getJSONObject(j);
					String type = n.getString("type");
					
					// The motif type string is used directly as the column name, so only types
					// containing smartphone or tablet are stored, and a matching column must exist
					// for the insert to succeed.
					if (type.contains("smartphone") || type.contains("tablet")) {
						cv.put(type, n.getString("url"));
					}
				}
				
				// CONFLICT_REPLACE makes a row that clashes with an existing unique key replace it
				// instead of failing.
				db.insertWithOnConflict("INTERSTITIALS", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			
			
			LogUtils.i("Interstitials: parsed " + res);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	private boolean isEditionPaid(PDFEdition edition) {
		return mainActivity.isEditionPaid(edition);
	}

	
	private boolean isEditionBuyable(PDFEdition edition) {
		return mainActivity.isEditionBuyable(edition);
	}
	
	/**
	 * Synchronized on this manager, so calls through the same PDFManager never use the shared
	 * formatter at the same time.
	 */
	public synchronized String getEditionFormattedDate(final PDFEdition edition) {
		return MainActivity.buildInfo.getPdfDateFormatter().format(edition.getOwner().date);
	}
	
	public synchronized String getEditionFormattedDate(final Date date) {
		return MainActivity.buildInfo.getPdfDateFormatter().format(date);
	}

	/**
	 * Steps run in order: a_cache images, then optionally the files, then the downloaded record,
	 * then optionally the tree entry. An exception skips the remaining steps and is logged.
	 */
	public void deleteArchivedEdition(PDFEdition edition, boolean removeFromPDFTree, boolean deleteData) {
		
		try {
			
			deleteEditionImagesForArchivedEdition(edition);			
			
			if (deleteData) {
				deleteEditionData(edition);
				
			}
			
			dataSource.removeEditionFromDownloaded(edition.id, edition.name, edition.getOwner().name);
			
			if (removeFromPDFTree) {
				dataSource.removeEditionFromPDFTree(edition);
			}
			
		} catch (Exception e) {
			LogUtils.e(e);
		}
		
	}

	/**
	 * Recomputes epaperArchiveMinDate on every read, so callers of this getter also refresh the
	 * config cutoff.
	 */
	public int getArchiveLife() {	
		setArchiveMinDate();
		
		return archiveLife;
	}

	/**
	 * Persists under the same "a_l" key the constructor reads, then recomputes the cutoff; the
	 * deletion itself happens only in applyArchiveLife.
	 */
	public void setArchiveLife(int lifeInDays) {
		archiveLife = lifeInDays;
		
		SharedPreferences settings = mainActivity.getPreferences(Context.MODE_PRIVATE);
		settings.edit().putInt("a_l", archiveLife).apply();
		
		setArchiveMinDate();
	}

	/**
	 * Writes the oldest date the archive covers into cfg.epaperArchiveMinDate as a yyyyMMdd
	 * string. The cutoff is today minus archiveLife minus the number of publication days. For
	 * example, with archiveLife 14, pdfTitlesPublicationCount -1 and publicationCount 7, it goes
	 * back 21 days; with pdfTitlesPublicationCount 5 it goes back 19 days.
	 */
	private void setArchiveMinDate() {
		Calendar min = Calendar.getInstance(Locale.getDefault());		
		AppConfig cfg = dataSource.getConfig();
		
		min.add(Calendar.DATE, -archiveLife - 				//max archive life
				(cfg.pdfTitlesPublicationCount < 0 ? 		//if there are titles and no "retrieve last n days" option...
						cfg.publicationCount :				//  then first retrieved day depends on this option
						cfg.pdfTitlesPublicationCount));	// or else we have to use "retrieve-last-n-days" pdf titles option
		
		
		if (cfg.epaperArchiveMinDate != null && cfg.epaperArchiveActive) {
			// epaperArchiveMinDate is read as yyyyMMdd by its first 8 digits, so it needs at least
			// 8 digits or parsing throws. The earlier of it and the computed cutoff is kept, both
			// compared whole as yyyyMMdd numbers.
			int date = Math.min(Integer.parseInt(cfg.epaperArchiveMinDate.substring(0, 8)),
					min.get(Calendar.YEAR) * 10000 + (min.get(Calendar.MONTH) + 1) * 100 + min.get(Calendar.DAY_OF_MONTH));
			// The yyyyMMdd integer is split by division: /10000 gives the year, /100%100 the month
			// and %100 the day.
			int year = date / 10000;
			int month = date / 100 % 100;
			int day = date % 100;
			
			// Month and day are padded to two digits, so month 5 becomes "05"; because of the min
			// above, repeated calls with the archive active can only move this value earlier.
			cfg.epaperArchiveMinDate = year + "" + (month <= 9 ? "0" + month : month) + "" + (day <= 9 ? "0" + day : day);
		} else {
		
			int year = min.get(Calendar.YEAR);
			int month = min.get(Calendar.MONTH) + 1;
			int day = min.get(Calendar.DAY_OF_MONTH);
			
			
			cfg.epaperArchiveMinDate = year + "" + (month <= 9 ? "0" + month : month) + "" + (day <= 9 ? "0" + day : day);
		}
	}
	
	
	/**
	 * Deletion runs on a worker thread; this method returns right after scheduling it. With
	 * archiveLife of 0 or less, nothing is deleted, but the net cache is still cleared when
	 * online. runPostUI notifies the activity in every case and refreshes the UI only if some
	 * edition was removed.
	 */
	public void applyArchiveLife(final boolean removeFromGUIToo) {
		
		if (!Tools.isSDCardWritable())
			return;
		
		// A one-element array lets the anonymous task set a flag in doWork that runPostUI reads
		// afterwards.
		final boolean deletedFromArchive[] = {false};
		mainActivity.runWorkerThread(new BgRunnable("apply_life", removeFromGUIToo) { //NOI18N
			
			@Override
			public void doWork() {
				
				try {
					
					if (archiveLife > 0) {
					
						// The cutoff is archiveLife days before now, compared with each edition's
						// pDownloadDate in milliseconds.
						ArrayList<PDFEdition> eds = dataSource.getDownloadedPDFEditions(-1);
						
						long now = System.currentTimeMillis();
						long min = now - Tools.daysToMs(archiveLife);
						
						
						ArrayList<PDFEdition> toRemove = new ArrayList<>();
						
						for(PDFEdition ed : eds) {
							if (ed.pDownloadDate < min) {
								String edDir = getEditionDir(ed);
								if (new File(edDir).exists()) {
									LogUtils.i("Cleaning downloaded edition: " + ed.name + "/" + ed.getOwner().name); //NOI18N
									deleteEditionImagesForArchivedEdition(ed);
									deleteEditionData(ed);
								}
								// The record is removed even when the directory is already gone,
								// unlike clearOldPartiallyDownloadedEditions, which skips such
								// editions.
								toRemove.add(ed);
							}
						}
						
						if (toRemove.size() > 0) {
							LogUtils.i("Cleaning " + toRemove.size() + " editions from PDFTREE and PDFINF"); //NOI18N
							dataSource.removeEditionsFromDownloaded(toRemove);
							dataSource.removeEditionsFromPDFTree(toRemove);
							deletedFromArchive[0] = true;
						}
						
						// This removes the whole publication-date directory, or only the
						// edition's own while a kept edition of the same date is downloaded.
						for(PDFEdition ed : toRemove) {
							PublicationDate publ = ed.getOwner();
							String publDir = getPublicationDateDir(publ);
							for (PDFEdition kept : eds)
								if (!toRemove.contains(kept) && publDir.equals(getPublicationDateDir(kept.getOwner())))
									publDir = getEditionDir(ed);
							// For example, with editions E1 and E2 on one date, removing only E1
							// deletes just E1's directory, while removing both deletes the date
							// directory for each of them in turn.
							Tools.deleteFiles_linuxCmd(publDir);
							
							LogUtils.v("[....... rm -r " + publDir + "]"); //NOI18N
						}
					}
				} catch (Exception e) {
					LogUtils.e(e);
				}
				
				if (AndroidUtils.isNetworkConnected(mainActivity)) {
					dataSource.clearNetCache(false);
				}
				
			}
			
			@Override
			public void runPostUI() {
				mainActivity.notifyArchivedEditionCleared();
				if (deletedFromArchive[0]) {
					//pro jistotu updatuj UI
					MainActivity.instance.refreshUI();
				}
			}
			
	
		}, TASKCONTEXT_APPLY_AL);
		
		// This check runs on the calling thread after scheduling and only logs; it does not cancel
		// the queued work.
		if (archiveLife < 1)
			LogUtils.e("ERROR: applyArchiveLife: archive life < 1!"); //NOI18N

	}
}
