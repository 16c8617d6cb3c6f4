/*
 * Decodes the first audio track of a media source to raw PCM with MediaExtractor and MediaCodec,
 * and hands each decoded chunk to a subclass through onPcmData. A caller sets the data source,
 * then runs decode directly or through run. decode feeds compressed samples to the codec and
 * drains PCM output until the end-of-stream flag comes out or another thread calls
 * setEndOfStream(true). It reports the finish through onError, passing null on completion or the
 * caught exception on failure, and a finally block frees codec and extractor through release.
 */
package com.selmevan.finder.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * 功能：音频解码抽象类。
 */
public abstract class AudioDecoder implements Runnable {

    private MediaExtractor extractor;
    private MediaCodec codec;
    private String dataSource;
    /**
     * Set only by applyFormat, which uses the fallback noted beside each field when the output
     * format lacks the key; before the codec's first output format change all three still hold
     * zero.
     */
    private int pcmEncoding; // 默认 ENCODING_PCM_16BIT
    private int channelCount; // 默认 2
    private int sampleRate; // 默认 44100
    private volatile boolean endOfStream;

    /**
     * Run when the codec reports a new output format, so the values passed to onPcmData describe
     * the decoded PCM rather than the compressed track; a null format keeps the previous values.
     */
    private void applyFormat(MediaFormat format) {
        if (format == null) {
            return;
        }
        pcmEncoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING)?
                format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
        channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)?
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
        sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)?
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
    }

    public final void setDataSource(String value) {
        dataSource = value;
    }

    public final void setEndOfStream(boolean value) {
        endOfStream = value;
    }

    public abstract void onError(Exception e);
    public abstract void onPcmData(byte[] data, int offset,
            int length, int pcmEncoding, int channelCount, int sampleRate);

    public final String getDataSource() {
        return dataSource;
    }

    public final void decode() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(dataSource);
            int trackCount = extractor.getTrackCount();
            // Only the first track whose MIME type starts with audio/ is decoded; with none, codec
            // stays null and decode returns early, still passing through the finally block.
            for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                if (format == null) {
                    continue;
                }
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(trackIndex);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    break;
                }
            }
            if (codec == null) {
                return;
            }
            codec.start();
            // Both dequeue calls wait at most 100 microseconds, so the loop keeps alternating
            // between feeding input and draining output instead of blocking on either side.
            final long TIMEOUT_US = 100;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            // Reset here so a stop request left over from an earlier run does not end this decode
            // before it starts.
            endOfStream = false;
            boolean inputDone = false;
            while (!endOfStream) {
                // After the end-of-stream input buffer is queued no more input is requested; the
                // loop then only drains output until the flagged buffer arrives.
                int inputBufferIndex = inputDone ? -1 : codec.dequeueInputBuffer(TIMEOUT_US);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    // A negative size means the extractor has no more samples, so the codec is
                    // told the input has ended and the loop ends once that reaches the output.
                    if (sampleSize < 0) {
                        codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        long sampleTime = extractor.getSampleTime();
                        codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, sampleTime, 0);
                        extractor.advance();
                    }
                }
                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    // The valid bytes lie between offset and offset + size; limiting and
                    // positioning the buffer makes the bulk get copy exactly that range, e.g.
                    // offset 16 and size 4096 copy bytes 16 to 4111, into an array that outlives
                    // the codec buffer.
                    byte[] data = new byte[bufferInfo.size];
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.get(data, 0, data.length);
                    outputBuffer.clear();
                    onPcmData(data, 0, bufferInfo.size, pcmEncoding, channelCount, sampleRate);
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    // Checked after delivery because the flagged last buffer can still carry
                    // samples.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        endOfStream = true;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    applyFormat(codec.getOutputFormat());
                }
            }
            // A normal finish, including a stop through setEndOfStream, is reported as onError
            // with null.
            endOfStream = true;
            onError(null);
        } catch (Exception e) {
            endOfStream = true;
            onError(e);
        } finally {
            release();
        }
    }

    @Override
    public void run() {
        decode();
    }
    
    /**
     * Codec and extractor are released in separate try blocks, so a failure in the first, such as
     * a null codec when no audio track was found, does not skip the extractor.
     */
    public void release() {
        try {
            codec.stop();
            codec.release();
            codec = null;
        } catch (Exception e) {
            // ignore
        }
        try {
            extractor.release();
            extractor = null;
        } catch (Exception e) {
            // ignore
        }
    }
}
