/*
 * Splits a name string into a flat list of tokens: the text is pre-processed, then a loop reads
 * characters and hands each one to a locant, bracket, ratio, lambda or text parser, and each
 * bracket recurses into the same loop with its expected closing character. Words are tokenized by
 * NewStructureLexer, and the finished list is repaired and checked by PostLexer. The fields num,
 * primes, locant and ringNumbering are scratch state shared by parseOneLocant, makeLocantObject
 * and parseLocantList, so one locant must be read and then converted before the next is read. A
 * "rel-" prefix is recorded in N2S.getState() rather than as a token.
 */
package beldetia.naming.n2s.lex;

import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.FusedLocant;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.IonNumber;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Token;

import java.io.Reader;
import java.util.ArrayList;

public class NameLexer extends Lexer {
	/**
	 * When set, any closing bracket ends the current bracket level, and the flag is also passed to
	 * PostLexer's validity check.
	 */
	private final boolean dataMining;
	
	/**
	 * Number read for the current locant, or -1 when none was read; a trailing letter is folded in
	 * as num*100 plus the letter's index.
	 */
	int num;
	/**
	 * Prime count of the current locant; a double quote counts as two.
	 */
	int primes;
	Locant locant;
	/**
	 * Set by a '^' superscript or by a dotted number inside brackets; makes makeLocantObject build
	 * RingNumber objects and lets '.' separate locants.
	 */
	boolean ringNumbering;

	public static ArrayList<Token> parse(String name, boolean dataMining) throws NameFormatException {
		return new NameLexer(name, dataMining).parseName();
	}
	
	NameLexer(String name, boolean dataMining) {
		// Pre-parsing happens before the source is built, so every offset and getReadText() refer
		// to the pre-parsed text.
		super(new StringSource(preParse(name)));
		this.dataMining = dataMining;
	}
	
	private static String preParse(String name) {
		name = PreLexer.preParseName(name);
		return name;
	}

	private ArrayList<Token> parseName() throws NameFormatException {
		// '\0' asks for no closing bracket, so the loop runs to the end of the input.
		ArrayList<Token> tokens = parseName('\0');
		tokens = PostLexer.fix(tokens);
		if(!PostLexer.canBeValidName(tokens, dataMining))
			throw new NameImportException("Invalid name: " + source.getReadText());
		return tokens;
	}
	
	/**
	 * Parses a series of tokens until the given closing bracket is found. 
	 * A {@code 0} input argument means that no bracket character is expected 
	 */
	private ArrayList<Token> parseName(char close) throws NameFormatException {
		ArrayList<Token> res = new ArrayList<Token>();
		
		// The order of the checks matters: ratios and +/- markers must be tried before generic '('
		// handling, and locants before text, or "(1:1)" would become a bracket and "cis-" a word.
		while(source.hasMore()) {
			
			if(closeBracket(close)) 
				return res;

			// A space directly before the closing bracket is dropped instead of producing a
			// trailing separator.
			if(read(' ')) {
				skipSpaces();
				if(closeBracket(close)) 
					return res;

				res.add(new Separator(' '));
			}

			// Only a '[' followed by a letter a-l and then ',' or ']' is a fused locant; any other
			// '[' falls through to bracket parsing below.
			if(peek() == '[' && parseFusedLocants(res))
				continue;
			
			if(read(',')) {
				res.add(Separator.comma);
				continue;
			}

			if(ignoreIrrelevantCharacters(res))
				continue;

			if(parseLocants(res, close))
				continue;

			if(parseRatio(res)) 
				continue;

			if(read('{')) {
				parseBracket(res, '{', '}');
				continue;
			}

			if(read('(')) {
				if(read("8CI)") || read("VAN8CI)") || read("van 8CI)") ||
						read("9CI)") || read("VAN9CI)") || read("van 9CI)") || 
						read("8CI9CI)") || read("8CI 9CI)") || read("VAN8CI9CI)") || 
						read("7CI,8CI)") || read("8CI,9CI)") || read("7CI,9CI)") ||
						read("van,8CI,9CI)") ) {
					//skip markers such as (9CI) together with the spaces before them
					while(!res.isEmpty() && res.get(res.size()-1).is(" "))
						res.remove(res.size()-1);
					continue;
				}
				
				parseBracket(res, '(', ')');
				continue;
			} 
			
			if(read('[')) {
				parseBracket(res, '[', ']');
				continue;
			}
			
			if(read('-')) {
				if(close != 0 && read(','))
					return res;  //e.g. hexa(chloro)-, 1,2-dicarboxylate
				// Consumes a second copy of the same separator character, so "--" yields a single
				// Separator.
				read(prev());
				res.add(new Separator(prev()));
				continue;
			} 

			if(read("rel-")) {
				N2S.getState().rel = true;
				continue;
			}
			
			// Form "$l^(n)": a bare non-standard valence with no locant number.
			if(read("$l")) {
				int valence = parseLambda();
				LocantList l = new LocantList();
				l.tryAddLocant(new NonStdValenceLocant(valence));
				res.add(l);
				continue;
			} 
			
			if(read("\u03BB") || read("lambda")) {
				int valence = readInt();
				LocantList l = new LocantList();
				l.tryAddLocant(new NonStdValenceLocant(valence));
				res.add(l);
				continue;
			} 
			
			// If the text parser emits a "[BREAK_" token inside brackets, the bracket ends early
			// without its closing character, and parseBracket then marks the bracket as unclosed.
			if(Character.isLetter(peek())) {
				parseText(res);
				if(close != 0 && res.get(res.size()-1).getValue().startsWith("[BREAK_")) {
					return res;
				}
				continue;
			}
			
			if(read('\u200B')) {
				res.add(new Separator('\u200B'));
				continue;
			}

			if(read('/')) {
				//for example 7H-pyrrolo[2,3-d]pyrimidine-2,4-diamine, 5,6-dihydro-5-(hydroxymethyl)-/[153872-44-2]
				res.add(new Separator('/'));
				continue;
			}
			
			// Any character that no branch above accepts aborts the whole name.
			throw new NameImportException("Unrecognized name format: '" + source.remainder() + "'");
		}

		return res; //either closed by bracket or end of input
	}
	
