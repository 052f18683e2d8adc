/*
 * Wraps a platform MediaCodec as an abstract decoder. Static helpers pick a decoder name for a
 * mime type from the system codec list, leaving out components blocked on certain API levels and
 * devices; createByMime and then initializeDecoder build, configure and start that codec.
 * offerDecoder copies each packet into a free codec input buffer and records its timestamp in a
 * DecoderPtsEnforcer. checkDecoderOutput later dequeues output, asks the subclass's shouldRender
 * what to do with each frame, and then drops, renders, keeps or hands it on. One lock on surface
 * validity is shared by input, output and surface teardown; terminateDecoder sends end of stream
 * and drains before releasing, while forceTerminateDecoder releases at once and reinitialises.
 */
package com.velnorel.playersdk.decoders;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.velnorel.playersdk.ZixiLogEvents;
import com.velnorel.playersdk.ZixiPlayer;
import com.velnorel.playersdk.util.C;
import com.velnorel.playersdk.util.DecoderPtsEnforcer;
import com.velnorel.playersdk.util.NalUnitUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses supply shouldRender and handleOutputFormatChange; the instanceof VideoDecoder checks
 * below decide whether surface teardown and scaling modes apply.
 */
public abstract class AndroidDecoder extends DecoderBase {
    /**
     * Null before createByMime succeeds and after either terminate path; most methods check it
     * before touching the codec.
     */
    protected MediaCodec mediaCodec;

    private Decoder.DecoderSessionCounters decoderSessionCounters;
    private boolean emittedFirstFrame;
    private String mimeType;
    private boolean blockInput;
    /**
     * Set once an EOS input buffer is queued; together with the output-exception flag it decides
     * whether output dequeues are wrapped in try blocks.
     */
    private boolean postedEosToDecoder;


    /**
     * Buffer arrays fetched after start; decoderOutputs is refreshed when the codec reports output
     * buffers changed, and both are indexed by the indices the codec hands back.
     */
    protected ByteBuffer[] decoderOutputs;
    protected ByteBuffer[] decoderInputs;
    /**
     * Holds an output index across calls: -1 means none is held, so the next checkDecoderOutput
     * dequeues; a kept frame (action 2) stays here and is judged again next time.
     */
    protected int decoderOutputBufferIdx;
    protected int decoderInputBufferIdx;
    protected MediaCodec.BufferInfo bufferInfo;
    private int requestedDisplayMode;


    /**
     * Guards outputSurfaceValid so that input and output never touch the codec while teardown is
     * switching the surface off.
     */
    final private Object outputSurfaceChangedLock = new Object();
    private boolean outputSurfaceValid;

    /**
     * Timestamps pushed on input and popped on output; an output frame whose timestamp is absent
     * is dropped.
     */
    private DecoderPtsEnforcer enforcer;


    /**
     * Set from codecName in initializeDecoder and cleared by both terminate paths.
     */
    private boolean codecNeedsEosPropagationWorkaround;
    private boolean codecNeedsEosOutputExceptionWorkaround;
    private boolean codecNeedsDiscardToSpsWorkaround;
    /**
     * Counts packets queued into the codec minus output buffers dequeued; getQueueSize adds it to
     * the base queue.
     */
    private long inDecoderQueue;
    private String codecName;

    /**
     * The surface starts invalid, so offerDecoder refuses input until initializeDecoder marks it
     * valid.
     */
    public AndroidDecoder(ZixiLogEvents logger, final DecoderEvents decoderEvents, int displayMode) {
        super(logger, decoderEvents);
        requestedDisplayMode = displayMode;

        enforcer = new DecoderPtsEnforcer(logger);
        decoderSessionCounters = new Decoder.DecoderSessionCounters();
        decoderSessionCounters.reset();

        outputSurfaceValid = false;


    }

