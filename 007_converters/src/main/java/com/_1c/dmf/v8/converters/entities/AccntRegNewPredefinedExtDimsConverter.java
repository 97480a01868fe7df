/*
 * Fills new accounting register extension dimensions from old register movements, for dimension
 * kinds that predefined accounts did not have in the old chart of accounts. getConvertCondition
 * walks from the extension-dimension entity to its register, then to the register's chart, then to
 * the chart's extension dimensions. Each hop uses a wrapper that resolves a sibling entity through
 * getOwner().find by MD_OBJECT_ID. When the condition holds, createRowSources finds the old
 * register and passes each of its accounts to selectNewExtDims. That produces one query per
 * account, and each query becomes a separate row source.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.comparator.predicates.CommonPredicates.alwaysTrue;
import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.gt;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.intersection;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.isNull;
import static com._1c.dmf.model.expressions.Expressions.parentRef;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.model.rowsources.RowSources.innerJoin;
import static com._1c.dmf.model.rowsources.RowSources.leftJoin;
import static com._1c.dmf.model.rowsources.RowSources.on;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedDataIds;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.extDimsPredefinedData;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.oldExtDimsPredefinedData;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.entities.accounting.AccntRegExtDimensions.accntRegExtDimensions;
import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.fromQuery;
import static com._1c.dmf.v8.converters.parameters.Parameters.ACCNT_REG_CHART_OF_ACCOUNTS;
import static com._1c.dmf.v8.converters.parameters.Parameters.ACCNT_REG_EXTENSION_DIMENSION;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com.google.common.collect.Lists.newArrayList;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.query.Query.QueryColumn;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.v8.converters.attributes.Constants;
import com._1c.dmf.v8.converters.entities.accounting.AccntReg;
import com._1c.dmf.v8.converters.entities.accounting.AccntRegExtDimensions;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccountExtDimensions;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Для новых доп. измерений регистра бухгалтерии создает запросы, заполняющие их
 * из движений старого регистра по видам субконто, которых не было в старом плане счетов.
 * Для каждого счета регистра создается отдельный запрос.
 */
