/*
 * Rewrites the rows of an accounting register that exists in both the old and the new metadata
 * into the shape the new register expects, by building a row source over the old register's data.
 * createRowSources starts from the old register table. Depending on how extra dimensions and the
 * chart of accounts changed, it left-joins the chart's extra-dimension rows, the register's
 * extra-dimension table and the chart itself, and collects extra query columns together with the
 * parameter collections that tag them. The private helpers build the join conditions, the column
 * expressions and names, and the checks on dimensions, extra dimensions and accounting flags that
 * decide which joins are added. When no extra column is needed, the old register is passed through
 * as a plain entity source.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.extendToTypes;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.integerValue;
import static com._1c.dmf.model.expressions.Expressions.isNull;
import static com._1c.dmf.model.expressions.Expressions.not;
import static com._1c.dmf.model.expressions.Expressions.nullValue;
import static com._1c.dmf.model.expressions.Expressions.parentRef;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.rowsources.RowSources.leftJoin;
import static com._1c.dmf.model.rowsources.RowSources.on;
import static com._1c.dmf.v8.converters.attributes.typedfield.TypedFieldUtils.defaultValue;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.fromEntity;
import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.fromQuery;
import static com._1c.dmf.v8.converters.parameters.Parameters.DB_FIELD_DOMAIN;
import static com.google.common.collect.Iterators.getOnlyElement;

import com._1c.dmf.common.Pair;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.configuration.Parameter.ParameterBuilder;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.configuration.ParameterCollection.ParameterCollectionBuilder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Query.QueryColumn;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.visitor.CloneExpressionVisitor;
import com._1c.dmf.v8.converters.entities.accounting.AccntReg;
import com._1c.dmf.v8.converters.entities.accounting.AccntReg.Account;
import com._1c.dmf.v8.converters.entities.accounting.AccntReg.Dimension;
import com._1c.dmf.v8.converters.entities.accounting.AccntRegExtDimensions;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccountExtDimensions;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccounts;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccounts.AccountingFlag;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Holds no state: each call to createRowSources builds its joins, columns and parameters from
 * scratch.
 */
public class AccntRegConverter implements IEntityConverter {

