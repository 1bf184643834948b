package com.fenriria.sdk.utils;

/**
 * Listener for Tailer; override handle(String) to receive each new line.
 */
public class TailerListenerAdapter extends org.apache.commons.io.input.TailerListenerAdapter {
}
