/*
 * Base class for a background task: a subclass puts its work in doWork and may override the
 * pre-UI, post-UI, failure and finish hooks. Constructor flags record whether to show a work
 * indicator, run the UI hooks, run as a daemon and sleep first, and getters expose them. fail
 * marks the task as failed and stores a reason.
 */
package cz.galrirex.inewshd;

import de.zalrevex.inews.util.LogUtils;

/** 
	Používá se jako abstraktní zjednodušovací třída, co se má provést na pozadí. 
*/
public abstract class BgRunnable implements Runnable
{
	protected String failReason;
	
	protected boolean failed = false;
	
	private String taskName;
	
	private int do_sleepbefore;
	private boolean do_daemon, do_preUI, do_postUI, do_indicator;
	
	/**
	 * Sets failed and overwrites any earlier reason; nothing here clears failed again.
	 */
	protected void fail( String failReason ) { failed = true; this.failReason = failReason; }
	public boolean isFailed() { return failed; }
	
	/**
	 * The one-argument form turns off the indicator and both UI hooks, and the two-argument form
	 * turns the indicator on. Every shorter form makes the task a daemon with zero sleep.
	 */
	public BgRunnable( String tname ) { this(tname, false, false, false, true, 0 ); }
	public BgRunnable( String tname, boolean postUI ) { this(tname, true, false, postUI, true, 0 ); }
	public BgRunnable( String tname, boolean indic, boolean preUI, boolean postUI ){ this(tname, indic, preUI, postUI, true, 0 ); }
	
	public BgRunnable( String tname, boolean indic, boolean preUI, boolean postUI, boolean daemon, int sleepBefore )
	{
		// A null name falls back to "BgTask", so log prefixes from the log methods never read
		// "null".
		this.taskName = tname != null ? tname : "BgTask";
		this.do_preUI = preUI;
		this.do_postUI = postUI;
		this.do_indicator = indic;
		this.do_daemon = daemon;
		this.do_sleepbefore = sleepBefore;
	}

	/**
	 * Precondition: call only on a MainActivity.WorkerThread, because on any other thread the cast
	 * throws ClassCastException.
	 */
	protected boolean isCancelled() { return ((MainActivity.WorkerThread) Thread.currentThread()).isCanceled(); }
	
	
	/**
	 * Always throws, so this object cannot be handed straight to a plain Thread; the work belongs
	 * in doWork.
	 */
	public final void run() { throw new RuntimeException("BgRunnable.run() not allowed, use doWork()"); }

	public String getTaskName() { return taskName; }
	
	protected void log( String msg ) { LogUtils.i( taskName + ": " + msg ); }
	protected void log( String msg, Exception e ) { LogUtils.e( taskName + ": "+msg, e ); }
	protected void log( Exception e ) { LogUtils.e( taskName, e ); }
		
	public abstract void doWork() throws Throwable;
	
	public void runPostUI() { }

	public void runPostUIOnFail( Throwable t ) {
		LogUtils.e( taskName + " ERROR: ", t );
	}
			
	public void onFinished() { }
	public void runPreUI() { }

	public boolean workIndicator() { return do_indicator; }
	public boolean isDaemon() { return do_daemon; }
	public int sleepBefore() { return do_sleepbefore; }
	public boolean doPostUI() { return do_postUI; }
	public boolean doPreUI() { return do_preUI; }
	/**
	 * Always false here; subclasses in this package may override it.
	 */
	boolean shouldFinnish() { return false; }
};
