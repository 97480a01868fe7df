/*
 * Converts chart-of-accounts extension-dimension entities. It selects entities that carry the
 * extension-dimension parameter and have an old version, accepts them without validation, and
 * converts each from a single row source built from that old version. The convert condition guards
 * createRowSources, which looks up the old version again and finds one only because the condition
 * already required it.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.comparator.predicates.CommonPredicates.alwaysTrue;
import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.isChartOfAccountsExtDims;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.isNewExtDims;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.oldExtDims;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Конвертирует дополнительные вершины плана счетов.
 */
public class ChartOfAccountsExtensionDimensionsConverter implements IEntityConverter {
	/**
	 * Функция, применимая для дополнительных вершин plan of accounts ExtDimensions и не являющихся новыми
	 */
	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
		// Requiring "not new" guarantees an old version exists, which createRowSources depends on.
		return and(isChartOfAccountsExtDims(), not(isNewExtDims()));
	}

	/**
	 * Функция, проверяющая условия (validation rules)
	 * не требуется
	 */
	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
		// Every entity that passes the convert condition is accepted.
		return alwaysTrue();
	}

	/**
	 * Создает источник строк из старой версии дополнительных измерений плана счетов
	 */
	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext ctx, INewEntityParameterHolder extDims) {
		// Builds one row source from the old version found by the same lookup the convert
		// condition checked, so a non-null result relies on that condition having held.
		return ImmutableList.of(ParameterHolders.fromEntity(oldExtDims(ctx, extDims)));
	}
}
