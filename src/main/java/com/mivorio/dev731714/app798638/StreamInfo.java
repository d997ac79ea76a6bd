package com.mivorio.dev731714.app798638;

/**
 * The figures a SHOUTcast server shows on its /7.html page: listeners, stream status, bitrate and
 * the song now playing.
 */
final class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 while the server has no source (offline). */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "not fetched" value, passed when a stream is not looked up; compared by identity.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page: inside its HTML one line "current,status,peak,max,unique,bitrate,song",
     * where the song title may itself hold commas. Null when the page holds no such line.
     */
    static StreamInfo parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
            return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    numbers[5], values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
