/*
 * Forwards log messages to the wrapped ZixiLogEvents through a background thread. logMessage
 * queues each message with the caller's timestamp and thread id, and the thread started in the
 * constructor drains the queue. terminate stops the loop, waits for the thread to forward what is
 * left, then drops the queue so later messages go straight to android Log.
 */
package com.velnorel.playersdk.util;

import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Logger implements ZixiLogEvents{

	private static final String TAG = "Logger";

	private volatile boolean mRunning = true;
	
	private final Runnable mLoggerRunnable = new Runnable() {
		@Override
		public void run() {
			
			logMessage(Log.ERROR, TAG, "Start");
			
			while (mRunning) {
				if (mMessageQueue.peek() != null) {
					MessageInfo msg = mMessageQueue.poll();
					// Places nanoTime and thread id before the source. For example, when 5000,
					// thread 7 and who VideoDecoder become "5000 - 7 VideoDecoder".
					logMessageIntern(msg.level, String.format("%d - %d ", msg.when, msg.threadId)+msg.who, msg.what);
				} else {
					try {
						// When the queue is empty, the thread requests a 100 ns sleep and polls
						// again instead of blocking.
						Thread.sleep(0, 100);
					} catch (InterruptedException e) {
					}
				}
			}
			
			logMessage(Log.ERROR, TAG, "Main loop done");
			
			// Log the remaining...
			while (mMessageQueue.peek() != null) {
				MessageInfo msg = mMessageQueue.poll();
				logMessageIntern(msg.level, String.format("%d - %d ", msg.when, msg.threadId)+msg.who, msg.what);
			}
		}
	};
	
	public void e(String who, String msg)
	{
		logMessage(Log.ERROR, who, msg);
	}

	public void d(String who, String msg)
	{
		logMessage(Log.DEBUG, who, msg);
	}

	public void i(String who, String msg)
	{
		logMessage(Log.INFO, who, msg);
	}

	private static class MessageInfo {

		public MessageInfo(int level, String what, String who) {
			this.level = level;
			this.what = what;
			this.who = who;
			// The time and thread id come from the calling thread, not from the logger thread.
			this.when = System.nanoTime();
			this.threadId = Thread.currentThread().getId();
		}

		public int level;

		public String what;

		public String who;
		
		public long when;
		
		public long threadId;
	}

	private static Logger	msInstance;

	private static boolean mForceKill = false;

	private static final Object msLock = new Object();

	private final ZixiLogEvents mEvents;

	private Thread mLoggerThread;
	private ConcurrentLinkedQueue<MessageInfo> mMessageQueue;

	public Logger(ZixiLogEvents events) {
		mEvents = events;
		mMessageQueue = new ConcurrentLinkedQueue<MessageInfo>();
		
		mLoggerThread = new Thread(mLoggerRunnable, "Logger");
		mLoggerThread.start();
	}
	
	public void
	terminate() {
		mForceKill = true;
		// mRunning is volatile, so the logger thread sees the stop and moves to its final drain,
		// and join waits for that drain to finish.
		mRunning = false;
		
		try {
			mLoggerThread.join();
		} catch (InterruptedException e) {
		}
		mLoggerThread = null;
		
		mMessageQueue = null;
		msInstance = null;
		
		 Log.e(TAG, "Logger Finalized");
	}

	private void logMessageIntern(int logLevel, String who, String what)
	{
		mEvents.logMessage(logLevel, who, what);
	}

	private static int zixiToAndroidLogLevel(int logType)
	{
		// Every level maps to Log.ERROR, so logZixiMessage queues all of its messages at error
		// level.
		return Log.ERROR;
	}
	
	private void
	logZixiMessage(int logLevel, String who, String what)
	{
		int androidLevel = zixiToAndroidLogLevel(logLevel);
		logMessage(androidLevel, who, what);
	}
	
	@Override
	public void logMessage(int logLevel, String who, String what)
	{
		// Queue while the logger thread is alive, otherwise log directly. The queue is read once,
		// as terminate may null it at any time.
		ConcurrentLinkedQueue<MessageInfo> queue = mMessageQueue;
		if (queue != null)
			queue.add(new MessageInfo(logLevel, what, who));
		else
			Log.println(logLevel, who, what);
	}
}
