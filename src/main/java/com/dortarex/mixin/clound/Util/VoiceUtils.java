/*
 * Returns an audio file's playback length in milliseconds, as reported by a MediaPlayer built on
 * the file. It returns 0 for a null, blank or missing path, and also when creating or querying the
 * player throws.
 */
package com.dortarex.mixin.clound.Util;

import android.media.MediaPlayer;
import android.net.Uri;

import com.dortarex.mixin.app.AppContext;

import java.io.File;

public class VoiceUtils
{
    public static long getFileShowTimeLength(String str)
    {
        long FileShowTime = 0;

        if (str == null || "".equals(str.trim()) || !new File(str).exists())
        {
            return 0;
        }

        MediaPlayer mediaPlayer = null;

        try
        {
            Uri uri = Uri.fromFile(new File(str));
            mediaPlayer = MediaPlayer.create(AppContext.getApplication(), uri);
            // MediaPlayer.create returns null when it cannot prepare the file; the resulting
            // exception is caught, and the length stays 0.
            FileShowTime = mediaPlayer.getDuration();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Releases the native player on every path, so repeated calls do not hold decoders
            // open.
            if (mediaPlayer != null)
            {

                mediaPlayer.release();

            }

            System.gc();
        }

        return FileShowTime;
    }
}
