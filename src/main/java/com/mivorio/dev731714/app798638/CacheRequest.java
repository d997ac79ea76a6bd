package com.mivorio.dev731714.app798638;

/**
 * A pending request to the audio cache. Audio623478 only keeps a field of this type and nulls it
 * when the cache service disconnects.
 */
final class CacheRequest {
}
