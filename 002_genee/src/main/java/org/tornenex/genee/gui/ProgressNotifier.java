package org.tornenex.genee.gui;

/**
 * Handed to long-running work so that it can report to whoever started it.
 */
public interface ProgressNotifier {
}
