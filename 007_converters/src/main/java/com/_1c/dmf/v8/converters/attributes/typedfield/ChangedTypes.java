package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Общий вид базового конвертера для изменения типов.
 * <p>
 * Конвертирует {@link #changedType изменившийся тип} в приемнике с помощью
 * {@link #getConvertExpressionForChangedTypeKind(Expression, DbFieldDomain, IAttributeComparisonContext,
 * IAttributeParameterHolder)}.<br>
 * Является <b>вторичным</b> конвертером.
 * </p>
 */
public abstract class ChangedTypes implements IAttributeConverter {

    /**
     * The source-side type kind this converter handles. It drives both reduceToType and
     * hasTypeKind below.
     */
    private final TypedFieldPredicates.IPredicateWithTypeKind changedType;
    private final IPredicate<? super IAttributeParameterHolder, ? super IAttributeComparisonContext> changesPredicate;

    protected ChangedTypes(TypedFieldPredicates.IPredicateWithTypeKind changedType,
            IPredicate<? super IAttributeParameterHolder, ? super IAttributeComparisonContext> changesPredicate) {
        Preconditions.checkNotNull(changedType, "changedType must not be null");
        Preconditions.checkNotNull(changesPredicate, "changesPredicate must not be null");
        this.changedType = changedType;
        this.changesPredicate = changesPredicate;
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // All four must hold. The field is typed, the attribute exists in the source, the source
        // field had changedType, and the subclass-specific change occurred.
        return CommonPredicates.and(
                TypedFieldPredicates.isTypedField(),
                Correlations.presentInSource(),
                Correlations.fromSource(changedType),
                changesPredicate
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.SECONDARY;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {
        // The argument is required. It is the else branch for values that are not converted, and
        // it supplies the target types.
        Preconditions.checkNotNull(argument, "argument must not be null");

        // достаем свойства в целевой и исходной схеме
        DbFieldDomain fromSourceDomain = Correlations.fromSource(Parameters.DB_FIELD_DOMAIN).value(context, attr);
        DbFieldDomain newDomain = Parameters.DB_FIELD_DOMAIN.value(context, attr);

        // достаем выражение со старыми значениями, заменяя NULL значением по умолчанию
        IRowSourceItem fromSource = Correlations.fromSource(context, attr);
        Expression oldValue = fromSource.getExpression();
        // Source NULLs are replaced with the source domain default, so conversion expressions
        // never see NULL. The NULL is restored at the end.
        if (fromSource.isNullable()) {
            oldValue = Expressions.coalesce(oldValue,
                    // extendToTypes, чтобы оба аргумента coalesce имели одинаковые типы
                    Expressions.extendToTypes(TypedFieldUtils.defaultValue(fromSourceDomain), oldValue.getTypes()));
        }
        // приводим к нужному типу
        Expression reducedOldValue = Expressions.reduceToType(oldValue, changedType.getTypeKind());
        // Tested on oldValue rather than the reduced value, so in a composite source field only
        // values of changedType are converted.
        BooleanExpression condition = Expressions.hasTypeKind(oldValue, changedType.getTypeKind());
        // дополняем условие
        BooleanExpression additionalCondition = getAdditionalCondition(reducedOldValue, context, attr);
        if (additionalCondition != null) {
            condition = Expressions.and(condition, additionalCondition);
        }
        // Converted values are extended to the argument's types so that both branches of the if
        // have the same types.
        Expression result = Expressions.if_(condition,
                Expressions.then(Expressions.extendToTypes(
                        getConvertExpressionForChangedTypeKind(reducedOldValue, newDomain, context, attr),
                        argument.getTypes()
                )),
                Expressions.else_(argument)
        );
        // Tests the raw source expression, not the coalesced one. A source NULL therefore stays a
        // NULL of the target types instead of becoming the converted default.
        return fromSource.isNullable()
                ? Expressions.if_(Expressions.isNull(fromSource.getExpression()),
                Expressions.then(Expressions.nullValue(argument.getTypes())),
                Expressions.else_(result)
        )
                : result;
    }

    /**
     * Дополняет основную проверку правильности типа на исходном поле условием на значение.
     * <p>
     * Например, для ссылки проверяет, что она ссылается на удаленную таблицу или фиксированное
     * значение.
     * </p>
     *
     * @param reducedOldValue исходное поле, скорректированное в соответствии с его типом
     * @param context контекст сравнения атрибутов
     * @param attr обрабатываемый параметр
     *
     * @return условие на поле скорректированное в соответствии с типом
     */
    @Nullable
    protected BooleanExpression getAdditionalCondition(Expression reducedOldValue, IAttributeComparisonContext context,
            IAttributeParameterHolder attr) {
        // By default there is no extra condition, and only the type-kind check applies.
        return null;
    }

    /**
     * Преобразует поле с учетом изменившегося типа.
     *
     * @param reducedOldValue исходное поле, скорректированное в соответствии с его типом
     * @param newDomain домен поля, находящегося на приемнике
     * @param context контекст сравнения атрибутов
     * @param attr обрабатываемый параметр
     *
     * @return выражение для преобразования исходного поля в поле приемника
     */
    protected abstract Expression getConvertExpressionForChangedTypeKind(Expression reducedOldValue,
            DbFieldDomain newDomain,
            IAttributeComparisonContext context, IAttributeParameterHolder attr);
}