public class AccntRegNewPredefinedExtDimsConverter implements IEntityConverter
{
	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
	{
		// Several checks must all hold. The register must have existed before and must reference a
		// real chart, not UUID_NULL. The chart must be migrated from its old object, and its
		// extension dimensions must have more than one migration. Finally, some predefined account
		// present in both charts must have gained dimension kinds.
		return and(has(ACCNT_REG_EXTENSION_DIMENSION),
				// условия проверяются для самого регистра
				accntReg(and(
				not(isNewMdObject()),
				// у регистра указан план счетов
				not(eq(ACCNT_REG_CHART_OF_ACCOUNTS, value(Constants.UUID_NULL))),
				chartOfAccounts(and(
						// план счетов переносится из соответствующего старого объекта
						hasMigrationFromOldMdObject(),
						// у доп. измерений плана счетов больше одной миграции
						extDims(
							gt(migrationsCount(), value(1))
						),
						// у существующих счетов появились новые виды субконто
						hasNewExtDimsInExistingAccounts()
						)))));
	}

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
	{
		// No structural validation is done; the convert condition carries all the checks.
		return alwaysTrue();
	}


	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
			INewEntityParameterHolder extDims)
	{
		AccntRegExtDimensions newExtDims = accntRegExtDimensions(context, extDims);
		// The owning register is found among sibling entities by the id from accntRegId.
		// oldMdObject then maps it to the old register, whose movements are the source data.
		INewEntityParameterHolder accntRegParamHolder = extDims.getOwner()
				.find(context, MD_OBJECT_ID, newExtDims.accntRegId());
		AccntReg oldAccntReg = AccntReg.accntReg(context, oldMdObject(context, accntRegParamHolder));
		// Each account of the old register gives its own query. For example, a register with two
		// accounts yields two row sources for this one entity.
		return oldAccntReg.accounts().stream()
				.map(account -> selectNewExtDims(newExtDims, oldAccntReg, account))
				.map(query -> fromQuery(extDims, query))
				.collect(Collectors.toList());
	}

	/**
	 * Builds the query for one account. A left join matches new chart extension rows to old ones
	 * by parent account and dimension kind, and the null filter on the old dimension kind keeps
	 * only kinds the account lacked before. Those rows are then inner-joined to old movements
	 * whose account equals the parent. For example, if the old kinds were A and B and the new ones
	 * are A, B and C, each movement on that account yields one row, for C.
	 */
	private Query selectNewExtDims(AccntRegExtDimensions newExtDims, AccntReg oldAccntReg,
			AccntReg.Account account)
	{
		ChartOfAccountExtDimensions oldChartExtDims = oldAccntReg.chartOfAccounts().extDimensions();
		
		FromEntityReference newChartExtDimsRef = newExtDims.chartExtDims().createEntityReference();
		
		FromEntityReference oldChartExtDimsRef = oldChartExtDims.createEntityReference();
		FromEntityReference oldAccntRegRef = oldAccntReg.createEntityReference();
		
		// Period, recorder and line number come from the old movement. The dimension kind comes
		// from the new chart row, because the old chart has no such kind.
		List<QueryColumn> columns = newArrayList(
						column(newExtDims.period().getName(),
								attribute(oldAccntRegRef, oldAccntReg.period())),
						// данные движения
						column(newExtDims.recorder().getName(),
								attribute(oldAccntRegRef, oldAccntReg.recorder())),
						column(newExtDims.lineNo().getName(),
								attribute(oldAccntRegRef, oldAccntReg.lineNo())),
						column(newExtDims.dimKind().getName(),
								attribute(newChartExtDimsRef, newExtDims.chartExtDims().dimKind())));
		// Correspondence is written as the account's constant value, and only for accounts that
		// have one.
		if (account.hasCorrespondence())
		{
			columns.add(column(newExtDims.correspond().getName(),
					account.correspondence().getConstValue()));
		}
		// The period-adjustment column is added only when both the old register and the new entity
		// have that attribute; otherwise it is left out of the query.
		if (oldAccntReg.periodAdjustment() != null
				&& newExtDims.periodAdjustment() != null)
		{
			columns.add(
					column(newExtDims.periodAdjustment().getName(),
							attribute(oldAccntRegRef, oldAccntReg.periodAdjustment())));
		}
		
		// разделители
		columns.addAll(SeparatorUtils.createSeparatorColumns(oldAccntRegRef, newExtDims.entity()));
		
		// Выбираются только виды субконто счета, которых не было у него в старом плане счетов.
		return select(columns,
						innerJoin(oldAccntRegRef,
								leftJoin(newChartExtDimsRef, oldChartExtDimsRef,
										on(and(
												eq(parentRef(newChartExtDimsRef), 
														parentRef(oldChartExtDimsRef)),
												eq(attribute(newChartExtDimsRef, newExtDims.chartExtDims().dimKind()),
														attribute(oldChartExtDimsRef, oldChartExtDims.dimKind()))
												))),
								on(eq(attribute(oldAccntRegRef, account.attribute()),
										parentRef(newChartExtDimsRef)))),
							where(isNull(attribute(oldChartExtDimsRef, oldChartExtDims.dimKind())))
				);
	}
	

	/**
	 * Evaluates the given predicate on the register entity, found by the id stored in the
	 * extension-dimension entity's ACCNT_REG_EXTENSION_DIMENSION value.
	 */
	private IPredicate<INewEntityParameterHolder, IEntityComparisonContext> accntReg(
			IPredicate<INewEntityParameterHolder, IEntityComparisonContext> predicate)
	{
		return (context, parameterHolder) -> predicate.match(context,
				parameterHolder.getOwner().find(context, MD_OBJECT_ID,
						ACCNT_REG_EXTENSION_DIMENSION.value(context, parameterHolder)));
	}
	
	/**
	 * Evaluates the given predicate on the chart of accounts. The holder passed in must be the
	 * register, because the chart id comes from its ACCNT_REG_CHART_OF_ACCOUNTS value.
	 */
	private IPredicate<INewEntityParameterHolder, IEntityComparisonContext> chartOfAccounts(
			IPredicate<INewEntityParameterHolder, IEntityComparisonContext> predicate)
	{
		return (context, parameterHolder) -> predicate.match(context,
				parameterHolder.getOwner().find(context, MD_OBJECT_ID,
						ACCNT_REG_CHART_OF_ACCOUNTS.value(context, parameterHolder)));
	}
	
	/**
	 * Evaluates the given predicate on the chart's extension-dimension entity rather than on the
	 * chart itself.
	 */
	private IPredicate<INewEntityParameterHolder, IEntityComparisonContext> extDims(
			IPredicate<INewEntityParameterHolder, IEntityComparisonContext> predicate)
	{
		return (context, parameterHolder) -> predicate.match(context,
						extDims(context, parameterHolder));
	}
	
	/**
	 * Finds the sibling entity whose CHART_OF_ACCOUNTS_EXTENSION_DIMENSION equals the chart's
	 * MD_OBJECT_ID.
	 */
	private INewEntityParameterHolder extDims(IEntityComparisonContext context,
			INewEntityParameterHolder chart)
	{
		return chart.getOwner().find(context, CHART_OF_ACCOUNTS_EXTENSION_DIMENSION,
				MD_OBJECT_ID.value(context, chart));
	}
	
	/**
	 * Проверяет, что среди миграций сущности есть перенос из сущности
	 * соответствующего старого объекта метаданных.
	 */
	private IPredicate<INewEntityParameterHolder, IEntityComparisonContext> hasMigrationFromOldMdObject()
	{
		// Only migrations that read directly from an entity count here; query-based migrations are
		// skipped. oldMdObject is resolved again for each candidate.
		return (context, parameterHolder) -> context
				.getMigrations(parameterHolder.getEntity())
				.stream()
				.map(Migration::getRowSource)
				.filter(rowSource -> rowSource instanceof FromEntityReference)
				.map(rowSource -> ((FromEntityReference)rowSource).getEntity())
				.anyMatch(entity -> entity.equals(
						oldMdObject(context, parameterHolder).getEntity()));
	}
	
	/**
	 * Проверяет, что у предопределенных счетов, существующих в обеих версиях плана счетов,
	 * появились новые виды субконто.
	 */
	private IPredicate<INewEntityParameterHolder, IEntityComparisonContext> hasNewExtDimsInExistingAccounts()
	{
		return (context, parameterHolder) ->
		{
			// The predicate runs on the chart holder, so the chart's extension dimensions are
			// resolved first, and their new and old predefined data are read from them.
			INewEntityParameterHolder extDims = extDims(context, parameterHolder);
			ChartOfAccountsExtDimPredefinedData newExtDims = extDimsPredefinedData(context, extDims);
			ChartOfAccountsExtDimPredefinedData oldExtDims = oldExtDimsPredefinedData(context, extDims);
			// Without new predefined extension-dimension data there is nothing to compare, so the
			// check fails.
			if (newExtDims == null)
				return false;
			// Only ids of predefined data present in both the new and the old chart are checked.
			// One id is enough. If old kinds are {A, B} and new kinds are {A, C}, the old set
			// lacks C and the check passes; new {A} alone would not pass. With no old data, it is
			// enough that the new data lists any accounts.
			return intersection(
						predefinedDataIds(),
						oldMdObject(predefinedDataIds())
					)
					.value(context, parameterHolder).stream()
					// виды субконто нового счета не все есть у старого счета;
					// если старых допов нет, достаточно, что в новых указаны счета
					.anyMatch(id -> oldExtDims != null
							? !oldExtDims.getCharacteristicIds(id)
									.containsAll(newExtDims.getCharacteristicIds(id))
							: !newExtDims.getAccountIds().isEmpty());
		};
	}
	
	/**
	 * Supplies the number of migrations registered for an entity, for use in comparisons such as
	 * gt. isPresent returns true unconditionally, so the comparison always has a value.
	 */
	private IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, Integer>
			migrationsCount()
	{
		return new IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, Integer>()
		{
			
			@Override
			public boolean isPresent(IEntityComparisonContext context, INewEntityParameterHolder parametersHolder)
			{
				return true;
			}
			
			@Override
			public Integer value(IEntityComparisonContext context,
					INewEntityParameterHolder parametersHolder)
			{
				// The count covers all migrations of the entity, whether they read from an entity
				// or from a query.
				return context.getMigrations(parametersHolder.getEntity()).size();
			}
		};
	}
}
