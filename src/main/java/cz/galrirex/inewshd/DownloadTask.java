/*
 * Describes one file download: source URL, final and temporary target files, a PDF page, outcome
 * flags, and a link to its compound parent.
 */
package cz.galrirex.inewshd;

import inews.model.PDFTitle;

import java.io.File;

public class DownloadTask {
	public String sourceURL;
	
	public PDFTitle.PublicationDate.PDFEdition.PDFPage page;
	
	public DownloadCompoundTask parent;
	
	public int tag;

	public File targetFile;
	public File targetFileTmpName;
	
	public boolean isPDF;
	public boolean success;
	public boolean alwaysReplace;
	public boolean necessaryForSuccess = true;
	public boolean notifyOnFinish;
	
	public int length;
	
	
}