	/**
	 * Prefixes of the names of the columns that createRowSources adds. The full name appends an
	 * optional correspondence part and either the extra-dimension index or the accounting-flag id,
	 * which keeps names distinct per account and index.
	 */
	private static final String JOINED_EXT_DIM_KIND_COLUMN_PREFIX = "JoinedExtDimKind";
	private static final String JOINED_EXT_DIM_VALUE_COLUMN_PREFIX = "JoinedExtDimValue";
	private static final String JOINED_ACCOUNTING_FLAG_COLUMN_PREFIX = "JoinedAccountingFlag";

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
		// Matches only entities that carry the ACCNT_REG parameter and also existed in the old
		// metadata, because createRowSources reads the old register through oldMdObject.
		return CommonPredicates.and(CommonPredicates.has(Parameters.ACCNT_REG),
				CommonPredicates.not(Correlations.isNewMdObject()));
	}

	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
		return (context, entity) -> true;
	}

	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
			INewEntityParameterHolder entity) {
		// Both views are needed: the new register supplies the target tables, flags and limits,
		// and the old one supplies the source table and its columns.
		AccntReg newAccntReg = AccntReg.accntReg(context, entity);
		AccntReg oldAccntReg = AccntReg.accntReg(context, oldMdObject(context, entity));

		// Если у нового регистра нет плана счетов, то обращаться с подчиненным регистром
		// просто как с остальными регистрами. Трансформация здесь не нужна.
		if (!newAccntReg.hasChartOfAccounts()) {
			return ImmutableList.of(fromEntity(oldAccntReg.parameterHolder()));
		}
		// oldMdObjectSource stays the left-most table. result grows by wrapping it in successive
		// left joins, so every later join condition can still refer to the old register's columns.
		FromEntityReference oldMdObjectSource = oldAccntReg.createEntityReference();
		RowSource result = oldMdObjectSource;
		List<QueryColumn> additionalColumns = Lists.newArrayList();
		Map<String, ParameterCollection> additionalParameters = Maps.newHashMap();
		// These flags are set only when old extra-dimension columns are replaced by recomputed
		// ones, so that the copies taken from the old table are dropped at the end.
		boolean filterExtDimKinds = false;
		boolean filterExtDimValues = false;
		int maxExtDimensions = newAccntReg.chartOfAccounts().maxExtDimensions();
		// First case: the chart allows extra dimensions, the old register did not keep their
		// values in its own rows, and either the new one does or the dimension hash must be
		// rebuilt. Values are then fetched from the new extra-dimensions table as joined columns,
		// and the old columns are kept.
		if (maxExtDimensions > 0 && !oldAccntReg.useExtDimValuesInActions()
				&& (newAccntReg.useExtDimValuesInActions()
						|| needRecalcDimHash(context, newAccntReg, oldAccntReg))) {
			for (Account account : oldAccntReg.accounts()) {
				for (int i = 1; i <= maxExtDimensions; ++i) {
					// A fresh reference per account and index gives each join its own table
					// instance. With maxExtDimensions = 3 and two accounts, this loop adds six
					// pairs of joins and twelve columns.
					FromEntityReference accntRegExtDimsSource = newAccntReg.extDimensions().createEntityReference();
					result = joinExtDimension(result, i, accntRegExtDimsSource, newAccntReg, oldAccntReg, oldMdObjectSource, account);
					final QueryColumn kindColumn = createJoinedExtDimColumn(account, Expressions.attribute(accntRegExtDimsSource,
							newAccntReg.extDimensions().dimKind()), JOINED_EXT_DIM_KIND_COLUMN_PREFIX,
							i);
					final ParameterCollection kindParameters = createJoinedExtDimParamereters(account,
							Parameters.ACCNT_REG_EXT_DIMENSION_IN_ACTION_KIND, i);
					final QueryColumn valueColumn = createJoinedExtDimColumn(account, Expressions.attribute(accntRegExtDimsSource,
							newAccntReg.extDimensions().value()), JOINED_EXT_DIM_VALUE_COLUMN_PREFIX,
							i);
					final ParameterCollection valueParameters = createJoinedExtDimParamereters(account,
							Parameters.ACCNT_REG_EXT_DIMENSION_IN_ACTION_VALUE, i);
					additionalColumns.add(kindColumn);
					additionalColumns.add(valueColumn);
					// Parameters are keyed by column name, so a repeated name would overwrite an
					// entry; createJoinedExtDimColumn keeps names distinct per correspondence and
					// index.
					additionalParameters.put(kindColumn.getName(), kindParameters);
					additionalParameters.put(valueColumn.getName(), valueParameters);
				}
			}
		}
		else if (maxExtDimensions > 0 && newAccntReg.useExtDimValuesInActions()) {
			boolean hasNewExtDims = hasNewPredefinedExtDimsInExistingAccounts(newAccntReg, oldAccntReg);
			// getOnlyElement throws unless exactly one migration of the new extra-dimension table
			// reads from the old one. Its value expression is reused below for every index and
			// account.
			Migration fromOldMigration = getOnlyElement(context.getMigrations(newAccntReg.extDimensions().entity())
					.stream().filter(m -> m.getRowSource() instanceof FromEntityReference &&
							((FromEntityReference) m.getRowSource()).getEntity().equals(oldAccntReg.extDimensions().entity()))
					.iterator());
			// Если появились новые предопределенные виды субконто по существующим счетам
			// или у реквизита «Значение» видов субконто нет идентичного соответствия в миграции из старой версии
			if (hasNewExtDims
					|| !Correlations.identicalAttributes(fromOldMigration)
							.containsKey(newAccntReg.extDimensions().value())) {
				ChartOfAccountExtDimensions chartExtDims = newAccntReg.chartOfAccounts().extDimensions();
				Expression valueExpressionFromExtDims = fromOldMigration.getAttributeExpression(newAccntReg.extDimensions().value());
				// The outer loop runs over indexes and the inner loop over new accounts, so the
				// added columns come out grouped by index.
				for (int extDimIndex = 1; extDimIndex <= maxExtDimensions; ++extDimIndex) {
					for (Account account : newAccntReg.accounts()) {
						// Stays null unless new predefined extra dimensions appeared; in that case
						// the value expression does not consult the chart.
						EntityReference chartExtDimsSource = null;
						if (hasNewExtDims) {
							chartExtDimsSource = chartExtDims.createEntityReference();
							IAttributeParameterHolder newExtDimKind = newAccntReg.exdDimKind(extDimIndex, account.correspondence());
							IAttributeParameterHolder oldExtDimKind = oldAccntReg.exdDimKind(extDimIndex, account.correspondence());
							// Joins the chart's extra-dimension row for the account stored in the
							// old row at this line number, so a missing kind can be taken from the
							// chart.
							result = leftJoin(result, chartExtDimsSource,
									on(and(
											eq(attribute(oldMdObjectSource, oldAccntReg.account(account.correspondence()).attribute()),
													parentRef(chartExtDimsSource)),
											eq(attribute(chartExtDimsSource, chartExtDims.lineNo()), integerValue(extDimIndex)))));
							Expression extDimKindExpression = getExtDimKindExpressionFromChart(oldMdObjectSource, chartExtDims,
									chartExtDimsSource, oldExtDimKind);
							// The old in-action kind columns are dropped further down through
							// filterExtDimKinds, so this column is the only source of the kind.
							additionalColumns.add(column(newExtDimKind.getName(), extDimKindExpression));
							filterExtDimKinds = true;
						}
						IAttributeParameterHolder newExtDimValue = newAccntReg.exdDimValue(extDimIndex, account.correspondence());
						IAttributeParameterHolder oldExtDimValue = oldAccntReg.exdDimValue(extDimIndex, account.correspondence());
						Expression extDimValueExpression = getExtDimValueExpression(context, newAccntReg, oldAccntReg, oldMdObjectSource,
								chartExtDims, valueExpressionFromExtDims, chartExtDimsSource, newExtDimValue, oldExtDimValue);
						additionalColumns.add(column(newExtDimValue.getName(), extDimValueExpression));
						filterExtDimValues = true;
					}
				}
			}
		}

		// Flags of the new chart that are new, or whose attribute no longer matches the old one,
		// have their values read from the new chart table for each account in the old rows.
		List<AccountingFlag> changedAccountingFlags = changedAccountingFlags(context, newAccntReg.chartOfAccounts(),
				oldAccntReg.chartOfAccounts());
		if (!changedAccountingFlags.isEmpty()) {
			for (Account account : oldAccntReg.accounts()) {
				FromEntityReference chartSource = newAccntReg.chartOfAccounts().createEntityReference();
				// The join is on the account id stored in the old row, and a fresh chart reference
				// per account keeps the joins separate.
				result = leftJoin(result, chartSource, on(
						eq(attribute(oldMdObjectSource, account.attribute()),
								attribute(chartSource, newAccntReg.chartOfAccounts().id()))));
				for (AccountingFlag changedFlag : changedAccountingFlags) {
					// Without a correspondence, the name is the prefix followed directly by the
					// flag id; with one, the correspondence's string form sits between underscores
					// before the id.
					String accFlagColumnName = JOINED_ACCOUNTING_FLAG_COLUMN_PREFIX
							+ (account.hasCorrespondence() ? "_" + account.correspondence() + "_" : "") + changedFlag.getId();
					additionalColumns.add(column(accFlagColumnName,
							attribute(chartSource, changedFlag.getAttribute())));
					// Параметры колонки: идентификатор признака учета
					ParameterBuilder idParameter = ParameterBuilder.parameter(Parameters.JOINED_ACCOUNTING_FLAG.getName())
							.setValue(changedFlag.getId());
					ParameterCollection.ParameterCollectionBuilder parameterCollection = ParameterCollectionBuilder.parameterCollection()
							.add(idParameter);
					// и маркер вида корреспонденции, если он есть у счета.
					if (account.hasCorrespondence()) {
						parameterCollection.add(ParameterBuilder.parameter(account.correspondence().getMarker().getName()));
					}
					additionalParameters.put(accFlagColumnName, parameterCollection.build());
				}
			}
		}
		// Old columns come first and the added ones follow. The stream filters are lazy and run
		// only when collect is called.
		List<QueryColumn> columns = Lists.newArrayList();
		Stream<? extends IAttributeParameterHolder> fromOldColumns = oldAccntReg.parameterHolder().getItems();
		// Columns tagged as in-action kinds or values are left out only when the second branch has
		// produced replacements for them.
		if (filterExtDimKinds) {
			fromOldColumns = fromOldColumns.filter(item -> !Parameters.ACCNT_REG_EXT_DIMENSION_IN_ACTION_KIND.isPresent(context, item));
		}
		if (filterExtDimValues) {
			fromOldColumns = fromOldColumns.filter(item -> !Parameters.ACCNT_REG_EXT_DIMENSION_IN_ACTION_VALUE.isPresent(context, item));
		}

		columns.addAll(fromOldColumns
				.map(item -> column(item.getName(), attribute(oldMdObjectSource, item.getAttribute()))).collect(Collectors.toList()));
		columns.addAll(additionalColumns);
		// Filtering alone never forces the query, because each filter flag is set together with an
		// added column; with no added columns the old table is read as is.
		return ImmutableList.of(additionalColumns.isEmpty() ? fromEntity(oldAccntReg.parameterHolder())
				: fromQuery(oldAccntReg.parameterHolder(), select(columns, result), additionalParameters));
	}

	/**
	 * Вернуть выражение для значения субконто в новой версии регистра.
	 * Если значения субконто в старой версии нет, берется значение по умолчанию
	 * при наличии вида субконто в плане счетов, иначе NULL.
	 */
	private Expression getExtDimValueExpression(IEntityComparisonContext context, AccntReg newAccntReg, AccntReg oldAccntReg,
			FromEntityReference oldMdObjectSource, ChartOfAccountExtDimensions chartExtDims, Expression valueExpressionFromExtDims,
			@Nullable EntityReference chartExtDimsSource, IAttributeParameterHolder newExtDimValue,
			@Nullable IAttributeParameterHolder oldExtDimValue) {
		// The default of the new value field's DB domain is widened to the new attribute's types,
		// so that both branches of each if_ share one type set. It is computed up front even when
		// unused.
		Expression defaultValueExpression = extendToTypes(defaultValue(
				DB_FIELD_DOMAIN.value(context, newAccntReg.extDimensions().valueParameterHolder())), newExtDimValue.getTypes());
		Expression extDimValueExpression;
		// There is no old value attribute for this index and correspondence: the result is NULL
		// unless the chart was joined, in which case rows whose account has a kind at this line
		// get the default value.
		if (oldExtDimValue == null) {
			extDimValueExpression = nullValue(newExtDimValue.getTypes());
			if (chartExtDimsSource != null) {
				extDimValueExpression = if_(not(Expressions.isNull(attribute(chartExtDimsSource, chartExtDims.dimKind()))),
						then(defaultValueExpression), else_(nullValue(newExtDimValue.getTypes())));
			}
		}
		else {
			// The old value goes through the same transform as the extra-dimension migration,
			// rewritten to point at the register's own column.
			extDimValueExpression = getExtDimValueExpression(oldAccntReg.extDimensions(), valueExpressionFromExtDims, oldMdObjectSource,
					oldExtDimValue.getAttribute());
			if (chartExtDimsSource != null) {
				// Значение по умолчанию, если:
				extDimValueExpression = if_(and(
						// значение субконто в старых данных пусто
						isNull(attribute(oldMdObjectSource, oldExtDimValue.getAttribute())),
						// и вид субконто есть в плане счетов,
						not(Expressions.isNull(attribute(chartExtDimsSource, chartExtDims.dimKind())))),
						then(defaultValueExpression),
						// иначе берем значение из старой базы.
						else_(extDimValueExpression));
			}
		}
		return extDimValueExpression;
	}

	/**
	 * Вернуть выражение для вида субконто: вид из старых данных,
	 * а если его нет, то вид из плана счетов.
	 */
	private Expression getExtDimKindExpressionFromChart(FromEntityReference oldMdObjectSource,
			ChartOfAccountExtDimensions chartExtDims, EntityReference chartExtDimsSource, IAttributeParameterHolder oldExtDimKind) {
		Expression extDimKindExpression;
		// A null old kind means the old register had no column for this index and correspondence,
		// so the chart is the only source of the kind.
		if (oldExtDimKind == null) {
			extDimKindExpression = attribute(chartExtDimsSource, chartExtDims.dimKind());
		}
		else {
			Expression oldExtDimInAction = attribute(oldMdObjectSource, oldExtDimKind.getAttribute());
			extDimKindExpression = if_(isNull(oldExtDimInAction), then(attribute(chartExtDimsSource, chartExtDims.dimKind())),
					else_(oldExtDimInAction));
		}
		return extDimKindExpression;
	}

	/**
	 * True when a predefined account present in the old chart has more predefined extra-dimension
	 * kinds in the new chart than in the old one, for example 2 before and 3 now. Accounts with 0
	 * kinds in the new chart never count, and accounts missing from the old chart are skipped.
	 */
	private boolean hasNewPredefinedExtDimsInExistingAccounts(AccntReg newReg, AccntReg oldReg) {
		// Without new predefined data there is nothing to compare.
		if (newReg.chartOfAccounts().extDimensions().predefined() == null) {
			return false;
		}
		ChartOfAccountsExtDimPredefinedData newExtDimsPredefined = newReg.chartOfAccounts().extDimensions().predefined();
		Set<UUID> oldAccounts = oldReg.chartOfAccounts().predefinedIds();
		ChartOfAccountsExtDimPredefinedData oldExtDimsPredefined = oldReg.chartOfAccounts().extDimensions().predefined();
		for (UUID accountPredefinedId : newExtDimsPredefined.getAccountIds()) {
			if (oldAccounts.contains(accountPredefinedId)) {
				int extDimKindCount = newExtDimsPredefined.getCharacteristicIds(accountPredefinedId).size();
				// A missing old predefined set counts as zero kinds, so any positive count in the
				// new chart is enough.
				if (extDimKindCount > 0 && (oldExtDimsPredefined == null ||
						extDimKindCount > oldExtDimsPredefined.getCharacteristicIds(accountPredefinedId).size())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Перенести выражение значения из миграции видов субконто
	 * на реквизит значения субконто в регистре.
	 */
	private Expression getExtDimValueExpression(AccntRegExtDimensions oldExtDims, Expression extDimsValueExpression,
			FromEntityReference accntRegSource, Attribute extDimValueAttribute) {
		// Clones the migration expression and replaces each attribute reference with the
		// register's column. Preconditions throws IllegalArgumentException if the expression
		// refers to anything other than the old value attribute of the old extra-dimension table.
		return new CloneExpressionVisitor() {

			@Override
			protected Expression visitAttributeExpression(RowSource visitedEntityReference, Attribute attribute) {
				Preconditions.checkArgument(attribute.equals(oldExtDims.value()));
				Preconditions.checkArgument(visitedEntityReference instanceof FromEntityReference
						&& ((FromEntityReference) visitedEntityReference).getEntity().equals(oldExtDims.entity()));
				return Expressions.attribute(accntRegSource, extDimValueAttribute);
			}
		}.visit(extDimsValueExpression);

	}

	/**
	 * Produces names such as JoinedExtDimValue2 for the second extra dimension of an account
	 * without correspondence. With a correspondence, its string form sits between underscores
	 * before the index.
	 */
	private QueryColumn createJoinedExtDimColumn(Account account, Expression extDimExpression,
			String columnNamePrefix, int extDimIndex) {
		String extDimKindColumnName = columnNamePrefix
				+ (account.hasCorrespondence() ? "_" + account.correspondence() + "_" : "") + extDimIndex;
		return column(extDimKindColumnName, extDimExpression);
	}

	/**
	 * Tags the column with the given marker parameter, whose value is the index, plus a
	 * correspondence marker without a value when the account has a correspondence.
	 */
	private ParameterCollection createJoinedExtDimParamereters(Account account, NamedParameterPointer<?> extDimMarker, int extDimIndex) {
		// Параметры колонки: номер субконто
		ParameterBuilder extDimNumParameter = ParameterBuilder.parameter(extDimMarker.getName()).setValue(extDimIndex);
		ParameterCollection.ParameterCollectionBuilder parameterCollection = ParameterCollectionBuilder.parameterCollection()
				.add(extDimNumParameter);
		// и маркер вида корреспонденции, если он есть у счета.
		if (account.hasCorrespondence()) {
			parameterCollection.add(ParameterBuilder.parameter(account.correspondence().getMarker().getName()));
		}
		return parameterCollection.build();
	}

	// Соединение регистра с видами субконто плана счетов по счету и номеру субконто,
	// а затем с видами субконто регистра по периоду, регистратору, номеру строки и виду субконто.
	private RowSource joinExtDimension(RowSource leftSource, int extDimensionNum,
			FromEntityReference extDimsSource,
			AccntReg newAccntReg, AccntReg oldAccntReg, FromEntityReference oldAccntRegSource, Account account) {
		// Matches register extra-dimension rows to the old row by period, recorder and line
		// number. Accounts with a correspondence also require the stored correspondence constant,
		// so each account picks only its own rows.
		BooleanExpression extDimJoinCondition = and(
				and(oldAccntReg.joinExtDimsPeriodCondition(oldAccntRegSource, extDimsSource, newAccntReg.extDimensions()),
						eq(attribute(oldAccntRegSource, oldAccntReg.recorder()), attribute(extDimsSource, newAccntReg.extDimensions().recorder()))),
				eq(attribute(oldAccntRegSource, oldAccntReg.lineNo()), attribute(extDimsSource, newAccntReg.extDimensions().lineNo())));
		if (account.hasCorrespondence()) {
			extDimJoinCondition = and(extDimJoinCondition,
					eq(attribute(extDimsSource, newAccntReg.extDimensions().correspond()),
							account.correspondence().getConstValue()));
		}
		// The chart join on account and line number comes first so that the second join can
		// require the register row's kind to equal the chart's kind at that position. When the
		// chart has no kind there, the equality fails and both joined values stay NULL.
		EntityReference chartExtDims = newAccntReg.chartOfAccounts().extDimensions().createEntityReference();
		return leftJoin(leftJoin(leftSource, chartExtDims,
				on(and(eq(attribute(oldAccntRegSource, account.attribute()), parentRef(chartExtDims)),
						eq(attribute(chartExtDims, newAccntReg.chartOfAccounts().extDimensions().lineNo()),
								Expressions.numericValue(new BigDecimal(extDimensionNum)))))),
				extDimsSource,
				on(and(extDimJoinCondition,
						eq(attribute(extDimsSource, newAccntReg.extDimensions().dimKind()),
								attribute(chartExtDims, newAccntReg.chartOfAccounts().extDimensions().dimKind())))));

	}

	/**
	 * Whether the extra dimension hash must be recalculated: the old register has no hash,
	 * or its dimensions or extra dimensions have changed.
	 */
	private boolean needRecalcDimHash(IEntityComparisonContext context, AccntReg newAccntReg,
			AccntReg oldAccntReg) {
		// Applies only when the new version has both a chart and a hash. An old register without a
		// hash always leads to a recalculation.
		return newAccntReg.hasChartOfAccounts() && newAccntReg.hasExtDimensionHash()
				&& (!oldAccntReg.hasExtDimensionHash() ||
						dimensionChanged(newAccntReg, oldAccntReg) || extDimensionsChanged(context, newAccntReg, oldAccntReg));
	}

	/**
	 * Counts as changed when the chart's maximum number of extra dimensions differs, or when an
	 * item present by name in both versions maps through the identical-attribute correlation to an
	 * attribute other than the old one. An item with no correlation entry is compared with null,
	 * and items missing from the old version are ignored.
	 */
	private boolean extDimensionsChanged(IEntityComparisonContext context, AccntReg newAccntReg,
			AccntReg oldAccntReg) {
		Map<Attribute, Attribute> identicalExtDimAttributes = Correlations.identicalAttributes(context, newAccntReg.extDimensions().entity());
		return newAccntReg.chartOfAccounts().maxExtDimensions() != oldAccntReg.chartOfAccounts().maxExtDimensions()
				|| newAccntReg.extDimensions().parameterHolder().getItems()
						.map(item -> Pair.pair(item, oldAccntReg.extDimensions().parameterHolder().getItemByName(item.getName())))
						.filter(pair -> pair.getSecond() != null)
						.anyMatch(pair -> !Objects.equals(pair.getSecond().getAttribute(),
								identicalExtDimAttributes.get(pair.getFirst().getAttribute())));
	}

	/**
	 * Compares dimensions pairwise in declaration order, so reordering them or changing their
	 * count counts as a change. Each type check fires when the new field is narrower than the old
	 * one in the aspect being checked.
	 */
	private boolean dimensionChanged(AccntReg newAccntReg,
			AccntReg oldAccntReg) {
		Iterator<Dimension> newAccntRegDimsIterator = newAccntReg.dimensions().iterator();
		Iterator<Dimension> oldAccntRegDimsIterator = oldAccntReg.dimensions().iterator();
		while (newAccntRegDimsIterator.hasNext()) {
			Dimension newDim = newAccntRegDimsIterator.next();
			// The new version has more dimensions than the old one.
			if (!oldAccntRegDimsIterator.hasNext()) {
				return true;
			}
			Dimension oldDim = oldAccntRegDimsIterator.next();

			if (!Objects.equals(newDim.mdObjectId(), oldDim.mdObjectId())) {
				return true;
			}

			if (!Objects.equals(newDim.correspondence(), oldDim.correspondence())) {
				return true;
			}
			if (!Objects.equals(newDim.accountingFlagId(), oldDim.accountingFlagId())) {
				return true;
			}
			DbFieldDomain newTypeDomain = newDim.dbFieldDomain();
			DbFieldDomain oldTypeDomain = oldDim.dbFieldDomain();
			// A datetime counts as unchanged only if it keeps the same fraction setting.
			if (oldTypeDomain.isDateTime() &&
					(!newTypeDomain.isDateTime() || !newTypeDomain.getDateTimeFractions().equals(oldTypeDomain.getDateTimeFractions()))) {
				return true;
			}
			// A string counts as changed when it stops being a string, gets shorter, or turns from
			// fixed to varying length. A fixed string growing from 50 to 100 characters is
			// unchanged.
			if (oldTypeDomain.isString()
					&& (!newTypeDomain.isString() || newTypeDomain.getStringLength() < oldTypeDomain.getStringLength()
							|| newTypeDomain.getStringVarying() && !oldTypeDomain.getStringVarying())
			) {
				return true;
			}
			if (oldTypeDomain.isNumeric()) {
				if (!newTypeDomain.isNumeric()) {
					return true;
				}
				if (newTypeDomain.isPositiveOnly() && !oldTypeDomain.isPositiveOnly()) {
					return true;
				}
				// Integer digits are length minus precision. Going from 10,2 to 9,2 drops from 8
				// to 7 and counts as a change. Going from 10,2 to 9,1 keeps 8 but is shorter,
				// which the next check catches. Going from 10,2 to 12,4 keeps 8 and passes.
				if (newTypeDomain.getNumericLength() - newTypeDomain.getNumericPrecision() < oldTypeDomain.getNumericLength()
						- oldTypeDomain.getNumericPrecision()) {
					return true;
				}
				if (newTypeDomain.getNumericLength() < oldTypeDomain.getNumericLength()
						&& (newTypeDomain.getNumericLength() - newTypeDomain.getNumericPrecision() == oldTypeDomain.getNumericLength()
								- oldTypeDomain.getNumericPrecision())) {
					return true;
				}
			}
			// uniqueIndex throws IllegalArgumentException if two refs point to the same table.
			// Each old reference table must remain and keep at least the old fixed values.
			Map<String, DbFieldDomain.RefInfo> newRefsMap = Maps.uniqueIndex(newTypeDomain.getRefs(), DbFieldDomain.RefInfo::getRefTable);
			for (DbFieldDomain.RefInfo oldRefInfo : oldTypeDomain.getRefs()) {
				DbFieldDomain.RefInfo newRefInfo = newRefsMap.get(oldRefInfo.getRefTable());
				if (newRefInfo == null || !newRefInfo.getFixedValues().containsAll(oldRefInfo.getFixedValues())) {
					return true;
				}
			}
		}
		// True only if the old version had more dimensions.
		return oldAccntRegDimsIterator.hasNext();
	}

	/**
	 * Вернуть признаки учета нового плана счетов, которых не было в старом плане
	 * или реквизит которых не соответствует реквизиту старого признака через миграцию плана счетов.
	 */
	private List<AccountingFlag> changedAccountingFlags(IEntityComparisonContext context, ChartOfAccounts newChartOfAccounts, ChartOfAccounts oldChartOfAccounts) {
		// uniqueIndex throws if two old flags share an id.
		Map<UUID, AccountingFlag> oldAccountingFlags = Maps.uniqueIndex(oldChartOfAccounts.accountingFlags(), AccountingFlag::getId);
		// Uses any migration of the new chart whose correlation maps the new id column to the old
		// one. If there is none, the map is empty, and each flag that kept its id is reported as
		// changed because its old attribute is compared with null.
		Map<Attribute, Attribute> identicalAttributes = context.getMigrations(newChartOfAccounts.entity()).stream()
				.map(Correlations::identicalAttributes)
				.filter(map -> oldChartOfAccounts.id().equals(map.get(newChartOfAccounts.id())))
				.findAny().orElse(Collections.emptyMap());

		return newChartOfAccounts.accountingFlags().stream()
				.filter(af -> !oldAccountingFlags.containsKey(af.getId()) ||
						!oldAccountingFlags.get(af.getId()).getAttribute().equals(identicalAttributes.get(af.getAttribute())))
				.collect(Collectors.toList());
	}
}
