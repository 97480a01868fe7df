/*
 * Provides helpers for comparing chart-of-accounts extension-dimension entities between the old
 * and new models. They find the old version of a new extension-dimension entity, read its
 * predefined data, and report predefined accounts whose extension-dimension data changed. The old
 * version is found by looking up, in the old model of the same extension zone, the entity whose
 * CHART_OF_ACCOUNTS_EXTENSION_DIMENSION value matches the new one's. Every "old" helper goes
 * through that lookup, which returns null when no match exists, so each one handles or passes on
 * that null. predefinedCondition separately builds a boolean expression that selects a row of a
 * parametric table by the predefined ids it references.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedDataIds;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedIdExpressionFromSource;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedIdValue;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObjectOrNull;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHART_OF_ACCOUNTS_EXT_DIM_PREDEFINED_DATA;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Holds no fields, so all helpers work only on the context and holders passed in.
 */
public class ChartOfAccountsExtDimUtils {

	/**
	 * Проверка, что сущность имеет параметр {@link Parameters#CHART_OF_ACCOUNTS_EXTENSION_DIMENSION}
	 */
	public static IPredicate<IParametersHolder, IComparisonContext> isChartOfAccountsExtDims() {
		// Matches any holder that carries the parameter, whatever its value.
		return has(CHART_OF_ACCOUNTS_EXTENSION_DIMENSION);
	}

	/**
	 * Проверка, что старой версии дополнительных измерений плана счетов нет
	 */
	public static IPredicate<INewEntityParameterHolder, IComparisonContext> isNewExtDims() {
		// "New" means the old-model lookup in oldExtDims found nothing; the extension-dimensions
		// converter negates this, so only entities with an old version get converted.
		return (ctx, extDims) -> oldExtDims(ctx, extDims) == null;
	}

	/**
	 * @return id плана счетов из параметра CHART_OF_ACCOUNTS_EXTENSION_DIMENSION
	 */
	public static UUID chartOfAccountId(IComparisonContext ctx, INewEntityParameterHolder extDims) {
		// This value is both the chart-of-accounts id and the key for the old-model lookup;
		// value() is used rather than valueOrNull, so the holder is expected to carry the
		// parameter.
		return CHART_OF_ACCOUNTS_EXTENSION_DIMENSION.value(ctx, extDims);
	}

	/**
	 * @return IPredicate, проверяющий старую версию дополнительных измерений.
	 */
	public static IPredicate<INewEntityParameterHolder, IComparisonContext> oldExtDims(IPredicate<? super IOldEntityParameterHolder, IComparisonContext> predicate) {
		// The wrapped predicate receives the old holder as found, which is null when there is no
		// old version, so it must accept a null holder.
		return (ctx, extDims) -> predicate.match(ctx, oldExtDims(ctx, extDims));
	}

	/**
	 * @return parameterPointer для старой версии дополнительных измерений.
	 */
	public static <V> IParameterPointer<INewEntityParameterHolder, IComparisonContext, V> oldExtDims(IParameterPointer<? super IOldEntityParameterHolder, IComparisonContext, V> parameterPointer) {
		return new IParameterPointer<INewEntityParameterHolder, IComparisonContext, V>() {
			@Override
			public boolean isPresent(IComparisonContext ctx, INewEntityParameterHolder extDims) {
				IOldEntityParameterHolder oldExtDims = oldExtDims(ctx, extDims);
				// Short-circuits to false when there is no old version, so the wrapped pointer's
				// isPresent is never called with null.
				return oldExtDims != null && parameterPointer.isPresent(ctx, oldExtDims);
			}

			@Override
			public V value(IComparisonContext ctx, INewEntityParameterHolder extDims) {
				// No null check here: callers should confirm isPresent first, otherwise the
				// wrapped pointer receives a null holder.
				return parameterPointer.value(ctx, oldExtDims(ctx, extDims));
			}
		};
	}

	/**
	 * @return старая версия дополнительных измерений плана счетов или null, если ее нет
	 */
	@Nullable
	public static IOldEntityParameterHolder oldExtDims(IComparisonContext ctx, INewEntityParameterHolder extDims) {
		// Searches only the old model of the new entity's own extension zone; the @Nullable result
		// comes from tryFind finding no matching entity.
		return ctx.getOldModel(extDims.getEntity().getExtZone()).tryFind(ctx, CHART_OF_ACCOUNTS_EXTENSION_DIMENSION, chartOfAccountId(ctx, extDims));
	}

	/**
	 * @return предопределенные данные для Дополнительной вершины плана счетов (ПС)
	 */
	@Nullable
	public static ChartOfAccountsExtDimPredefinedData extDimsPredefinedData(IComparisonContext ctx, IParametersHolder extDims) {
		// Yields null when the holder lacks the predefined-data parameter.
		return CHART_OF_ACCOUNTS_EXT_DIM_PREDEFINED_DATA.valueOrNull(ctx, extDims);
	}

	/**
	 * @return предопределённые данные старой версии для Дополнительной вершины ПС
	 */
	@Nullable
	public static ChartOfAccountsExtDimPredefinedData oldExtDimsPredefinedData(IComparisonContext ctx, INewEntityParameterHolder extDims) {
		IOldEntityParameterHolder oldExtDims = oldExtDims(ctx, extDims);
		// Returns null without reading parameters when there is no old version.
		return oldExtDims == null ? null : extDimsPredefinedData(ctx, oldExtDims);
	}

	/**
	 * @return предопределённые данные для Дополнительной вершины из источника строк
	 */
	public static ChartOfAccountsExtDimPredefinedData sourceExtDimsPredefinedData(IRowSourceComparisonContext rsCtx) {
		// Reads the predefined data stored on the context's current row source.
		return extDimsPredefinedData(rsCtx, rsCtx.getRowSource());
	}

