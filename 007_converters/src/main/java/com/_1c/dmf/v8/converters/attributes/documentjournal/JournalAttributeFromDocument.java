/*
 * Converts a document-journal attribute whose row source is a document, taking its value from the
 * matching document item found by DocumentJournalUtils.fromDocument. The convert condition selects
 * journal-owned, non-common attributes over a document source. The validator then requires either
 * that the found item's types fit the attribute, or that the attribute accept null when no item
 * exists. getConvertExpression repeats the same lookup and either widens the item's expression or
 * yields a typed null, so validation and conversion agree on when a value is available.
 */
package com._1c.dmf.v8.converters.attributes.documentjournal;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.entities.documentjournal.DocumentJournalUtils;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.else_;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.if_;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isNullable;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.comparator.predicates.CommonPredicates.then;
import static com._1c.dmf.comparator.predicates.CommonPredicates.types;
import static com._1c.dmf.v8.converters.attributes.Correlations.rowSource;
import static com._1c.dmf.v8.converters.parameters.Parameters.COMMON_PROPERTY;
import static com._1c.dmf.v8.converters.parameters.Parameters.DOCUMENT;
import static com._1c.dmf.v8.converters.parameters.Parameters.DOCUMENT_JOURNAL;

public class JournalAttributeFromDocument implements IAttributeConverter {
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // All three checks must hold: the owner carries DOCUMENT_JOURNAL, the row source carries
        // DOCUMENT, and the attribute itself lacks COMMON_PROPERTY, which keeps common properties
        // out of this converter.
        return and(owner(has(DOCUMENT_JOURNAL)),
                rowSource(has(Parameters.DOCUMENT)),
                not(has(COMMON_PROPERTY)));
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        // With no matching document item the attribute will get a null value, so it must be
        // nullable. With one, the attribute's types must be assignable from the item's types,
        // which are read through the fromDocumentSource adapter below.
        return and(
                rowSource(has(DOCUMENT)),
                if_(
                        presentInDocumentSource(),
                        then(types().isAssignableFrom(fromDocumentSource(types()))),
                        else_(isNullable())
                )
        );
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
                                           @Nullable Expression currentAttribute,
                                           INewAttributeParameterHolder attr) {
        // A null result means the document has no counterpart for this journal attribute; the
        // validator has already demanded nullability for that case, so a null of the attribute's
        // types is returned.
        IRowSourceItem fromSource = fromDocumentSource(context, attr);
        return fromSource != null ? Expressions.extendToTypes(fromSource.getExpression(), attr.getTypes())
                : Expressions.nullValue(attr.getTypes());
    }

    /**
     * Resolves the document item for a journal attribute against the context's current row source;
     * every caller here treats null as no match.
     */
    private static IRowSourceItem fromDocumentSource(IAttributeComparisonContext context,
                                                     IAttributeParameterHolder journalAttribute) {
        return DocumentJournalUtils.fromDocument(
                context,
                context.getRowSource(),
                journalAttribute
        );
    }

    private static IPredicate<IAttributeParameterHolder, IAttributeComparisonContext> presentInDocumentSource() {
        return (context, parameterHolder) -> fromDocumentSource(context, parameterHolder) != null;
    }

    /**
     * Adapts a pointer that reads a parameter from a row-source item into one that reads it from
     * the journal attribute, by first resolving the attribute's document item. isPresent is false
     * when no item is found, while value looks the item up again and passes it on without that
     * check.
     */
    private static <V> IParameterPointer<IAttributeParameterHolder, IAttributeComparisonContext, V> fromDocumentSource(
            IParameterPointer<? super IRowSourceItem, ? super IAttributeComparisonContext, V> parameterPointer
    ) {
        return new IParameterPointer<IAttributeParameterHolder, IAttributeComparisonContext, V>() {
            @Override
            public boolean isPresent(IAttributeComparisonContext context, IAttributeParameterHolder parametersHolder) {
                IRowSourceItem item = fromDocumentSource(context, parametersHolder);
                return item != null && parameterPointer.isPresent(context, item);
            }

            @Override
            public V value(IAttributeComparisonContext context, IAttributeParameterHolder parametersHolder) {

                return parameterPointer.value(context, fromDocumentSource(context, parametersHolder));
            }
        };
    }

}
