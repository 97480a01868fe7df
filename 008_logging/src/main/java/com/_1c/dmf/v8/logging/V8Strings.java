/*
 * Provides two string helpers: a lenient integer parser that falls back to zero, and a
 * case-insensitive LIKE-style matcher. The matcher walks the string and the mask with two indices
 * and handles escapes, '_', character sets and plain characters inline. For '%' it recurses on the
 * remaining substrings until one alignment succeeds. All character comparisons go through the
 * private helpers at the end, so plain characters, set members and ranges share one notion of
 * case.
 */
package com._1c.dmf.v8.logging;

import com._1c.dmf.common.Pair;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.List;
import java.util.Set;

/**
 * Класс с утилитными методами для строк теха.
 *
 */
public class V8Strings {
    /**
     * Преобразует строку в целое число со знаком. Если строка не является корректным целым числом, возвращается 0.
     *
     * @param str строка, из которой необходимо получить целое число
     *
     * @return int
     */
    public static int stringToInt(String str) {
        Preconditions.checkNotNull(str, "str must not be null");

        // Ints.tryParse yields null for text that is not a decimal integer or does not fit in an
        // int, so "12x" and "2147483648" both give 0, the same as a real "0".
        Integer i = Ints.tryParse(str);
        return i != null ? i : 0;
    }

