package app.compat;

import android.content.res.Configuration;
import android.media.AudioFocusRequest;

/**
 * Thin wrappers around framework APIs that are not present on every API level.
 */
public abstract class CompatHelpers {

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static void setColorMode(Configuration configuration, int mode) {
        configuration.colorMode = mode;
    }

}