	/**
	 * Accepts unmatched bracket in data mining mode
	 */
	private boolean closeBracket(char close) {
		// In data-mining mode a mismatched bracket such as the ']' in "(chloro]" still closes the
		// current level.
		if(read(close)) {
			return true;
		}
		if(dataMining && close != 0 && (read(')') || read('}') || read(']'))) {
			return true;
		}
		return false;
	}
	/**
	 * Optical rotation markers are consumed together with one following space, or with a hyphen if
	 * there is no space. "d-", "l-" and "dl-" are skipped unless the last token is the shared
	 * addedSpace inserted inside a run of letters.
	 */
	private boolean ignoreIrrelevantCharacters(ArrayList<Token> tokens) {
		if (read("(+)") || read("(-)") || read("(\u2212)") || 
			read("(+ )") || read("( +)") || read("(- )") || read("( -)") ||
			read("(+/-)") || read("(+-)") || read("(+ -)") || read("(.+-.)") || 
			read("(.+ -.)") || read("(\u00B1)")) {
			if (!read(' '))
                read('-');
			return true;
		}
		if ((tokens.isEmpty() || tokens.get(tokens.size()-1)!=addedSpace) && (read("d-") || read("l-") || read("dl-"))) { //lower case only
			return true;
		}
		
		return false;
	}
	
	private void parseBracket(ArrayList<Token> res, char open, char close) throws NameFormatException {
		skipSpaces();
		ArrayList<Token> inside = parseName(close);
		
		if(avoidBrackets(inside, res, open)) {
			res.addAll(inside);
		} else {
			// The last character read decides closure: it differs from close when the inner loop
			// hit the end of input, stopped at a "[BREAK_" token or accepted a mismatched bracket
			// in data-mining mode.
			boolean closed = prev() == close;
			res.add(new BracketToken(open, close, inside, closed));
		}
	}
	
