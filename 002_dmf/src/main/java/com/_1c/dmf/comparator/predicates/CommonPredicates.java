/*
 * Static combinators that build the predicates and parameter pointers used as converter conditions
 * and validators. A predicate takes a comparison context and a parameter holder and returns a
 * boolean, while a pointer answers isPresent and value for the same pair. Comparisons and most
 * derived pointers check isPresent on their inputs before reading values, so a missing parameter
 * makes a comparison false instead of failing. Navigation helpers such as owner, parent,
 * newEntity, hasItem and fromItem aim an inner predicate or pointer at a related holder. All null
 * checks run when the predicate is built, not when it is matched.
 */
package com._1c.dmf.comparator.predicates;

import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.common.V8Objects;
import com._1c.dmf.comparator.IComparisonContext;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;

import javax.annotation.Nullable;

/**
 * Набор типовых предикатов для использования в конвертере.
 */
public class CommonPredicates {
    /**
     * V is inferred from the call site, so this method does not check the stored value's real
     * type.
     */
    public static <V> NamedParameterPointer<V> param(String parameterName) {
        return new NamedParameterPointer<>(parameterName);
    }

    /**
     * Short-circuits: right is matched only when left matches, so a costly or failing right side
     * is skipped once left is false.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> and(
            IPredicate<? super T, ? super C> left, IPredicate<? super T, ? super C> right) {
        checkNotNull(left, "left must not be null");
        checkNotNull(right, "right must not be null");
        return (context, parameterHolder) ->
                left.match(context, parameterHolder) && right.match(context, parameterHolder);
    }

    /**
     * Folds left to right, so and(p1, p2, p3) becomes and(and(p1, p2), p3), and matching stops at
     * the first false; a null entry in morePredicates fails the null check during the fold.
     */
    @SafeVarargs
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> and(
            IPredicate<? super T, ? super C> predicate1, IPredicate<? super T, ? super C> predicate2,
            IPredicate<? super T, ? super C>... morePredicates) {
        IPredicate<T, C> result = and(predicate1, predicate2);
        for (IPredicate<? super T, ? super C> predicate : morePredicates) {
            result = and(result, predicate);
        }
        return result;
    }

    /**
     * Short-circuits: right is matched only when left returns false.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> or(
            IPredicate<? super T, ? super C> left, IPredicate<? super T, ? super C> right) {
        checkNotNull(left, "left must not be null");
        checkNotNull(right, "right must not be null");
        return (context, parameterHolder) ->
                left.match(context, parameterHolder) || right.match(context, parameterHolder);
    }

    /**
     * Folds like the varargs and, so or(p1, p2, p3) is or(or(p1, p2), p3) and matching stops at
     * the first true.
     */
    @SafeVarargs
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> or(
            IPredicate<? super T, ? super C> predicate1, IPredicate<? super T, ? super C> predicate2,
            IPredicate<? super T, ? super C>...moreNames) {
        IPredicate<T, C> result = or(predicate1, predicate2);
        for (IPredicate<? super T, ? super C> predicate : moreNames) {
            result = or(result, predicate);
        }
        return result;
    }

