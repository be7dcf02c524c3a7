/*
 * Reads a text file and writes a copy next to it as basename_annot.extension. By default it wraps
 * each chemical name found by DocumentExtractor in a tag. With "-d" it strips those tags instead
 * and checks that each enclosed name still parses. While annotating, each kept hit is also written
 * as an inline structure image into filename.html and merged by InChIKey into a map that run
 * finally writes to basename.sdf. The empty or default hook methods (analyze, configure, ignore,
 * addProperties, getTagName, getAttributes) let subclasses change detection and output without
 * touching the text walk.
 */
package beldetia.naming;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.Base64;
import beldetia.marvin.io.MolExportException;
import beldetia.naming.document.Extractor;
import beldetia.naming.n2s.Standardize;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SGMLAnnotator {
	
	private static final boolean check = false;
	
	/**
	 * When true, run opens filename.html; otherwise html stays null, which every later null check
	 * relies on.
	 */
	private static final boolean generateHTML = true;

	public static void main(String[] args) throws IOException {

		SGMLAnnotator x = new SGMLAnnotator();
		x.run(args);
	}

	boolean deannotate = false;
	String filename;
	/**
	 * Keyed by getKey, in insertion order, so SDF records follow each structure's first appearance
	 * in the text.
	 */
	LinkedHashMap<String, Molecule> structures = new LinkedHashMap<>(1000);
	BufferedWriter html;
	
	public void run(String[] args) throws IOException {
		
		// argument parsing
		filename = args[0];
		// The filename must contain a dot; for "paper.sgml" basename is "paper" and extension is
		// "sgml".
		String basename = filename.substring(0, filename.lastIndexOf('.'));
		String extension = filename.substring(filename.lastIndexOf('.')+1);
		
		if (generateHTML)
			html = IO.bufferedFileWriter(new File(filename + ".html"), IO.UTF8);
		
		if (generateHTML) {
			html.append("<html><head><META http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
			html.append("<title>").append(filename).append("</title></head><body>");
		}
		
		// "-d" is recognized only as the second argument.
		deannotate = args.length > 1 && args[1].equals("-d");
		
		// reading the text
		String wholeText;
		// The text is decoded with charset(), and the output is written with the same charset.
		try (BufferedReader r = reader(filename)) {
			wholeText = readAll(r);
		}
		
		
		// Hook called with the raw text before annotation or deannotation; the base version does
		// nothing.
		analyze(wholeText);
		
		// text processing
		String annotatedText;
		if (deannotate)
			annotatedText = deannotate(wholeText);
		else
			annotatedText = annotate(wholeText);
		
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(basename + "_annot." + extension), charset()));
		out.append(annotatedText);
		out.close();
		
		if (html != null) {
			html.append("\n</body>\n</html>\n");
			html.close();
		}
		
		// Only annotate fills structures through addHit, so after "-d" the SDF file is written
		// with no records.
		if (structures != null) {
			MolExporter sdf = new MolExporter(basename + ".sdf", "sdf");
			
			for (Map.Entry<String, Molecule> entry: structures.entrySet()) {
				// A molecule that fails to export is skipped so the remaining ones are still
				// written.
				try {
					sdf.write(entry.getValue());
				} catch (Exception e) {
				}
			}
			sdf.close();
		}
	}
	
	protected void analyze(String sourceText) {
	}

	/**
	 * Copies the text, dropping each opening tag (with attributes) and its closing tag but keeping
	 * the content between them, and throws RuntimeException carrying the name if a name cannot be
	 * imported even after trimming.
	 */
	public String deannotate(String wholeText) {
		
		StringBuilder res = new StringBuilder(10000);
		
		String openTag = "<" + getTagName();
		String closeTag = "</" + getTagName() + ">";
		
		int pos = 0, hit, end;
		
		while ((hit = wholeText.indexOf(openTag, pos)) != -1) {
			res.append(wholeText.substring(pos, hit));
			
			pos = hit + openTag.length();
			// Scans to '>' so any attributes of the opening tag are dropped too.
			while (wholeText.charAt(pos) != '>')
				pos++;
			pos++;
			
			end =  wholeText.indexOf(closeTag, pos);
			// The raw content, with its markup and entities, goes to the output unchanged; only
			// the copy checked below is cleaned.
			String name = wholeText.substring(pos, end);
			res.append(name);
			
			// checking that the annotated name can be parsed
			name = removeTags(Standardize.decodeHTML(name));
			
			// Names may be wrapped across lines, so line breaks are removed before parsing.
			name = name.replace("\n", "");

			try {
				MolImporter.importMol(name, "name:ocr");
			} catch (MolFormatException e) {
				// Second attempt: the trimmed word with one trailing 's' removed, so a plural such
				// as "benzenes" is tried as "benzene".
				name = Extractor.trimWord(name);
				if (name.endsWith("s"))
					name = name.substring(0, name.length()-1);
				try {
					MolImporter.importMol(name, "name:ocr");
				} catch (MolFormatException e1) {
					throw new RuntimeException(name, e1);
				}
			}
			
			pos = end + closeTag.length();		
		}
		
		res.append(wholeText.substring(pos));
		
		return res.toString();
	}

    /**
     * Replaces each "<...>" tag by one space, so "a<sub>2</sub>b" becomes "a 2 b".
     */
    private String removeTags(String text) {
    	
    	StringBuilder res = new StringBuilder();
    	String openTag = "<";
    	int pos = 0;
    	
    	int hit;
    	while ((hit = text.indexOf(openTag, pos)) != -1) {
    		res.append(text.substring(pos, hit));
    		
    		pos = hit + openTag.length();
    		while (text.charAt(pos) != '>')
    			pos++;
    		pos++;
    		
    		res.append(' ');
    	}
    	
    	res.append(text.substring(pos));
    	
		return res.toString();
	}

	/**
	 * Runs the extractor over the whole text as HTML after the configure hook, then splices tags
	 * around the hits; an IOException is rethrown unchecked.
	 */
	public String annotate(String wholeText) {
		
		Reader r = new StringReader(wholeText);
		DocumentExtractor x = new DocumentExtractor(r);
		configure(x);
		
		try {
			x.processHTML();
			
			List<DocumentExtractor.Hit> hits = x.getHits();
			return annotate(wholeText, hits);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

    public void configure(DocumentExtractor x) {
	}
	
	public boolean ignore(DocumentExtractor.Hit hit) {
		return false;
	}

	/**
	 * Hits must come in increasing, non-overlapping order, since done only moves forward and
	 * substring(done, pos) needs pos >= done.
	 */
	private String annotate(String sourceText, List<DocumentExtractor.Hit> hits) throws IOException {
		
		StringBuilder out = new StringBuilder(10000);
		
		int done = 0;
		for (DocumentExtractor.Hit hit: hits) {
			
			// for overriding
			if (ignore(hit))
				continue;
			
			// hit.position is used as a 1-based offset into the text, and the span length is taken
			// from hit.text.
			int pos = hit.position-1;
			String name = sourceText.substring(pos, pos + hit.text.length());
			
			// A leading "&hyphen;" entity is left outside the tagged span.
			if (name.startsWith("&hyphen;")) {
				int skip = "&hyphen;".length();
				pos += skip;
				name = name.substring(skip);
			}
			
			// adjusting name if it is surrounded by <I> and </I>
			if (sourceText.substring(done, pos).endsWith("<I>")) {
				
				int close = name.indexOf("</I>");
				if (close != -1) {
					int open = name.indexOf("<I>");
					if (open == -1 || open > close) {
						pos -= "<I>".length();
						name = "<I>" + name;
					}
				}
			}
			
			// adjusting name if it is surrounded by <i> and </i>
			if (sourceText.substring(done, pos).endsWith("<i>")) {
				
				int close = name.indexOf("</i>");
				if (close != -1) {
					int open = name.indexOf("<i>");
					if (open == -1 || open > close) {
						pos -= "<i>".length();
						name = "<i>" + name;
					}
				}
			}
			
			// Spans that would still close an unopened tag are skipped; done is unchanged, so
			// their text is output later as plain text.
			if (closeUnopenedTag(name)) {
				continue;
			}
			
			
			outputPlain(out, sourceText.substring(done, pos));
			
			String annotated = annotate(hit, name);
			out.append(annotated);
			if (html != null)
				html.append(annotateHTML(hit, name));
			addHit(hit);
				
			done = pos + name.length();
		}
		
		outputPlain(out, sourceText.substring(done));
		
		return out.toString();
	}
	
	/**
	 * Returns true when a closing tag differs from the most recently opened tag name, so "a</b>"
	 * gives true and "<i>x</i>" gives false; the comparison is case-sensitive and tag names are
	 * runs of ASCII letters.
	 */
	private boolean closeUnopenedTag(String name) {
		String lastTag = null;
		
		int pos = 0;
		while (true) {
			pos = name.indexOf('<', pos);
			
			if (pos == -1)
				break;
			
			// leading slash
			boolean closing = name.charAt(pos+1) == '/';
			if (closing)
				pos++;
			// end of tag
			int end = pos;
			while (true) {
				end++;
				char c = name.charAt(end);
				if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z'))
					break;
			}
			String tag = name.substring(pos+1, end);
			pos = end;
			if (closing) {
				if (!tag.equals(lastTag))
					return true;
			} else {
				lastTag = tag;
			}
		}

		return false;
	}

	/**
	 * Plain text goes to the annotated output and, when open, to the HTML file, keeping the two in
	 * step.
	 */
	private void outputPlain(StringBuilder out, String text) throws IOException {
		out.append(text);
		if (html != null)
			html.append(text);
	}

    static final DecimalFormat massFormat = new DecimalFormat("#.###");

    /**
     * Ends each entry of the "Names" property.
     */
    static final String lineSeparator = System.getProperty("line.separator");
    
    /**
     * Applies Standardize.get and then Standardize.normalize to the name.
     */
    private String standardize(String name) {
    	name = Standardize.get(name);
    	
    	name = Standardize.normalize(name);
    	
    	return name;
    }
    
	void addProperties(Molecule m) {
	}
	
	/**
	 * Hits with the same getKey() share one molecule. The first hit's structure is kept, and each
	 * new standardized name is added as one line of the "Names" property.
	 */
	private void addHit(DocumentExtractor.Hit hit) {
		String newName = hit.structure.getName();
		newName = standardize(newName);
		// Each name is stored with a trailing line separator, and the contains check is done with
		// that separator included.
		newName = newName + lineSeparator;
		
		// A null key is a valid LinkedHashMap key, so all hits without an InChIKey merge into one
		// molecule.
		String key = getKey(hit.structure);
		Molecule m = structures.get(key);
		if (m == null) {
			m = hit.structure;
			m.setName(newName.trim());
			structures.put(key, m);
			m.setProperty("Names", newName);
			m.setProperty("InChIKey", key);
			addProperties(m);
		} else {
			String names = m.getProperty("Names");
			if (!names.contains(newName)) {
				names = names + newName;
				m.setProperty("Names", names);
			}
		}
	}
	
	
	/**
	 * The key decides which hits count as the same structure: the structure's InChIKey, null if
	 * it has none.
	 */
	String getKey(Molecule structure) {
		try {
			// Drops the leading "InChIKey=" so only the key itself is returned.
			return MolExporter.exportToFormat(structure, "inchikey").trim().substring("InChIKey=".length());
		} catch (MolExportException e) {
			return null;
		}
	}


	/**
	 * With the defaults this gives "<chemical-structure>benzene</chemical-structure>"; a non-null
	 * getAttributes result is inserted after the tag name, separated by one space.
	 */
	private String annotate(DocumentExtractor.Hit hit, String originalText) {
		
		String res = "<" + getTagName();
		
		String attr = getAttributes(hit);
		if (attr != null)
			res = res + " " + attr;
		
		res = res + ">" + originalText + "</" + getTagName() + ">";
		
		return res;
	}
	
	/**
	 * Renders the hit's structure as PNG and embeds it as a base64 data URI above the decoded
	 * name, in an inline table so it stays in the text flow.
	 */
	private String annotateHTML(DocumentExtractor.Hit hit, String originalText) {
		StringBuilder res = new StringBuilder();
		res.append("<table style='display:inline-table'><tr><td>");
		byte[] imageData = hit.structure.toBinFormat("png");
		String base64 = Base64.encodeToString(imageData);
		res.append("<img src='data:image/png;base64,").append(base64).append("'>");
		res.append("<tr><td align='center'>");
		res.append(Standardize.decodeHTML(originalText));
		res.append("</table>");
		return res.toString();
	}
	
	protected String getTagName() {
		return "chemical-structure";
	}
	
	protected String getAttributes(DocumentExtractor.Hit hit) {
		return null;
	}
	
	/**
	 * The charset of the text file, read and written: the platform charset, but UTF-8 when that
	 * charset is US-ASCII.
	 */
	private static Charset charset() {

		Charset charset = Charset.defaultCharset();
		
		if (charset.name().equals("US-ASCII"))
			charset = Charset.forName("UTF-8");
		
		return charset;
	}

	private static BufferedReader reader(String filename) throws FileNotFoundException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(filename), charset()));
	}
	
	/**
	 * Every line, including the last, gets '\n', so "\r\n" endings become '\n' and the result
	 * always ends with a newline.
	 */
	private static String readAll(BufferedReader r) throws IOException {

		StringBuilder res = new StringBuilder(10000);
		
	    String line = null;
	    while ((line = r.readLine()) != null) {
	    	res.append(line).append('\n');
	    }
	    
	    return res.toString();
	}
}
