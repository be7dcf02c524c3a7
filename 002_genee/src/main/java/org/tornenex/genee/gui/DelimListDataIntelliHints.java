package org.tornenex.genee.gui;

import java.util.Collection;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import com.jidesoft.hints.ListDataIntelliHints;

/**
 * Completion hints for the word being typed: the text after the last space or parenthesis is
 * completed with the matches a subclass gives (isCaseSensitive tells it how to compare), and a chosen
 * hint replaces that word.
 */
public abstract class DelimListDataIntelliHints extends ListDataIntelliHints<String> {

    private static final String DELIMITERS = " ()";

    public DelimListDataIntelliHints(JTextComponent textComponent) {
        super(textComponent, new String[0]);
    }

    /**
     * The completions of the text.
     */
    public abstract Collection<String> getMatches(String text);

    private int getWordStart(String text) {
        int start = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            if (DELIMITERS.indexOf(text.charAt(i)) != -1) {
                start = i + 1;
                break;
            }
        }
        return start;
    }

    @Override
    public boolean updateHints(Object context) {
        if (context == null) {
            return false;
        }
        String text = context.toString();
        String word = text.substring(getWordStart(text));
        if (word.length() == 0) {
            return false;
        }
        Collection<String> matches = getMatches(word);
        if (matches == null || matches.isEmpty()) {
            return false;
        }
        setListData(matches.toArray());
        return true;
    }

    @Override
    public void acceptHint(Object hint) {
        JTextComponent c = getTextComponent();
        String text = c.getText();
        int start = getWordStart(text);
        try {
            c.getDocument().remove(start, text.length() - start);
            c.getDocument().insertString(start, String.valueOf(hint), null);
        } catch (BadLocationException e) {
            c.setText(text.substring(0, start) + hint);
        }
    }
}
