/*
 * Keeps pts values in insertion order so they can later be checked and removed by value, storing
 * duplicates as separate entries. An AtomicLong counter is updated alongside the list, and size
 * reports that counter.
 */
package com.velnorel.playersdk.util;

import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DecoderPtsEnforcer {
	private ZixiLogEvents logger;
	private AtomicLong my_size = new AtomicLong(0);
	private List<Long> queue = new ArrayList<Long>();

	public DecoderPtsEnforcer(ZixiLogEvents logger) {
		this.logger = logger;
	}

	private void logMessage(int level, String message) {
		if (logger != null)
			logger.logMessage(level, "DecoderPtsEnforce", message);
	}

	public void push(long pts) {
		logMessage(Log.DEBUG, "push " + pts);
		queue.add(Long.valueOf(pts));
		this.my_size.incrementAndGet();
	}

	/**
	 * Linear search that logs a warning when the value is absent.
	 */
	public boolean has(Long pts) {
		boolean found = false;
		for (int i = 0; (i < this.queue.size()) && (!found); i++) {
			Long ref = this.queue.get(i);
			if (ref.equals(pts)) {
				found = true;
			}
		}
		if (!found) {
			logMessage(Log.WARN, "Failed to find " + pts);
		}
		return found;
	}

	/**
	 * Removes only the first equal entry and decrements the counter only on a match. A null or
	 * absent pts returns false and leaves both the list and the counter unchanged.
	 */
	public boolean pop(Long pts) {
		boolean found = false;
		for (int i = 0; (i < this.queue.size()) && (!found); i++) {
			Long ref = this.queue.get(i);
			if (ref.equals(pts)) {
				this.my_size.decrementAndGet();
				this.queue.remove(i);
				found = true;
			}
		}
		logMessage(Log.DEBUG, "pop  " + pts + " -> " + found);
		return found;
	}

	public long size() {
		return this.my_size.get();
	}

	public void clear() {
		this.queue.clear();
		this.my_size.set(0);
	}
}