	/**
	 * Returns true when the bracket is redundant and its contents should be flattened into res
	 * instead of wrapped in a BracketToken.
	 */
	private boolean avoidBrackets(ArrayList<Token> inside, ArrayList<Token> res, char open) {
		//make sure there is no extra nested bracket
		
		if(inside.size() == 3) {
			if(inside.get(0) instanceof LocantList
					&& inside.get(1) instanceof Separator
					&& inside.get(2) instanceof LocantList) {
				return true;
			}
		}
		
		if(allHydro(inside))
			return true;

		if(inside.size() != 1)
			return false;

		Token t = inside.get(0);
		
		if(t.getType() == 5 || t.getType() == 2)  
			return true; 
		
		// A lone simple-locant list in round or curly brackets is always unwrapped; if it holds
		// exactly one locant that toStereoNumber can convert, such as a stereo descriptor, it is
		// replaced in place.
		if(t.getType() == LocantList.SIMPLE_LOCANTS && open != '[') {
			LocantList ll = (LocantList)t;
			if(ll.size() == 1) {
				Locant l = ll.getLocant(0);
				StereoNumber sn = l.toStereoNumber();
				if(sn != null) {
					ll.getLocantsList().set(0, sn);
				}
			}
			return true;
		}

		if(t instanceof Hydro)
			return true;
		
		// Any other single token is unwrapped only when it has type 0 and does not follow an
		// EndingToken or Separator.
		if(res.size() == 0 || 
				!(res.get(res.size()-1) instanceof EndingToken||
				res.get(res.size()-1) instanceof Separator)) {
			return t.getType() == 0;
		}
		
		return false;
	}
	
	private boolean allHydro(ArrayList<Token> tokens) {
		// An empty bracket is not all-hydro, so "()" keeps its BracketToken.
		if(tokens.isEmpty())
			return false;
		for (Token inside : tokens) {
			if(!(inside instanceof Hydro))
				return false;
		}
		return true;
	}

	private boolean parseLocants(ArrayList<Token> res, char close) {
		Locant specialLocant = parseSpecialLocant();
		if(specialLocant == null) {
			return parseLocantList(res, close);
		} else {
			LocantList l = new LocantList();
			l.tryAddLocant(specialLocant);
			res.add(l);

			// Special locants consume their trailing hyphen; stepping back one character lets the
			// main loop emit it as a Separator. Forms like "(endo)" end in ')' and are not moved.
			if(prev() == '-') {
				source.move(-1); //hyphen will be parsed later
			}

			return true;
		}

	}

	/**
	 * Reads comma-separated locants, or dot-separated ones while ring numbering is active, into
	 * one LocantList; a colon turns the list into pairs. Returns true if it added a list or Hydro,
	 * or consumed a percentage.
	 */
	boolean parseLocantList(ArrayList<Token> res, char close) {
		boolean foundSomething = false;
		ringNumbering = false;
		boolean complexLocant = false;

		LocantList l = new LocantList();
		
		this.locant = null;
		
			while(source.hasMore()) {
				// parseOneLocant returns true only for a consumed percentage; an ordinary locant
				// is left in the fields and picked up by the next branch.
				if(parseOneLocant(res, close)) {
					foundSomething = true;
					continue;
				}
				
				if(this.num != -1 || this.locant != null) {
					makeLocantObject();

					// Turns "1,2-a" directly before the closing bracket into one FusedLocant: list
					// [1], current locant 2 and letter 'a' give FusedLocant(1, 2, 'a'), replacing
					// the list.
					if(peek() == '-' && l.getLocantsList().size() == 1 && Character.isLowerCase(next()) && peek(2) == close) {
						read();
						char letter = read();
						int locant1 = l.getLocant(0).getValue();
						int locant2 = this.locant.getValue();
						l = new LocantList();
						this.locant = new FusedLocant(locant1, locant2, letter);
					}

					addLocant(l, this.locant);
					continue;
				}

				if(read(',') || (this.ringNumbering && read("."))) {
					skipSpaces();
					continue;
				}

				int size = l.getLocantsList().size();
				// A colon is accepted only after an even, nonzero count, e.g. "1,2:3,4" gives
				// [1,2,3,4], which makeComplexLocant pairs as (1,2) and (3,4).
				if(size > 0 && size % 2 == 0) {
					if(read(":")) {
						complexLocant = true;
						continue;
					} 
				} 
				break;
			}
			
		if(complexLocant) {
			l = makeComplexLocant(l);
		} 

		// Indicated hydrogen: exactly one locant followed by H, as in "2H-pyran", becomes a Hydro
		// token. The letter folding in parseOneLocant stops before 'h' so that "2h" also reaches
		// here.
		if( l.size() == 1 && (read('H') || read('h') || read("(H)"))) { //indicated hydrogen
			Hydro h = new Hydro(l);
			res.add(h);
			read(',');
			skipSpaces();
			return true;
		}

		if(l.hasLocant()) {
			res.add(l);
			return true;
		}
		
		return foundSomething;
	}

	private void addLocant(LocantList list, Locant locant) {
		list.addLocant(locant);
	}
	
