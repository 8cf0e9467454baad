/*
 * A plain holder with public fields and no behaviour. The issues list starts empty rather than
 * null, so entries can be appended straight away, while every other object field starts as null.
 */
package de.zalrevex.inews.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A supplement (extra publication) as listed by SupplementUtil; times are epoch milliseconds.
 */
public class Supplement {
	public String uuid;
	public String name;
	/** Edition (sales edition) the supplement belongs to. */
	public String issue;
	public Date publishingDate;
	public long dateFrom, dateTo;
	public long publicationFrom, publicationTo;
	public String contentUrl;
	public String previewUrl;
	public int priority;
	/** Edition ids of the legacy feed that carry the supplement. */
	public List<String> issues = new ArrayList<>();
}
