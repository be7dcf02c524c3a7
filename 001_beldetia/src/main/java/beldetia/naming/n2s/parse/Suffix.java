/*
 * Models a name ending such as acid, amine, ide, oxide, hydrazide, salt or ion, and turns it into
 * structure attached to a parent Str. create reads the lexer's EndingToken: a value starting with
 * a caret gives a Radical, and any other value gets a trimmed name and a type code from
 * getSuffixType. The constructor strips marker prefixes from the value and uses them to set the
 * radical count. getMol parses the remaining value as CXSMILES and caches it until setValue clears
 * it. connect handles the oxide-bridge, sulfide and hydrazide cases itself and hands every other
 * case to the parent's connect.
 */
package beldetia.naming.n2s.parse;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Suffix extends Token 
{
	/**
	 * Type codes kept in the type field; getMultiplicity also treats -1 as an unset multiplicity.
	 */
	public static final int NOT_SET = -1;

	public static final int ACID = 0;

	public static final int AMINE = 1;

	public static final int RADICAL = 2;

	public static final int SALT = 3;

	public static final int ACETATE = 4;

	public static final int AMIDE = 5;

	public static final int POLYRINGSYSTEM = 6;

	public static final int ION = 7;

	/**
	 * The Radical branch gets the value without its caret and the untrimmed name. A "salt" token
	 * gets an empty value, so nothingToGenerate becomes true. Names ending in "ate" or "one" lose
	 * their last letter, so "carboxylate" becomes "carboxylat" and "one" becomes "on". The type is
	 * still taken from the untrimmed token name.
	 */
	public static Suffix create(EndingToken comtoke, LocantList locants, int multiplier)
	{
		String value = comtoke.getValue();
		String name = null;
		if (value.startsWith("^"))
		{
			return new Radical(comtoke.getName(), value.substring(1), locants, multiplier);
		}
		else
		{
			if (comtoke.getName().equals("salt"))
			{
				value = "";
			}
			name = comtoke.getName().toString();
			if (name.endsWith("ate") || name.equals("one"))
				 name = name.substring(0, name.length() - 1);
		}
		int type = getSuffixType(comtoke);
		return new Suffix(name, value, locants, multiplier, type);
    }
	
	 /**
	  * The first matching branch of the if-chain wins, so a name containing both "amid" and "amin"
	  * is AMIDE. "hydrate" is kept out of ACETATE even though it ends in "ate".
	  */
	 private static int getSuffixType(EndingToken actToken)
     {
         int type = Suffix.NOT_SET;

         if (actToken.getName().endsWith("ate") && !actToken.getName().equals("hydrate"))
         {
             type = Suffix.ACETATE;
         }
         else if (actToken.getName().indexOf("amid") > -1 || actToken.getName().indexOf("hydrazide") > -1)
         {
             type = Suffix.AMIDE;
         }
         else if (actToken.getName().indexOf("imin") > -1 || actToken.getName().indexOf("amin") > -1)
         {
             type = Suffix.AMINE;
         }
         else if (actToken.getValue().startsWith("[POLY_"))
         {
             type = Suffix.POLYRINGSYSTEM;
         }
         else if (actToken.getValue().matches("([+|-]h[+|-])|\\+|-") || actToken.getName().equals("!ION"))
             type = Suffix.ION;

         // This check runs after the chain, so SALT or ACID overrides any earlier pick. For
         // example, a name containing "amin" and ending in "acid" first gets AMINE and then ACID.
         if (actToken.getValue().equals("!SALT"))
         {
             type = Suffix.SALT;
         }
         else if (actToken.getName().endsWith("acid"))
         {
             type = Suffix.ACID;
         }

         return type;
     }
	

	/**
	 * Starts as an empty list so that the constructor's tryAddLocant has a list to add to.
	 */
	protected LocantList locant = new LocantList();

	/**
	 * May hold -1 (unset). mono() and is(name, mul) compare this raw value, while getMultiplicity
	 * reports 1 for it.
	 */
	protected int multiplicity;

	protected boolean locantCalculated = false;

	/**
	 * Free valences at the attachment point. The constructor sets it to 0 for a "?" prefix, 2 for
	 * "=", or to the digit that follows "Radical:".
	 */
	protected int radical = 1;

	protected boolean spaceSeparated = false;

	public Suffix(String name, String value, LocantList locant, int mul, int type)
	{
		super(name);
		// Markers are stripped in this order, so a value "?=X" first sets radical 0 and then 2.
		if(value.startsWith(":"))
			value = value.substring(1);
		if(value.startsWith("?"))
		{
			this.radical = 0;
			value = value.substring(1);
		}
		if(value.startsWith("="))
		{
			this.radical = 2;
			value = value.substring(1);
		}
		int index = -1;
		// The marker counts only at an index above 0. Exactly one digit after the 8-character
		// marker is read, and the marker and digit are cut out, so "CC Radical:3" gives radical 3
		// and the value "CC ".
		if((index = value.indexOf("Radical:")) > 0) {
			this.radical = Integer.parseInt(value.substring(index+8, index+9));
			value = value.substring(0, index) + value.substring(index+9);
		}
		this.value = value;
		if (locant != null)
			this.locant.tryAddLocant(locant);
		this.multiplicity = mul;
		this.type = type;
	}

	/**
	 * Sentinel value. toString and connect compare it by reference, so only this exact string
	 * instance marks an abstract suffix.
	 */
	protected static String abstractSuffix = "[ABSTRACT SUFFIX]";

	/**
	 * Used by subclasses that have no concrete value; connect throws while the value is still the
	 * sentinel.
	 */
	protected Suffix(String name)
	{
		this.name = name;
		value = abstractSuffix;
	}

	protected int type;

	@Override
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	protected String value;

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public void setValue(String value)
	{
		this.value = value;
		// Clearing the cache makes the next getMol rebuild the molecule from the new value.
		mol = null;
	}

	public LocantList getLocant()
	{
		return locant;
	}

	public void setLocant(LocantList locant)
	{
		this.locant = locant;
	}

	/**
	 * When a suffix other than yl, ylidene or ylidyne has several locants, it adds one clone per
	 * locant to the parent and removes itself. For example, locants 2,4 give two clones, each with
	 * its own new single-locant list.
	 */
	public void setLocant(LocantList locant, Str parent)
	{
		if(locant.size() > 1 && !isSubstituentEnding())
		{
			for(Locant l : locant.getLocantsList())
			{
				Suffix s = this.clone();
				s.setLocant(l);
				parent.addSuffix(s);
			}
			parent.suffixes.remove(this);
		} else {			
			setLocant(locant);
		}
	}

	/**
	 * Expands inp to the current locant count and accepts the result only if the sizes match;
	 * otherwise the old list is kept and false is returned.
	 */
	public boolean setLocantIfExpectedSize(LocantList inp)
	{
		inp = inp.expandOMP(locant.size());
		if (inp.size() == locant.size())
		{
			locant = inp;
			return true;
		}
		return false;
	}

	public void setLocant(Locant locant)
	{
		this.locant = new LocantList();
		this.locant.addLocant(locant);
	}

	public void addLocant(Locant locant)
	{
		this.locant.tryAddLocant(locant);
	}

	public boolean mono()
	{
		return multiplicity == 1;
	}

	public int getMultiplicity()
	{
		if (multiplicity == -1 /* NOT_SET */)
		{
			return 1;
		}
		return multiplicity;
	}

	public void setMultiplicity(int mul)
	{
		multiplicity = mul;
	}

	public boolean isLocantCalculated()
	{
		return locantCalculated;
	}

	public void setLocantCalculated(boolean locantCalculated)
	{
		this.locantCalculated = locantCalculated;
	}

	public boolean is(String name, int multiplicity)
	{
		return is(name) && this.multiplicity == multiplicity;
	}

	public boolean isSubstituentEnding()
	{
		if (is("yl") || is("ylidene") || is("ylidyne"))
		{
			return true;
		}
		return false;
	}
	
	public int getRadical(Str parent)
	{
		return getRadical();
	}
	
	public int getRadical()
	{
		return radical;
	}

	public void setRadical(int radical)
	{
		this.radical = radical;
	}

	public boolean isSpaceSeparated()
	{
		return spaceSeparated;
	}

	public void setSpaceSeparated(boolean spaceSeparated)
	{
		this.spaceSeparated = spaceSeparated;
	}

	@Override
	public Suffix clone()
	{
		return (Suffix) super.clone();
	}

	public boolean hasLocant()
	{
		return getLocant() != null && getLocant().size() != 0;
	}	
	
	public int getLocantCount()
	{
		if (getLocant() == null)
		{
			return 0;
		}
		return getLocant().size();
	}

	/**
	 * Multiplicity 2 with the name "on" and the value "O" prints as "2× <locants> on O". The
	 * sentinel value is left out.
	 */
	@Override
	public String toString()
	{
		StringBuilder res = new StringBuilder();
		if (multiplicity > 1)
		{
			res.append(multiplicity).append("\u00D7 ");
		}
		res.append(locant).append(" ");
		res.append(name);
		if(value != abstractSuffix) {
			res.append(" ");
			res.append(value);
		}
		return res.toString();
	}
	
	 /**
     * Returns true if the SubstituentEnding type suffix/prefix does not produce structure.
     *
     * @return  true if the ending should not change the structure
     */
    public boolean nothingToGenerate()
    {
        return value == null || value.equals("") || value.equals("#");
    }
    

	/**
	 * Lazy cache filled by getMol, cleared by setValue, and replaced by a copy in
	 * getCompleteStructure.
	 */
	private Molecule mol;

	public Molecule getMol()
	{
		if (mol != null)
			return mol;
		mol = buildMol();
		return mol;
	}

	/**
	 * Returns null for values with nothing to generate. A CXSMILES parse failure is rethrown
	 * unchecked.
	 */
	protected Molecule buildMol()
	{
		Molecule mol;
        if (nothingToGenerate())
            mol = null;
        else {
          try {
            mol = Formats.importCxSmiles(value);
          } catch (MolFormatException e) {
            throw new RuntimeException(e);
          }
      }
		return mol;
	}

    /**
     * Stores the copy back into the cache, so later getMol calls return that copy, and each call
     * copies the previous one.
     */
    public Molecule getCompleteStructure()
    {
		if (getMol() == null)
			{
			return null;
			}
        mol = getMol().cloneMolecule();
        return mol;
    }
    
    /**
     * Atom 0 of the suffix molecule is taken as the attachment atom. The field is read only after
     * getMol has filled it.
     */
    public MolAtom getRadicalAtom()
    {
    	if (getMol() == null)
			{
			return null;
			}
    	return mol.getAtom(0);    
    }

    /**
     * Turns the special locant n into N and handles only AtomLocants. A nonzero locant index must
     * equal this suffix's own simple locant. The search first looks for an atom labelled with the
     * locant text, then falls back to any atom of the same element. Both scans run from the last
     * atom backward, so the highest-indexed match wins.
     */
    public MolAtom getLocantFromParent(Locant l)
    {
    	if (l == SpecialLocant.n)
    	{
    		l = Locant.N;
		}
    	if (!(l instanceof AtomLocant)) 
    	{
    		return null;
		}
		AtomLocant al = (AtomLocant) l;
		if (al.getLocantIndex() > 0 && al.getLocantIndex() != locant.getSimpleLocantValue())
			{
			return null;
			}
		if (getMol() == null)
			{
			return null;
			}
		String loc = l.toString();
		for(int i = getMol().getAtomCount(); --i >= 0; )
		{
			MolAtom a = getMol().getAtom(i);
			if(Str.hasKeyword(a, loc))
			{
				return a;
			}
		}
		for(int i = getMol().getAtomCount(); --i >= 0; )
		{
			MolAtom a = getMol().getAtom(i);
			if(a.getAtno() == al.getAtno())
			{
				return a;
			}
		}
    	return null;
    }
    
    public boolean isSeparateFragment()
    {
    	if (is("hydrat"))
    		{
    		return true;
    		}
    	return false;
    }
    
    
    public MolAtom[] getGeneratedAtoms()
	{
		MolAtom[] res = getMol().getAtomArray();
		return res;
	}
    
    /**
     * The order matters: oxide bridging comes first, then sulfide, then hydrazide, and the
     * parent's generic connect runs only if none of these applies. Handled cases return false.
     */
    public boolean connect(Str parent)
    {
        if (oxide(parent))
            return false;
        if (is("ide") && parent.is("sulf"))
        {
            if (parent.hasParent())
            {
                parent.setRadicalBond(2);
            }
            // atoms does not count
            return false;
        }
        // For each esterification point of an acid parent, a fresh N-N fragment is fused in and
        // its first nitrogen is merged with that OH. With no points found, control falls through
        // to the generic connect.
        if (is("hydrazide") && parent.isAcid())
        	{
    		MolAtom[] OHs = parent.getParentEsterificationPoints();
    		if(OHs.length > 0)
    		{
    			Molecule hydrazide;
    			try {
    				hydrazide = MolImporter.importMol("NN", "smiles" );
    				
    			} catch (MolFormatException e) {
    				throw new RuntimeException(e);
    			}
    			for(MolAtom OH : OHs)
    			{
    				Molecule NN = hydrazide.cloneMolecule();
    				parent.getMolPublic().fuse(NN);
    				parent.mergeAtoms(OH, NN.getAtom(0));
    			}
    			return false;
    		}
        	}
        if (value == abstractSuffix)
        {
            throw new RuntimeException("Abstract: " + this);
        }
        return parent.connect(this);
    }

    
    /**
     * Picks the bridging element: O for oxide, N for imine, S for sulfide. With two locants, it
     * bridges only when those two atoms share a double bond. With no locant, it uses the parent's
     * getSingleDoubleBond. In every other case it returns false so connect carries on.
     */
    private boolean oxide(Str parent)
    {
        int atno;
        if (is("oxide"))
            atno = 8;
        else if (is("imine"))
            atno = 7;
        else if (is("sulfide"))
            atno = 16;
        else
            return false;
        if (locant.size() == 2)
        {
            MolAtom[] roots = parent.getAtoms(locant);
            MolBond b = roots[0].getBondTo(roots[1]);
            if (b != null && b.getType() == MolBond.DOUBLE)
            {
                oxide(b, parent.getParentMol(), atno);
                return true;
            }
        }
        if (!locant.hasLocant())
        {
            MolBond b = parent.getSingleDoubleBond();
            if (b != null)
            {
                oxide(b, parent.getParentMol(), atno);
                return true;
            }
        }
        return false;
    }

    
    /**
     * Turns the double bond into a single bond and bonds one new atom to both ends, closing a
     * three-membered ring; C=C with oxygen becomes C1OC1.
     */
    private void oxide(MolBond b, Molecule m, int atno)
    {
    	b.setType(MolBond.SINGLE);
        MolAtom o = new MolAtom(atno);
        m.add(o);
        m.add(new MolBond(b.getAtom1(), o));
        m.add(new MolBond(b.getAtom2(), o));
    }
}