    /**
     * Because comparisons return false when a parameter is missing, not(eq(a, b)) is true when a
     * or b is absent, not only when the values differ.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> not(
            IPredicate<? super T, ? super C> predicate) {
        checkNotNull(predicate, "predicate must not be null");
        return (context, parameterHolder) -> !predicate.match(context, parameterHolder);
    }

    //Предикаты сравнения
    public static <T extends IParametersHolder, C extends IComparisonContext, V> IPredicate<T, C> eq(
            IParameterPointer<? super T, ? super C, V> left, IParameterPointer<? super T, ? super C, V> right) {
        checkNotNull(left, "left must not be null");
        checkNotNull(right, "right must not be null");
        // Both sides must be present or the result is false; the values are then compared with
        // V8Objects.valueEquals rather than equals.
        return (context, parameterHolder) -> left.isPresent(context, parameterHolder)
                && right.isPresent(context, parameterHolder)
                && V8Objects.valueEquals(
                        left.value(context, parameterHolder),
                        right.value(context, parameterHolder))
                ;
    }

    /**
     * Unboxes both Integer values after checking that both are present; for example, left 3 and
     * right 5 gives true, and an absent left gives false.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> lt(
            IParameterPointer<? super T, ? super C, Integer> left,
            IParameterPointer<? super T, ? super C, Integer> right) {
        checkNotNull(left, "left must not be null");
        checkNotNull(right, "right must not be null");
        return (context, parameterHolder) -> left.isPresent(context, parameterHolder)
                && right.isPresent(context, parameterHolder)
                && (left.value(context, parameterHolder) < right.value(context, parameterHolder));
    }

    /**
     * Same presence rule as lt; left 5 and right 5 gives false here.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> gt(
            IParameterPointer<? super T, ? super C, Integer> left,
            IParameterPointer<? super T, ? super C, Integer> right) {
        checkNotNull(left, "left must not be null");
        checkNotNull(right, "right must not be null");
        return (context, parameterHolder) -> left.isPresent(context, parameterHolder)
                && right.isPresent(context, parameterHolder)
                && (left.value(context, parameterHolder) > right.value(context, parameterHolder));
    }

    /**
     * Same presence rule as lt; left 5 and right 5 gives true.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> gte(
            IParameterPointer<? super T, ? super C, Integer> left,
            IParameterPointer<? super T, ? super C, Integer> right) {
        checkNotNull(left, "left must not be null");
        checkNotNull(right, "right must not be null");
        return (context, parameterHolder) -> left.isPresent(context, parameterHolder)
                && right.isPresent(context, parameterHolder)
                && (left.value(context, parameterHolder) >= right.value(context, parameterHolder));
    }

    /**
     * The method reference turns the pointer's isPresent(context, holder) straight into the
     * predicate's match.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> has(
            IParameterPointer<? super T, ? super C, ?> param) {
        checkNotNull(param, "param must not be null");
        return param::isPresent;
    }

    /**
     * True when any item in the holder's stream matches the marker; an empty stream gives false,
     * and anyMatch stops at the first hit.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<IParameterHolderWithItems<? extends T>, C> hasItem(
            IPredicate<? super T, ? super C> markerPredicate) {
        checkNotNull(markerPredicate, "markerPredicate must not be null");
        return (context, parameterHolder) -> parameterHolder.getItems().anyMatch(item -> markerPredicate.match(context, item));
    }

    /**
     * Reads a parameter from an item picked by the marker predicate; findAny does not promise
     * which item is used when several match, so the marker should single out one item.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext, V> IParameterPointer<IParameterHolderWithItems<? extends T>, C, V> fromItem(
            IPredicate<? super T, ? super C> markerPredicate,
            IParameterPointer<? super T, ? super C, V> itemParameterPointer) {
        checkNotNull(markerPredicate, "markerPredicate must not be null");
        checkNotNull(itemParameterPointer, "itemParameterPointer must not be null");
        return new IParameterPointer<IParameterHolderWithItems<? extends T>, C, V>()
                {
                    // Present only when a matching item exists and the item pointer is present on
                    // it; no matching item gives false.
                    @Override public boolean isPresent(C context, IParameterHolderWithItems<? extends T> parametersHolder) {
                        Optional<? extends T> found = parametersHolder.getItems().filter(item -> markerPredicate.match(context, item)).findAny();
                        return found.map(item -> itemParameterPointer.isPresent(context, item)).orElse(false);
                    }
                    // Unlike isPresent, this does not check the item pointer's presence, and get
                    // throws NoSuchElementException when no item matches, so callers check
                    // isPresent first.
                    @Override public V value(C context, IParameterHolderWithItems<? extends T> parametersHolder) {
                        return parametersHolder.getItems()
                                .filter(item -> markerPredicate.match(context, item))
                                .map(item -> itemParameterPointer.value(context, item))
                                .findAny().get();
                    }
                };
    }

    /**
     * Presence is taken from the collection pointer alone, so a present but empty collection still
     * reports present.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext, V> IParameterPointer<T, C, V> first(IParameterPointer<T, C, ? extends Iterable<V>> collection) {
        checkNotNull(collection, "collection must not be null");
        return new IParameterPointer<T, C, V>() {
            @Override public boolean isPresent(C context, T parametersHolder) {
                return collection.isPresent(context, parametersHolder);
            }
            @Override public V value(C context, T parametersHolder) {
                // Iterables.get with index 0 throws IndexOutOfBoundsException on an empty
                // iterable, so emptiness must be ruled out before reading.
                return Iterables.get(collection.value(context, parametersHolder), 0);
            }
        };
    }

    /**
     * Lets a collection feed the Integer comparisons; for example, gt(size(p), value(0)) is true
     * when p holds three elements.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IParameterPointer<T, C, Integer> size(IParameterPointer<T, C, ? extends Collection<?>> collection) {
        checkNotNull(collection, "collection must not be null");
        return new IParameterPointer<T, C, Integer>() {
            @Override public boolean isPresent(C context, T parametersHolder) {
                return collection.isPresent(context, parametersHolder);
            }

            @Override public Integer value(C context, T parametersHolder) {
                return collection.value(context, parametersHolder).size();
            }
        };
    }

    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> isEmpty(IParameterPointer<? super T, ? super C, ? extends Collection<?>> collection) {
        checkNotNull(collection, "collection must not be null");
        // Reads the value without checking presence, so the collection pointer must be present
        // when this predicate is matched.
        return (context, $) ->  collection.value(context, $).isEmpty();
    }

    /**
     * Elements of set1 that are not in set2; for example, {a, b, c} minus {b} gives {a, c}.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext, V> IParameterPointer<T, C, Set<V>> difference(
            IParameterPointer<? super T, ? super C, Set<V>> set1, IParameterPointer<? super T, ? super C, Set<V>> set2) {
        return binaryOperator(set1, set2, Sets::difference);
    }

    /**
     * Elements found in both sets; for example, {a, b} and {b, c} give {b}.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext, V> IParameterPointer<T, C, Set<V>> intersection(
            IParameterPointer<? super T, ? super C, Set<V>> set1, IParameterPointer<? super T, ? super C, Set<V>> set2) {
        return binaryOperator(set1, set2, Sets::intersection);
    }

    /**
     * Elements found in either set; for example, {a} and {b} give {a, b}.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext, V> IParameterPointer<T, C, Set<V>> union(
            IParameterPointer<? super T, ? super C, Set<V>> set1, IParameterPointer<? super T, ? super C, Set<V>> set2) {
        return binaryOperator(set1, set2, Sets::union);
    }

    /**
     * The combined pointer is present only when both inputs are present, and the operator gets
     * param1's value first, which matters for difference.
     */
    private static <T extends IParametersHolder, C extends IComparisonContext, V> IParameterPointer<T, C, V>
        binaryOperator(IParameterPointer<? super T, ? super C, V> param1, IParameterPointer<? super T, ? super C, V> param2, BinaryOperator<V> binaryOperator) {
        checkNotNull(param1, "param1 must not be null");
        checkNotNull(param2, "param2 must not be null");
        return new IParameterPointer<T, C, V>() {
            @Override public boolean isPresent(C context, T parametersHolder) {
                return param1.isPresent(context, parametersHolder) && param2.isPresent(context, parametersHolder);
            }
            @Override public V value(C context, T parametersHolder) {
                return binaryOperator.apply(
                            param1.value(context, parametersHolder),
                            param2.value(context, parametersHolder));
            }
        };
    }

