/*
 * Correlations finds the row-source item that corresponds to an attribute and builds comparison
 * predicates and parameter pointers on top of that lookup. The lookup goes by metadata object ID,
 * narrowed by a debit/credit marker when the attribute has one. If the attribute has no ID, the
 * lookup goes by name instead. Every predicate and pointer here calls fromSourceOrNull or
 * fromSource again on each evaluation, so nothing is cached between calls. The rowSource helpers
 * skip the lookup and read the context's row source itself.
 */
package com._1c.dmf.v8.converters.attributes;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IColumnParametersHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.Iterators;

import java.util.NoSuchElementException;
import java.util.UUID;

import javax.annotation.Nullable;

public class Correlations {

    /**
     * Returns null when no correspondent exists. With a marker, the items must match the ID and
     * carry the same marker; Guava's getOnlyElement returns null for zero matches and throws
     * IllegalArgumentException for two or more.
     */
    @Nullable
    public static IRowSourceItem fromSourceOrNull(IRowSourceComparisonContext context,
            IAttributeParameterHolder attribute) {
        UUID mdObjectId = Parameters.MD_OBJECT_ID.valueOrNull(context, attribute);
        if (mdObjectId == null) {
            // Without an MD_OBJECT_ID the match falls back to the attribute's name.
            return context.getRowSource().getItemByName(attribute.getAttribute().getName());
        }
        NamedParameterPointer<Object> correspondenceMarker = correspondenceMarker(context, attribute);
        // An attribute with DT only matches an item with the same ID on which DT is present, so
        // debit and credit variants of one object stay apart.
        if (correspondenceMarker != null) {
            return Iterators.getOnlyElement(context.getRowSource().getItems()
                    .filter(item -> mdObjectId.equals(Parameters.MD_OBJECT_ID.valueOrNull(context, item)))
                    .filter(item -> correspondenceMarker.isPresent(context, item))
                    .iterator(), null);
        } else {
            return context.getRowSource().tryFind(context, Parameters.MD_OBJECT_ID,
                    Parameters.MD_OBJECT_ID.value(context, attribute));
        }
    }

    /**
     * Находит на источнике элемент, соответствующий данному атрибуту, и возвращает его. Если источник не содержит
     * элемента, соответствующего атрибуту, то будет выброшено {@link NoSuchElementException}.
     */
    public static IRowSourceItem fromSource(IRowSourceComparisonContext context, IAttributeParameterHolder attribute) {
        IRowSourceItem fromSource = fromSourceOrNull(context, attribute);
        if (fromSource == null) {
            // The text comes from the localizable IMessagesList catalog.
            throw new java.util.NoSuchElementException(
                    IMessagesList.Messages.row_source_does_not_contains_item_for_attribute(attribute));
        }
        return fromSource;
    }

    /**
     * Определяет маркер корреспонденции для поиска атрибута на
     * источнике. Также для поиска элемента сопоставления нужен его ID
     */
    public static NamedParameterPointer<Object> correspondenceMarker(IComparisonContext context,
            IAttributeParameterHolder attribute) {
        // DT is checked first, so an attribute carrying both DT and CT gets DT; null means neither
        // is present.
        if (Parameters.DT.isPresent(context, attribute)) {
            return Parameters.DT;
        }
        if (Parameters.CT.isPresent(context, attribute)) {
            return Parameters.CT;
        }
        return null;
    }

    /**
     * Предикат проверки атрибута на наличие корреспондентов в источнике сопоставления.
     */
    public static IPredicate<IAttributeParameterHolder, IRowSourceComparisonContext> presentInSource() {
        return (context, parameterHolder) -> fromSourceOrNull(context, parameterHolder) != null;
    }

    /**
     * Указатель на параметр корреспондента в источнике сопоставления.
     */
    public static <V> IParameterPointer<IAttributeParameterHolder, IRowSourceComparisonContext, V> fromSource(
            IParameterPointer<? super IRowSourceItem, ? super IRowSourceComparisonContext, V> parameterPointer) {
        // isPresent returns false when the correspondent is missing, but value calls fromSource
        // and throws NoSuchElementException, so callers should test isPresent first.
        return new IParameterPointer<IAttributeParameterHolder, IRowSourceComparisonContext, V>() {
            @Override
            public boolean isPresent(IRowSourceComparisonContext context,
                    IAttributeParameterHolder parametersHolder) {
                IRowSourceItem item = fromSourceOrNull(context, parametersHolder);
                return item != null && parameterPointer.isPresent(context, item);
            }

            @Override
            public V value(IRowSourceComparisonContext context, IAttributeParameterHolder parametersHolder) {
                IRowSourceItem item = fromSource(context, parametersHolder);
                return parameterPointer.value(context, item);
            }
        };
    }

