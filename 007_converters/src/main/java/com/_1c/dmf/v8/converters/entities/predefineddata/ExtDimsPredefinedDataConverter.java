/*
 * Converter for a chart of accounts extra-dimensions table that inserts predefined rows found in
 * the new predefined data but not in the old. It applies only when the entity is such a table, the
 * compatibility832 correlation is off, the parent's UPDATE_PREDEFINED_DATA value is true, and the
 * list of new predefined items is non-empty. createRowSources turns that list into a named source
 * and joins it to the chart of accounts and chart of characteristics by predefined IDs. It then
 * selects target columns and filters out account and kind pairs that already exist in the old
 * table. newPredefinedItems works out the list by comparing new and old predefined data per
 * account.
 */
package com._1c.dmf.v8.converters.entities.predefineddata;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.NamedRowSource;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.entities.MdObjectWithId;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccountExtDimensions;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccounts;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Insert converter for ext dims predefined data that does not exist in old
 */
public class ExtDimsPredefinedDataConverter implements IEntityConverter {

	/**
	 * All four conditions must hold; the last one evaluates newPredefinedItems for the entity.
	 */
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
		return CommonPredicates.and(
				ChartOfAccountsExtDimUtils.isChartOfAccountsExtDims(),
				CommonPredicates.not(Correlations.compatibility832Enabled()),
				CommonPredicates.eq(
						CommonPredicates.parent(Parameters.UPDATE_PREDEFINED_DATA),
						CommonPredicates.value(true)
				),
				CommonPredicates.not(CommonPredicates.isEmpty(newPredefinedItems()))
		);
	}

	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
		// Accepts every entity, so only the convert condition decides whether rows are produced.
		return CommonPredicates.alwaysTrue();
	}

	public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
			INewEntityParameterHolder entity) {

		ChartOfAccountExtDimensions extDims = ChartOfAccountExtDimensions.chartOfAccountExtDimensions(context, entity);

		ChartOfAccounts chartOfAccounts = extDims.chartOfAccounts();
		MdObjectWithId chartOfCharacteristics = extDims.chartOfCharacteristics();
		FromEntityReference accSource = chartOfAccounts.createEntityReference();
		FromEntityReference chartSource = chartOfCharacteristics.createEntityReference();

		// The item list is computed again here and already excludes pairs present in the old
		// predefined data.
		NamedRowSource predefinedSource = PredefinedDataUtils.createPredefinedExtDimsDataSource(
				extDims,
				newPredefinedItems().value(context, entity)
		);

		// Columns come in this order: account id, line number, dimension kind, metadata flag, then
		// each predefined attribute.
		List<Query.QueryColumn> columns = Lists.newArrayList();
		// The name "accountId" is passed to fromQuery below as the parent reference column, which
		// links each row to its account.
		columns.add(Queries.column(
				"accountId",
				Expressions.attribute(accSource, chartOfAccounts.id())
		));
		columns.add(Queries.column(
				extDims.lineNo().getName(),
				Expressions.column(predefinedSource, extDims.lineNo().getName())
		));
		// The dimension kind is the id of the joined chart of characteristics row, not the
		// predefined id taken from the source.
		columns.add(Queries.column(
				extDims.dimKind().getName(),
				Expressions.attribute(chartSource, chartOfCharacteristics.id())
		));
		// Every inserted row gets the constant true in the metadata flag column.
		columns.add(Queries.column(
				extDims.isDimMetadata().getName(),
				Expressions.boolValue(true)
		));
		// Each predefined attribute is copied from the source column of the same name.
		columns.addAll(extDims.predefinedAttributes().stream()
				.map(Attribute::getName)
				.map(name -> Queries.column(
						name,
						Expressions.column(predefinedSource, name)
				))
				.collect(Collectors.toList()));

		// Both joins are inner joins, so a predefined row whose account or characteristic
		// predefined id has no matching row is dropped. The where clause then drops pairs already
		// present in the old table.
		return ImmutableList.of(
				ParameterHolders.fromQuery(
						entity,
						Queries.select(
								columns,
								RowSources.innerJoin(
										RowSources.innerJoin(
												predefinedSource, accSource, RowSources.on(
														Expressions.eq(
																Expressions.refIdToBinary(
																		Expressions.column(predefinedSource, "accountPredefinedId")
																), Expressions.attribute(accSource, chartOfAccounts.predefinedId())
														)
												)
										), chartSource, RowSources.on(
												Expressions.eq(
														Expressions.refIdToBinary(
																Expressions.column(predefinedSource, "characteristicPredefinedId")
														), Expressions.attribute(chartSource, chartOfCharacteristics.predefinedId())
												)
										)
								),
								Queries.where(
										notExistNotPredefined(
												context, entity,
												Expressions.attribute(accSource, chartOfAccounts.id()),
												Expressions.attribute(chartSource, chartOfCharacteristics.id())
										)
								)
						),
						"accountId"
				)
		);
	}

	/**
	 * Builds "count of old rows with this parent account and this dimension kind = 0", a
	 * correlated subquery over the outer account and characteristic id expressions.
	 */
	private BooleanExpression notExistNotPredefined(
			IEntityComparisonContext context, INewEntityParameterHolder extDims,
			Expression accountId, Expression characteristicId
	) {
		IOldEntityParameterHolder oldExtDims = ChartOfAccountsExtDimUtils.oldExtDims(context, extDims);
		if (oldExtDims == null) {
			// With no old table there is nothing to exclude, so the filter is a constant true.
			return Expressions.isTrue(Expressions.boolValue(true));
		}

		// A separate reference to the old table, so the subquery has its own row source apart from
		// the outer joins.
		FromEntityReference oldExtDimsSource = RowSources.fromEntity(oldExtDims.getEntity());
		return Expressions.eq(
				Expressions.scalar(
						RowSources.fromQuery(
								Queries.select(
										Queries.columns(
												Queries.column(
														"count",
														Expressions.count()
												)
										),
										oldExtDimsSource,
										Queries.where(
												Expressions.and(
														Expressions.eq(
																Expressions.parentRef(oldExtDimsSource),
																accountId
														),
														Expressions.eq(
																Expressions.attribute(
																		oldExtDimsSource,
																		oldExtDims.find(
																				context,
																				Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND
																		).getAttribute()
																),
																characteristicId
														)
												)
										)
								)
						)
				),
				Expressions.zero()
		);
	}

	/**
	 * Pointer used both in the convert condition and in createRowSources; each value call works
	 * out the list again from the context.
	 */
	private IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow>> newPredefinedItems() {
		return new IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow>>() {
			@Override
			public boolean isPresent(
					IEntityComparisonContext context, INewEntityParameterHolder parametersHolder
			) {
				// Always reports present, so the emptiness check depends only on the returned
				// list.
				return true;
			}

			@Override
			public List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow> value(
					IEntityComparisonContext context, INewEntityParameterHolder parametersHolder
			) {
				ChartOfAccountsExtDimPredefinedData newPredefined =
						ChartOfAccountsExtDimUtils.extDimsPredefinedData(context, parametersHolder);
				// With no new predefined data the list is empty, which makes the convert condition
				// false.
				if (newPredefined == null) {
					return Collections.emptyList();
				}

				return newPredefinedItems(
						newPredefined,
						ChartOfAccountsExtDimUtils.oldExtDimsPredefinedData(context, parametersHolder)
				);
			}
		};
	}

	/**
	 * Returns new rows minus old rows, keyed by account predefined id and characteristic kind
	 * predefined id. For example, if new account A has kinds K1 and K2 and old A has K1, only the
	 * A/K2 row is kept; if new account B is absent from old, all of B's rows are kept.
	 */
	private List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow> newPredefinedItems(
			ChartOfAccountsExtDimPredefinedData newPredefined, @Nullable
			ChartOfAccountsExtDimPredefinedData oldPredefined
	) {
		// A null old value gives an empty set, so every account takes the else branch and
		// oldPredefined is only dereferenced when it is non-null.
		Set<UUID> oldAccountPredefinedIds = oldPredefined == null
				? Collections.emptySet()
				: oldPredefined.getAccountIds();

		ImmutableList.Builder<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow> result =
				ImmutableList.builder();

		for (UUID accountPredefinedId : newPredefined.getAccountIds()) {
			if (oldAccountPredefinedIds.contains(accountPredefinedId)) {
				Set<UUID> oldChartIds =
						oldPredefined
								.getItems(accountPredefinedId)
								.stream()
								.map(ChartOfAccountsExtDimPredefinedData
										.ChartOfAccountsExtDimPredefinedDataRow
										::getCharacteristicKindPredefinedId)
								.collect(Collectors.toSet());

				for (ChartOfAccountsExtDimPredefinedData
						.ChartOfAccountsExtDimPredefinedDataRow newItem : newPredefined.getItems(accountPredefinedId)
						) {
					// Only old kinds are checked, so two new rows with the same new kind are both
					// kept.
					if (!oldChartIds.contains(newItem.getCharacteristicKindPredefinedId())) {
						result.add(newItem);
					}
				}
			} else {
				result.addAll(newPredefined.getItems(accountPredefinedId));
			}
		}

		// Order follows getAccountIds, then getItems within each account.
		return result.build();
	}
}