    public static <T extends IParametersHolder, C extends IComparisonContext, K>
        IParameterPointer<T, C, Set<K>> keySet(IParameterPointer<? super T, ? super C, ? extends Map<K, ?>> map) {
        checkNotNull(map, "map must not be null");
        return new IParameterPointer<T, C, Set<K>>() {
            // Always present, because an absent map is read as having no keys.
            public boolean isPresent(C context, T parametersHolder) {
                return true;
            }

            public Set<K> value(C context, T parametersHolder) {
                // An absent map yields an empty set here, so size or difference on this pointer
                // never needs a separate presence check.
                if (!map.isPresent(context, parametersHolder)) {
                    return Collections.<K>emptySet();
                }
                return map.value(context, parametersHolder).keySet();
            }
        };
    }

    /**
     * Keys held by both maps whose values differ, using Guava's Maps.difference; keys in only one
     * map are left out, so {a:1, b:2} against {a:1, b:3, c:4} gives {b}.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext, K>
        IParameterPointer<T, C, Set<K>> differingKeys(
                IParameterPointer<? super T, ? super C, ? extends Map<K, ?>> map1,
                IParameterPointer<? super T, ? super C, ? extends Map<K, ?>> map2) {
        checkNotNull(map1, "map1 must not be null");
        checkNotNull(map2, "map2 must not be null");
        return new IParameterPointer<T, C, Set<K>>() {
            public boolean isPresent(C context, T parametersHolder) {
                return map1.isPresent(context, parametersHolder) && map2.isPresent(context, parametersHolder);
            }

            public Set<K> value(C context, T parametersHolder) {
                return Maps.difference(
                        map1.value(context, parametersHolder),
                        map2.value(context, parametersHolder)).entriesDiffering().keySet();
            }
        };
    }

    /**
     * then and else_ return their argument unchanged after the null check; they add no logic to
     * if_.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext>
    IPredicate<T, C> then(IPredicate<T, C> then) {
        checkNotNull(then, "then must not be null");
        return then;
    }

    public static <T extends IParametersHolder, C extends IComparisonContext>
    IPredicate<T, C> else_(IPredicate<T, C> else_) {
        checkNotNull(else_, "else_ must not be null");
        return else_;
    }

    /**
     * Pointer overload of then with the same behaviour: the argument is returned as is.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext, V>
    IParameterPointer<T, C, V> then(IParameterPointer<T, C, V> then) {
        checkNotNull(then, "then must not be null");
        return then;
    }

    public static <T extends IParametersHolder, C extends IComparisonContext, V>
    IParameterPointer<T, C, V> else_(IParameterPointer<T, C, V> else_) {
        checkNotNull(else_, "else_ must not be null");
        return else_;
    }

    /**
     * Passes a null else branch, so the predicate is true whenever the condition fails.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> if_(
            IPredicate<? super T, ? super C> condition, IPredicate<? super T, ? super C> then) {
        return if_(condition, then, null);
    }

    /**
     * When the condition matches, the result is the then branch; otherwise it is the else branch,
     * or true when no else branch was given. For example, if_(has(p), eq(p, value(1))) is true
     * when p is missing.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> if_(
            IPredicate<? super T, ? super C> condition, IPredicate<? super T, ? super C> then, @Nullable IPredicate<? super T, ? super C> else_) {
        checkNotNull(condition, "condition must not be null");
        checkNotNull(then, "then must not be null");
        return (context, parameterHolder) ->
                    condition.match(context, parameterHolder) ? then.match(context, parameterHolder) :
                            else_ == null || else_.match(context, parameterHolder);
    }

    /**
     * Constant pointer that is always present; the null check guarantees value never returns null.
     */
    public static <V> IParameterPointer<IParametersHolder, IComparisonContext, V> value(V value) {
        checkNotNull(value, "value must not be null");
        return new IParameterPointer<IParametersHolder, IComparisonContext, V>() {
            @Override
            public boolean isPresent(IComparisonContext context, IParametersHolder parametersHolder) {
                return true;
            }

            @Override
            public V value(IComparisonContext context, IParametersHolder parametersHolder) {
                return value;
            }
        } ;
    }

