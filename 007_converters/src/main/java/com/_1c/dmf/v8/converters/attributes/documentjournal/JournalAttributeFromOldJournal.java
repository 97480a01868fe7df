/*
 * Converts a journal attribute whose row source is also a document journal, taking the matching
 * source item's expression found through Correlations.fromSource and casting it to the attribute's
 * types. The validator requires that such an item be present, and the conversion reads it without
 * a null check, so it depends on that presence.
 */
package com._1c.dmf.v8.converters.attributes.documentjournal;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;

import javax.annotation.Nullable;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.model.expressions.Expressions.cast;
import static com._1c.dmf.v8.converters.attributes.Correlations.rowSource;
import static com._1c.dmf.v8.converters.parameters.Parameters.COMMON_PROPERTY;
import static com._1c.dmf.v8.converters.parameters.Parameters.DOCUMENT_JOURNAL;

public class JournalAttributeFromOldJournal implements IAttributeConverter {
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // Differs from the document-source converter only in the row source carrying
        // DOCUMENT_JOURNAL instead of DOCUMENT; common properties stay excluded.
        return and(owner(has(DOCUMENT_JOURNAL)), rowSource(has(DOCUMENT_JOURNAL)),
                not(has(COMMON_PROPERTY)));
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return Correlations.presentInSource();
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
                                           @Nullable Expression currentAttribute,
                                           INewAttributeParameterHolder attr) {
        IRowSourceItem fromSource = Correlations.fromSource(context, attr);
        // The expression is first widened to the union of source and attribute types, so it covers
        // every type either side can hold, and is then cast to exactly the attribute's types. For
        // example, source {STRING, NUMERIC} and attribute {STRING} give the union {STRING,
        // NUMERIC}, and the cast then targets {STRING}.
        return cast(
                Expressions.extendToTypes(
                        fromSource.getExpression(),
                        DataTypeList.union(fromSource.getTypes(), attr.getTypes())
                ),
                attr.getTypes()
        );
    }
}