	/**
	 * A locant already built gets the prime count as its parent; otherwise num becomes a
	 * RingNumber or a primed SimpleLocant.
	 */
	private void makeLocantObject() {
		if(this.locant != null) {
			this.locant.setParent(this.primes);
		} else {
			if(this.ringNumbering) {
				this.locant = new RingNumber(this.num);
			} else {
				this.locant = new SimpleLocant(this.num, this.primes);
			}
		}

	}
	
	Locant parseLocant() {
		parseOneLocant(null, (char)0);
		makeLocantObject();
		return this.locant;
	}
	
	/**
	 * Reads one locant into the fields num, primes and locant. It returns true only when a
	 * percentage was consumed; a locant that was read still returns false.
	 */
	private boolean parseOneLocant(ArrayList<Token> res, char close) {
		//if the last char is before the closing bracket, those can be a number as well e.g. α-2
		this.locant = null;
		// Greek letters map to fixed values at the top of the int range (alpha MAX_VALUE-3, gamma
		// MAX_VALUE-1, omega MAX_VALUE). The ASCII letters a/b/c count only when a hyphen follows
		// and more input remains.
		if (read("α") ||
			(peek(1) == '-' && !eol(2) && (read("a") || (read("A"))))) {
			this.locant = new SimpleLocant(Integer.MAX_VALUE - 3);
			return false;
		}
		if (read("β") ||
			(peek(1) == '-' && !eol(2) && (read("b") || (read("B"))))) {
			this.locant = Locant.Beta;
			return false;
		}
		if (read("γ") ||
			(peek(1) == '-' && !eol(2) && (read("c") || (read("C"))))) {
			this.locant = new SimpleLocant(Integer.MAX_VALUE - 1);
			return false;
		}
		if (read("ω")) {
			this.locant = new SimpleLocant(Integer.MAX_VALUE);
			return false;
		}

		// Right after '(', a sign and number such as "(+2" give an ion charge of +2; "(-1" gives
		// -1.
		if(prev() == '(' && read("+")) {
			int charge = readInt();
			skipSpaces();
			this.locant = new IonNumber(charge);
			return false;
		} else if(prev() == '(' && read("-")) {
			int charge = readInt();
			skipSpaces();
			this.locant = new IonNumber(-charge);
			return false;			
		}
		
		this.num = readOptionalInt();

		if(this.num != -1) {
			skipSpaces();
			if (read("%") || read("+%")) {
				//percentage: drop the separators before it
				while(!res.isEmpty()) {
					Token last = res.get(res.size()-1);
					if(last.is(" ") || last.is(",")) {
						res.remove(res.size()-1);
					} else {
						break;
					}
				}
				return true;
			}
		}

		if(this.num == -1) {
			// With no number, ortho/meta/para, or o/m/p before a listed terminator or at end of
			// input, give positions 2, 3 and 4 flagged by the second constructor argument.
			if(read("ortho", "-", ",", " ") || read("o", "-", ",", "'", " ") || readToEnd("o")) {
				this.locant = new SimpleLocant(2, true);
			} else if(read("meta", "-", ",", " ") || read("m", "-", ",", "'", " ") || readToEnd("m")) {
				this.locant = new SimpleLocant(3, true);
			} else if(read("para", "-", ",", " ") || read("p", "-", ",", "'", " ") || readToEnd("p")) {
				this.locant = new SimpleLocant(4, true);
			}
		}
		
		// Atom locants such as "N", "N2" or "N(sup 2)"; lowercase 'n' is accepted here and
		// normalized to 'N'.
		if(this.num == -1 && this.locant == null && isAtomLocant(peek(), 1, true)) {
			//e.g. 8-o-
			char atom = read();
			if(atom == 'n')
				atom = 'N'; //alias for N atom
			this.num = readOptionalInt(); 
			if(this.num == -1 && read("(sup")) {
				skipSpaces();
				this.num = readInt();
				mustRead(')');
			}
			if(this.num == -1) {
				this.locant = AtomLocant.create(atom);
			} else {
				this.locant = AtomLocant.create(this.num, atom);
			}
		}
		
		this.primes = parsePrimes();
		
		// A letter suffix a-g except 'e' is folded into the number, e.g. "4a" gives 4*100+1=401
		// and "4b" 402, unless another lowercase letter follows that is not 'r' or 's'.
		if(this.num != -1 && peek() >= 'a' && peek() < 'h' && peek() != 'e') { // 'h' is allowed (2h-pyran); allow 103a-lambda[4]... e.g.
			char next = peek(1);
			if(!isLatinLowerCase(next) || next == 'r' || next == 's'){ //e.g. 1js-dibenzo
				this.num *= 100;
				this.num += read() - 'a' + 1;
			}
		}
		
		// Primes may appear either before or after the letter suffix, e.g. "4'a" or "4a'".
		if(this.primes == 0)
			this.primes = parsePrimes();
		
		if(read('^')) { //ring numbering
			this.ringNumbering = true;
			if(this.num == -1) {
				throw new NameImportException("Unexpected superscript");
			}
			this.locant = parseRingNumbering(this.num);
		}

		// Without a number, a lowercase r/s/e/z counts only if no letter stands on either side;
		// uppercase E/Z/R/S are always taken.
		char stereo = stereoLetter(this.num < 0); // use strict mode with letters
		boolean duplicateLocant = false;
		
		// A number followed by "(R)" or "(S)" takes that stereo letter; duplicateLocant matters
		// only when such a letter was read.
		if(this.num != -1 && stereo == 0) {
			if(read("(R)")) {
				stereo = 'R';
			} else if(read("(S)")) {
				stereo = 'S';
			}
			duplicateLocant = true;
		}

		if (stereo > 0) {
			skipSpaces();
			boolean relative = false;
			// A trailing '*' after R/S/r/s marks the descriptor as relative.
			if ("RSrs".indexOf(stereo) != -1 && read('*')) {
				relative = true;
			}
			
			if (this.locant != null) {//1alpha*(4or5),5beta*(4or5)
				this.locant = new StereoNumber(this.locant, stereo, relative);
			} else {
				// With no number the stereo locant gets num 1 and is flagged empty, e.g. the
				// letters in "1.2a,3e".
				boolean empty = (this.num == -1);
				if(this.num == -1)
					this.num = 1; //1.2a,3e
				
				this.locant = new StereoNumber(this.num, stereo, relative, empty);
			}
			
			if(read("-cis")) {
				((StereoNumber)this.locant).setExtraCis();
			} else if(read("-trans")) {
				((StereoNumber)this.locant).setExtraTrans();
			}
			
			// The stereo locant goes straight into res and locant is cleared, so the caller still
			// builds a plain locant from num: "1(R)" yields a stereo list and then locant 1.
			if(duplicateLocant) { 
				//(cis-1-(1,2,2-trimethylcyclopentylmethyl)-3-methylcyclohexane)
				res.add(LocantList.simpleList(this.locant));
				this.locant = null;
			}

		} 

		// Suffixes that turn a bare number into a specific locant kind; they are tried only when
		// nothing else built a locant.
		if (this.locant == null && this.num != -1) {
			if (read('+')) {
				this.locant = new IonNumber(this.num);
			} else if (peek(1) == ')' && read('-')) {
				this.locant = new IonNumber(-this.num);
			} else if(isAtomLocant(peek(1), 2, false) && read("-")) {
				//e.g. N-1
				char atom = read();
				this.locant = AtomLocant.create(this.num, this.primes, atom);
			} else if(read("$l")) {
				int valence = parseLambda();
				this.locant = new NonStdValenceLocant(this.num, 0, valence);
			} else if(read("\u03BB") || read("lambda") || read("-lambda")) {
				int valence = readInt();
				this.locant = new NonStdValenceLocant(this.num, 0, valence);
			} else if (read("\u03b1") || peek("-\u03b1)") && read("-\u03b1")) {
				this.locant = new SimpleLocant(this.num, 'a');
			} else if (read("\u03b2") || peek("-\u03b2)") && read("-\u03b2")) {
				this.locant = new SimpleLocant(this.num, 'b');
			} else if(read("-cis")) {
				this.locant = new StereoNumber(this.num, "cis");
			} else if(read("-trans")) {
				this.locant = new StereoNumber(this.num, "trans");
			} else if(read("-exo")) {
				this.locant = new StereoNumber(this.num, "exo");
			} else if(read("-endo")) {
				this.locant = new StereoNumber(this.num, "endo");
			} else if(peek() == '.' && close != 0 && this.locant == null) { //1-5
				this.locant = new RingNumber(this.num);
				ringNumbering = true; //needed for LocantLists  
			}
		}
		
		return false;
	}
	
