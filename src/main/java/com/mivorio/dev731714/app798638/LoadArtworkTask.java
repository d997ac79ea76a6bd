package com.mivorio.dev731714.app798638;

/**
 * The artwork lookup a screen may hold while its cache is connected; no screen starts one.
 */
public class LoadArtworkTask {
}
