/*
 * Speaks a list of texts one after another with the Android TextToSpeech engine. play() creates
 * the engine and picks a locale. The engine's init callback sets that locale and speaks the first
 * text, and each onDone or onError callback speaks the next, so the sequence advances by callbacks
 * rather than a loop. mPosition is the shared cursor: pause steps it back so resume repeats the
 * interrupted text, and stop moves it past the end. The StateChangeListener is told whenever
 * speakNextText, pause or stop changes the state.
 */
package de.zalrevex.inews.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import cz.galrirex.inewshd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utility class provide functionalities for speaking of text.
 */
public class Text2SpeechUtils
{
    private final Context mContext;
    private final String mLanguage;
    /**
     * Copies the caller's list, so later changes to that list do not affect what is spoken.
     */
    private final ArrayList<String> mTexts;
    private final TextToSpeechOnInitListener mTextToSpeechOnInitListener;

    private TextToSpeech mTextToSpeech;
    enum TextToSpeechState
    {
        stop,
        pause,
        running
    }
    private TextToSpeechState mState = TextToSpeechState.stop;

    /**
     * Index of the next text to speak, not of the one currently being spoken.
     */
    private int mPosition = 0;

    /**
     * Set and logged only in onInit; it stays 0 if that query throws.
     */
    private int maxSpeechInputLength = 0;

    /** The locale play() found for mLanguage, set on the engine once it is ready. */
    private Locale mLocale;

    public Text2SpeechUtils(Context context, List<String> texts, String language)
    {
        mContext = context;
        mLanguage = language;
        mTexts = new ArrayList<>(texts);
        mTextToSpeechOnInitListener = new TextToSpeechOnInitListener();
    }

    public interface StateChangeListener
    {
        void stateChanged();
    }

    private StateChangeListener mStateChangeListener;

    public void setStateChangeListener(StateChangeListener stateChangeListener)
    {
        mStateChangeListener = stateChangeListener;
    }

    /**
     * Synchronized with pause() and the onDone block, so a pause cannot interleave with the state
     * and position updates here.
     */
    private synchronized void speakNextText()
    {
        // Reached both when the list is exhausted and after stop() has moved the cursor past the
        // end; either way it stops and shuts down the engine.
        if (mPosition >= mTexts.size()) {
            stop();
            return;
        }

        mState = TextToSpeechState.running;
        if (mStateChangeListener != null) {
            mStateChangeListener.stateChanged();
        }

        String text = mTexts.get(mPosition);
        // The cursor advances before speaking, so the callback for this utterance moves on to the
        // following text.
        mPosition++;

        if (mTextToSpeech != null) {
            mTextToSpeech.setOnUtteranceProgressListener(mUtteranceProgressListener);
            // QUEUE_FLUSH drops anything still queued. Every utterance uses the same id, so the
            // callbacks cannot tell texts apart. The text is lowercased before it is spoken.
            mTextToSpeech.speak(text.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null, "utteranceId");
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Listener notified about the progress of the spoken text; continues with the next text
     * when one is done or failed.
     */
    private final UtteranceProgressListener mUtteranceProgressListener = new UtteranceProgressListener()
    {
        @Override
        public void onStart(String utteranceId)
        {
            LogUtils.i("UtteranceProgressListener::onStart called MaxSpeechInputLength: "+android.speech.tts.TextToSpeech.getMaxSpeechInputLength());
        }

        @Override
        public void onError(String utteranceId)
        {
            LogUtils.i("UtteranceProgressListener::onError called utteranceId: "+utteranceId);
            // A failed text is skipped, not retried, and unlike onDone no pause check is made
            // here.
            speakNextText();
        }

        @Override
        public void onDone(String utteranceId)
        {
            LogUtils.i("UtteranceProgressListener::onDone called");
            // While paused, a finished utterance must not advance to the next text; checked under
            // the lock pause() takes, so a pause cannot slip in between.
            synchronized (Text2SpeechUtils.this) {
                if (mState == TextToSpeechState.pause) {
                    return;
                }

                speakNextText();
            }
        }
    };

    public class TextToSpeechOnInitListener implements android.speech.tts.TextToSpeech.OnInitListener
    {
        @Override
        public void onInit(int status)
        {
            try {
                // Static query of the engine's input limit; any exception is ignored and the value
                // stays unchanged.
                maxSpeechInputLength = android.speech.tts.TextToSpeech.getMaxSpeechInputLength();
                LogUtils.i("text2SpeechUtil maxSpeechInputLength: "+maxSpeechInputLength);
            } catch (Exception x) {

            }
            LogUtils.i("TextToSpeechOnInitListener::onInit called");
            // mLocale is null when play() found no matching available locale, and the engine then
            // keeps its default language.
            if (mLocale != null)
                mTextToSpeech.setLanguage(mLocale);
            speakNextText();
        }
    }

    public void play()
    {
        // A new engine is created on each call; the language is set and speaking begins only from
        // onInit, once the engine is ready.
        mTextToSpeech = new TextToSpeech(mContext, mTextToSpeechOnInitListener);
        // Matches the first two characters of mLanguage against each locale's language code, e.g.
        // "de-DE" gives "de" and takes the first available locale whose language is "de".
        // mLanguage must have at least two characters, or subSequence throws.
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getLanguage().contentEquals(mLanguage.subSequence(0, 2))) {
                mLocale = locale;
                break;
            }
        }
        // Only shows a warning; the engine object is still kept and its init callback still runs.
        if (mTextToSpeech.getDefaultEngine() == null) {
            Toast.makeText(mContext, "No engine", Toast.LENGTH_SHORT).show();
        }
    }

    public synchronized void pause()
    {
        mState = TextToSpeechState.pause;
        mTextToSpeech.stop();
        // Stepping back makes resume repeat the interrupted text, e.g. while index 2 is spoken
        // mPosition is 3, pause sets it to 2, and resume speaks index 2 again. Like stop(), this
        // needs play() to have created the engine.
        mPosition = (mPosition > 0) ? mPosition - 1 : 0;
        if (mStateChangeListener != null) {
            mStateChangeListener.stateChanged();
        }
    }

    public void resume()
    {
        speakNextText();
    }

    public void stop()
    {
        mState = TextToSpeechState.stop;
        mTextToSpeech.stop();
        mTextToSpeech.shutdown();
        // 100000 puts the cursor past the end of any list with fewer texts, so a later onDone or
        // resume ends in stop() instead of speaking.
        mPosition = 100000;
        if (mStateChangeListener != null) {
            mStateChangeListener.stateChanged();
        }
    }

    public boolean isPaused()
    {
        return mState == TextToSpeechState.pause;
    }

    public boolean isStopped()
    {
        return mState == TextToSpeechState.stop;
    }
}
