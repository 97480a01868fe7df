/*
 * AccountingFlagChanged converts a new attribute tied to an accounting flag whenever that flag may
 * have changed relative to the source row. In that case the converted value is kept only where the
 * flag is set or null, and is NULL elsewhere. The flag expressions come from row-source items with
 * a matching joined accounting flag. When there are none, they are built from the chart of
 * accounts through account items. Both sources are filtered to items whose correspondence agrees
 * with the attribute's.
 */
package com._1c.dmf.v8.converters.attributes.accountingflags;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.attributes.Constants;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.attributes.typedfield.TypedFieldUtils;
import com._1c.dmf.v8.converters.entities.accounting.AccntReg;
import com._1c.dmf.v8.converters.entities.accounting.Correspondence;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class AccountingFlagChanged implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
            getConvertCondition() {
        // Applies only to attributes with a non-null flag ID, and only when the correspondent
        // lacks the flag, the flag differs, or a matching joined flag item exists.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.ACCOUNTING_FLAG),
                CommonPredicates.not(CommonPredicates.eq(Parameters.ACCOUNTING_FLAG,
                        CommonPredicates.value(Constants.UUID_NULL))),
                // есть изменение признака учета
                CommonPredicates.or(
                        Correlations.fromSource(CommonPredicates.not(CommonPredicates.has(Parameters.ACCOUNTING_FLAG))),
                        CommonPredicates.not(CommonPredicates.eq(Parameters.ACCOUNTING_FLAG,
                                Correlations.fromSource(Parameters.ACCOUNTING_FLAG))),
                        rowSourceHasJoinedAccountingFlag())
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
    public Expression getConvertExpression(IAttributeComparisonContext context,
            @Nullable Expression argument, INewAttributeParameterHolder attr) {
        Preconditions.checkNotNull(argument, "argument must not be null");
        // When the flag holds, a NULL argument is replaced by the field domain's default widened
        // to the argument's types; otherwise the result is NULL of the attribute's types.
        return Expressions.if_(
                accountingFlagCondition(context, attr),
                Expressions.then(
                        Expressions.coalesce(
                                argument,
                                Expressions.extendToTypes(
                                        TypedFieldUtils.defaultValue(
                                                Parameters.DB_FIELD_DOMAIN.value(context, attr)),
                                        argument.getTypes()))),
                Expressions.else_(Expressions.nullValue(attr.getTypes()))
        );
    }

    private BooleanExpression accountingFlagCondition(IAttributeComparisonContext context,
            INewAttributeParameterHolder attr) {
        List<Expression> accountingFlags = joinedAccountingFlag(context, attr)
                .map(IRowSourceItem::getExpression)
                .collect(Collectors.toList());
        // Joined flag items win; the chart of accounts is consulted only when none match.
        if (accountingFlags.isEmpty()) {
            accountingFlags = accountingFlagFromChart(context, attr);
        }

        // Each flag e becomes (e IS NULL OR e IS TRUE), and all are ORed; if both lists are empty,
        // get() throws NoSuchElementException.
        return accountingFlags.stream()
                .map(e -> Expressions.or(Expressions.isNull(e), Expressions.isTrue(e)))
                .reduce(Expressions::or).get();
    }

    private boolean filterByCorrespondence(IAttributeComparisonContext context, INewAttributeParameterHolder attr, IRowSourceItem flag) {
        // Keeps the item if either side has no correspondence, or both have equal correspondence
        // values.
        return !Correspondence.hasCorrespondence(context, attr)
                || !Correspondence.hasCorrespondence(context, flag)
                || Correspondence.getCorrespondence(context, flag).equals(Correspondence.getCorrespondence(context, attr));
    }

    private List<Expression> accountingFlagFromChart(IAttributeComparisonContext context, INewAttributeParameterHolder attr) {
        // The register is resolved from the attribute's owner and gives the chart whose flag
        // attribute is read.
        AccntReg accntReg = AccntReg.accntReg(context, attr.getOwner());
        // Each account item is dereferenced as a reference to the chart entity, and the flag
        // attribute matching the attribute's ACCOUNTING_FLAG ID is read from it.
        return context.getRowSource().getItems()
                .filter(item -> Parameters.ACCOUNT.isPresent(context, item))
                .filter(account -> filterByCorrespondence(context, attr, account))
                .map(account -> Expressions.attribute(
                        RowSources.reference(
                                account.getExpression(),
                                accntReg.chartOfAccounts().entity()),
                        accntReg.chartOfAccounts().accountingFlag(
                                Parameters.ACCOUNTING_FLAG.value(context, attr))
                )).collect(Collectors.toList());
    }

    private IPredicate<INewAttributeParameterHolder, IAttributeComparisonContext> rowSourceHasJoinedAccountingFlag() {
        // A fresh stream is built per call, so evaluation reflects the row source at that moment.
        return (context, parameterHolder) -> joinedAccountingFlag(context, parameterHolder)
                .findAny().isPresent();
    }


    private Stream<? extends IRowSourceItem> joinedAccountingFlag(IAttributeComparisonContext context,
            INewAttributeParameterHolder attr) {
        // Matches items whose joined flag ID equals the attribute's ACCOUNTING_FLAG, then applies
        // the correspondence filter.
        return context.getRowSource().getItems()
                .filter(item -> Parameters.JOINED_ACCOUNTING_FLAG.isPresent(context, item))
                .filter(item -> Parameters.JOINED_ACCOUNTING_FLAG.value(context, item)
                        .equals(Parameters.ACCOUNTING_FLAG.value(context, attr)))
                .filter(flag -> filterByCorrespondence(context, attr, flag));
    }
}
