/*
 * Holds null-aware comparators: ascending and descending natural order, case-insensitive text
 * order, order by position in a given collection, and a list comparator that applies one
 * comparator per element. Several of them share compareToHandleNull, which settles the null cases
 * itself and returns 2 when both values are present.
 */
package org.tornenex.genee.matrix;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class Comparators {
   /**
    * Returns 0 when both are null, -1 when only the first is, and 1 when only the second is. It
    * returns 2 when neither is null; that is a signal, not an order, and callers must not pass it
    * on.
    */
   public static int compareToHandleNull(Object c1,Object c2) {
      if ((c1 == null) && (c2 == null)) {
         return 0;
      }
      if (c1 == null) {
         return -1;
      }
      if (c2 == null) {
         return 1;
      }
      return 2;
   }

   public static StringCaseInsensitiveComparator getStringCaseInsensitiveOrder() {
      return STRING_CASE_INSENSITIVE_ORDER;
   }

   public static class AscendingComparator<T extends Comparable> implements Comparator<T> {
      public int compare(T o1,T o2) {
         int value = compareToHandleNull(o1,o2);
         return value == 2 ? o1.compareTo(o2) : value;
      }
   }


   public static class ComparatorList implements Comparator<List<Object>> {
      private Comparator[] array;

      public ComparatorList(Comparator[] array) {
         this.array = array;
      }

      public int compare(List<Object> list1,List<Object> list2) {
         // Only the first array.length elements are compared, so both lists need at least that
         // many.
         int _length = array.length;

         for(int i = 0; i < _length; i++) {
            int result;
            Object o1 = list1.get(i);
            Object o2 = list2.get(i);
            // A null on the left sorts after any value. A null only on the right sorts after the
            // value on the left.
            if (o1 == null) {
               result = o2 == null ? 0 : 1;
            }
            else if (o2 == null) {
               result = -1;
            }
            else {
               result = this.array[i].compare(o1,o2);
            }
            if (result != 0) {
               return result;
            }
         }
         return 0;
      }
   }


   public static class CustomSortOrderComparator implements Comparator {
      private Map<Object,Integer> valueToSortOrder;

      public CustomSortOrderComparator(Collection<?> list) {
         super();
         valueToSortOrder = new HashMap<Object,Integer>();
         int i = 0;
         for (Object obj : list) {
            // If a value appears twice, its first position is kept.
            if (!valueToSortOrder.containsKey(obj)) {
               valueToSortOrder.put(obj,i);
            }
            i++;
         }
      }

      public int compare(Object o1,Object o2) {
         Integer v1 = this.valueToSortOrder.get(o1);
         // Values missing from the collection get Integer.MAX_VALUE, so they sort after every
         // listed value and tie with one another. Example: for [b, a, c], b is 0 and a is 1, so
         // compare(a, b) returns 1.
         int _v1 = v1 != null ? v1 : Integer.MAX_VALUE;
         Integer v2 = this.valueToSortOrder.get(o2);
         int _v2 = v2 != null ? v2 : Integer.MAX_VALUE;
         return _v1 < _v2 ? -1 : (_v1 == _v2 ? 0 : 1);
      }
   }


   public static class DescendingComparator<T extends Comparable> implements Comparator<T> {
      public int compare(T o1,T o2) {
         // The arguments are swapped before the null check too, so nulls sort last here, while
         // AscendingComparator sorts them first.
         int value = compareToHandleNull(o2,o1);
         return value == 2 ? o2.compareTo(o1) : value;
      }
   }


   public static class ObjectComparator implements Comparator<Object> {
      public int compare(Object o1,Object o2) {
         // String.valueOf turns null into the text "null", so neither string is ever null, and a
         // null object sorts as that text.
         String s1 = String.valueOf(o1);
         String s2 = String.valueOf(o2);
         int value = compareToHandleNull(s1,s2);
         return value == 2 ? String.CASE_INSENSITIVE_ORDER.compare(s1,s2) : value;
      }
   }


   public static class StringCaseInsensitiveComparator implements Comparator<String> {
      public int compare(String o1,String o2) {
         int value = compareToHandleNull(o1,o2);
         return value == 2 ? String.CASE_INSENSITIVE_ORDER.compare(o1,o2) : value;
      }
   }

   /**
    * A single shared instance returned by getStringCaseInsensitiveOrder. The comparator keeps no
    * state.
    */
   private static final StringCaseInsensitiveComparator STRING_CASE_INSENSITIVE_ORDER = new StringCaseInsensitiveComparator();

   private Comparators() {}

}
