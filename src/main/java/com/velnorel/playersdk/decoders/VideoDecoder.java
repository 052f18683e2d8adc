/*
 * Sets up an Android MediaCodec video decoder for H.264, HEVC or MPEG-2 and decides for each
 * decoded frame whether to render it, drop it or delay it. handleConfigurationBuffer builds the
 * MediaFormat with its codec-specific data and, on success, clears the render anchor so timing
 * restarts. shouldRender compares each pts with the StreamClock when one is set, and with device
 * time elapsed since the first frame otherwise. Timestamps are in 27 MHz ticks, so dividing by 27
 * gives microseconds.
 */
package com.velnorel.playersdk.decoders;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.ZixiPlayer;

import java.nio.ByteBuffer;

public class VideoDecoder extends AndroidDecoder {

	/**
	 * renderStartTs (nanoTime) and renderStartPts anchor the internal clock and are set by the
	 * first frame after construction or after a successful configure. A value of -1 means no
	 * anchor has been set yet.
	 */
	private long 		renderStartTs = -1;
	private long 		renderStartPts = -1;
	/**
	 * Holds the first reference-clock reading; while it is -1, the next frame is not delayed.
	 */
	private long		first_audio_pts = -1;
	private long 		fps_check_ts = -1;
	private long 		frames = -1;
	private long 		drops = -1;
	
	/**
	 * When null, shouldRender falls back to the internal clock; setRefClock may replace it at any
	 * time.
	 */
	private StreamClock refClock;
	
	// Last configuration received, reused when a null configuration arrives
    private Decoder.VideoDecoderInitParams oldConfiguration;

    private static final int ZIXI_CODEC_ID_NONE 	= 0;
	private static final int ZIXI_CODEC_ID_H264		= 1;
	private static final int ZIXI_CODEC_ID_MPEG2	= 2;
	private static final int ZIXI_CODEC_ID_HEVC		= 3;

	public VideoDecoder( ZixiLogEvents logger, DecoderEvents decoderEvents, StreamClock clock, int id ){
		super(logger, decoderEvents, id);
		this.refClock = clock;
	}
	
	private static String
	deltaInUsToStr(long deltaInUs)
	{
		long useconds = deltaInUs % 1000000;
		long deltaInSecs = (deltaInUs - useconds) / 1000000;
		long seconds = deltaInSecs % 60;
		long deltaInMinutes = (deltaInSecs - seconds) / 60;
		long minutes = deltaInMinutes % 60;
		long deltaInHour = (deltaInMinutes - minutes) / 60;

		return String.format("%02d:%02d:%02d.%06d", deltaInHour, minutes, seconds, useconds );
	}

	/**
	 * Counts result 1 as rendered and 0 as dropped, and logs and resets both counts once more than
	 * 1000 ms have passed since the window began. Any other result returns before it is counted,
	 * and the first call only opens the window.
	 */
	private void plotTimers(long renderDeltaTsInUs, long streamSegmentInUs, int result, long outputPts)
	{
		if ( fps_check_ts == -1){
			fps_check_ts = System.currentTimeMillis();
			frames = 0;
			drops = 0;
		}
		else if ( System.currentTimeMillis() - fps_check_ts > 1000){
			fps_check_ts = System.currentTimeMillis();
			logMessage(Log.DEBUG, "Rendererd -> " + frames + " / " + drops + " -> " + (frames + drops));
			frames = 0;
			drops = 0;
		}
		
		if ( result == 1)
			frames++;
		else if ( result == 0)
			drops++;
		else
			return;
		
		long r_us = ( renderDeltaTsInUs % 1000000);
		long r_s = (( renderDeltaTsInUs - r_us) / 1000000) % 60;
		long r_m = (( renderDeltaTsInUs - r_us - (r_s*1000000) ) / 1000000 / 60) % 60;
		long r_d = ( renderDeltaTsInUs - r_us - (r_s*1000000) - ( r_m * 1000000 * 60)) / 1000000 / 60 /60;
		
		long d_us = ( streamSegmentInUs % 1000000);
		long d_s = (( streamSegmentInUs - d_us) / 1000000) % 60;
		long d_m = (( streamSegmentInUs - d_us - (d_s*1000000) ) / 1000000 / 60) % 60;
		long d_d = ( streamSegmentInUs - d_us - (d_s*1000000) - ( d_m * 1000000 * 60)) / 1000000 / 60 /60;
		
		if(refClock != null )
		{
			long refTime = refClock.now(-1);
			if(first_audio_pts == -1)
				first_audio_pts = refTime;
		}
	}
	
