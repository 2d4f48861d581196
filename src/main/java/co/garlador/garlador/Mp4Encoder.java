/*
 * Turns an ordered list of image files into an H.264 MP4: each file is decoded to a bitmap, drawn
 * onto the encoder's input surface with a timestamp, and the encoded output is drained into a
 * MediaMuxer. encodeFrames first runs encodeWithSettings with a device-specific profile/level, and
 * runs it again with defaults if that gives no file while a profile was applied. Within one
 * attempt the loop alternates encodeFrame and drainEncoder. Those methods share the codec, input
 * surface, muxer, output buffer array, track index and frame counter through fields, and
 * releaseCodecs frees them when the attempt ends. The muxer is created only when the codec reports
 * its output format.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Each encode attempt overwrites the shared fields, so one instance carries one encode at a time.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class Mp4Encoder extends MediaEncoder {

    /**
     * Outcome of one encodeFrame call: COMPLETE once the last list entry has been handled and end
     * of input signalled, ERROR when a non-last frame could not be decoded, INCOMPLETE after any
     * other frame.
     */
    private enum FrameResult {
        COMPLETE,
        ERROR,
        INCOMPLETE
    }

    // H.264 profiles considered when choosing a custom profile/level combination. If encoding
    // with that combination fails, encoding is retried with the device default.
    private static final Set<Integer> validProfiles = new HashSet<>(6, 1);
    static {
        // The set is built with capacity 6 and load factor 1, so these six entries fit without a
        // resize.
        validProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);
        validProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
        validProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        validProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
        validProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        validProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
    }

    /**
     * Created in drainEncoder when the codec reports its output format; if that never happens it
     * stays unset and releaseCodecs skips it.
     */
    private MediaMuxer muxer;

    private volatile Recording encodeParams;

    private boolean customProfile;

    /**
     * Indexed by the buffer index that dequeueOutputBuffer returns; refreshed when the codec
     * reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] outputBuffers;
    private int videoTrackIndex;
    /**
     * Frames drawn successfully in the current attempt; also the index used for each frame's
     * timestamp, so skipped frames leave no gap in time.
     */
    private int framesEncoded;

    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private InputSurface inputSurface;

    @Nullable
    @Override
    File encodeFrames(@NonNull Context context,
                      @NonNull Recording encodeParams,
                      @NonNull List<File> frameList) {
        // createMediaFormat clears customProfile when no listed profile is found, so the check
        // below retries only when a custom profile/level was really applied.
        File result = encodeWithSettings(context, encodeParams, frameList, true);
        if (result == null && customProfile) {
            Logger.warn("Failed to encode with custom profile/level combination. Attempting again without these settings");
            result = encodeWithSettings(context, encodeParams, frameList, false);
        }
        return result;
    }

    @Nullable
    private File encodeWithSettings(@NonNull Context context,
                                    @NonNull Recording encodeParams,
                                    @NonNull List<File> frameList,
                                    boolean customProfile) {
        // Fields are reset here because the same instance may run a second attempt right after the
        // first.
        this.encodeParams = encodeParams;
        videoTrackIndex = 0;
        framesEncoded = 0;
        this.customProfile = customProfile;

        boolean encoderDone = false;
        FrameResult frameResult = FrameResult.INCOMPLETE;

        int frameEncodeIndex = 0;
        int framesPerSecond = encodeParams.getFrameRate();

        File tempMp4 = null;

        try {
            // A DetailedException from finding, creating or configuring the encoder goes to the
            // catch below before any surface or file exists.
            codec = createCodec(
                    createMediaFormat(encodeParams.getWidth(),
                            encodeParams.getHeight(), customProfile),
                    framesPerSecond);
            // The input surface is made after configure and before start, the window in which
            // MediaCodec allows it.
            inputSurface = new InputSurface(codec.createInputSurface());
            codec.start();

            // Remove any previous output file
            tempMp4 = getFormat().createTempFile(context, encodeParams.getIdentifier(), encodeParams.getMediaId());
            if (!AppUtils.deleteFile(tempMp4)) {
                Logger.warn("Unable to delete previous MP4 file.");
            }

            inputSurface.makeCurrent();
            BitmapFactory.Options options = createBitmapOptions(
                    encodeParams.getWidth(),
                    encodeParams.getHeight());

            outputBuffers = codec.getOutputBuffers();

            // Example with three files where the second cannot be decoded: INCOMPLETE then a
            // drain, ERROR with no drain, COMPLETE then a drain; after that only drains run, until
            // end of stream arrives or the muxer cannot be made.
            while (!encoderDone) {
                // Encode one frame
                if (frameResult != FrameResult.COMPLETE) {
                    frameResult = encodeFrame(context, options, frameList, framesPerSecond, frameEncodeIndex);
                    frameEncodeIndex++;
                }

                // Process output buffer
                if (frameResult != FrameResult.ERROR) {
                    encoderDone = drainEncoder(context);
                }
            }

            // Example: 10 files with 2 undecodable ones give failedFrames 2.
            Logger.setMetric("failedFrames", frameList.size() - framesEncoded);

            // When no frame was drawn, null is returned, which lets encodeFrames retry with
            // defaults.
            if (framesEncoded <= 0) {
                return null;
            }

            return tempMp4;
        } catch (DetailedException ex) {
            Logger.report(ex);
            return null;
        } catch (RuntimeException ex) {
            // Covers the unknown-status throw in drainEncoder and an empty frameList, whose get(0)
            // throws.
            Logger.error("Exception during encoding", ex);
            return null;
        } finally {
            // Runs on every exit, including the early null returns.
            releaseCodecs();
        }
    }

    @Override
    co.garlador.garlador.MediaFormat getFormat() {
        return co.garlador.garlador.MediaFormat.MP4;
    }

    @Override
    boolean shouldUpload(@NonNull Context context, @NonNull String recordingId, @Nullable String mediaId) {
        // Checks the final file from createFile, not the temp file the encoder writes; true only
        // when it exists and is non-empty.
        File mediaFile = getFormat().createFile(context, recordingId, mediaId);
        return mediaFile.exists() && mediaFile.length() > 0;
    }

    /**
     * Returns the first encoder in MediaCodecList order that lists the AVC MIME type, compared
     * without case; throws DetailedException when none does.
     */
    @NonNull
    private MediaCodecInfo findAvcEncoder() throws DetailedException {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    return codecInfo;
                }
            }
        }
        throw new DetailedException("encode-h264", "Unable to get MediaCodecInfo");
    }

    @NonNull
    MediaFormat createMediaFormat(int width, int height, boolean customProfile) throws DetailedException {
        MediaCodecInfo.CodecCapabilities codecCapabilities =
                findAvcEncoder().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

        int customMaxProfile = -1;
        int customMaxLevel = -1;

        // Keeps the entry with the highest profile constant in validProfiles, together with that
        // entry's level; e.g. Baseline and High entries yield High with its own level. The metrics
        // are rewritten on each new maximum, so they end at the chosen pair.
        if (customProfile) {
            for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : codecCapabilities.profileLevels) {
                if (validProfiles.contains(codecProfileLevel.profile) &&
                        codecProfileLevel.profile > customMaxProfile) {
                    customMaxProfile = codecProfileLevel.profile;
                    customMaxLevel = codecProfileLevel.level;
                    Logger.setMetric("mp4Profile", customMaxProfile);
                    Logger.setMetric("mp4Level", customMaxLevel);
                }
            }
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                AppUtils.toEncoderDimension(width), AppUtils.toEncoderDimension(height));

        // Surface color format matches the input surface that encodeWithSettings creates from this
        // codec.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 1,000,000 bits per second, with a key frame every second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        if (customMaxProfile > -1 && customMaxLevel > -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, customMaxProfile);
            format.setInteger(MediaFormat.KEY_LEVEL, customMaxLevel);
        } else {
            // Clearing the field tells encodeFrames that no custom profile was applied, so a
            // failed attempt is not retried.
            this.customProfile = false;
        }

        return format;
    }

    @NonNull
    @SneakyThrows
    MediaCodec createCodec(@NonNull MediaFormat format, int framesPerSecond) {
        bufferInfo = new MediaCodec.BufferInfo();

        MediaCodec codec;

        // On SDK 21 and later, pick an encoder for the format from MediaCodecList;
        // otherwise create the default encoder by MIME type.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                codec = createEncoderForFormat(format);
            } else {
                codec = createAvcEncoder();
            }
        } catch (IOException ex) {
            throw new DetailedException("encode-h264", "Unable to create MediaCodec", ex);
        }

        // The frame rate is added only after an encoder has been chosen, so findEncoderForFormat
        // sees the format without it.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framesPerSecond);

        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception ex) {
            // The codec is released here, since it is not handed to the caller.
            codec.release();
            DetailedException outExc = new DetailedException("encode-h264", "Unable to configure codec", ex);
            // The CodecException error code and diagnostic text are attached only on API 23 and
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ex instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException = (MediaCodec.CodecException) ex;
                outExc.addDetail("code", codecException.getErrorCode());
                outExc.addDetail("diagnostic", codecException.getDiagnosticInfo());
            }
            throw outExc;
        }
        return codec;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private MediaCodec createEncoderForFormat(MediaFormat format) throws IOException {
        // MediaCodecList.REGULAR_CODECS = 0
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

        // A null name means no listed encoder matched the full format, so the default AVC encoder
        // is used.
        String eligibleCodec = mediaCodecList.findEncoderForFormat(format);
        if (eligibleCodec == null) {
            return createAvcEncoder();
        }
        return MediaCodec.createByCodecName(eligibleCodec);
    }

    // Creates the default AVC encoder
    private MediaCodec createAvcEncoder() throws IOException {
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    private FrameResult encodeFrame(Context context,
                                    BitmapFactory.Options options,
                                    List<File> frameList,
                                    int framesPerSecond,
                                    int frameEncodeIndex) {
        // Compares with the last list index; e.g. with 4 files only index 3 is last.
        boolean isLastFrame = frameEncodeIndex == frameList.size() - 1;
        File frame = frameList.get(frameEncodeIndex);
        Bitmap bitmap = DependencyManager.getInstance().getImageCodec().
                decode(frame.getAbsolutePath(), options);

        // An undecodable last frame still ends input, so the drain loop can reach end of stream;
        // the repeated frames are not drawn in this case.
        if (bitmap == null) {
            Logger.warn("Unable to decode frame to bitmap, skipping");
            if (isLastFrame) {
                codec.signalEndOfInputStream();
            }
            return isLastFrame ? FrameResult.COMPLETE : FrameResult.ERROR;
        }

        if (inputSurface == null) {
            throw new IllegalStateException("InputSurface doesn't exist");
        }

        // Uses framesEncoded before this frame is counted; e.g. the third drawn frame at 30 fps
        // gets 2 * 1,000,000,000 / 30 = 66,666,666 ns.
        long presentationTimeNs = computePresentationTime(framesEncoded, framesPerSecond);
        // The overlay applies only to the last entry, and only when the Recording has one.
        Bitmap toEncode = isLastFrame && encodeParams.hasLastFrameOverlay() ?
                encodeParams.getLastFrameOverlay().applyOverlay(context, bitmap) :
                bitmap;

        if (inputSurface.drawFrame(toEncode, presentationTimeNs)) {
            // Only increment if frame successfully encoded to Surface
            framesEncoded++;
        }

        // The extra frames are drawn before end of input is signalled, since the codec accepts no
        // input after signalEndOfInputStream.
        if (isLastFrame) {
            encodeRepeatedFrames(context, presentationTimeNs);
            codec.signalEndOfInputStream();
        }
        return isLastFrame ? FrameResult.COMPLETE : FrameResult.INCOMPLETE;
    }

    // Encodes two extra frames after the last one, placed after the configured last frame delay.
    private void encodeRepeatedFrames(Context context, long presentationTimeNs) {
        // A delay below 1 ms adds nothing.
        if (encodeParams.getLastFrameDelayMs() < 1) {
            return;
        }

        // Half a frame interval in ns after whole-millisecond integer division: 10 fps gives 100 *
        // 500000 = 50,000,000 ns, and 30 fps gives 33 * 500000 = 16,500,000 ns.
        long frameTimeNs = ((long) 1000 / encodeParams.getFrameRate()) * 500000L;
        // E.g. a 2000 ms delay places the first extra frame 2,000,000,000 ns after the last
        // frame's timestamp.
        long lastFrameTimeNs = presentationTimeNs + encodeParams.getLastFrameDelayMs() * 1000000L;

        // One drain runs before each draw and one after the last, each waiting up to 500 ms for a
        // buffer; their results are ignored here.
        drainEncoder(context);
        inputSurface.drawFrame(null, lastFrameTimeNs);

        drainEncoder(context);
        inputSurface.drawFrame(null, lastFrameTimeNs + frameTimeNs);

        drainEncoder(context);
    }

    // Writes available encoder output to the muxer. Returns true once the end of stream
    // was reached or the muxer could not be created.
    private boolean drainEncoder(Context context) {
        final int timeoutUs = 500000;
        int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        // The flag is read right after the dequeue but only returned from the sample path at the
        // end or through the recursive call.
        boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

        switch (encoderStatus) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                // no output available yet
                Logger.warn("Timed out waiting for OutputBuffer, requeueing");
                return false;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                outputBuffers = codec.getOutputBuffers();
                // After a buffer change the drain is repeated at once, so its status and
                // end-of-stream flag are handled like any other.
                return drainEncoder(context);
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:

                // Uses the same createTempFile arguments as encodeWithSettings.
                File tempFile = getFormat().createTempFile(context, encodeParams.getIdentifier(), encodeParams.getMediaId());

                try {
                    muxer = new MediaMuxer(tempFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (IllegalArgumentException ex) {
                    Logger.error("MP4 output isn't supported on this device", ex);
                    // Returning true ends the encode loop at once.
                    return true;
                } catch (IOException ex) {
                    Logger.errorf("Error creating MP4 file: %s", Logger.describe(ex));
                    return true;
                }

                // addTrack has to come before start, and start before any writeSampleData.
                videoTrackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                return false;
            default:
                break;
        }

        // Any other negative status becomes a RuntimeException, which encodeWithSettings catches.
        if (encoderStatus < 0) {
            throw new RuntimeException("Unknown error waiting for OutputBuffer");
        }

        ByteBuffer encodedData = outputBuffers[encoderStatus];

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0; // The MediaMuxer will complain if CONFIG_FLAG is passed.
        }

        if (bufferInfo.size > 0) {
            Buffer buffer = encodedData;
            // Adjust the ByteBuffer values to match BufferInfo.
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);
            // writeSampleData reads from position to limit; e.g. offset 0 and size 4096 write 4096
            // bytes.
            muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
        }

        // Every dequeued index goes back to the codec, config and empty buffers included; false
        // means it is not rendered.
        codec.releaseOutputBuffer(encoderStatus, false);
        return endOfStream;
    }

    /**
     * Releases the surface, then the muxer, then the codec, each in its own try so a failure in
     * one still lets the next run; the inner finally releases even when stop throws.
     */
    private void releaseCodecs() {
        if (inputSurface != null) {
            try {
                inputSurface.release();
            } catch (RuntimeException ex) {
                Logger.error("Caught exception trying to release input surface", ex);
            }
        }

        if (muxer != null) {
            try {
                try {
                    muxer.stop();
                } finally {
                    muxer.release();
                }
            } catch (RuntimeException ex) {
                Logger.error("Caught exception trying to release media muxer", ex);
            }
        }

        if (codec != null) {
            try {
                try {
                    codec.flush();
                    codec.stop();
                } finally {
                    codec.release();
                }
            } catch (RuntimeException ex) {
                Logger.error("Caught exception trying to release codec", ex);
            }
        }
    }

    /**
     * The 1000000000L literal makes the product a long; e.g. index 90 at 30 fps gives
     * 3,000,000,000 ns, which would not fit in an int.
     */
    private static long computePresentationTime(int frameIndex, int framerate) {
        return frameIndex * 1000000000L / framerate;
    }

    @NonNull
    @Override
    Handler getHandler() {
        return AppUtils.createHandler("MP4Encoder");
    }

}
