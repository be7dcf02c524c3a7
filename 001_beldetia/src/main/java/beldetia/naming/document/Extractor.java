package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.dictionaries.Blacklist;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Standardize;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds structures in text given in chunks: SMILES and InChI strings, CAS numbers and chemical
 * names of up to four words (names and CAS numbers through name to structure, which requires its
 * license). The found structures are collected in {@link #hits} in text order.
 */
public class Extractor {

    /**
     * A piece of text with its character offset in the document (null if unknown).
     */
    public static class Token {
        public final String text;
        public final Object value;

        Token(String text, Object value) {
            this.text = text;
            this.value = value;
        }
    }

    /**
     * A structure found in a chunk: the words it was found in (text, with their offset) and the
     * name read from them.
     */
    public static class Hit extends Token {
        public final String name;
        public final Molecule molecule;

        Hit(Token chunk, String name, Molecule molecule) {
            super(chunk.text, chunk.value);
            this.name = name;
            this.molecule = molecule;
        }

        /**
         * Place of the name in the text, where the words of the name may be separated by any
         * whitespace; -1 if it is not there.
         */
        public int nameIndex() {
            StringBuilder regex = new StringBuilder();
            for (String word : name.split("\\s+")) {
                if (regex.length() > 0) {
                    regex.append("\\s+");
                }
                regex.append(Pattern.quote(word));
            }
            Matcher m = Pattern.compile(regex.toString()).matcher(text);
            return m.find() ? m.start() : -1;
        }
    }

    private static final Pattern CAS = Pattern.compile("\\d{2,7}-\\d{2}-\\d");
    private static final String SMILES_SPECIAL = "=#()[]@/\\0123456789";
    private static final int MAX_WORDS = 4;

    /** The structures found, in text order. */
    public final List<Token> hits = new ArrayList<Token>();
    private final List<Token> pending = new ArrayList<Token>();
    private final int minimumLength;
    private final boolean ocr;
    private final boolean multiWord;
    private final D2S.Options options;
    private boolean namesLicensed = true;

    /**
     * @param minimumLength the shortest text taken as a name (0: 3 characters)
     * @param ocr if true, names are read with OCR error correction
     * @param multiWord if true, names of several words are looked for
     * @param options what to look for
     */
    public Extractor(int minimumLength, boolean ocr, boolean multiWord, D2S.Options options) {
        this.minimumLength = minimumLength > 0 ? minimumLength : 3;
        this.ocr = ocr;
        this.multiWord = multiWord;
        this.options = options;
    }

    /**
     * Adds text that starts at the given character offset of the document.
     */
    public void putChunk(String text, int position) {
        pending.add(new Token(text, Integer.valueOf(position)));
    }

    /**
     * Adds text whose place in the document is unknown.
     */
    public void putChunk(String text) {
        pending.add(new Token(text, null));
    }

    /**
     * Processes the chunks added so far except the last ones given.
     */
    public void process(int keep) {
        while (pending.size() > keep) {
            processChunk(pending.remove(0));
        }
    }

    /**
     * Processes every chunk added.
     */
    public void processAll() {
        process(0);
    }

    /**
     * Removes punctuation around a word, keeping brackets that are closed within it.
     */
    public static String trimWord(String word) {
        String w = word.trim();
        boolean changed = true;
        while (changed && w.length() > 0) {
            changed = false;
            char first = w.charAt(0);
            char last = w.charAt(w.length() - 1);
            if (".,;:!?\"'".indexOf(last) >= 0 || last == ')' && count(w, '(') < count(w, ')')
                    || last == ']' && count(w, '[') < count(w, ']')) {
                w = w.substring(0, w.length() - 1);
                changed = true;
            } else if ("\"'".indexOf(first) >= 0 || first == '(' && count(w, '(') > count(w, ')')
                    || first == '[' && count(w, '[') > count(w, ']')) {
                w = w.substring(1);
                changed = true;
            } else if ((first == '(' && last == ')' || first == '[' && last == ']') && closing(w) == w.length() - 1) {
                w = w.substring(1, w.length() - 1);
                changed = true;
            }
        }
        return w;
    }

    /**
     * The index of the bracket that closes the one the word starts with, -1 if none.
     */
    private static int closing(String w) {
        int depth = 0;
        for (int i = 0; i < w.length(); i++) {
            depth += w.charAt(i) == w.charAt(0) ? 1 : w.charAt(i) == (w.charAt(0) == '(' ? ')' : ']') ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            n += s.charAt(i) == c ? 1 : 0;
        }
        return n;
    }

    private void processChunk(Token chunk) {
        String[] words = chunk.text.split("\\s+");
        int[] starts = new int[words.length];
        for (int k = 0; k < words.length; k++) {
            starts[k] = chunk.text.indexOf(words[k], k == 0 ? 0 : starts[k - 1] + words[k - 1].length());
        }
        int i = 0;
        while (i < words.length) {
            int used = findAt(chunk, words, starts, i);
            i += Math.max(used, 1);
        }
    }

    /**
     * The words i to i + n - 1 as they stand in the chunk, with their character offset.
     */
    private static Token words(Token chunk, String[] words, int[] starts, int i, int n) {
        String text = chunk.text.substring(starts[i], starts[i + n - 1] + words[i + n - 1].length());
        return new Token(text, chunk.value == null ? null : Integer.valueOf((Integer) chunk.value + starts[i]));
    }

    /**
     * Looks for a structure starting at word i; returns the number of words it took, 0 if none.
     */
    private int findAt(Token chunk, String[] words, int[] starts, int i) {
        String word = trimWord(words[i]);
        if (word.length() == 0) {
            return 0;
        }
        Molecule m = null;
        if (options.enableInChI && word.startsWith("InChI=")) {
            m = read(word, "inchi");
        } else if (options.isCASEnabled() && CAS.matcher(word).matches()) {
            m = name(word);
        } else if (options.enableSmiles && isSmilesLike(word)) {
            m = read(word, "smiles");
            if (m != null && m.getAtomCount() < 2) {
                m = null;
            }
        }
        if (m != null) {
            add(words(chunk, words, starts, i, 1), word, m);
            return 1;
        }
        int max = multiWord ? Math.min(MAX_WORDS, words.length - i) : 1;
        for (int n = max; n >= 1; n--) {
            StringBuilder sb = new StringBuilder(words[i]);
            for (int k = 1; k < n; k++) {
                sb.append(' ').append(words[i + k]);
            }
            String candidate = trimWord(sb.toString());
            if (candidate.length() < minimumLength || !Character.isLetter(candidate.charAt(0))
                    || Blacklist.isCommonLanguageWord(Standardize.get(candidate), true)) {
                continue;
            }
            m = name(candidate);
            if (m != null) {
                add(words(chunk, words, starts, i, n), candidate, m);
                return n;
            }
        }
        return 0;
    }

    private static boolean isSmilesLike(String word) {
        if (word.length() < 3 || word.startsWith("-")) {
            return false;
        }
        for (int i = 0; i < word.length(); i++) {
            if (SMILES_SPECIAL.indexOf(word.charAt(i)) >= 0) {
                return !Character.isDigit(word.charAt(0));
            }
        }
        return false;
    }

    private static Molecule read(String text, String format) {
        try {
            return MolImporter.importMol(text, format);
        } catch (MolFormatException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Molecule name(String text) {
        if (!namesLicensed) {
            return null;
        }
        beldetia.naming.n2s.Options o = options.n2sOptions.clone();
        o.ocrCorrection = ocr;
        try {
            return N2S.importName(text, o, "");
        } catch (LicenseException e) {
            namesLicensed = false;
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private void add(Token chunk, String text, Molecule m) {
        if (m.getName() == null || m.getName().length() == 0) {
            m.setName(text);
        }
        hits.add(new Hit(chunk, text, m));
    }
}