    /**
     * Функция, определяющая принадлежность строки шаблону без учета регистра (даже не регулярному выражению).
     * Особые символы шаблона: {@code %} - любое количество любых символов, включая 0; {@code _} - любой символ;
     * {@code [...]} - один символ из набора или диапазона (через {@code -}); {@code [^...]} - любой символ, кроме
     * перечисленных; экранирующий символ делает следующий за ним символ обычным.
     *
     * @param str строка, для проверки
     * @param mask шаблон для проверки
     * @param esc экранирующий символ
     *
     * @return boolean
     */
    @SuppressWarnings("PMD.NPathComplexity")
    public static boolean compareNoCaseLike(String str, String mask, char esc) {
        Preconditions.checkNotNull(str, "str must not be null");
        Preconditions.checkNotNull(mask, "mask must not be null");

        char[] strA = str.toCharArray();
        char[] maskA = mask.toCharArray();

        int strI = 0;
        int maskI = 0;
        while (strI < strA.length && maskI < maskA.length) {
            // An escape counts only when a mask character follows it; an escape as the last mask
            // character falls through to the switch and is matched as an ordinary character.
            if (esc == maskA[maskI] && maskI + 1 < maskA.length) {
                if (charEqNoCase(strA[strI], maskA[++maskI])) {
                    strI++;
                    maskI++;
                    continue;
                } else {
                    return false;
                }
            }

            switch (maskA[maskI]) {
            case '%':
                // A trailing '%' matches whatever remains of the string.
                if (maskI + 1 >= maskA.length) {
                    return true;
                }
                char next = maskA[maskI + 1];

                // %%
                if (next == '%') {
                    // A run of '%' is collapsed one step at a time, which leaves the last '%' of
                    // the run to do the search.
                    maskI++;
                    continue;
                }

                // %c *
                boolean byChars = false;
                if (esc == next && maskI + 2 < maskA.length) {
                    // After an escape, the following mask character is searched for literally;
                    // maskI now points at the escape, so maskI + 2 below skips both. An escape
                    // that ends the mask is searched for as itself.
                    maskI++;
                    next = maskA[maskI + 1];
                } else if (next == '_' || next == '[') {
                    byChars = true;
                }
                // иначе ищем в строке символ next
                if (byChars) {
                    // Trying every suffix, starting at the current position, lets '%' match zero
                    // or more characters; for "abc" against "%_c", "abc" vs "_c" fails, then "bc"
                    // vs "_c" succeeds.
                    for (; strI < strA.length; strI++) {
                        if (compareNoCaseLike(String.valueOf(strA, strI, strA.length - strI),
                            String.valueOf(maskA, maskI + 1, maskA.length - (maskI + 1)), esc)) {
                            return true;
                        }
                    }
                } else {
                    // For "Error" against "e%r", after 'E' matches, 'r' is found at positions 1
                    // and 2, but the remainders "ror" and "or" fail against the empty mask rest;
                    // only the final 'r' leaves "" against "", so the result is true.
                    for (int tmpI = strI; tmpI < strA.length; tmpI++) {
                        if (charEqNoCase(strA[tmpI], next)
                            && compareNoCaseLike(String.valueOf(strA, tmpI + 1, strA.length - (tmpI + 1)),
                                String.valueOf(maskA, maskI + 2, maskA.length - (maskI + 2)), esc)) {
                            return true;
                        }
                    }
                }
                // Recursion has already tried every alignment of the rest of the mask, so the
                // match fails without returning to the outer loop.
                return false;
            case '_':
                if (strI < strA.length) {
                    strI++;
                    maskI++;
                    continue;
                }
                return false;
            case '['://набор символов и диапазонов, '-' в конце набора считается обычным символом
                boolean not = false;
                Set<Character> chars = Sets.newHashSet();
                List<Pair<Character, Character>> rangeChars = Lists.newArrayList();

                char range1 = 0;
                char range2 = 0;
                char prev = 0;

                // A '[' that ends the mask is matched literally, and only as the last character of
                // the string; the loop condition guarantees that strA[strI] exists.
                if (++maskI >= maskA.length) {
                    if (strA[strI] == '[') {
                        return strI + 1 >= strA.length;
                    }
                    return false;
                }
                if (maskA[maskI] == '^') {
                    not = true;
                    maskI++;
                }

                for (; maskI < maskA.length; maskI++) {
                    if (maskA[maskI] == ']') {
                        maskI++;
                        break;
                    }

                    // prev holds the last character read but not yet committed, so that a
                    // following '-' can turn it into the start of a range.
                    if (prev == 0) {
                        prev = maskA[maskI];
                    } else {
                        if (maskA[maskI] == '-') {
                            range1 = prev;
                            prev = 0;

                            // A '-' at the end of the set or of the mask is literal: "[a-]" adds
                            // 'a' and '-' as single characters and consumes the closing bracket.
                            if (++maskI >= maskA.length || maskA[maskI] == ']') {
                                if (maskI < maskA.length && maskA[maskI] == ']') {
                                    maskI++;
                                }

                                chars.add(range1);
                                chars.add('-');
                                break;
                            }
                            range2 = maskA[maskI];

                            // Reversed bounds are swapped, so "[z-a]" behaves like "[a-z]"; bounds
                            // are ordered with compareToIgnoreCase on one-character strings.
                            if (charCompareNoCase(range1, range2) > 0) {
                                char tmp = range1;
                                range1 = range2;
                                range2 = tmp;
                            }

                            rangeChars.add(Pair.pair(range1, range2));
                        } else {
                            chars.add(prev);
                            prev = maskA[maskI];
                        }
                    }
                }
                // Commits the character still pending when ']' or the end of the mask is reached.
                if (prev != 0) {
                    chars.add(prev);
                }

                // A negated set consumes one string character only if that character is neither
                // listed nor inside any range.
                if (not) {
                    // Single set characters and ranges are both compared ignoring case.
                    if (containsNoCase(chars, strA[strI])) {
                        return false;
                    }
                    for (Pair<Character, Character> pair : rangeChars) {
                        if (charCompareNoCase(strA[strI], pair.getFirst()) >= 0
                            && charCompareNoCase(strA[strI], pair.getSecond()) <= 0) {
                            return false;
                        }
                    }
                    // maskI already points past the set, so the switch break hands control to the
                    // next mask element.
                    strI++;
                } else {
                    if (containsNoCase(chars, strA[strI])) {
                        strI++;
                        continue;
                    } else {
                        boolean found = false;
                        for (Pair<Character, Character> pair : rangeChars) {
                            if (charCompareNoCase(strA[strI], pair.getFirst()) >= 0
                                && charCompareNoCase(strA[strI], pair.getSecond()) <= 0) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            strI++;
                            continue;
                        }
                    }
                    return false;
                }
                break;
            default:
                if (charEqNoCase(strA[strI], maskA[maskI])) {
                    strI++;
                    maskI++;
                    break;
                }
                return false;
            }
        }

        // %[%]*
        while ((maskI + 1 < maskA.length && maskA[maskI] == '%' && maskA[maskI + 1] == '%')) {
            maskI++;
        }
        if (maskI + 1 == maskA.length && maskA[maskI] == '%') {
            return true;
        }

        // Otherwise the match holds only when both sides are fully consumed; "abc" against "ab"
        // leaves 'c' unread and fails.
        return (strI >= strA.length && maskI >= maskA.length);

    }

    /**
     * A linear scan is used instead of Set.contains because membership has to ignore case.
     */
    private static boolean containsNoCase(Set<Character> chars, char c) {
        return chars.stream().anyMatch(ch -> charEqNoCase(c, ch));
    }

    /**
     * Compares the upper-case forms and then the lower-case forms of those, because some
     * characters fold together under only one of the two mappings.
     */
    private static boolean charEqNoCase(char c1, char c2) {
        if (c1 == c2) {
            return true;
        }

        if ((c1 = Character.toUpperCase(c1)) == (c2 = Character.toUpperCase(c2))) {
            return true;
        }

        if ((c1 = Character.toLowerCase(c1)) == (c2 = Character.toLowerCase(c2))) {
            return true;
        }
        return false;
    }

    /**
     * Only the sign of the result matters; it orders characters for range bounds and range
     * membership.
     */
    private static int charCompareNoCase(char c1, char c2) {
        return String.valueOf(c1).compareToIgnoreCase(String.valueOf(c2));
    }
}