	private char stereoLetter(boolean strict) {
		if("EZRS".indexOf(peek()) != -1) {
			return read();
		}
		if("ezrs".indexOf(peek()) != -1 && !Character.isLetter(peek(1)) && (!strict || !Character.isLetter(peek(-1)))) {
			return read();
		}
		return 0;
	}
	
	/**
	 * Double quotes are read before single quotes, e.g. "1\"'" gives 3 primes; no primes are read
	 * unless a number or locant came first.
	 */
	private int parsePrimes() {
		int primes = 0;

		if(this.num != -1 || this.locant != null) {
			while(read('"')) {
				primes += 2;
			}
			while(read('\'')) {
				primes++;
			}
		}
		return primes;
	}
	
	private static boolean isLatinLowerCase(char c) {
		return c >= 'a' && c <= 'z';
	}
	
	/**
	 * Order matters only where one prefix could be read as part of another; "s-" cannot match
	 * "sym-" because read needs the whole string.
	 */
	private Locant parseSpecialLocant() {
		if(read("cis-")) {
			return StereoNumber.cis;
		} else if(read("trans-")) {
			return StereoNumber.trans;
		} else if(read("s-") || read("sym-")) {
			return SpecialLocant.sym;
		} else if(read("as-") || read("asym-")) {
			return SpecialLocant.asym;
		} else if(read("v-") || read("vic-")) {
			return SpecialLocant.vicinal;
		} else if(read("n-")) {
			return SpecialLocant.n;
		} else if(read("endo-") || read("(endo)")) {
			return StereoNumber.endo;
		} else if(read("exo-") || read("(exo)")) {
			return StereoNumber.exo;
		} else if(read("D-") || read("(D)")) {
			return new StereoNumber(StereoNumber.D);  //type D
		} else if(read("L-") || read("(L)")) {
			return new StereoNumber(StereoNumber.L);  //type L
		} else if(read("DL-") || read("(DL)")) {
			return new StereoNumber(StereoNumber.DL);  //type DL
		}
		return null;
	}
	
