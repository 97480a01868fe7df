package com._1c.dmf.comparator.predicates;

/**
 * Хранит параметры с описанием колонки изменяемой таблицы.
 */
public interface IColumnParametersHolder<T extends IParametersHolder>
        extends IParametersHolderWithOwner<T>, INamedParameterHolder, IExpressionAssingable {
}