    public static <P extends IParametersHolder, C extends IComparisonContext>
        IPredicate<INewAttributeParameterHolder, C> newEntity(IPredicate<? super INewEntityParameterHolder, ? super C> entityPredicate) {
        checkNotNull(entityPredicate, "entityPredicate must not be null");
        // Matches the entity predicate against the holder returned by getOwner of the new
        // attribute.
        return (context, parameterHolder) -> entityPredicate.match(context, parameterHolder.getOwner());
    }

    public static <P extends IParametersHolder, C extends IComparisonContext>
    IPredicate<IParametersHolderWithOwner<? extends P>, C> owner(IPredicate<? super P, ? super C> ownerPredicate) {
        checkNotNull(ownerPredicate, "ownerPredicate must not be null");
        // The predicate sees only the owner holder, not the holder being checked.
        return (context, parameterHolder) -> ownerPredicate.match(context, parameterHolder.getOwner());
    }

    /**
     * Both presence and value are read from the owner holder.
     */
    public static <P extends IParametersHolder, C extends IComparisonContext, V>
    IParameterPointer<IParametersHolderWithOwner<? extends P>, C, V> owner(
            IParameterPointer<? super P, ? super C, V> ownerParameterPointer) {
        checkNotNull(ownerParameterPointer, "ownerParameterPointer must not be null");
        return new IParameterPointer<IParametersHolderWithOwner<? extends P>, C, V>() {
            @Override
            public boolean isPresent(C context, IParametersHolderWithOwner<? extends P> parametersHolder) {
                return ownerParameterPointer.isPresent(context, parametersHolder.getOwner());
            }

            @Override
            public V value(C context, IParametersHolderWithOwner<? extends P> parametersHolder) {
                return ownerParameterPointer.value(context, parametersHolder.getOwner());
            }
        };
    }

