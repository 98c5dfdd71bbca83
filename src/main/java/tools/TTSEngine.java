package tools;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Android's text to speech, with the language given as a code such as "en".
 */
public final class TTSEngine extends TextToSpeech {
    public TTSEngine(Context context, OnInitListener listener) {
        super(context, listener);
    }

    /**
     * False when the engine has no voice for the language.
     */
    public boolean setLanguage(String languageCode) {
        // Results at or above LANG_AVAILABLE mean the language can be used, with or without the
        // country. Missing data and unsupported languages give negative codes.
        return setLanguage(new Locale(languageCode)) >= LANG_AVAILABLE;
    }

    public int speak(String text, int queueMode, String utteranceId) {
        // Passes no parameters bundle.
        return speak(text, queueMode, null, utteranceId);
    }
}