	/**
	 * diff is wall time since the anchor minus stream time since the anchor, in microseconds. For
	 * example, 2,000,000 us elapsed with a pts advance of 54,000,000 ticks (2,000,000 us) gives a
	 * diff of 0, so the frame renders.
	 */
	private int
	shouldRenderInternalClock(long pts)
	{
		if ( renderStartTs == -1 || renderStartPts == -1){
			renderStartTs = System.nanoTime();
			renderStartPts = pts;
			return 1;
		}
		
		long renderDeltaTs = System.nanoTime() - renderStartTs; // in ns
		long streamSegment = pts - renderStartPts;
		long renderDeltaTsInUs = renderDeltaTs / 1000;
		long streamSegmentInUs = streamSegment / 27;
		long diff = renderDeltaTsInUs - streamSegmentInUs; // in us

		int render = 1;
		// Frames more than 100 s late or more than 1000 s early are dropped (0), frames more than
		// 300 us early return 2, and all others return 1.
		if ( diff > ( 100 * 1000000))
		{
			render = 0;
		}
		else if ( diff < ( -1000 * 1000000))
		{
			render = 0;
		}
		else if ( diff < -300)
		{
			render = 2;
		}
		
		plotTimers(renderDeltaTsInUs, streamSegmentInUs, render, pts);
		return render;
	}
	
	/**
	 * The first frame after anchoring always returns 1 and only sets the internal anchor, even
	 * when a reference clock exists.
	 */
	@Override
	protected int 
	shouldRender(long pts)
	{
		if ( renderStartTs == -1 || renderStartPts == -1){
			renderStartTs = System.nanoTime();
			renderStartPts = pts;
			return 1;
		}
		
		long renderDeltaTs = System.nanoTime() - renderStartTs; // in ns -> device nano time
		long streamSegment = pts - renderStartPts;
		long renderDeltaTsInUs = renderDeltaTs / 1000;
		long streamSegmentInUs = streamSegment / 27;
		long diff = 0;
		
		boolean audio_advanced = true;
		if ( refClock != null)
		{
			long refTime = refClock.now(pts);
			if(first_audio_pts == -1){
				first_audio_pts = refTime;
				audio_advanced = false; // Not known yet whether audio advanced, so no sleeping
			}
			
			diff = (refTime - pts) / 27;
		}
		else // We dont have a reference clock to start with...
		{
			return shouldRenderInternalClock(pts);
		}

		int render = 1;
		// Uses the same thresholds as the internal clock, but diff here is reference time minus
		// pts, so a positive value means the frame is behind the clock.
		if ( diff > ( 100 * 1000000))
		{
			render = 0;
		}
		else if ( diff < ( -1000 * 1000000))
		{
			render = 0;
		}
		else if ( diff < -300)
		{		    
		    // Early frames are held on this thread: diff becomes milliseconds, and beyond 50 ms
		    // the thread sleeps 20 ms less than the gap. For example, refTime - pts = -2,700,000
		    // ticks gives -100,000 us, or 100 ms, so it sleeps 80 ms and returns 2.
		    diff = diff * -1;
		    diff /= 1000;
		    
			render = 2;
			if (audio_advanced && diff > 50){
				try {
                    Thread.sleep(diff - 20);
                } catch (InterruptedException e) {
                }
            }
		}
		
		return render;
	}
	
	@Override
	protected void 
	handleOutputBuffersChanged(int displayMode)
	{
		logMessage(Log.WARN, "handleOutputBuffersChanged - > " + (displayMode == ZixiPlayer.DISPLAY_MODE_CROP ? "Crop" : "Fit") );
		if ( displayMode == ZixiPlayer.DISPLAY_MODE_CROP)
			mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
		else
			mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
	}

	public void setRefClock(StreamClock refClock) {
		this.refClock = refClock;
	}

	@Override
	protected void 
	handleOutputFormatChange(MediaFormat outputFormat)
	{
		try{
			outputFormat.getFloat("frame-rate");
		}
		catch(Throwable t){
		}
		
		try{
			outputFormat.getInteger("frame-rate");
		}
		catch(Throwable t){
		}
		
		String videoOut = outputFormat.getString("mime");
		int frame_width = outputFormat.getInteger("width");
		int frame_height= outputFormat.getInteger("height");
		
		onOutputFormatChanged(videoOut, frame_width, frame_height, -1);
	}

