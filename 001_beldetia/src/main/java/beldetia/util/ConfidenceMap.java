package beldetia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Keeps, per key, the candidate values ordered best first. Each value is scored by the confidences
 * of the sources that reported it.
 */
public class ConfidenceMap<K, V> {

    public static class Source {
        public final Object id;
        public final Object variant;
        public final int confidence;
        public Source(Object id, int confidence) {
            this(id, null, confidence);
        }
        public Source(Object id, Object variant, int confidence) {
            this.id = id;
            this.variant = variant;
            this.confidence = confidence;
        }
        @Override
        public String toString() {
            if (variant == null)
                return String.valueOf(id);
            return String.valueOf(id) + "/" + variant;
        }
        /**
         * Two sources count as the same for scoring when their ids are equal; the variant is
         * ignored.
         */
        public Object getUniqueSourceID() {
            return id;
        }
    }

    public static class Value<V> {
        public final V value;
        public final List<Source> sources;
        private double score;
        public Value(V value, Source source, double bonus) {
            this.value = value;
            sources = new ArrayList<Source>();
            score = bonus;
            addSource(source);
        }
        public void addSource(Source source) {
            // Score is the bonus plus, for each distinct source id, the highest confidence seen.
            // Example: with bonus 0, id A at 5 gives 5; A again at 8 adds 3, giving 8; A at 4 adds
            // nothing.
            int prevScore = Integer.MIN_VALUE;
            boolean hadPrevious = false;
            for (Source other : sources) {
                if (other.getUniqueSourceID().equals(source.getUniqueSourceID())) {
                    hadPrevious = true;
                    prevScore = Math.max(prevScore, other.confidence);
                }
            }
            // The source is listed even when it does not raise the score.
            sources.add(source);
            // a source already counted only raises the score by its improvement
            if (hadPrevious) {
                if (source.confidence > prevScore)
                    score += -prevScore + source.confidence;
            } else {
                score += source.confidence;
            }
        }
        @Override
        public String toString() {
            if (sources.size() == 1)
                return value + " (source=" + sources.get(0) + " \u03A3=" + score + ")";
            return value + " (sources=" + sources + " \u03A3=" + score + ")";
        }
    }

    /**
     * Additional bonus can be assigned to an value, e.g. based on 
     * some of its properties such as length, number of chars, etc.
     * No bonus will be used by default, but clients might override it.
     * The bonus is the initial score of a new value, the confidences
     * of its sources are added to it.
     * The higher the score of a value is, the better the value is. I.e. compare
     * function is implemented accordingly.
     * @param key the key the value is mapped to
     * @param value a value that has potentially its own qualification for being "best"
     * E.g. longer is better...
     * @return the additional value for this value that exists for this value even 
     * without taking the sources into consideration
     */
    public double bonus(K key, V value) {
        return 0d;
    }
    
    // smaller value means better
    protected int compare(V value1, V value2) {
        return 0;
    }
    
    private MultiMap<K, Value<V>> allEntries = new MultiMap<K, Value<V>>() {
        @Override
        protected void addValue(Value<V> value, List<Value<V>> values) {
            // Keeps each key's list sorted by descending score, with ties ordered by compare().
            // Index 0 is therefore the best, and the binary search depends on this order.
            int index = Collections.binarySearch(values, value, new Comparator<Value<V>>() {
                @Override
                public int compare(Value<V> v1, Value<V> v2) {
                    double res = v2.score - v1.score;
                    if (res < 0) 
                        return -1;
                    if (res > 0)
                        return 1;
                    return ConfidenceMap.this.compare(v1.value, v2.value);
                }
            });
            if (index < 0) {
                // A negative result encodes the insertion point; an equal element's index is used
                // as is.
                index = -index -1;
            }
            values.add(index, value);
        }
    };
    
    public void put(K key, V value, Source source) {
        Value<V> v = existingEntry(key, value);
        if (v == null) {
            allEntries.put(key, new Value<V>(value, source, bonus(key, value)));
        } else {
            // Source does not override equals, so only the very same Source instance is skipped. A
            // new instance with a known id still goes through addSource.
            if (v.sources.contains(source)) // we already have it
                return;
            // The value is removed and reinserted because its score changes and the list must stay
            // sorted for the binary search in addValue.
            allEntries.delete(key, v);
            v.addSource(source);
            allEntries.put(key, v);
        }
    }
    
    private Value<V> existingEntry(K key, V value) {
        List<Value<V>> values = getAll(key);
        if (values == null)
            return null;
        for (Value<V> v : values) {
            // Values are matched by equals, so an equal value from another source merges into this
            // entry.
            if (v.value.equals(value)) {
                return v;
            }
        }
        return null;
    }
    
    public List<Value<V>> getAll(K key) {
        return allEntries.get(key);
    }
    
    /**
     * Null when getAll gives null; otherwise the highest-scored value.
     */
    public V getBest(K key) {
        List<Value<V>> all = getAll(key);
        if (all == null)
            return null;
        return all.get(0).value;
    }

    public Value<V> getBestMapping(K key) {
        List<Value<V>> all = getAll(key);
        if (all == null)
            return null;
        return all.get(0);
    }

    public Set<K> keySet() {
        return allEntries.keySet();
    }
}