	/**
	 * Reads "(2)" or "(2,3)" after '^', e.g. "5^(2,3)" gives RingNumber(5, 2, 3); any other
	 * separator or a mismatched bracket aborts.
	 */
	private Locant parseRingNumbering(int num) {
		// (R2)
		char open = read();
		int first = readInt();
		char c = read();
		if(c == closingBracket(open)) {
			return new RingNumber(num, first);
		}
		if(c != ',') {
			throw new NameImportException("Comma or bracket expected in ring number");
		}
		skipSpaces();
		int second = readInt();
		char closeBracket = read();
		if(closeBracket != closingBracket(open)) {
			throw new NameImportException(closingBracket(open) + " expected, " + closeBracket + " found");
		}
		
		return new RingNumber(num, first, second);
	}
	
	/**
	 * Pairs consecutive locants; the caller only gets here after an even count, and each element
	 * must be a SimpleLocant for the cast.
	 */
	private static LocantList makeComplexLocant(LocantList l) {
		ArrayList<Locant> locants = l.getLocantsList();
		if(locants.size() % 2 != 0) {
			throw new NameImportException("Invalid locant format");
		}
		l = new LocantList();
		for(int i = 0; i < locants.size();) {
			SimpleLocant l1 = (SimpleLocant)locants.get(i++);
			SimpleLocant l2 = (SimpleLocant)locants.get(i++);
			ComplexLocant c = new ComplexLocant(l1, l2);
			l.tryAddLocant(c);
		}
		return l;
	}
	
	private static boolean isAtomLocantStart(char c) {
		return "CNOPSn".indexOf(c) != -1;
	}

	/**
	 * The character at offset must be one of the listed followers or the end of input (0), so "oo"
	 * or "n-1" are not taken as atom positions.
	 */
	private boolean isAtomLocant(char c, int offset, boolean acceptLowerCase) {
		//to avoid accepting "oo" as positions, and "n-1" etc...
		if(!isAtomLocantStart(c)) {
			return false;
		}
		if(!acceptLowerCase && Character.isLowerCase(c)) {
			return false;
		}

		char next = peek(offset);
		if(next == 0) {
			return true;
		}
		return " '\"-,EZ123456789(".indexOf(next) != -1;		
	}
	