	@Override
	protected boolean handleConfigurationBuffer(Object object)
	{
		// A null buffer reuses the last configuration. If none was ever stored, the instanceof
		// check fails and false is returned without calling onDecoderInitFailed.
		if ( object == null){
			logMessage(Log.ERROR, "handleConfigurationBuffer -> null using old configuration!");
			object = oldConfiguration;
		}
		
		boolean res = false;
		
		if ( object instanceof Decoder.VideoDecoderInitParams)
		{
			Decoder.VideoDecoderInitParams videoDecoderInitParams = (Decoder.VideoDecoderInitParams)object;
			// Stored before validation, so a configuration that fails is still the one reused by
			// the next null buffer.
			oldConfiguration = videoDecoderInitParams;
			// Check
			String mime = null;
			// HEVC (index 1) needs vps, sps and pps, H.264 (0) needs sps and pps, and MPEG-2 (2)
			// needs none. A missing set or unknown codec leaves mime null, so onDecoderInitFailed
			// receives null.
			int android_codec_id = zixiToAndroidType(videoDecoderInitParams.codecId);
			if ( android_codec_id == 1)
			{
				if ( videoDecoderInitParams.sps != null && videoDecoderInitParams.pps != null &&
					 videoDecoderInitParams.vps != null)
				{
					logMessage(Log.INFO, "HEVC");
					mime = MediaFormat.MIMETYPE_VIDEO_HEVC;
				}
				else
				{
					logMessage(Log.ERROR, "HEVC decoder -> no vps/sps/pps");
				}
			}
			else if ( android_codec_id == 0)
			{
				if ( videoDecoderInitParams.sps != null && videoDecoderInitParams.pps != null)
				{
					mime = MediaFormat.MIMETYPE_VIDEO_AVC;
					logMessage(Log.INFO, "H264");
				}
				else
				{
					logMessage(Log.ERROR, "H264 decoder -> no sps/pps");
				}
			}
			else if ( android_codec_id == 2)
			{
				mime = MediaFormat.MIMETYPE_VIDEO_MPEG2;
			}
			
			// create
			if ( mime != null)
			{
				res = createByMime(mime);
				if ( res)
				{
					MediaFormat mf = MediaFormat.createVideoFormat(mime, videoDecoderInitParams.width, videoDecoderInitParams.height);
					
					// H264 takes sps as csd-0 and pps as csd-1. HEVC gets one csd-0 built by
					// shrinkHEVCconfiguration, and MPEG2 gets none.
					if ( android_codec_id == 0)
					{
						mf.setByteBuffer("csd-0", ByteBuffer.wrap(videoDecoderInitParams.sps));
						mf.setByteBuffer("csd-1", ByteBuffer.wrap(videoDecoderInitParams.pps));
					}
					else if ( android_codec_id == 1)
					{
						mf.setByteBuffer("csd-0", shrinkHEVCconfiguration(videoDecoderInitParams));
					}
					res = initializeDecoder(mf, videoDecoderInitParams.surface);
				}
			}
		
			// Clearing the anchors makes the next shouldRender call re-anchor to the first frame
			// of the new stream.
			if ( res){
				renderStartPts = -1;
				renderStartTs = -1;
				onDecoderInitialized(mime, videoDecoderInitParams.width, videoDecoderInitParams.height, 0);
			}
			else{
				onDecoderInitFailed(mime);
			}
			logMessage(Log.INFO, "configure done -> " + res);
			return res;
		}
		
		return false;
	}
	
	/**
	 * Joins vps, sps and pps in that order into one csd-0 buffer. For example, lengths 24, 40 and
	 * 8 give 72 bytes, with sps at offset 24 and pps at offset 64.
	 */
	private ByteBuffer
	shrinkHEVCconfiguration(Decoder.VideoDecoderInitParams videoDecoderInitParams)
	{
		int size = 	videoDecoderInitParams.vps.length + 
					videoDecoderInitParams.sps.length + 
					videoDecoderInitParams.pps.length;
		
		byte[] out = new byte[size];
		
		int pos = 0;
		System.arraycopy( videoDecoderInitParams.vps , 0, out, pos, videoDecoderInitParams.vps.length);
		pos += videoDecoderInitParams.vps.length;
		System.arraycopy( videoDecoderInitParams.sps , 0, out, pos, videoDecoderInitParams.sps.length);
		pos += videoDecoderInitParams.sps.length;
		System.arraycopy( videoDecoderInitParams.pps , 0, out, pos, videoDecoderInitParams.pps.length);
		
		return ByteBuffer.wrap(out);
	}
	
	/**
	 * Maps stream codec ids to the indices used by handleConfigurationBuffer: H264 to 0, HEVC to
	 * 1, MPEG2 to 2, and any other id, NONE included, to -1.
	 */
	private static int
	zixiToAndroidType(int codecId)
	{
		switch(codecId)
		{
		case ZIXI_CODEC_ID_H264:
			return 0;
		case ZIXI_CODEC_ID_HEVC:
			return 1;
		case ZIXI_CODEC_ID_MPEG2:
			return 2;
		}
		return -1;
	}

	@Override
	protected String getDecoderType() {
		return "VideoDecoder";
	}
}
