/*
 * Holds mutable listener counts and bitrate plus a never-null stream name; the shared EMPTY
 * instance stands for no data.
 */
package com.valtavel.ssalmy;

/**
 * The status of a live stream as its server reports it. online is 0 when the stream is down.
 */
class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    int online;
    private final String streamName;

    /**
     * The argument order differs from the field order: online comes second and uniqueListeners
     * fifth, so callers must pass values in this order.
     */
    TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null name becomes "", so getStreamName never returns null.
        this.streamName = streamName != null ? streamName : "";
    }

    /** The one instance that stands for "nothing known"; callers compare it by identity. */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** The song now playing, or the stream's name; "" when unknown. */
    String getStreamName() {
        return streamName;
    }
}