    /**
     * Lazily filled, process-wide cache of every codec on API 21 and above; CODECS_INFO_ACCESS
     * serialises the first fill.
     */
    private static MediaCodecInfo[] CODECS_INFO;
    private static Object CODECS_INFO_ACCESS = new Object();
    @TargetApi(21)
    private static List<MediaCodecInfo> getDecodersListV21(ZixiLogEvents logger) {
        // Double-checked: the unlocked test skips the lock once the cache exists, and the locked
        // test stops two threads from both querying the list.
        if (CODECS_INFO == null) {
            synchronized (CODECS_INFO_ACCESS) {
                if (CODECS_INFO == null) {
                    CODECS_INFO = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();

                    // Index counts decoders only, because encoders are skipped before i is
                    // incremented; each supported mime of decoder i is logged under that number.
                    int i = 1;
                    for (MediaCodecInfo info : CODECS_INFO) {
                        if (info.isEncoder())
                            continue;
                        for (String mime : info.getSupportedTypes()) {
                            if (logger != null) {
                                logger.logMessage(Log.DEBUG, "EncoderInfo", "id " + i + " -> " + mime);
                            }
                        }
                        i ++;
                    }
                }
            }
        }

        // Returns a read-only view so callers cannot change the shared cache.
        return Collections.unmodifiableList(Arrays.asList(CODECS_INFO));
    }

    /**
     * Pre-21 path that asks for each codec by index on every call, with no cache; it yields null
     * when the platform reports no codecs.
     */
    private static List<MediaCodecInfo> getDecodersList(ZixiLogEvents logger) {
        int n = MediaCodecList.getCodecCount();
        if (n > 0) {
            List<MediaCodecInfo> out = new ArrayList<MediaCodecInfo>();

            for (int i = 0; i < n; i ++) {
                out.add(MediaCodecList.getCodecInfoAt(i));
            }

            if (out.size() > 0)
                return Collections.unmodifiableList(out);
        }

        return null;
    }


