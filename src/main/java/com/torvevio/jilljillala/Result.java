package com.torvevio.jilljillala;

/**
 * What a TrackLoader hands on: the local path of the cached track.
 */
final class Result {
    final String path;

    Result(String path) {
        this.path = path;
    }
}
