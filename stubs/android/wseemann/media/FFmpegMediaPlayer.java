/* Stand-in for FFmpegMediaPlayer, a native media player that is not served here: the app only creates one. */
package wseemann.media;

public class FFmpegMediaPlayer {
}
