/*
 * Streams microphone audio to a single listener as 8-bit samples. initialize creates one
 * process-wide instance, and sharedInstance fetches it or throws if initialize was not called
 * first. startCapture replaces the listener and swaps in a new recording thread. That thread reads
 * 16 kHz mono PCM and hands each chunk to onDataRecieved until stopCapture cancels it.
 */
package com.cydenia.vue.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

public class AudioCaptureUtil
{
    private static final String TAG = AudioCaptureUtil.class.getSimpleName();

    // instance
    private static AudioCaptureUtil sAudioCaptureUtil;

    public static void initialize(Context context)
    {
        sAudioCaptureUtil = new AudioCaptureUtil(context);
    }

    public static AudioCaptureUtil sharedInstance()
    {
        if(sAudioCaptureUtil == null)
        {
            throw new RuntimeException("AudioCaptureUtil must be initialized in the Application class");
        }

        return sAudioCaptureUtil;
    }

    private Context mContext;
    private AudioRecorder mAudioRecorder;
    private AudioCaptureListener mAudioCaptureListener;

    private AudioCaptureUtil(Context context)
    {
        mContext = context;
    }

    /**
     * A running recorder is only flagged to stop, so it can finish its current read and deliver
     * that chunk to the new listener before its loop exits.
     */
    public void startCapture(AudioCaptureListener listener)
    {
        mAudioCaptureListener = listener;

        if(mAudioRecorder != null)
        {
            mAudioRecorder.cancel();
        }

        mAudioRecorder = new AudioRecorder();
        mAudioRecorder.start();
    }

    public void stopCapture()
    {
        if(mAudioRecorder != null)
        {
            mAudioRecorder.cancel();
            mAudioRecorder = null;
        }

        mAudioCaptureListener = null;
    }

    /**
     * True from startCapture until stopCapture, whether or not the thread has actually begun
     * recording.
     */
    public boolean isAudioCapturing()
    {
        return mAudioRecorder != null;
    }

    private void onDataRecieved(byte[] data, int size)
    {
        // read once, as stopCapture may clear the field on the main thread meanwhile
        AudioCaptureListener listener = mAudioCaptureListener;
        if(listener != null)
        {
            listener.onAudioDataRecieved(data, size);
        }
    }

    public interface AudioCaptureListener
    {
        public void onAudioDataRecieved(byte[] data, int size);
    }

    private class AudioRecorder extends Thread
    {
        private volatile boolean mCancelled;
        private AudioRecord mAudioRecord;

        public AudioRecorder()
        {
        }

        @Override
        public void run()
        {
            // priority applies to the calling thread, so it is set here on the recording thread
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            final int SAMPLE_RATE = 16000;
            final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
            final int CHANNEL_MODE = AudioFormat.CHANNEL_IN_MONO;
            final int SOURCE = AudioSource.MIC;

            // Smallest buffer the platform accepts for this format; it also sizes both work
            // arrays.
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_MODE, AUDIO_FORMAT);

            mAudioRecord = new AudioRecord(SOURCE,
                    SAMPLE_RATE,
                    CHANNEL_MODE,
                    AUDIO_FORMAT,
                    minBufferSize);

            short[] shortBuffer = new short[minBufferSize];
            byte[] recieveBuffer = new byte[minBufferSize];

            mAudioRecord.startRecording();

            // The flag is checked only between reads, so stopping waits for the current blocking
            // read to return.
            while (!mCancelled)
            {
                int samplesRead = mAudioRecord.read(shortBuffer, 0, shortBuffer.length);

                if(samplesRead > 0)
                {
                    if(shortBuffer.length >= samplesRead)
                    {
                        // A fresh array per chunk, sized to the sample count, so a listener may
                        // keep it after the call. A sample of 0x1234 becomes 0x12, and -256
                        // becomes -1.
                        recieveBuffer = new byte[samplesRead];
                        // keep the high byte of each 16-bit sample
                        for (int i = 0; i < samplesRead; i++)
                        {
                            recieveBuffer[i] = (byte) (shortBuffer[i] >> 8);
                        }

                        // send data
                        if (samplesRead > 0)
                        {
                            onDataRecieved(recieveBuffer, samplesRead);
                        }
                    }
                }
            }

            // Once the loop ends, recording is stopped and the native recorder released on this
            // thread.
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }

        public void cancel()
        {
            // The flag is volatile, so the recording thread sees the change made on the caller's
            // thread.
            mCancelled = true;
        }
    }
}
