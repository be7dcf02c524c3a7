package org.tornenex.genee.application;

/**
 * Opens files handed to the application (from the command line, the desktop or another instance).
 */
public interface OpenFileListener {

    /**
     * @param files    the paths
     * @param fileType a predefined type such as "LMNX" or a plate type, or null to open by suffix
     */
    void open(String[] files, String fileType);
}
