/*
 * Static helpers for plain arrays: linear searches for objects, strings, primitives and byte
 * patterns, a bounds-checked element read, an in-place bubble sort and an in-place reversal.
 * Object and string searches run from the end and return the highest matching index, while the
 * primitive searches run forward and return the lowest. The methods are independent and share no
 * state.
 */
package world.dragon.util;

import java.util.Comparator;

public final class ArrayUtilities {
    public final static int findArrayIndex(Object[] source, Object target) {
        return findArrayIndex(source, target, 0, source.length);
    }

    /**
     * Scans backward from length-1 down to start, so length is an exclusive upper bound and the
     * highest match wins. Null elements are skipped and a null target never matches.
     */
    public final static int findArrayIndex(Object[] source, Object target,
                                           int start, int length) {
        for (int idx = length - 1; idx >= start; idx--) {
            if (source[idx] != null && source[idx].equals(target) == true) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Returns the stored element itself, searching from the end; a null array or no match gives
     * null.
     */
    public static final <T> T lookupArray(T[] source, Object target) {
        if (source == null) {
            return null;
        }

        for (int idx = source.length - 1; idx >= 0; idx--) {
            if (source[idx] != null && source[idx].equals(target) == true) {
                return source[idx];
            }
        }
        return null;
    }

    /**
     * flagCase true compares exactly, false ignores case. Elements are dereferenced directly, so
     * every element must be non-null.
     */
    public final static int findArrayIndex(String[] source, String target,
                                           boolean flagCase) {
        for (int idx = source.length - 1; idx >= 0; idx--) {
            if (flagCase) {
                if (source[idx].equals(target)) {
                    return idx;
                }
            } else {
                if (source[idx].equalsIgnoreCase(target) == true) {
                    return idx;
                }
            }
        }

        return -1;
    }

    /**
     * Substring search: index of the last element containing target, or -1.
     */
    public final static int findArrayScope(String[] source, String target) {
        for (int idx = source.length - 1; idx >= 0; idx--) {
            if (source[idx].indexOf(target) >= 0) {
                return idx;
            }
        }

        return -1;
    }

    public final static int findArrayIndex(int[] source, int target) {
        return findArrayIndex(source, target, 0, source.length);
    }

    /**
     * Forward scan returning the first match; to is clamped to the array length, while from is
     * used as given.
     */
    public final static int findArrayIndex(int[] source, int target,
                                           int from, int to) {
        int fixed = Math.min(to, source.length);

        for (int idx = from; idx < fixed; idx++) {
            if (source[idx] == target) {
                return idx;
            }
        }

        return -1;
    }

    public final static int findArrayIndex(byte[] source, byte target) {
        return findArrayIndex(source, target, 0, source.length);
    }

    public final static int findArrayIndex(byte[] source, byte target,
                                           int from, int to) {
        int fixed = Math.min(to, source.length);

        for (int idx = from; idx < fixed; idx++) {
            if (source[idx] == target) {
                return idx;
            }
        }

        return -1;
    }

    public final static int findArrayIndex(char[] source, char target) {
        return findArrayIndex(source, target, 0, source.length);
    }

    public final static int findArrayIndex(char[] source, char target,
                                           int from, int to) {
        int fixed = Math.min(to, source.length);

        for (int idx = from; idx < fixed; idx++) {
            if (source[idx] == target) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Tests candidate starts from position onward; their count is capped both by where the pattern
     * still fits and by _length. Example: source length 10, position 2, pattern length 3 gives
     * 10-2-3+1 = 6 starts, 2 through 7, so the last test reads indexes 7 to 9.
     */
    public final static int indexOf(byte[] source, int position,
                                    byte[] pattern, int _length) {
        int length = Math.min(source.length - position - pattern.length + 1, _length);

        for (int i = 0; i < length; i++) {
            int targetPosition = position + i;
            if (compareByteArray(source, targetPosition, pattern, 0, pattern.length) == true) {
                return targetPosition;
            }
        }
        return -1;
    }

    /**
     * Any failure, such as an index past either array, is rethrown as a RuntimeException with the
     * original as its cause.
     */
    public static final boolean compareByteArray(byte[] source, int soffset,
                                                 byte[] target, int toffset,
                                                 int length) {
        try {
            for (int i = 0; i < length; i++) {
                if (source[soffset + i] != target[toffset + i]) {
                    return false;
                }
            }

            return true;
        } catch (Throwable thw) {
            throw new RuntimeException("compare.byte.array.error", thw);
        }
    }

    /**
     * Negative and too-large indexes throw with different messages, the latter naming the length
     * and the index.
     */
    public static final <T> T peekup(T[] source, int index) {
        if (index < 0) {
            throw new RuntimeException("peekup.index.negative:" + String.valueOf(index));
        }
        if (index < source.length) {
            return source[index];
        }
        throw new RuntimeException("peekup.index.out.of.range:" + String.valueOf(source.length) + "/" + String.valueOf(index));
    }

    /**
     * Bubble sort with early exit: each pass carries the largest remaining element to position i,
     * and a pass with no swaps ends the sort. Only strictly greater pairs swap, so equal elements
     * keep their order. Example: [3,1,2] becomes [1,2,3] in the first pass, and the second pass
     * makes no swap and stops.
     */
    public static final <T extends Comparable> void sort(T[] source) {

        boolean perfect;

        int index;
        int i;

        if (source.length == 1) {
            return;
        }

        label:
        for (i = source.length - 1; i > 0; i--) {
            perfect = true;

            for (index = 0; index < i; index++) {
                T arg1 = source[index];
                T arg2 = source[index + 1];
                if (arg1.compareTo(arg2) > 0) {
                    source[index] = arg2;
                    source[index + 1] = arg1;
                    perfect = false;
                }
            }

            if (perfect == true) {
                break label;
            }
        }

    }

    /**
     * Same pass structure as the Comparable version, ordered by the comparator instead.
     */
    public static final <T> void sort(T[] source, Comparator<T> comparator) {
        boolean perfect;

        int index;
        int i;

        if (source.length == 1) {
            return;
        }

        label:
        for (i = source.length - 1; i > 0; i--) {
            perfect = true;

            for (index = 0; index < i; index++) {
                T arg1 = source[index];
                T arg2 = source[index + 1];
                if (comparator.compare(arg1, arg2) > 0) {
                    source[index] = arg2;
                    source[index + 1] = arg1;
                    perfect = false;
                }
            }

            if (perfect == true) {
                break label;
            }
        }

    }

    /**
     * Swaps mirror positions up to the midpoint; for odd lengths the middle stays. Example: length
     * 5 swaps 0 with 4 and 1 with 3.
     */
    public static final void revers(Object[] source) {
        if (source == null || source.length == 1) {
            return;
        }

        int size = source.length;
        int length = size / 2;
        for (int i = 0; i < length; i++) {
            Object tmp = source[i];
            source[i] = source[size - i - 1];
            source[size - i - 1] = tmp;
        }
    }
}
