package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;

/**
 * Описывает конвертер.
 */
public interface IConverter<PH extends IParametersHolder, C extends IComparisonContext> {

    /**
     * Возвращает предикат, который должен вернуть true, чтобы была применена операция конвертации.
     */
    IPredicate<? super PH, ? super C> getConvertCondition();

    /**
     * Возвращает предикат, выполняющий проверку результатов конвертации.
     */
    IPredicate<? super PH, ? super C> getValidator();
}