	/**
	 * @return ID предопределённых счетов ПС, у которых изменились предопределенные данные дополнительных измерений
	 */
	public static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> accountsWithChangedExtDims() {
		// Compares the per-account item data of old and new versions.
		return accountsWithChangedExtDims(ChartOfAccountsExtDimPredefinedData::getItems);
	}

	/**
	 * @return ID предопределённых счетов ПС, у которых изменился список идентификаторов характеристик
	 */
	public static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> accountsWithChangedExtDimList() {
		// Compares only the per-account lists of characteristic ids, so changes elsewhere in the
		// items are not reported by this variant.
		return accountsWithChangedExtDims(ChartOfAccountsExtDimPredefinedData::getCharacteristicIds);
	}

	/**
	 * The supplier extracts, for one predefined account id, the object to compare; the old and new
	 * objects are compared with Objects.equals.
	 */
	private static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> accountsWithChangedExtDims(BiFunction<ChartOfAccountsExtDimPredefinedData, UUID, Object> objectForCompareSupplier) {
		return new IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>>() {
			@Override
			public boolean isPresent(IComparisonContext cmpCtx, INewEntityParameterHolder paramHolder) {
				// Always reported as present; when there is nothing to compare, value returns an
				// empty set instead.
				return true;
			}

			@Override
			public Set<UUID> value(IComparisonContext cmpCtx, INewEntityParameterHolder planOfAccountsParamHolder) {
				// The holder here is the chart of accounts itself; without its MD_OBJECT_ID its
				// extension-dimension entity cannot be located.
				if (!MD_OBJECT_ID.isPresent(cmpCtx, planOfAccountsParamHolder))
					return Collections.emptySet();

				// The chart's MD_OBJECT_ID is the CHART_OF_ACCOUNTS_EXTENSION_DIMENSION key used
				// to find this chart's new extension-dimension entity among the owner's entities.
				INewEntityParameterHolder newParamHolder = planOfAccountsParamHolder.getOwner().tryFind(cmpCtx, CHART_OF_ACCOUNTS_EXTENSION_DIMENSION, MD_OBJECT_ID.value(cmpCtx, planOfAccountsParamHolder));
				if (null == newParamHolder)
					return Collections.emptySet();
				// With no old chart version there are no old predefined ids to intersect with, so
				// the result is empty.
				IOldEntityParameterHolder oldPlanOfAccountsParamHolder = oldMdObjectOrNull(cmpCtx, planOfAccountsParamHolder);
				if (null == oldPlanOfAccountsParamHolder)
					return Collections.emptySet();
				Set<UUID> newPredefinedIds = predefinedDataIds().value(cmpCtx, planOfAccountsParamHolder);
				Set<UUID> oldPredefinedIds = predefinedDataIds().value(cmpCtx, oldPlanOfAccountsParamHolder);
				ChartOfAccountsExtDimPredefinedData newPredefinedData = extDimsPredefinedData(cmpCtx, newParamHolder);
				ChartOfAccountsExtDimPredefinedData oldPredefinedData = oldExtDimsPredefinedData(cmpCtx, newParamHolder);
				// Only ids predefined in both versions are checked, and missing predefined data
				// counts as null on its side. Example: old ids {A, B} and new ids {B, C} leave
				// only B; if the supplier's objects for B differ, the result is {B}.
				return Sets.intersection(oldPredefinedIds, newPredefinedIds).stream()
						.filter(id -> !Objects.equals(
								newPredefinedData == null ? null : objectForCompareSupplier.apply(newPredefinedData, id),
								oldPredefinedData == null ? null : objectForCompareSupplier.apply(oldPredefinedData, id)))
						.collect(Collectors.toSet());
			}
		};
	}

	/**
	 * Возвращает условие для определения ссылки на вершину по предопределенным данным для параметрической таблицы с измерением-характеристикой
	 *
	 * @param ctx                          контекст сравнения
	 * @param accountPredefinedId          предопределённый ID счёта
	 * @param characteristicPredefinedId   предопределённый ID вершины-характеристики счёта
	 * @return обобщенное условие
	 */
	public static BooleanExpression predefinedCondition(IAttributeComparisonContext ctx, UUID accountPredefinedId,
														UUID characteristicPredefinedId) {

		// вершина ПВХ,  хранимая в источнике (параметрической таблице)
		final IRowSourceItem sourceDimKind = ctx.getRowSource().find(ctx, CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND);

		// родительская сущность источника (план счетов)
		final IEntityParameterHolder oldChart = ctx.getRowSource().getParent();

		// старый план видов характеристик по ссылке из источника
		IOldEntityParameterHolder oldChartOfCharacteristic = ctx.getOldModel().find(ctx, MD_OBJECT_ID, CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF.value(ctx, ctx.getRowSource()));

		// The first equality ties the row's reference to the parent chart of accounts to
		// accountPredefinedId. The second ties the characteristic-kind dimension to
		// characteristicPredefinedId, resolving it against the old chart of characteristic types
		// found by MD_OBJECT_ID.
		BooleanExpression condition =  and(
				// предопределенный ИД в измерении ссылающемся на ПС
				eq(predefinedIdExpressionFromSource(ctx.getRowSource().getParentReferenceExpression(), ctx, oldChart),
						predefinedIdValue(accountPredefinedId)),
				// предопределенный ИД в измерении-характеристике ссылающемся на ПВХ из источника
				eq(predefinedIdExpressionFromSource(sourceDimKind.getExpression(), ctx, oldChartOfCharacteristic),
						predefinedIdValue(characteristicPredefinedId)));

		return condition;
	}
}
