package org.tornenex.genee.io.util;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads lines from the wrapped reader, skipping lines that start with '#'.
 */
public class CommentCharReader extends BufferedReader {
    private BufferedReader reader;

    public CommentCharReader(BufferedReader reader) {
        super(reader);
        this.reader = reader;
    }

    @Override
    public String readLine() throws IOException {
        String s = reader.readLine();
        while (s != null && s.startsWith("#")) {
            s = reader.readLine();
        }
        return s;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
