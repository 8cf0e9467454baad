/*
 * Groups DownloadTask subtasks into one job with shared outcome flags, a tag, an edition id and a
 * total size.
 */
package cz.galrirex.inewshd;

import java.util.ArrayList;

public class DownloadCompoundTask {

	public ArrayList<DownloadTask> subtasks = new ArrayList<DownloadTask>();
	
	public boolean downloadedOK;
	public boolean insufficientSpace;
	public boolean notifyOnFinish;
	public int tag;
	public String editionID;
	public Object tagObj;

	
	public int totalSize;
}
