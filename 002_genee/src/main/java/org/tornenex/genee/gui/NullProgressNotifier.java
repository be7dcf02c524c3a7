package org.tornenex.genee.gui;

/**
 * A progress notifier for work that runs with no one to report to.
 */
public class NullProgressNotifier implements ProgressNotifier {
}