    /**
     * Предикат проверки корреспондента в источнике сопоставления удовлетворяет предикату.
     *
     * @param predicate корреспондента
     */
    public static IPredicate<IAttributeParameterHolder, IRowSourceComparisonContext> fromSource(
            IPredicate<? super IRowSourceItem, ? super IRowSourceComparisonContext> predicate) {
        // A missing correspondent makes the predicate false, not an error.
        return (context, parameterHolder) -> {
            IRowSourceItem item = fromSourceOrNull(context, parameterHolder);
            return item != null && predicate.match(context, item);
        };
    }

    /**
     * Предикат, проверяющий, что признак изменился.
     */
    public static <V> IPredicate<IAttributeParameterHolder, IRowSourceComparisonContext> changed(
            IParameterPointer<? super IColumnParametersHolder<?>, ? super IRowSourceComparisonContext, V> param) {
        // True for an attribute with no correspondent, or when param differs between attribute and
        // correspondent; e.g. 10 on the attribute and 20 on the source is a change.
        return CommonPredicates.or(
                CommonPredicates.not(presentInSource()),
                CommonPredicates.not(CommonPredicates.eq(param, fromSource(param))));
    }

    public static <V> IPredicate<IAttributeParameterHolder, IRowSourceComparisonContext>
            changedTo(
            IParameterPointer<? super IColumnParametersHolder<?>, ? super IRowSourceComparisonContext, V> param,
            V value) {
        // Requires both a change and that the attribute's current value equals value, e.g. a
        // change to 5 matches only if param now reads 5.
        return CommonPredicates.and(
                changed(param),
                CommonPredicates.eq(param, CommonPredicates.value(value)));
    }

    public static <V> IPredicate<IAttributeParameterHolder, IRowSourceComparisonContext>
            changedFromTo(
            IParameterPointer<? super IColumnParametersHolder<?>, ? super IRowSourceComparisonContext, V> param,
            V from, V to) {
        // Does not call changed, so when from equals to it also matches an unchanged parameter;
        // the source value is read through fromSource.
        return CommonPredicates.and(
                CommonPredicates.eq(fromSource(param), CommonPredicates.value(from)),
                CommonPredicates.eq(param, CommonPredicates.value(to)));
    }

    public static <V> IPredicate<IAttributeParameterHolder, IRowSourceComparisonContext>
            decreased(
            IParameterPointer<? super IColumnParametersHolder<?>, ? super IRowSourceComparisonContext, Integer>
                param) {
        // True when the attribute's value is below the correspondent's, e.g. 5 against 10.
        return CommonPredicates.lt(param, fromSource(param));
    }

    /**
     * Предикат, проверяющий, удовлетворяет ли источник сопоставления предикату.
     */
    public static <T extends IParametersHolder, C extends IRowSourceComparisonContext>
            IPredicate<T, C> rowSource(IPredicate<? super IRowSourceParameterHolder, ? super C> rowSourcePredicate) {
        // The holder argument is ignored; the predicate runs against context.getRowSource().
        return (context, parameterHolder) -> rowSourcePredicate.match(context, context.getRowSource());
    }

    public static <T extends IParametersHolder, C extends IRowSourceComparisonContext, V>
            IParameterPointer<T, C,
            V> rowSource(IParameterPointer<? super IRowSourceParameterHolder, ? super C, V> rowSourceParameterPointer) {
        // Both methods ignore parametersHolder and delegate to the row source of the context.
        return new IParameterPointer<T, C, V>() {
            @Override
            public boolean isPresent(C context, T parametersHolder) {
                return rowSourceParameterPointer.isPresent(context, context.getRowSource());
            }

            @Override
            public V value(C context, T parametersHolder) {
                return rowSourceParameterPointer.value(context, context.getRowSource());
            }
        };
    }
}