    public static IPredicate<IParametersHolderWithParent, IComparisonContext> hasParent() {
        // True when getParent returns a non-null holder.
        return (context, parameterHolder) -> parameterHolder.getParent() != null;
    }

    public static <T extends IParametersHolderWithParent, C extends IComparisonContext>
        IPredicate<T, C> parent(IPredicate<? super IEntityParameterHolder, ? super C> predicate) {
        checkNotNull(predicate, "predicate must not be null");
        // With no parent the result is false and the inner predicate is never called.
        return (context, parameterHolder) -> parameterHolder.getParent() != null
                && predicate.match(context, parameterHolder.getParent());
    }

    public static <C extends IComparisonContext>
        IPredicate<INewEntityParameterHolder, C> newParent(IPredicate<? super INewEntityParameterHolder, ? super C> predicate) {
        checkNotNull(predicate, "predicate must not be null");
        // Same parent check as parent, but typed for new entity holders and their parents.
        return (context, parameterHolder) -> parameterHolder.getParent() != null
                && predicate.match(context, parameterHolder.getParent());
    }

    public static <T extends IParametersHolderWithParent, C extends IComparisonContext, V>
        IParameterPointer<T, C, V> parent(
                IParameterPointer<? super IEntityParameterHolder, ? super C, V> parameterPointer) {
        checkNotNull(parameterPointer, "parameterPointer must not be null");
        return new IParameterPointer<T, C, V>() {
            @Override
            public boolean isPresent(C context, T parametersHolder) {
                // Absent when there is no parent, or when the inner pointer is absent on the
                // parent.
                return parametersHolder.getParent() != null
                        && parameterPointer.isPresent(context, parametersHolder.getParent());
            }

            @Override
            public V value(C context, T parametersHolder) {
                // Does not check for a parent, so a null parent reaches the inner pointer; check
                // isPresent first.
                return parameterPointer.value(context, parametersHolder.getParent());
            }
        };
    }

    public static <T extends IExpressionAssingable, C extends IComparisonContext>
        IPredicate<T, C> isNullable() {
        // Reads nullability straight from the holder, so the context is ignored.
        return (context, ph) -> ph.isNullable();
    }

    public static TypesPointer types() {
        // Each call returns a new TypesPointer.
        return new TypesPointer();
    }

    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> alwaysTrue() {
        // Matches every context and holder without reading either.
        return ($, __) -> true;
    }

    /**
     * Unlike the other factories this is an instance method; the pointer is always present and its
     * value is the holder's getName.
     */
    public IParameterPointer<INamedParameterHolder, IComparisonContext, String> name() {
        return new IParameterPointer<INamedParameterHolder, IComparisonContext, String>() {
            @Override
            public boolean isPresent(IComparisonContext context, INamedParameterHolder parametersHolder) {
                return true;
            }

            @Override
            public String value(IComparisonContext context, INamedParameterHolder parametersHolder) {
                return parametersHolder.getName();
            }
        };
    }
}
