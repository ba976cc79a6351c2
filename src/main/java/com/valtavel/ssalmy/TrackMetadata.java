/*
 * A plain holder with public mutable fields, each null until assigned.
 */
package com.valtavel.ssalmy;

/**
 * Tags of one track, as MetadataCallback hands them to the screens.
 */
class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
