package com.velnorel.playersdk.decoders;

import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.util.C;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Owns a decoder's thread and its input queue. Configuration, display mode, surface teardown and
 * ending all run on that thread, between the input and output work.
 */
public abstract class DecoderBase implements Decoder {
	protected final ZixiLogEvents logger;
	private final DecoderEvents events;
	private final ConcurrentLinkedQueue<DecoderInputBuffer> inputQueue = new ConcurrentLinkedQueue<>();
	private final ConcurrentLinkedQueue<Runnable> commands = new ConcurrentLinkedQueue<>();
	private volatile boolean running;
	private volatile Thread thread;
	private int displayMode = -1;

	public DecoderBase(ZixiLogEvents logger, DecoderEvents events) {
		this.logger = logger;
		this.events = events;
	}

	/**
	 * Starts the decoder's thread on the first call. A null configuration reuses the last one.
	 */
	public synchronized void configure(final Object configuration) {
		post(new Runnable() {
			@Override
			public void run() {
				if (handleConfigurationBuffer(configuration) && displayMode >= 0) {
					handleSetDisplayMode(displayMode);
				}
			}
		});
		if (thread == null) {
			running = true;
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					loop();
				}
			}, getDecoderType());
			thread.start();
		}
	}

	public void setDisplayMode(final int mode) {
		post(new Runnable() {
			@Override
			public void run() {
				displayMode = mode;
				handleSetDisplayMode(mode);
			}
		});
	}

	public void queueInput(DecoderInputBuffer buffer) {
		inputQueue.add(buffer);
	}

	/**
	 * Ends the codec and the thread; returns once both are gone.
	 */
	public void terminate() {
		Thread t = thread;
		boolean ran = runAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					terminateDecoder();
				} catch (RuntimeException e) {
					// A codec that never started can't be ended in order; the thread ends anyway.
					logMessage(Log.ERROR, "terminate failed: " + e);
				}
				running = false;
			}
		});
		if (ran) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
		inputQueue.clear();
	}

	/**
	 * Runs onHandleSurfaceTeardownIntern on the decoder's thread and returns once it is done, so
	 * the surface is no longer used when the caller goes on.
	 */
	protected void handleSurfaceTeardown() {
		runAndWait(new Runnable() {
			@Override
			public void run() {
				onHandleSurfaceTeardownIntern();
			}
		});
	}

	private void post(Runnable command) {
		commands.add(command);
	}

	/**
	 * Runs the command on the decoder's thread and waits for it; false when that thread isn't
	 * running, and the command is not run.
	 */
	private boolean runAndWait(final Runnable command) {
		Thread t = thread;
		if (t == null || !t.isAlive()) {
			return false;
		}
		final CountDownLatch done = new CountDownLatch(1);
		post(new Runnable() {
			@Override
			public void run() {
				try {
					command.run();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
		}
		return true;
	}

	private void loop() {
		while (running) {
			Runnable command;
			while (running && (command = commands.poll()) != null) {
				command.run();
			}
			if (!running) {
				break;
			}

			boolean offered = false;
			DecoderInputBuffer head = inputQueue.peek();
			if (head != null && needMoreInput() && offerDecoder(head, head.pts)) {
				inputQueue.poll();
				offered = true;
			}

			if (checkDecoderOutput(C.getSystemTimestampMicro(), inputQueue.size()) == 2) {
				logMessage(Log.ERROR, "decoder failed, re-initialising");
				forceTerminateDecoder();
			}

			if (!offered) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected int getInputQueueSize() {
		return inputQueue.size();
	}

	protected void logMessage(int level, String message) {
		if (logger != null) {
			logger.logMessage(level, getDecoderType(), message);
		}
	}

	protected void onDecoderInitialized(String mime, int width, int height, int unused) {
		events.onDecoderInitialized(this, mime, width, height);
	}

	protected void onDecoderInitFailed(String mime) {
		events.onDecoderInitFailed(this, mime);
	}

	protected void onOutputFormatChanged(String mime, int widthOrSampleRate, int heightOrChannelCount, int unused) {
		events.onOutputFormatChanged(this, mime, widthOrSampleRate, heightOrChannelCount);
	}

	protected void onFirstFrame() {
		events.onFirstFrame(this);
	}

	protected void onFrameDecoded(ByteBuffer buffer, long pts, int offset, int size) {
		events.onFrameDecoded(this, buffer, pts, offset, size);
	}

	protected void onDecoderReleased() {
		events.onDecoderReleased(this);
	}

	protected abstract boolean needMoreInput();

	/**
	 * True when the decoder took the buffer; it is offered again otherwise.
	 */
	protected abstract boolean offerDecoder(DecoderInputBuffer buffer, long presentationTimeUs);

	/**
	 * 0 when output was handled, 1 when none was ready, 2 when the codec failed.
	 */
	protected abstract int checkDecoderOutput(long playerTimeUs, long queueSize);

	protected abstract boolean handleConfigurationBuffer(Object configuration);

	protected abstract void handleSetDisplayMode(int displayMode);

	protected abstract void onHandleSurfaceTeardownIntern();

	protected abstract void terminateDecoder();

	protected abstract void forceTerminateDecoder();

	protected abstract String getDecoderType();
}
