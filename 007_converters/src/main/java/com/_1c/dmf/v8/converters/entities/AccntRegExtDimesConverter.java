/*
 * Converts accounting register extension-dimension entities that already have a counterpart in the
 * old configuration. getConvertCondition and createRowSources both rely on oldExtDims, which looks
 * up the old entity by the ACCNT_REG_EXTENSION_DIMENSION value. createRowSources has two outcomes.
 * If the new chart-of-accounts extension dimensions have no filtered migration from the old ones,
 * the old register's extension dimensions are copied as they are. Otherwise a query keeps only
 * those old rows whose account and dimension kind still exist in the new chart.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.parentRef;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.rowsources.RowSources.innerJoin;
import static com._1c.dmf.model.rowsources.RowSources.on;
import static com._1c.dmf.v8.converters.entities.accounting.AccntRegExtDimensions.accntRegExtDimensions;
import static com._1c.dmf.v8.converters.parameters.Parameters.ACCNT_REG_EXTENSION_DIMENSION;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.entities.accounting.AccntReg;
import com._1c.dmf.v8.converters.entities.accounting.AccntRegExtDimensions;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccountExtDimensions;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class AccntRegExtDimesConverter implements IEntityConverter
{
	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
	{
		// The entity must carry the extension-dimension parameter and must not be new. Negating
		// isNewExtDims means oldExtDims returned a holder, so an old counterpart exists whenever
		// this condition holds.
		return and(
				has(ACCNT_REG_EXTENSION_DIMENSION),
				not(isNewExtDims())
				);
	}

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
	{
		// Every entity that passed the convert condition is accepted; no extra structural checks
		// are made.
		return (context, object) -> true;
	}

	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(
			IEntityComparisonContext context, INewEntityParameterHolder entity)
	{
		AccntRegExtDimensions extDims = accntRegExtDimensions(context, entity);
		// oldExtDims is nullable, but the convert condition already required a non-null result for
		// this entity.
		AccntRegExtDimensions oldExtDims = accntRegExtDimensions(context, oldExtDims(context, entity));
		
		// Looks among the migrations of the new chart extension dimensions for one that reads
		// straight from the old chart extension dimensions entity. The first such migration is
		// used, or null if none exists.
		Migration chartFromOldMigration = context
				.getMigrations(extDims.chartExtDims().entity())
				.stream()
				.filter(migration -> 
					migration.getRowSource() instanceof FromEntityReference
					&& ((FromEntityReference)migration.getRowSource()).getEntity().equals(oldExtDims.chartExtDims().entity()))
				.findFirst().orElse(null); 
		// If no such migration exists, or it copies without a filter, old rows need no trimming,
		// and the old entity becomes the single row source.
		if (chartFromOldMigration == null || chartFromOldMigration.getFilter() == null)
			return ImmutableList.of(ParameterHolders.fromEntity(oldExtDims.parameterHolder()));
			
		// Допы старого регистра связываются с движениями старого регистра
		// и с доп. измерениями плана счетов нового регистра.
		AccntReg oldAccntReg = oldExtDims.accntReg();
		
		// The chart extension dimensions come from the new register's chart of accounts, so the
		// final join filters old rows against the new chart.
		ChartOfAccountExtDimensions chartExtDims = extDims.accntReg().chartOfAccounts().extDimensions();
		
		FromEntityReference oldExtDimsRef = oldExtDims.createEntityReference();
		FromEntityReference oldAccntRegRef = oldAccntReg.createEntityReference();
		FromEntityReference chartExtDimsRef = chartExtDims.createEntityReference();
		
		// An inner join ties each old extension-dimension row to its old movement by the period
		// condition, the recorder and the line number. Rows with no matching movement drop out.
		RowSource extDimsJoinedAccntReg = RowSources.innerJoin(oldExtDimsRef, oldAccntRegRef,
				RowSources.on(and(and(
						oldAccntReg.joinExtDimsPeriodCondition(oldAccntRegRef, oldExtDimsRef, oldExtDims),
						// связь движений и допов регистра по регистратору
						eq(attribute(oldExtDimsRef, oldExtDims.recorder()),
					 	   attribute(oldAccntRegRef, oldAccntReg.recorder()))
				),
						// и по номеру строки
						eq(attribute(oldExtDimsRef, oldExtDims.lineNo()),
						   attribute(oldAccntRegRef, oldAccntReg.lineNo())))));
		
		// Each attribute of the old entity is selected under its own name, so the result keeps the
		// old entity's shape. The second inner join keeps a row only when its account, resolved
		// from both references, is the parent of a new chart row with the same dimension kind.
		return ImmutableList.of(ParameterHolders.fromQuery(oldExtDims.parameterHolder(),
				select(
						oldExtDims.entity().getAttributes().stream()
								.map(attr -> column(attr.getName(), attribute(oldExtDimsRef, attr)))
								.collect(Collectors.toList()),
					innerJoin(extDimsJoinedAccntReg, chartExtDimsRef,
						on(and(
								eq(oldExtDims.account(oldExtDimsRef, oldAccntRegRef), parentRef(chartExtDimsRef)),
								// вид субконто допа регистра должен совпадать с видом субконто счета
								eq(attribute(oldExtDimsRef, oldExtDims.dimKind()),
								   attribute(chartExtDimsRef, chartExtDims.dimKind()))
								))
					))
		));
	}

	/**
	 * Проверяет, что переданный доп.измерения регистра - новые, т.е. их нет в старой конфигурации.
	 */
	private static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> isNewExtDims()
	{
		return (context, parameterHolder) ->
			oldExtDims(context, parameterHolder) == null;
	}

	@Nullable
	private static IOldEntityParameterHolder oldExtDims(IEntityComparisonContext context,
			INewEntityParameterHolder extDims)
	{
		return context
				.getOldModel(extDims.getEntity().getExtZone())
				.tryFind(context, ACCNT_REG_EXTENSION_DIMENSION,
						ACCNT_REG_EXTENSION_DIMENSION.value(context, extDims));
	}
}
