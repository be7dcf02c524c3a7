/*
 * Defines deferred changes to a parse result, each with a priority, and a set that keeps them in
 * priority order and applies them in passes. A modifier that fails to apply stays pending for the
 * next applyAll call. Applied modifiers are kept so they can still be queried.
 */
package beldetia.naming.n2s.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public interface Modifier<Parent> {

	/**
	 * Apply to parent if possible.
	 * 
	 * @return true if applied
	 */
	boolean apply(Parent parent);
	
	/**
	 * Priority signifies when this modifier should be applied during the parsing.
	 * Lower priority means the modifier should be applied earlier.
	 */
	int priority();
	
	class Set<Parent> implements Cloneable {
		private ArrayList<Modifier<Parent>> unappliedModifiers
		= new ArrayList<Modifier<Parent>>();
		private ArrayList<Modifier<Parent>> appliedModifiers
		= new ArrayList<Modifier<Parent>>();
		
		public void add(Modifier<Parent> mod) {
			// Binary search keeps the pending list sorted by ascending priority; a missing key
			// returns -(insertion point)-1. Among equal priorities the chosen slot is not fixed.
			int where = Collections.binarySearch(unappliedModifiers, mod, comp);
			if (where < 0)
				where = -where - 1;
			unappliedModifiers.add(where, mod);
		}
		
		public void applyAll(Parent parent) {
			// Makes one pass in priority order, and each modifier that applies moves from pending
			// to applied.
			Iterator<Modifier<Parent>> it = unappliedModifiers.iterator();
			while (it.hasNext()) {
				Modifier<Parent> mod = it.next();
				if (mod.apply(parent)) {
					it.remove();
					appliedModifiers.add(mod);
				}
			}
		}
		
		private static final Comparator<Modifier> comp = new Comparator<Modifier>() {
			@Override
			public int compare(Modifier mod1, Modifier mod2) {
				return mod1.priority() - mod2.priority();
			}
		};

		public <T extends Modifier<Parent>> List<T> getUnapplied(Class<T> type) {
			ArrayList<T> res = new ArrayList<T>();
			for (Modifier<Parent> mod : unappliedModifiers)
				if (type.isInstance(mod))
					res.add((T) mod);
			return res;

		}
		
		/**
		 * Pending matches come first, then applied ones.
		 */
		public <T extends Modifier<Parent>> List<T> getAll(Class<T> type) {
			ArrayList<T> res = new ArrayList<T>();
			for (Modifier<Parent> mod : unappliedModifiers)
				if (type.isInstance(mod))
					res.add((T) mod);
			for (Modifier<Parent> mod : appliedModifiers)
				if (type.isInstance(mod))
					res.add((T) mod);
			return res;
		}
		
		@Override
		public Set<Parent> clone() {
			try {
				Set<Parent> res = (Set) super.clone();
				// The lists are copied so that adding to or applying the clone leaves this set
				// unchanged, though both sets share the same modifier objects.
				res.unappliedModifiers = new ArrayList<Modifier<Parent>>(unappliedModifiers);
				res.appliedModifiers = new ArrayList<Modifier<Parent>>(appliedModifiers);
				return res;
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}
	}

}
