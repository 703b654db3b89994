/*
 * Stand-in for FFmpegMediaPlayer, whose native code can't load here: Android's MediaPlayer.
 */
package wseemann.media;

import android.media.MediaPlayer;

public class FFmpegMediaPlayer extends MediaPlayer {
}
