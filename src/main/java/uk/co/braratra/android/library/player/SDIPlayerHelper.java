/*
 * Turns a count of seconds into clock text, showing hours only when there are some.
 */
package uk.co.braratra.android.library.player;

/**
 * Formatting for the player's position and duration.
 */
public class SDIPlayerHelper {

    /**
     * 75 gives "1:15" and 3675 gives "1:01:15".
     */
    public static String formatDurationToHoursMinutesSeconds(int seconds) {
        // Example: 3675 gives 1 hour, leaves 75, so 1 minute and 15 seconds.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }
}
