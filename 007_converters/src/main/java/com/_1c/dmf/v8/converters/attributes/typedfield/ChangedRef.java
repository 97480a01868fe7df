package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.expressions.RefConstExpression;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;

import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Конвертер для удаления ссылочного типа, если удалилась таблица примитива или фиксированное значение.
 * <p>
 * Назначает {@link DataTypeKind#REF ссылке} значение по умолчанию с помощью {@link TypedFieldUtils#defaultValue}, если
 * значение ссылается на удаленную таблицу или фиксированное значение.<br>
 * Является <b>вторичным</b> конвертером.
 * </p>
 */
public class ChangedRef extends ChangedTypes {

    public ChangedRef() {
        // Matches when the source allows at least one reference table or fixed value that the
        // target no longer allows.
        super(TypedFieldPredicates.isRef(), CommonPredicates.and(
                TypedFieldPredicates.isRef(),
                CommonPredicates.or(
                        CommonPredicates.not(CommonPredicates.isEmpty(deletedRefTables())),
                        CommonPredicates.not(CommonPredicates.isEmpty(deletedFixedValues()))
                )
        ));
    }

    /**
     * These are source tables minus target tables. For example, source {A, B} and target {A} give
     * {B}.
     */
    private static IParameterPointer<IAttributeParameterHolder, IAttributeComparisonContext, Set<String>>
    deletedRefTables() {
        // получаем таблицы из источника и убираем те, которые есть на приемнике
        return CommonPredicates.difference(
                Correlations.fromSource(TypedFieldPredicates.refTables(TypedFieldPredicates.refs())),
                TypedFieldPredicates.refTables(TypedFieldPredicates.refs())
        );
    }

    /**
     * Source refs are first limited to tables that the target still has. Fixed values of a fully
     * deleted table are therefore left to the table check and not repeated here.
     */
    private static IParameterPointer<IAttributeParameterHolder, IAttributeComparisonContext, Set<RefConstExpression
            .RefValue>> deletedFixedValues() {
        // получаем фиксированные значения из источника и убираем те, которые есть на приемнике
        // исключая их из рассмотрения целиком, если удалена таблица
        return CommonPredicates.difference(
                TypedFieldPredicates.fixedValues(
                        TypedFieldPredicates.filterByRefTables(
                                Correlations.fromSource(TypedFieldPredicates.refs()),
                                TypedFieldPredicates.refTables(TypedFieldPredicates.refs())
                        )
                ),
                TypedFieldPredicates.fixedValues(TypedFieldPredicates.refs())
        );
    }

    @Override
    @Nullable
    protected BooleanExpression getAdditionalCondition(Expression reducedOldValue, IAttributeComparisonContext context,
            IAttributeParameterHolder attr) {

        // Stays null if both sets are empty. The base class then applies only the type-kind check.
        BooleanExpression result = null;

        // выражение назначения значения по умолчанию, если ссылка на удаленный примитив
        Set<String> deletedRefs = deletedRefTables().value(context, attr);
        if (!deletedRefs.isEmpty()) {
            result = Expressions.isRefTo(reducedOldValue, deletedRefs);
        }

        // дополняем выражение назначения значения по умолчанию, если ссылка на удаленное фиксированное значение
        Set<RefConstExpression.RefValue> deletedFixedValues = deletedFixedValues().value(context, attr);
        if (!deletedFixedValues.isEmpty()) {
            BooleanExpression condition = Expressions.in(reducedOldValue,
                    deletedFixedValues.stream()
                            .map(Expressions::refValue)
                            .collect(Collectors.toList())
            );
            // A reference to a deleted table or to a deleted fixed value each triggers the
            // default. OR joins them when both are present.
            result = result == null ? condition : Expressions.or(result, condition);
        }

        return result;
    }

    @Override
    protected Expression getConvertExpressionForChangedTypeKind(
            Expression reducedOldValue, DbFieldDomain newDomain,
            IAttributeComparisonContext context, IAttributeParameterHolder attr) {
        // Matching references become the target domain's default value. All other values keep the
        // original argument.
        return TypedFieldUtils.defaultValue(newDomain);
    }
}
