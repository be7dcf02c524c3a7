/*
 * Iterates the molecules found in a document. The constructor starts a thread running TikaParser,
 * which fills a queue holding at most 100 molecules, and hasNext and next take from that queue,
 * blocking until a molecule or the endOfDocument marker arrives. Options choose the extractors and
 * the N2S settings passed to the parser, and string input is encoded as UTF-8 with metadata
 * declaring that encoding.
 */
package beldetia.naming.document;

import beldetia.formats.MolInputStream;
import beldetia.license.LicenseHandler;
import beldetia.naming.DocumentToStructure;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

public class D2S implements Iterator<Molecule> {
	
	private Thread thread;
	
	public static class Options {
		
		private boolean enableCAS = false;
		
		public boolean enableSmiles = true;
		public boolean enableInChI = true;
		
		/**
		 * Enables the OSRA-based extractor.
		 */
		public boolean enableOSRA = true;
		
		public beldetia.naming.n2s.Options n2sOptions = new beldetia.naming.n2s.Options(null, false, true, false, true, 5, false, false);
		
		/**
		 * Set this to a tag name, and only chemical names inside these tags will be interpreted.
		 */
		private String insideTag = null;
		
		@SuppressWarnings("SameParameterValue")
		public Options enableCAS(boolean enable) {
			enableCAS = enable;
			return this;
		}

		public boolean isCASEnabled() {
			return enableCAS;
		}
		
		public void insideTag(String tag) {
			insideTag = tag;
		}
		public Object getInsideTag() {
			return insideTag;
		}
	}
	
	public D2S(InputStream document) {
		this(document, new Options());
	}
	
	public D2S(InputStream document, Options options) {
		this(document, new Metadata(), options);
	}
	
	public D2S(String text) {
		this(text, new Options());
	}
	
	public D2S(String text, Options options) {
		this(new ByteArrayInputStream(text.getBytes(IO.UTF8)), utf8(new Metadata()), options);
	}
	
	private static Metadata utf8(Metadata metadata) {
		metadata.set("Content-Encoding", IO.UTF8.name());
		return metadata;
	}
	
	private D2S(InputStream document, Metadata metadata, Options options) {
		
		// The stream's path is passed as "resourceName", which Tika can use to detect the type
		// from the file name.
		if (document instanceof MolInputStream) {
			MolInputStream mis = (MolInputStream) document;
			String path = mis.getPath();
			if (path != null)
				metadata.add("resourceName", path);
		}
		
		// Field initializers run before this body, so hits already exists here although it is
		// declared below.
		thread = new Thread(new TikaParser(document, metadata, hits, options));
		thread.start();

		LicenseHandler.getInstance().checkLicense("Document to Structure");
	}

	private BlockingQueue<Molecule> hits = new ArrayBlockingQueue<>(100);
	
	/**
	 * Lookahead slot: null means nothing fetched yet, and the endOfDocument marker stays here once
	 * reached, so hasNext keeps returning false.
	 */
	private Molecule next;
	
	@Override public boolean hasNext() {
		if (next == TikaParser.endOfDocument)
			return false;
		else if (next != null)
			return true;
		else {
			try {
				// Blocks until the parser thread supplies a molecule or the end marker; an
				// interrupt is rethrown unchecked.
				next = hits.take();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return next != TikaParser.endOfDocument;
		}
	}

	@Override public Molecule next() {
		if (hasNext()) {
			Molecule res = next;
			// Cleared so the next hasNext call takes a fresh molecule from the queue.
			next = null;
			return res;
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override public void remove() {
		throw new UnsupportedOperationException();
	}
	
	public static void main(String[] args) throws FileNotFoundException {
		InputStream in = new FileInputStream(args[0]);
		D2S d2s = new D2S(in);
		while (d2s.hasNext())
			System.out.print(d2s.next().toFormat("cxsmiles:T*"));
		System.out.println("THE END");
	}
	
	static private final Logger log = LoggingUtil.getLogger(DocumentToStructure.class);
}
