/*
 * Builds the rows that add predefined extra dimension kinds of a chart of accounts when
 * compatibility mode 8.3.2 is on. getConvertCondition decides whether to run by comparing the new
 * predefined rows, the parent's predefined data and the compatibility flag with their old
 * counterparts. createRowSources turns the rows from predefinedExtDims into a fixed source and
 * adds separator rows when the chart of accounts has separators. It then drops pairs of account
 * and dimension kind that are already stored among the old extra dimensions. The result is one
 * parameter holder keyed by the accountId column.
 */
package com._1c.dmf.v8.converters.entities.predefineddata;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.query.Query.QueryColumn;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.NamedRowSource;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccountExtDimensions;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com._1c.dmf.comparator.predicates.CommonPredicates.alwaysTrue;
import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.newParent;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.or;
import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.boolValue;
import static com._1c.dmf.model.expressions.Expressions.column;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.isNull;
import static com._1c.dmf.model.expressions.Expressions.one;
import static com._1c.dmf.model.expressions.Expressions.parentRef;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.model.rowsources.RowSources.fromQuery;
import static com._1c.dmf.model.rowsources.RowSources.innerJoin;
import static com._1c.dmf.model.rowsources.RowSources.leftJoin;
import static com._1c.dmf.model.rowsources.RowSources.on;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.oldExtDims;
import static com._1c.dmf.v8.converters.entities.Correlations.compatibility832Enabled;
import static com._1c.dmf.v8.converters.entities.accounting.ChartOfAccountExtDimensions.chartOfAccountExtDimensions;
import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.fromQuery;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHART_OF_ACCOUNTS_EXT_DIM_PREDEFINED_DATA;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_DATA;

/**
 * Конвертер предопределённых данных видов субконто плана счетов в режиме совместимости 8.3.2
 */
public class ExtDimsPredefinedDataConverter832 implements IEntityConverter {

    /**
     * Runs only for extra dimension entities in 8.3.2 mode that have at least one predefined row.
     * It then needs one of four cases: the entity is new, the parent's predefined data is missing
     * or different in the old object, the predefined rows differ from the old ones, or 8.3.2 mode
     * was off in the old configuration.
     */
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        return and(ChartOfAccountsExtDimUtils.isChartOfAccountsExtDims(), compatibility832Enabled(),
                not(CommonPredicates.isEmpty(predefinedExtDims())),
                or(ChartOfAccountsExtDimUtils.isNewExtDims(),
                        newParent(or(
                                not(Correlations.oldMdObject(has(PREDEFINED_DATA))),
                                not(
                                        eq(PREDEFINED_DATA, Correlations.oldMdObject(PREDEFINED_DATA)))
                        )),
                        not(eq(predefinedExtDims(), ChartOfAccountsExtDimUtils.oldExtDims(predefinedExtDims()))),
                        not(Correlations.oldCompatibility832Enabled())));
    }

    /**
     * No extra check is made before conversion.
     */
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        return alwaysTrue();
    }

    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
            INewEntityParameterHolder entity) {
        ChartOfAccountExtDimensions extDims = chartOfAccountExtDimensions(context, entity);
        NamedRowSource predefinedSource = PredefinedDataUtils.createPredefinedExtDimsDataSource(extDims,
                predefinedExtDims().value(context, entity)
        );
        List<QueryColumn> columns = Lists.newArrayList();
        // The account comes from the predefined row's accountPredefinedId, and the returned holder
        // is keyed by this accountId column.
        columns.add(column("accountId", column(predefinedSource, "accountPredefinedId")));
        columns.add(
                column(extDims.lineNo().getName(), column(predefinedSource, extDims.lineNo().getName()))
        );

        // The dimension kind is filled from the characteristic's predefined id, which is also the
        // value the join below compares with the old dimension kind.
        columns.add(
                column(
                        extDims.dimKind().getName(),
                        column(predefinedSource, "characteristicPredefinedId")
                )
        );

        // Every produced row is marked as coming from metadata.
        columns.add(
                column(
                        extDims.isDimMetadata().getName(),
                        boolValue(true)
                )
        );
        // Each predefined attribute is copied under its own name, so the predefined source must
        // expose one column per attribute name.
        columns.addAll(
                extDims.predefinedAttributes().stream().map(Attribute::getName).map(
                        name -> column(name, column(predefinedSource, name))
                ).collect(Collectors.toList())
        );

        RowSource rowSource = predefinedSource;

        // With separators, each predefined row is joined on one equals one with every row of the
        // chart of accounts' init query, and the separator columns are added to the output.
        if (!extDims.chartOfAccounts().entity().getSeparators().isEmpty()) {
            QueryRowSource separators = fromQuery(PredefinedDataUtils.createInitPDQuery(extDims.chartOfAccounts()));
            rowSource = innerJoin(rowSource, separators, on(eq(one(), one())));
            columns.addAll(separators.columnsToQuery());
        }

        // Stays null when there are no old extra dimensions, so that every predefined row is
        // selected.
        BooleanExpression where = null;
        IOldEntityParameterHolder oldExtDimsParametersHolder = oldExtDims(context, entity);
        if (oldExtDimsParametersHolder != null) {
            ChartOfAccountExtDimensions oldExtDims = chartOfAccountExtDimensions(context, oldExtDimsParametersHolder);
            EntityReference oldExtDimsRef = oldExtDims.createEntityReference();
            // Left join by account (parent reference) and dimension kind; a row with no old match
            // gets a null parent reference, which the filter below keeps. For example, predefined
            // pairs (A, K1) and (A, K2) with only (A, K1) stored before yield just (A, K2).
            rowSource = leftJoin(rowSource, oldExtDimsRef, on(and(
                    eq(column(predefinedSource, "accountPredefinedId"), parentRef(oldExtDimsRef)),
                    eq(column(predefinedSource, "characteristicPredefinedId"),
                            attribute(oldExtDimsRef, oldExtDims.dimKind()))

            )));
            // Только строки, которых ещё нет среди старых видов субконто
            where = where(isNull(parentRef(oldExtDimsRef)));
        }

        return ImmutableList.of(fromQuery(entity, select(columns, rowSource, where), "accountId"));
    }

    /**
     * Points at the flat list of predefined extra dimension rows of a holder; getConvertCondition
     * also applies it to the old extra dimensions to compare the two lists.
     */
    private static IParameterPointer<IEntityParameterHolder, IComparisonContext, List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow>> predefinedExtDims() {
        return new IParameterPointer<IEntityParameterHolder, IComparisonContext,
                List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow>>() {

            @Override
            public boolean isPresent(IComparisonContext context, IEntityParameterHolder parametersHolder) {
                // Always reports presence, so value is read even when the parameter is absent.
                return true;
            }

            @Override
            public List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow> value(
                    IComparisonContext context, IEntityParameterHolder parametersHolder
            ) {
                ChartOfAccountsExtDimPredefinedData predefined
                        = CHART_OF_ACCOUNTS_EXT_DIM_PREDEFINED_DATA.valueOrNull(context, parametersHolder);
                // A missing parameter becomes an empty list, which the not-isEmpty check in
                // getConvertCondition treats as nothing to convert.
                if (predefined == null) {
                    return Collections.emptyList();
                }
                // Rows are concatenated account by account, in the order of getAccountIds.
                return predefined.getAccountIds().stream().map(predefined::getItems).flatMap(Collection::stream)
                        .collect(Collectors.toList());
            }
        };
    }
}
