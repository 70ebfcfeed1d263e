/*
 * Starts short sounds from resource ids without waiting for them to finish: a MediaPlayer clip
 * only when the ringer is in normal mode, and a Ringtone whatever the ringer mode.
 */
package ru.ixtalia.tools.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class SoundHelper {
    public static void playSoundAsync(Context context, int soundRes) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            MediaPlayer mp = MediaPlayer.create(context, soundRes);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Frees the player's native resources once the clip ends; no other reference
                    // to the player is kept.
                    mp.release();
                }

            });
            mp.start();
        }
    }

    public static void playRingtoneAsync(Context context, int ringtoneRes) {
        // Builds an android.resource URI from the package name and resource id so that
        // RingtoneManager can load the resource.
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + ringtoneRes);
        Ringtone r = RingtoneManager.getRingtone(context, uri);
        r.play();
    }
}
