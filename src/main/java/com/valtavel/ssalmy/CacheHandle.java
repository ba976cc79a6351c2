/*
 * Declares the cache store keyed by source URI. Callers read and update each entry's status,
 * priority, file path and finished flag, and generateFilePath gives the download target inside the
 * directory from getDirectory. Status changes are pushed to the Listener passed to setListener,
 * and every method takes the source URI as its key.
 */
package com.valtavel.ssalmy;

/**
 * Access to the download cache: one {@link CacheItem} per source URI, with its status, the path
 * of its downloaded file, its priority and its finished flag.
 */
public interface CacheHandle {

    /** Told of every change of an item's status. */
    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    /** @return the item stored for the URI, or an empty item when there is none. */
    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    /** @return whether the item's download finished and its file exists. */
    boolean isCached(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    void setStatus(String fromUri, CacheItem.Status status);

    void setPriority(String fromUri, int priority);

    void setPriorityAndStatus(String fromUri, int priority, CacheItem.Status status);

    String getFilePath(String fromUri);

    void setFilePath(String fromUri, String path);

    /** @return the directory that holds the downloaded files. */
    String getDirectory();

    void setFinished(String fromUri, boolean isFinished);

    /** @return the name of the item's file, without its directory. */
    String getFileName(String fromUri);

    /** @return the path in the cache directory where the URI's file is to be downloaded. */
    String generateFilePath(String fromUri);

    void setListener(Listener listener);
}