	/**
	 * "[b]" or "[a,b]" become one LocantList of FusedLocants with only letters known; anything
	 * else after the opening bracket throws.
	 */
	private boolean parseFusedLocants(ArrayList<Token> res) {
		if(isFusedLetter(peek(1)) && (peek(2) == ',' || peek(2) == ']')) {
			read(); //skip [
			LocantList l = new LocantList();
			while(true) {
				char c = read();
				if(!isFusedLetter(c)) {
					throw new RuntimeException("Wrong fused locant:" + c);
				}
				FusedLocant f = new FusedLocant(1, 2, c); //locant1 & 2 are dummy values
				l.tryAddLocant(f);
				c = read();
                if(c == ']') {
                	res.add(l);
                	return true;
                }
                if(c != ',') {
                    throw new RuntimeException("Unexpected fused locant: " + c);
                }
                skipSpaces();
			}
		}
		return false;
	}
	
	private boolean isFusedLetter(char c) {
		return c >= 'a' && c <= 'l';
	}
	
	/**
	 * Reads "^(4)" after "$l" and returns 4; non-numeric content makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private int parseLambda() {
		mustRead('^');
		char open = read();
		char close = closingBracket(open);
		if(close == 0) {
			throw new NameImportException("Bracket expected");
		}
		String value = readUntil(close);
		if(value == null) {
			throw new NameImportException("Missing closing bracket");
		}
		
		int l = Integer.parseInt(value);
		
		return l;
	}
	
	private boolean parseRatio(ArrayList<Token> res) {
		// Only single-digit ratios fit, e.g. "(1:1)" or "(1:?)" with '?' giving -1; a non-digit is
		// caught and nothing has been consumed, since only peeks came before.
		if(peek(0) == '(' && peek(2) == ':' && peek(4) == ')') {
			char c1 = peek(1);
			char c2 = peek(3);
			try {
				int mix1 = Integer.parseInt(c1 + "");
				int mix2 = c2 == '?' ? -1 : Integer.parseInt(c2 + ""); //'?' may denote mixture
				String text = source.remainder().substring(0, 5);
				source.move(5);
				Token t = new RatioToken(mix1, mix2);
                t.setName(text); //preserve original name form
				res.add(t);
				return true;
			} catch(NumberFormatException e) {
			}
		}
		return false;
	}
	
	private void parseText(ArrayList<Token> res) throws UnknownTokenException, NamePrefixException {
		Reader r = source.getReader();
		int read;
		try {
			// NewStructureLexer returns the number of characters it consumed; 0 means no known
			// word starts here.
			read = NewStructureLexer.addStructures(r, res);
			if(read == 0) {
				throw new UnknownTokenException(unknownToken(), alreadyLexed());
			}
			source.move(read);
		} catch (NamePrefixException e) {
			String prefix = alreadyLexed();
			// The prefix is rebuilt to include the text already lexed so the error shows the full
			// position.
			throw new NamePrefixException(prefix + e.getParsed(), e.token);
		}
		
		char next = peek();
		// Inserts the shared addedSpace instance; ignoreIrrelevantCharacters compares by identity,
		// so a new Separator would not be recognized.
		if(Character.isLetter(next) && Character.isLetter(peek(-1))) {
			//e.g. 1-chloro-nitromethane -> 1-chloro-2-nitromethane
			res.add(addedSpace);
		}
	}
	
	private final static Separator addedSpace = new Separator(' ');
	
	//zero-width space
	public final static char tokenSeparator = '\u200B';
	
	/**
	 * Probes successive offsets until NewStructureLexer recognizes something, and returns
	 * source.remainder(skip) for the first such offset; otherwise the whole remainder.
	 */
	private String unknownToken() {
		for(int skip = 1; skip < this.source.remaining(); skip++) {
			Reader r = this.source.getReader(skip);
			int read;
			try {
				read = NewStructureLexer.addStructures(r, new ArrayList<Token>());
			} catch (NamePrefixException e) {
				continue;
			}
			if(read > 0) {
				return this.source.remainder(skip);
			}
		}
		
		return this.source.remainder();
	}

	/**
	 * '~' closes itself; any other character gives 0, which parseLambda rejects and
	 * parseRingNumbering reports as a mismatch.
	 */
	private char closingBracket(char open) {
		switch (open) {
		case '(':
			return ')';
		case '[':
			return ']';
		case '{':
			return '}';
		case '~':
			return '~';
		default:
			return 0;
		}
	}

}
