/*
 * Builds a parameter pointer for a metadata object's owners. The pointer reads the
 * OWNER_COLLECTION parameter and unwraps it to its set of owner names. When that parameter is
 * absent, the pointer reports it as not present and yields an empty set.
 */
package com._1c.dmf.v8.converters.parameters.owner;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.v8.converters.parameters.Parameters;

import java.util.Collections;
import java.util.Set;

/**
 * Указатели на параметр "Владельцы" объекта метаданных
 */
public final class OwnerCollectionPredicates {
    private OwnerCollectionPredicates() {
    }

    /**
     * Указатель на владельцев объекта метаданных
     *
     * @return указатель, возвращающий множество владельцев или пустое множество, если параметр отсутствует
     */
    public static <T extends IParametersHolder, C extends IComparisonContext> IParameterPointer<T,C, Set<String>> mdObjectOwners() {
        // The anonymous pointer keeps no state of its own. Each call asks OWNER_COLLECTION afresh
        // for the given context and holder.
        return new IParameterPointer<T, C, Set<String>>() {
            @Override
            public boolean isPresent(C context, T parameterHolder) {
                return Parameters.OWNER_COLLECTION.isPresent(context, parameterHolder);
            }

            @Override
            public Set<String> value(C context, T parameterHolder) {
                // Checking presence first means value never reads a missing parameter. Callers may
                // therefore skip isPresent and still get a non-null set.
                if (!Parameters.OWNER_COLLECTION.isPresent(context, parameterHolder))
                    return Collections.emptySet();
                return Parameters.OWNER_COLLECTION.value(context, parameterHolder).getOwners();
            }
        };
    }
}