    // Excludes encoders and decoders known to misbehave on specific platform versions and devices.
    private static boolean isCodecUsableDecoder(MediaCodecInfo info, String name, String mimeType) {
        // Encoders are never candidates; every later rule rejects one named component only on the
        // listed API levels and devices, and true means no rule matched.
        if(info.isEncoder()) {
            return false;
        }

        // Below API 21 four prefixed software audio decoders and two unprefixed ones are always
        // rejected, on any device.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            if ((("CIPAACDecoder".equals(name)) || ("CIPMP3Decoder".equals(name)) || ("CIPVorbisDecoder".equals(name))) || (("CIPAMRNBDecoder").equals(name))) {
                return false;
            } else if (("AACDecoder".equals(name)) || ("MP3Decoder".equals(name))) {
                return false;
            }
        }

        if (android.os.Build.VERSION.SDK_INT < 18
                && "OMX.SEC.MP3.Decoder".equals(name)) {
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT < 18
                && "OMX.MTK.AUDIO.DECODER.AAC".equals(name)
                && (android.os.Build.DEVICE.equals("a70")
                || (android.os.Build.MANUFACTURER.equals("Xiaomi")
                && android.os.Build.DEVICE.startsWith("HM")))) {
            return false;
        }
        // Applies only on exactly API 16 and only to the listed device codes or prefix; the same
        // codec on API 17 passes.
        if (android.os.Build.VERSION.SDK_INT == 16
                && "OMX.qcom.audio.decoder.mp3".equals(name)
                && (android.os.Build.DEVICE.equals("dlxu")
                || android.os.Build.DEVICE.equals("protou")
                || android.os.Build.DEVICE.equals("ville")
                || android.os.Build.DEVICE.equals("villeplus")
                || android.os.Build.DEVICE.equals("villec2")
                || android.os.Build.DEVICE.startsWith("gee")
                || android.os.Build.DEVICE.equals("C6602")
                || android.os.Build.DEVICE.equals("C6603")
                || android.os.Build.DEVICE.equals("C6606")
                || android.os.Build.DEVICE.equals("C6616")
                || android.os.Build.DEVICE.equals("L36h")
                || android.os.Build.DEVICE.equals("SO-02E"))) {
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT == 16
                && "OMX.qcom.audio.decoder.aac".equals(name)
                && (android.os.Build.DEVICE.equals("C1504")
                || android.os.Build.DEVICE.equals("C1505")
                || android.os.Build.DEVICE.equals("C1604")
                || android.os.Build.DEVICE.equals("C1605"))) {
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT < 24
                && ("OMX.SEC.aac.dec".equals(name) || "OMX.Exynos.AAC.Decoder".equals(name))
                && android.os.Build.MANUFACTURER.equals("samsung")
                && (android.os.Build.DEVICE.startsWith("zeroflte")
                || android.os.Build.DEVICE.startsWith("zerolte")
                || android.os.Build.DEVICE.startsWith("zenlte")
                || android.os.Build.DEVICE.equals("SC-05G")
                || android.os.Build.DEVICE.equals("marinelteatt")
                || android.os.Build.DEVICE.equals("404SC")
                || android.os.Build.DEVICE.equals("SC-04G")
                || android.os.Build.DEVICE.equals("SCV31"))) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT <= 19
                && "OMX.SEC.vp8.dec".equals(name)
                && android.os.Build.MANUFACTURER.equals("samsung") && (android.os.Build.DEVICE.startsWith("d2")
                || android.os.Build.DEVICE.startsWith("serrano") || android.os.Build.DEVICE.startsWith("jflte")
                || android.os.Build.DEVICE.startsWith("santos") || android.os.Build.DEVICE.startsWith("t0"))) {
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT <= 19 && android.os.Build.DEVICE.startsWith("jflte")
                && "OMX.qcom.video.decoder.vp8".equals(name)) {
            return false;
        }

        // The only rule tied to the mime rather than the platform: this decoder is refused for
        // E-AC-3 JOC on every version.
        if ("audio/eac3-joc".equals(mimeType)
                && "OMX.MTK.AUDIO.DECODER.DSPAC3".equals(name)) {
            return false;
        }

        return true;
    }

    /**
     * Collects, in system order, each usable decoder that lists mimeType (case-insensitive) and
     * answers a capabilities query; the first entry becomes the preferred choice.
     */
    private static List<MediaCodecInfo> getDecoderInfosInternal(String mimeType, ZixiLogEvents logger) {
        List<MediaCodecInfo> decoderInfos = new ArrayList<>();

        List<MediaCodecInfo> availableCodec = null;

        if (C.SDK_INT >= 21) {
            availableCodec = getDecodersListV21(logger);
        } else {
            availableCodec = getDecodersList(logger);
        }

        // A null list from the pre-21 path throws on size() inside this try, so no codecs, or any
        // other failure while walking the list, gives null instead of an empty list.
        try {
            for (int codecIndex = 0; codecIndex < availableCodec.size(); codecIndex++) {
                MediaCodecInfo codecInfo = availableCodec.get(codecIndex);
                String codecName = codecInfo.getName();

                if (!isCodecUsableDecoder(codecInfo, codecName, mimeType)) {
                    continue;
                }

                String[] supportedTypes = codecInfo.getSupportedTypes();
                for (String supportedType : supportedTypes) {
                    if (supportedType.equalsIgnoreCase(mimeType)) {
                        // The capabilities query acts as a probe: a codec that throws here is
                        // skipped with a warning whose wording depends on SDK level, and in
                        // neither case is it added.
                        try {
                            codecInfo.getCapabilitiesForType(supportedType);
                            decoderInfos.add(codecInfo);
                        } catch (Exception e) {
                            if (C.SDK_INT <= 23 && !availableCodec.isEmpty()) {
                                if (logger != null) {
                                    logger.logMessage(Log.WARN, "AndroidDecoders", "Skipping codec " + codecName + " (failed to query capabilities)");
                                }
                            } else {
                                if (logger != null) {
                                    logger.logMessage(Log.WARN, "AndroidDecoders", "Failed to query codec " + codecName + " (" + supportedType + ")");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }


        return decoderInfos;
    }

    /**
     * Returns a codec name for createByMime, or an empty string when nothing matches or the lookup
     * failed.
     */
    protected static String getDecoderForMime(String mime, ZixiLogEvents logger) {
        List<MediaCodecInfo> candidateDecoders = getDecoderInfosInternal(mime, logger);
        if (candidateDecoders != null && candidateDecoders.size() > 1) {
            if (logger != null) {
                logger.logMessage(Log.WARN, "AndroidDecoder", "Have more than 1 candidate");
                int j = 1;
                for (MediaCodecInfo info : candidateDecoders) {
                    logger.logMessage(Log.DEBUG, "AndroidDecoder", "Decoder " + j + " " + info.getName());
                    j ++;
                }
            }
        }

        if (candidateDecoders != null && candidateDecoders.size() > 0) {
            // If the first match is one particular named AAC decoder and another exists, the
            // second is chosen; for example with candidates [that decoder, X] the result is X, but
            // with only that decoder it is still returned.
            if (candidateDecoders.get(0).getName().compareTo("OMX.SEC.aac.dec") == 0 && candidateDecoders.size() > 1) {
                return candidateDecoders.get(1).getName();
            }
            return candidateDecoders.get(0).getName();
        }

        return "";

    }

    /**
     * When true, markEndOfStream posts no EOS buffer at all, so terminateDecoder drains only
     * output that is already ready.
     */
    private static boolean codecNeedsEosPropagationWorkaround(String codecName) {
        return android.os.Build.VERSION.SDK_INT <= 17
                && ("OMX.rk.video_decoder.avc".equals(codecName)
                || "OMX.allwinner.video.decoder.avc".equals(codecName));
    }

    /**
     * When true, output dequeues after EOS are wrapped so an IllegalStateException from the codec
     * does not escape.
     */
    private static boolean codecNeedsEosOutputExceptionWorkaround(String codecName) {
        return android.os.Build.VERSION.SDK_INT == 21
                && "OMX.google.aac.decoder".equals(codecName);
    }

    /**
     * When true, offerDecoder trims leading data until an SPS before the first packet is queued.
     */
    private static boolean codecNeedsDiscardToSpsWorkaround(String codecName) {
        return android.os.Build.VERSION.SDK_INT < 21
                && "OMX.MTK.VIDEO.DECODER.AVC".equals(codecName);
    }


    @Override
    protected boolean needMoreInput() {
        // True with no codec or when input is not blocked; blockInput is set false whenever an
        // output frame is released.
        return mediaCodec == null || !blockInput;
    }

    @Override
    protected boolean offerDecoder(DecoderInputBuffer buffer, long presentationTimeUs) {
        if (decoderOutputs == null  || mediaCodec == null) {
            logMessage(Log.ERROR, "decoderOutputs or decoder are null -> " + buffer.pts);
            return false;
        }
        synchronized (outputSurfaceChangedLock) {
            // After surface teardown no input is accepted, so packets stay with the caller rather
            // than feeding a codec being torn down.
            if (!outputSurfaceValid) {
                return false;
            }

                // A zero timeout makes this a poll: a negative result means no buffer is free at
                // this moment.
                decoderInputBufferIdx = mediaCodec.dequeueInputBuffer(0);

            if (decoderInputBufferIdx >= 0) {
                logMessage(Log.DEBUG, "dequeue input buffer ");

                // Counters are raised as soon as a slot is won, before the SPS check, so a
                // discarded leading packet still counts as consumed.
                decoderSessionCounters.bytesConsumed += buffer.data.limit();
                decoderSessionCounters.packetConsumed += 1;

                if (codecNeedsDiscardToSpsWorkaround) {
                    NalUnitUtil.discardToSps(buffer.data);
                    // A position of zero after the trim is taken as nothing usable: the packet is
                    // reported consumed but not queued, and the flag stays set so the next packet
                    // is trimmed too.
                    if (buffer.data.position() == 0) {
                        return true;
                    }
                    // Once one packet has survived the trim the workaround is turned off for the
                    // rest of this session.
                    codecNeedsDiscardToSpsWorkaround = false;
                }

                inDecoderQueue++;

                ByteBuffer inBuffer = decoderInputs[decoderInputBufferIdx];
                inBuffer.clear();
                // After clear() the limit is the buffer's capacity, so oversized packets are cut:
                // with capacity 65536 and len 100000 only 65536 bytes are copied, always from
                // array offset 0.
                int toCopy = Math.min(inBuffer.limit(), buffer.len);
                inBuffer.put(buffer.data.array(), 0, toCopy);
                inBuffer.flip();


                // Pushed before queueing so the output side can match the frame's timestamp with
                // has() and pop().
                enforcer.push(buffer.pts);


                mediaCodec.queueInputBuffer(decoderInputBufferIdx, 0, toCopy, buffer.pts, 0);
                return true;
            } else if (decoderInputBufferIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No input buffer is free yet; the buffer was not consumed.
                return false;
            } else {
                // Other negative codes are logged and reported as consumed, so the packet is not
                // offered again.
                logMessage(Log.DEBUG, "dequeueInputBuffer -> " + decoderInputBufferIdx);
                return true;
            }
        }
    }

    @Override
    public String mimeType() {
        return mimeType;
    }

    @Override
    protected void terminateDecoder() {
        logMessage(Log.INFO, "Terminating!");


        if (mediaCodec != null) {
            if (markEndOfStream()) {
                boolean doEosPipelineDrain = false;
                int outIndex = -1;

                // Outside the exception workaround, or before EOS was sent, the first dequeue is
                // left unguarded; otherwise a throw leaves outIndex at -1 and the drain is
                // skipped.
                if (!codecNeedsEosOutputExceptionWorkaround || !postedEosToDecoder) {
                    outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                    doEosPipelineDrain = true;
                } else {
                    try {
                        outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        doEosPipelineDrain = true;
                    } catch (IllegalStateException ignored) {
                    }
                }


                // Only real buffer indices continue the drain; a try-again or format or buffers
                // change code ends it, so output not yet ready is discarded by stop().
                while (doEosPipelineDrain && outIndex >= 0) {
                    inDecoderQueue--;
                    mediaCodec.releaseOutputBuffer(outIndex, false);

                    if (codecNeedsEosOutputExceptionWorkaround && postedEosToDecoder) {
                        try {
                            outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                            doEosPipelineDrain = true;
                        } catch (IllegalStateException ignored) {
                        }
                    } else {
                        outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        doEosPipelineDrain = true;
                    }

                }

                logMessage(Log.ERROR, "Internal queue flushed!");

                mediaCodec.stop();
                logMessage(Log.ERROR, "Terminating and releasing!");
                mediaCodec.release();
                mediaCodec = null;
            }
        } else {
            logMessage(Log.DEBUG, "Terminate decoder -> decoder is already terminated");
        }

        // Cleared whether or not a codec existed, so a later initializeDecoder starts from a clean
        // state.
        postedEosToDecoder = false;
        decoderSessionCounters.reset();
        codecNeedsEosOutputExceptionWorkaround = false;
        codecNeedsEosPropagationWorkaround = false;
        codecNeedsDiscardToSpsWorkaround = false;



        logMessage(Log.ERROR, "Decoder Terminated");
        onDecoderReleased();
    }

    @Override
    protected void forceTerminateDecoder() {
        logMessage(Log.ERROR, "forceTerminateDecoder");

        try {
            mediaCodec.stop();
        } catch (Throwable ignored) {
        }
        try {
            mediaCodec.release();
        } catch (Throwable ignored) {
        }
        mediaCodec = null;


        decoderSessionCounters.reset();
        codecNeedsEosOutputExceptionWorkaround = false;
        codecNeedsEosPropagationWorkaround = false;
        codecNeedsDiscardToSpsWorkaround = false;


        logMessage(Log.ERROR, "Decoder Terminated");
        onDecoderReleased();
        // The enforcer is cleared before reinitialising so no timestamp from the dead session can
        // match a frame from the new codec.
        enforcer.clear();
        logMessage(Log.ERROR, "Decoder reinitialization");
        // Reconfiguration goes through handleConfigurationBuffer with null, after
        // onDecoderReleased has already been called.
        this.handleConfigurationBuffer(null);
        logMessage(Log.ERROR, "Decoder reinitialization - done");


    }

    /**
     * Queues an empty input buffer flagged END_OF_STREAM with timestamp 0 and always returns true.
     */
    private boolean markEndOfStream() {
        if (!codecNeedsEosPropagationWorkaround) {
            int inputBufIndex = mediaCodec.dequeueInputBuffer(0);
            if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

                // Input is busy: wait for one output buffer, release it and retry.
                int outIndex;
                // Spins with a zero timeout until the codec yields something other than try-again;
                // in the exception workaround a throw leaves try-again in place, so the loop keeps
                // polling.
                do {
                    if (codecNeedsEosOutputExceptionWorkaround && postedEosToDecoder) {
                        outIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                        try {
                            outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        } catch (IllegalStateException ignored) {
                        }
                    } else {
                        outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                    }
                } while (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER);

                // A format or buffers change holds no buffer to release; the retry asks again.
                if (outIndex >= 0) {
                    mediaCodec.releaseOutputBuffer(outIndex, false);
                }

                // Recursion retries the input dequeue; each round frees at most one output buffer,
                // so recursion depth grows with the number of rounds where no input slot is free.
                return markEndOfStream();
            } else {
                postedEosToDecoder = true;
                logMessage(Log.WARN, "Enqueue EOS to decoder");
                mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return true;
            }
        } else {
            // Do nothing on the broken platform.
            return true;
        }
    }

    /**
     * Resolves a codec name for the mime and instantiates it; the name is kept in codecName for
     * the workaround checks in initializeDecoder.
     */
    protected boolean createByMime(String mime) {
        codecName = getDecoderForMime(mime, logger);
        if (codecName == null || codecName.equalsIgnoreCase("")) {
            logMessage(Log.WARN, "Failed to find decoder for mime " + mime);
        } else {
            try {
                // An IOException from creation is swallowed and shows up only as a false return.
                mediaCodec = MediaCodec.createByCodecName(codecName);
            } catch (IOException e) {
            }
        }

        return mediaCodec != null;


    }

    /**
     * createByMime must run first: mediaCodec must exist, and codecName decides the workaround
     * flags. Any exception, including one partway through, releases the codec and yields false.
     */
    protected boolean initializeDecoder(MediaFormat format, Surface surface) {
        logMessage(Log.WARN, "initializeDecoder" );


        boolean decoderConfigured = true;
        try {
            // Stored first so mimeType() reflects the last format passed to configure.
            mimeType = format.getString(MediaFormat.KEY_MIME);

            long startConfig = System.nanoTime();

            mediaCodec.configure(format, surface, null, 0);

            // Nanoseconds to whole milliseconds by integer division: 12,500,000 ns logs as 12.
            long configCost = System.nanoTime() - startConfig;
            configCost /= 1000000;


            logMessage(Log.DEBUG, "Configuring took " + configCost);


            long startStart = System.nanoTime();
            mediaCodec.start();

            configCost = System.nanoTime() - startStart;
            configCost /= 1000000;
            logMessage(Log.DEBUG, "Starting took " + configCost);

            // Per-session state is reset only after start succeeds, so a failed start leaves the
            // previous values in place.
            postedEosToDecoder = false;
            emittedFirstFrame = false;
            decoderSessionCounters.reset();

            if (surface == null) {
                logMessage(Log.INFO, "Audio Decoder started");
            } else {
                logMessage(Log.INFO, "Video Decoder started");
            }

            outputSurfaceValid = true;

            // Buffer arrays are fetched after start() because the codec has no buffers before
            // that.
            decoderOutputs = mediaCodec.getOutputBuffers();
            decoderInputs = mediaCodec.getInputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
            decoderOutputBufferIdx = -1;
            blockInput = false;
            enforcer.clear();
            // The workaround flags come from codecName, which is set by createByMime, not from the
            // format.
            codecNeedsEosPropagationWorkaround = codecNeedsEosPropagationWorkaround(codecName);
            codecNeedsEosOutputExceptionWorkaround = codecNeedsEosOutputExceptionWorkaround(codecName);
            codecNeedsDiscardToSpsWorkaround = codecNeedsDiscardToSpsWorkaround(codecName);
            inDecoderQueue = 0;

        } catch (Exception e) {
            logMessage(Log.WARN, "Fail to start decoder");
            decoderConfigured = false;
            // A codec that failed to start is released here, so terminate finds none to stop.
            mediaCodec.release();
            mediaCodec = null;
        }

        logMessage(Log.WARN, "initializeDecoder -> " + decoderConfigured);
        return decoderConfigured;
    }


    @Override
    protected int checkDecoderOutput(long playerTimeUs, long queueSize) {
        if (decoderOutputs == null  || mediaCodec == null) {
            return 0;
        }
        synchronized (outputSurfaceChangedLock) {
            boolean needOutput = false;
            boolean dequeueFailed = false;

            // Dequeues only when no frame is held and the surface is valid; a held frame from an
            // earlier call is judged again without dequeuing.
            if (decoderOutputBufferIdx < 0 && outputSurfaceValid) {
                if (!codecNeedsEosOutputExceptionWorkaround || !postedEosToDecoder) {
                    try {
                        decoderOutputBufferIdx = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        dequeueFailed = false;
                    } catch (IllegalStateException e) {
                        dequeueFailed = true;
                    }
                } else {
                    try {
                        decoderOutputBufferIdx = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        dequeueFailed = false;
                    } catch (IllegalStateException ignored) {
                    }
                }
                if (dequeueFailed) {
                    return 2;
                }

                // Any negative code, including format and buffers changes, is reported as needing
                // output; those codes are still handled in the switch below.
                if (decoderOutputBufferIdx < 0) {
                    needOutput = true;
                } else {
                    decoderSessionCounters.framesDecoded += 1;
                    // Decremented on each dequeued frame, matching the increment in offerDecoder
                    // for each queued packet.
                    inDecoderQueue--;

                    logMessage(Log.DEBUG, "Data frame " + bufferInfo.presentationTimeUs + "|" + inDecoderQueue + "/" + queueSize + "|");

                }
            }

            if (decoderOutputBufferIdx >= 0) {
                // 0 = drop, 1 = render to surface, 2 = keep, 3 = hand the buffer to onFrameDecoded
                int action = 0;

                // Only timestamps that offerDecoder pushed are given to shouldRender; an unknown
                // one keeps action 0 and is dropped without popping.
                if (enforcer.has(bufferInfo.presentationTimeUs)) {
                    action = shouldRender(bufferInfo.presentationTimeUs);
                } else {
                    logMessage(Log.VERBOSE, "Enforcer doesnt have " + bufferInfo.presentationTimeUs);
                }


                if (action != 2) {
                    logMessage(Log.VERBOSE, "Data frame " + bufferInfo.presentationTimeUs + " -> " + action + " queue |" + inDecoderQueue + "| external |" + enforcer.size() + "/" + queueSize + "|");
                }

                // Drop path: the buffer goes back without rendering and is not popped, so its
                // timestamp stays in the enforcer.
                if (action == 0) {
                    mediaCodec.releaseOutputBuffer(decoderOutputBufferIdx, false);
                    blockInput = false;
                    decoderSessionCounters.framesDropped += 1;
                    decoderOutputBufferIdx = -1;
                } else if (action == 1) {
                    enforcer.pop(bufferInfo.presentationTimeUs);

                    decoderSessionCounters.framesPresented += 1;

                    // Rendering needs a valid surface; otherwise the frame still counts as
                    // presented but is released without rendering.
                    if (outputSurfaceValid) {
                        mediaCodec.releaseOutputBuffer(decoderOutputBufferIdx, true);
                    } else {
                        mediaCodec.releaseOutputBuffer(decoderOutputBufferIdx, false);
                    }

                    blockInput = false;
                    decoderOutputBufferIdx = -1;

                    // onFirstFrame fires once per session, because initializeDecoder resets
                    // emittedFirstFrame.
                    if (!emittedFirstFrame) {
                        emittedFirstFrame = true;
                        onFirstFrame();
                    }

                } else if (action == 3) {
                    enforcer.pop(bufferInfo.presentationTimeUs);

                    decoderSessionCounters.framesPresented += 1;

                    // The subclass reads the data before the buffer is released, since the codec
                    // may reuse it straight after releaseOutputBuffer.
                    onFrameDecoded(decoderOutputs[decoderOutputBufferIdx], bufferInfo.presentationTimeUs, bufferInfo.offset, bufferInfo.size);

                    mediaCodec.releaseOutputBuffer(decoderOutputBufferIdx, false);

                    blockInput = false;
                    decoderOutputBufferIdx = -1;
                }
            } else {
                // Nothing is held in this branch; status codes are handled here and the index is
                // reset to -1 so the next call dequeues again.
                switch (decoderOutputBufferIdx) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:

                        logMessage(Log.INFO, "Output format changed");

                        handleOutputFormatChange(mediaCodec.getOutputFormat());
                        decoderOutputBufferIdx = -1;
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:

                        logMessage(Log.INFO, "output buffers changed");

                        // Earlier indices point into the old array, so the array must be refetched
                        // before any later output is read.
                        decoderOutputs = mediaCodec.getOutputBuffers();

                        logMessage(Log.INFO, "output buffers changed - new buffer");

                        decoderOutputBufferIdx = -1;

                        // Passes the display mode given to the constructor, not one changed later
                        // through handleSetDisplayMode.
                        handleOutputBuffersChanged(requestedDisplayMode);
                        logMessage(Log.INFO, "output buffers changed - dispatched --> " + bufferInfo.toString());
                        break;
                    default:

                }
            }

            return needOutput ? 1 : 0;
        }
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    protected void handleOutputBuffersChanged(int displayMode) {
    }

    protected abstract void handleOutputFormatChange(MediaFormat format);

    /**
     * Receives a frame's presentation time in microseconds and must return 0, 1, 2 or 3 as
     * checkDecoderOutput interprets them; any other value leaves the buffer held like 2.
     */
    protected abstract int shouldRender(long playerClockUs);

    @Override
    public int getQueueSize() {

        logMessage(Log.VERBOSE, "In android codec " + inDecoderQueue + " - base " + this.getInputQueueSize());

        return (int)(inDecoderQueue + this.getInputQueueSize());
    }

    protected String mimeTypeFromParams(Decoder.AudioDecoderInitParams params) {
        // codecId 2 selects AC-3; 5 and every other id fall back to AAC in LATM framing.
        switch (params.codecId) {
            case 5:
                return "audio/mp4a-latm";
            case 2:
                return "audio/ac3";
            default:
                return "audio/mp4a-latm";
        }
    }

    /**
     * Only video decoders react: marking the surface invalid stops offerDecoder accepting input
     * and checkDecoderOutput dequeuing before handleSurfaceTeardown runs.
     */
    public void teardownSurface() {
        logMessage(Log.INFO, "teardownSurface");

        if (this instanceof VideoDecoder) {
            this.outputSurfaceValid = false;

            handleSurfaceTeardown();
        }
    }

    @Override
    protected void onHandleSurfaceTeardownIntern() {
        logMessage(Log.VERBOSE, "onHandleSurfaceTeardownIntern");
        if (this instanceof VideoDecoder) {
            logMessage(Log.WARN, "onHandleSurfaceTeardownIntern -> terminating");
            terminateDecoder();
        }
        logMessage(Log.VERBOSE, "onHandleSurfaceTeardownIntern - DONE!");
    }

    @Override
    final public Decoder.DecoderSessionCounters sessionCounters() {
        return new Decoder.DecoderSessionCounters(decoderSessionCounters);
    }

    @Override
    protected void handleSetDisplayMode(int displayMode) {
        if (mediaCodec != null && this instanceof VideoDecoder) {
            // Crop and fit are applied; other values are ignored. This applies only to a live
            // video codec.
            if (displayMode == ZixiPlayer.DISPLAY_MODE_CROP) {
                mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

            } else if (displayMode == ZixiPlayer.DISPLAY_MODE_FIT) {
                mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
        }
    }
}
