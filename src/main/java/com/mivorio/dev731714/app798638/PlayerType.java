package com.mivorio.dev731714.app798638;

/**
 * How a track is played: streamed from its source.
 */
public enum PlayerType {
    STREAM
}
