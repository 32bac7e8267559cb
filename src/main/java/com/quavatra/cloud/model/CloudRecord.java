package com.quavatra.cloud.model;

/**
 * A record read from the cloud backend (CloudCallback.onQueried); no call reads one yet.
 */
public class CloudRecord {
}
