/*
 * Answers whether a name is a common language word, using a word list that is read once from a
 * class-path resource when the class initializes. The two-argument check can exempt a small fixed
 * set of generic names before it falls back to the plain set lookup. A system dictionary word list
 * is also read at load time if that file exists.
 */
package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.naming.n2s.Standardize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;

public class Blacklist
{
    /**
     * With acceptGenericNames false this is the one-argument lookup; with it true, a name in
     * genericNames returns false even if the word list holds it.
     */
    public static boolean isCommonLanguageWord(String name, boolean acceptGenericNames)
    {
        if (acceptGenericNames && genericNames.contains(name)) {
            return false;
        } else {
            return isCommonLanguageWord(name);
        }
    }

    /**
     * The stored words went through Standardize.get, so a name matches only if it is in that same
     * form.
     */
    public static boolean isCommonLanguageWord(String name)
    {
        return commonLanguageWords.contains(name);
    }

    /**
     * Initialized at its declaration, which runs before the static block that fills it.
     */
    private static HashSet<String> commonLanguageWords = new HashSet();
    static HashSet<String> englishWords;
    /** Words that are not treated as common language words when generic names are accepted. */
    private static HashSet<String> genericNames;
    static {
        String resource = "/beldetia/marvin/io/formats/name/dictionaries/common-words.txt";
        InputStream words = Blacklist.class.getResourceAsStream(resource);
        // A missing resource aborts class initialization.
        if (words == null) {
            throw new Error("Common language word list not found: " + resource);
        }
        loadWords(words, commonLanguageWords);

        englishWords = new HashSet();
        // The file is optional: if it is absent the set stays empty, and a read error is only
        // printed, keeping the words read so far.
        File dict = new File("/usr/share/dict/words");
        if (dict.exists()) {
            try {
                BufferedReader r = new BufferedReader(new FileReader(dict));
                try {
                    String word;
                    while ((word = r.readLine()) != null) {
                        englishWords.add(word);
                    }
                } finally {
                    r.close();
                }
            } catch (IOException ex) {
                System.err.println("Error reading english dictionary: " + dict);
            }
        }
        genericNames = new HashSet(Arrays.asList(new String[]{"water","waters",
                                                              "steam","ice"}));
    }

    /**
     * Skips lines starting with # before standardizing; an IOException becomes an Error, so a bad
     * resource also aborts class initialization.
     */
    private static void loadWords(InputStream source, HashSet<String> words)
    {
        BufferedReader r = new BufferedReader(new InputStreamReader(source));
        try {
            try {
                String word;
                while ((word = r.readLine()) != null) {
                    if (word.startsWith("#")) continue; // Comment
                    word = Standardize.get(word);
                    words.add(word);
                }
            } finally {
                r.close();
            }
        } catch (IOException ex) {
            throw new Error(ex);
        }
    }

}
