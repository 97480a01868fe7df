package com._1c.dmf.v8.converters.common;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com.google.common.base.Preconditions;

public class TypeDomainPatternPredicates {

    /**
     * @param subsetType
     *      указатель на проверяемое множество.
     * @param type
     *      указатель на множество, на котором проверяется принадлежность.
     * @param <T>
     *      тип контейнера параметров.
     * @param <C>
     *      тип контекста сравнения.
     * @return
     *      предикат, проверяющий принадлежит ли одно множество другому, с возвратом boolean.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IPredicate<T, C> isSubset(
        IParameterPointer<? super T, ? super C, TypeDomainPattern> subsetType,
        IParameterPointer<? super T, ? super C, TypeDomainPattern> type
    ) {
        // Both pointers are checked here, so a missing one fails when the predicate is built, not
        // when it runs.
        Preconditions.checkNotNull(subsetType, "subsetType must not be null");
        Preconditions.checkNotNull(type, "type must not be null");

        // Both pointers are resolved on every evaluation. The result is true when the first
        // pattern is a subset of the second.
        return (context, attr) -> subsetType.value(context, attr).isSubset(type.value(context, attr));
    }
}
