/*
 * Static helpers that read and write files and streams, pack data into single-entry zips and
 * extract zip archives. The main path, unzipNewsStand, extracts an edition archive into the
 * edition's pdf directory and renames each entry by its kind. It then takes page hrefs from
 * edition.xml or page boxes from product.xml and saves them through the DataSource, and creates a
 * "downloaded" marker file last. decompress and unzip extract a plain archive and check that each
 * entry name stays inside the target directory. Most failures are logged through LogUtils and
 * reported as null or false rather than thrown.
 */
package de.zalrevex.inews.util;

import android.content.Context;
import android.os.Build;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.R;

import inews.XmlUtils;
import inews.model.PDFTitle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FileUtils
{

	public static byte[] readFileInByteArray(File fin)
	{
		try
		{
			// The array is sized from the file length at the time of the call.
			int length = (int) fin.length();
			byte[] data = new byte[length];
			FileInputStream fis = new FileInputStream(fin);
			int bytesRead = 0;
			int bytesToRead = length;
			while (bytesRead < length)
			{
				// A single read may return fewer bytes than requested, so the loop asks again for
				// the remaining count until all length bytes are in.
				int read = fis.read(data, bytesRead, bytesToRead);
				// A file that shrank while being read is a failure.
				if (read < 0)
					throw new EOFException();
				bytesRead += read;
				bytesToRead = length - bytesRead;
			}
			fis.close();
			return data;
		} catch (Exception e)
		{
			LogUtils.e("Could not read file " + fin.getPath(), e);
			return null;
		}
	}

	/**
	 * Copies the stream into memory in 1000-byte chunks until read returns -1 and closes the
	 * stream when done; an empty stream gives an empty array and a read failure gives null.
	 */
	public static byte[] readInputStreamInByteArray(InputStream in)
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try
		{
			byte[] data = new byte[1000];
			int iRead;
			int bytesToRead = data.length;
			iRead = in.read(data, 0, bytesToRead);
			while (iRead >= 0)
			{
				bout.write(data, 0, iRead);
				iRead = in.read(data, 0, bytesToRead);
			}
			in.close();
		} catch (Exception e)
		{
			LogUtils.e("Could not read inputstream ", e);
			return null;
		}
		return bout.toByteArray();
	}

	/**
	 * Replaces the file's content; true only when both the write and the close succeed.
	 */
	public static boolean writeToFile(byte[] content, File fout)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(fout);
			try
			{
				fos.write(content);
			} finally
			{
				fos.close();
			}
			return true;
		} catch (IOException e)
		{
			LogUtils.e("Could not write file " + fout.getPath(), e);
			return false;
		}
	}

	private static byte[] zipText(String text)
	{
		try
		{
			// The single entry is named after the current time in milliseconds as a decimal
			// string.
			return zipData(text.getBytes("UTF-8"), System.currentTimeMillis() + "");
		}
		catch (IOException e)
		{
			LogUtils.e("Could not zip text " + text, e);
			return null;
		}
	}

	private static byte[] zipData(byte[] pBytes, String entryName)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(bos);

			ZipEntry jarentry = new ZipEntry(entryName);
			jarentry.setMethod(ZipEntry.DEFLATED);
			zos.putNextEntry(jarentry);
			zos.write(pBytes, 0, pBytes.length);
			// Closing the zip stream writes the entry's end and the central directory into bos, so
			// it must happen before toByteArray.
			zos.close();

			bos.close();

			return bos.toByteArray();
		}
		catch (IOException e)
		{
			LogUtils.e("Could not zip data ", e);
			return null;
		}
	}

	/**
	 * Reads the whole input file and writes it to fileout as a zip with one entry named after the
	 * input file; errors are only logged.
	 */
	private static void zipFile(File filein, File fileout)
	{
		try
		{
			FileInputStream fis = new FileInputStream(filein);
			byte[] pBytes = new byte[(int) filein.length()];
			new DataInputStream(fis).readFully(pBytes);
			fis.close();
			byte[] content=zipData(pBytes,filein.getName());
			FileOutputStream fos = new FileOutputStream(fileout);
			fos.write(content);
			fos.close();
		} catch (Exception e)
		{
			LogUtils.e("Could not zip file " + filein.getPath(), e);
		}
	}

	/**
	 * Entry paths are appended directly to location, so location must end with a path separator
	 * for the files to land inside it.
	 */
	public static boolean decompress(String zipFile, String location)
	{
		//create decompress location if it does not exist

		_dirChecker(location, "");
		return unzip(zipFile, location);
	}

	private static boolean unzip(String zippedFile, String unzippedFilesLocation)
	{
		try
		{
			FileInputStream fin = new FileInputStream(zippedFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry zentry = null;
			while ((zentry = zin.getNextEntry()) != null)
			{
				LogUtils.i("Decompress: Unzipping " + zentry.getName());
				// An entry whose resolved path leaves the location, such as "../x", throws here,
				// and the whole extraction returns false.
				_checkEntryName(unzippedFilesLocation, zentry.getName());
				if (zentry.isDirectory())
				{
					//create the directory if it does not exist

					_dirChecker(unzippedFilesLocation, zentry.getName());
				} else
				{
					ReadableByteChannel inc = Channels.newChannel(zin);
					FileOutputStream fout = new FileOutputStream(unzippedFilesLocation + zentry.getName());
					FileChannel outc = fout.getChannel();
					// Reads from zin stop at the end of the current entry, so this copies only
					// that entry's bytes.
					outc.transferFrom(inc, 0, Long.MAX_VALUE);
					fout.close();
				}
			}
			zin.close();

			return true;
		} catch (Exception e)
		{
			LogUtils.e("Decompress: unzip", e);

			return false;
		}
	}

	/**
	 * With onlyTree set, page pdfs and previews are skipped, but XML, article, image and
	 * description entries are still extracted; returns true only after the marker file exists.
	 */
	public static boolean unzipNewsStand(DataSource context, String zippedFile, PDFTitle.PublicationDate.PDFEdition edition, boolean onlyTree)
	{
		FileInputStream fin = null;
		try
		{
			Context ctx=context.getUsedContext();

			String query_article = ctx.getResources().getString(R.string.article_query_template);
			HashSet<String> RagnarArticleUrls = new HashSet<String>();

			// if pages are not loaded yet, load them, otherwise the pdf files cannot be mapped to the pages
			if ((edition.pages == null) || edition.pages.isEmpty())
			{
				edition.getOwner().getOwner().loadEditionPages(context, edition);
				context.savePDFInfoTree(edition.getOwner());
			}

			fin = new FileInputStream(zippedFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry zentry = null;
			File unzippedFilesDir = NewsstandUtils.getNewsStandPdfDirectory(context, edition);
			unzippedFilesDir.mkdirs();
			Hashtable<String, String> saved_boxes = new Hashtable<String, String>();

			// map the page names (or ids) to 1-based page numbers, used for naming the pdf and preview files
			Hashtable<String, Integer> pageNames = new Hashtable<String, Integer>();
			// In atlas mode pages are keyed by id, and entry names lose ".pdf" and ".jpg" so that
			// the file names match those ids.
			boolean useAtlas = context.getConfig().mode.equals("atlas");
			for (int i = 0; i < edition.pages.size(); i++)
			{
				PDFTitle.PublicationDate.PDFEdition.PDFPage pg = edition.pages.get(i);
				if (useAtlas)
				{
					pageNames.put(pg.id, i + 1); // ATLAS - use the page id
				} else
				{
					pageNames.put(pg.name, i + 1);
				}
			}

			File fileEdition = null;
			File fileProduct = null;

			int prevImgNo = 1;
			while ((zentry = zin.getNextEntry()) != null)
			{
				String entryName = zentry.getName();
				// entryName is the backend path, replace it with a file name:
				if (useAtlas)
				{
					entryName = entryName.replace(".pdf", "").replace(".jpg", "");
				}

				String name = entryName;
				File fout = null;
				if (zentry.isDirectory())
				{
					// directories are not extracted, only logged
				} else if (entryName.contains("PDF/"))
				{
					name = entryName.substring(entryName.lastIndexOf("/") + 1);

					// only if the page is known
					if (!onlyTree && pageNames.get(name) != null)
					{
						Integer n = pageNames.get(name);
						// pdf file must be saved with pdf name which differs from the name in zip file
						name = String.format("p_%03d", n);
						fout = new File(unzippedFilesDir, name + ".pdf");
					} else
						continue;
				} else if (entryName.contains("previewSmall/"))
				{
					if (onlyTree)
						continue;
					// cut off backend params of the file name
					name = entryName.substring(entryName.lastIndexOf("/") + 1);
					try
					{
						// Cuts everything from the last "?" onward; a name without "?" makes
						// substring throw, and the name is kept unchanged.
						name = name.substring(0, name.lastIndexOf("?"));
					} catch (StringIndexOutOfBoundsException e)
					{
					}
					try
					{
						// an unknown page keeps the previous page number
						prevImgNo = pageNames.get(name);
					} catch (java.lang.NullPointerException e)
					{
						e.printStackTrace();
					}
					// name of preview file is i.001 where 001 is index of page (must have 3 digits)
					name = String.format("i.%03d", prevImgNo);
					fout = new File(unzippedFilesDir, name);
				} else if (entryName.contains("XML/"))
				{
					name = entryName.substring(entryName.lastIndexOf("/"));
					// The box id is the text after the last "id=", e.g. ".../XML/x?id=42" becomes
					// b.42.xml, stored under key "42".
					String nameNoExt = name.substring(name.lastIndexOf("id=") + 3);
					name = "b." + nameNoExt + ".xml";
					fout = new File(unzippedFilesDir, name);
					// remember the box file for the page id given in its path
					saved_boxes.put(nameNoExt, fout.getPath());
				} else if (entryName.contains("article/"))
				{
					name = entryName.substring(entryName.lastIndexOf("/") + 1);
					name = "a." + entryName.substring(entryName.lastIndexOf("/") + 1) + ".xml";
					fout = new File(unzippedFilesDir, name);
					if (CommonUtils.notEmpty(query_article))
					{
						// Cutting the "a." prefix and ".xml" suffix from the file name gives back
						// the entry name, which replaces %%UUID%% in the article query template.
						String url = query_article.replace("%%UUID%%", name.substring(2, name.length() - 4));
						url = context.getCorrectedStoryUrl(url);
						if (!RagnarArticleUrls.contains(url))
							RagnarArticleUrls.add(url);
					}
				} else if (entryName.contains("article2/"))
				{
					name = entryName.substring(entryName.lastIndexOf("/") + 1);
					name = "h." + entryName.substring(entryName.lastIndexOf("/") + 1) + ".xml";
					fout = new File(unzippedFilesDir, name);
					if (CommonUtils.notEmpty(query_article))
					{
						String url = query_article.replace("%%UUID%%", name.substring(2, name.length() - 4));
						url = context.getCorrectedStoryUrl(url);
						RagnarArticleUrls.add(url);
					}
				} else if (entryName.contains("images/"))
				{
					name = entryName.substring(entryName.lastIndexOf("/") + 1);
					name = "img." + name;
					fout = new File(unzippedFilesDir, name);
				} else if (entryName.contains("edition.xml"))
				{
					name = "edition.xml";
					fout = new File(unzippedFilesDir, name);
					fileEdition = fout;
				} else if (entryName.contains("product.xml"))
				{
					name = "product.xml";
					fout = new File(unzippedFilesDir, name);
					fileProduct = fout;
				} else
					continue;

				if (!zentry.isDirectory())
				{
					try
					{
						ReadableByteChannel inc = Channels.newChannel(zin);
						FileOutputStream fos = new FileOutputStream(fout);
						// up to API level 23 at most 8k are transferred per call, so it is repeated
						// until the entry ends (a call then transfers nothing)
						long maxBytesPerTransfer = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? Long.MAX_VALUE : 8 * 1024;
						FileChannel outc = fos.getChannel();

						long position = 0, transferred;
						// Each call appends at the current position; the loop ends when a call
						// transfers nothing.
						while ((transferred = outc.transferFrom(inc, position, maxBytesPerTransfer)) > 0)
							position += transferred;
						fos.close();
					} catch (Exception e2)
					{
						LogUtils.e("FileUtils::unzipNewsStand - error with zip entry " + zentry.getName(), e2);
						// in case of picture, let it go...
						if (!zentry.getName().contains("images/"))
							throw e2;
						continue;
					} finally
					{
						try
						{
							// Closing the entry moves the stream to the next entry even if the
							// copy stopped early.
							zin.closeEntry();
						} catch (Exception e1)
						{
							LogUtils.e("FileUtils::unzipNewsStand - error close zip entry " + zentry.getName(), e1);
						}
					}
				}

				LogUtils.i("Decompress: Unzipping " + zentry.getName() + ", un-/compressed size:" + CommonUtils.getDataSize(zentry.getSize()) + "/" + CommonUtils.getDataSize(zentry.getCompressedSize())+ " fileName: " + name);
			}

			zin.close();

			// read the page hrefs from edition.xml
			// product.xml is preferred and if it exists, the boxes of the pages are read from it
			if (fileProduct == null)
			{
				try
				{
					Document document = XmlUtils.parseXml(new FileInputStream(fileEdition));
					if (document != null)
					{
						Element dom = document.getDocumentElement();
						NodeList pages = dom.getElementsByTagName("Page");
						for (int i = 0; i < pages.getLength(); i++)
						{
							Element page = (Element) pages.item(i);
							// Pages are matched by their index field, not by their position in the
							// list; the first match takes the href.
							int page_index = XmlUtils.getAttributeInt(page, "page");
							String href = XmlUtils.getAttribute(page, "href");
							for (int j = 0; j < edition.pages.size(); j++)
							{
								if (edition.pages.get(j).index == page_index)
								{
									edition.pages.get(j).href = href;
									break;
								}
							}
						}
					}
				} catch (Exception e)
				{
					LogUtils.e("error reading edition.xml", e);
				}
			}
			else
			{
				try
				{
					Document document = XmlUtils.parseXml(new FileInputStream(fileProduct));
					if (document != null)
					{
						Element dom = document.getDocumentElement();
						// Only Page elements under the first Pages element are read; for each
						// matched page the boxes are parsed and saved at once.
						NodeList pages = ((Element) dom.getElementsByTagName("Pages").item(0)).getElementsByTagName("Page");
						for (int i = 0; i < pages.getLength(); i++)
						{
							Element page = (Element) pages.item(i);
							int page_index = XmlUtils.getAttributeInt(page, "page");

							Element boxes = (Element) page.getElementsByTagName("Boxes").item(0);
							String href = XmlUtils.getAttribute(page, "href");
							for (int j = 0; j < edition.pages.size(); j++)
							{
								if (edition.pages.get(j).index == page_index)
								{
									edition.pages.get(j).parseBoxes(boxes,context);
									context.savePageBoxes(edition.pages.get(j), true);
									break;
								}
							}
						}
					}
				} catch (Exception e)
				{
					LogUtils.e("error reading product.xml", e);
				}
			}

			if (fileProduct == null)
			{
				// without product.xml the boxes are read from the saved box files
				for (PDFTitle.PublicationDate.PDFEdition.PDFPage page : edition.pages)
				{
					if (CommonUtils.isEmpty(page.href))
						continue;
					// The id after "id=" in the href selects the box file saved during extraction,
					// e.g. href "...?id=42" finds the path of b.42.xml; an id with no saved file
					// yields null.
					String boxes_file = saved_boxes.get(page.href.substring(page.href.indexOf("id=") + 3));
					// fetch the boxes here and save them once they are fetched
					page.boxesFetched=false;
					page.fetchBoxes(boxes_file,context);
					if ( page.isBoxesFetched() && page.boxes != null)
					{
						context.savePageBoxes(page, true);
					}
				}
			}

			// The marker is created only after every earlier step has passed; createNewFile leaves
			// an existing marker in place.
			new File(unzippedFilesDir, "downloaded").createNewFile();

			return true;
		} catch (Exception e)
		{
			LogUtils.e("FileUtils::unzipNewsStand", e);
			return false;
		} finally
		{
			// Also closes the zip file when an exception ended the extraction.
			try
			{
				if (fin != null)
					fin.close();
			} catch (IOException e)
			{
			}
		}
	}

	private static void _checkEntryName(String dir, String entryName) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links; an empty dir stands for the current
		// directory.
		File base = new File(dir.isEmpty() ? "." : dir).getCanonicalFile();
		String target = new File(base, entryName).getCanonicalPath();
		// Adding the separator keeps a sibling such as "/data/outx" from passing as a child of
		// base "/data/out".
		if (!target.equals(base.getPath()) && !target.startsWith(base.getPath() + File.separator))
		{
			throw new IOException("Zip entry outside of target directory: " + entryName);
		}
	}

	private static void _dirChecker(String dir, String subDirName)
	{
		// dir and subDirName are concatenated without a separator, and missing parent directories
		// are created as well.
		File f = new File(dir + subDirName);

		if (!f.isDirectory())
		{
			f.mkdirs();
		}
	}
}
