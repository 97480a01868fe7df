/*
 * Shared predicates and parameter pointers for the document-journal converters.
 * checkDocumentJournalObject validates journal structure, and journalDocumentIds reads a journal's
 * document id set. changedInJournalDocuments compares old and new journals column by column, and
 * journalDocuments resolves an id set to new document entities. fromDocument links a journal
 * column to the document attribute it shows, and both the change detection and the transfer check
 * rely on it.
 */
package com._1c.dmf.v8.converters.entities.documentjournal;

import com._1c.dmf.common.Pair;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterHolderWithItems;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.AttributeExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.documentjournal.GraphContent;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public class DocumentJournalUtils
{

    /**
     * Passes only when the holder has an object id and a document list. Its items must also
     * include at least one column of each of the four required kinds: reference, date, marked and
     * posted. A number column is not required.
     */
    public static IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> checkDocumentJournalObject()
    {
        return CommonPredicates.and(
            CommonPredicates.has(Parameters.MD_OBJECT_ID),
            CommonPredicates.has(Parameters.JOURNAL_DOCUMENTS),
            CommonPredicates.hasItem(CommonPredicates.has(Parameters.DOCUMENT_REF)),
            CommonPredicates.hasItem(CommonPredicates.has(Parameters.DOCUMENT_DATE)),
            CommonPredicates.hasItem(CommonPredicates.has(Parameters.DOCUMENT_MARKED)),
            CommonPredicates.hasItem(CommonPredicates.has(Parameters.DOCUMENT_POSTED)));
    }

    /**
     * Resolves which document attribute a journal column shows, checking kinds in a fixed order:
     * graph columns first, then the standard reference, date, marked, posted and number columns.
     * Returns null when the column is of none of these kinds.
     */
    public static <T extends IParametersHolder> T fromDocument(
        IComparisonContext context,
        IParameterHolderWithItems<T> document,
        IAttributeParameterHolder journalAttribute)
    {
        if (Parameters.GRAPH.isPresent(context, journalAttribute))
        {
            GraphContent graphContent = Parameters.GRAPH_CONTENT.value(context, journalAttribute);
            UUID propertyId = graphContent.getPropertyId(Parameters.MD_OBJECT_ID.value(context, document));
            // A graph column maps each document type to one of its properties. If this document
            // type has no entry, the method returns null without trying the standard kinds.
            if (propertyId != null)
            {
                return document.find(context, Parameters.MD_OBJECT_ID, propertyId);
            }
        }
        else if (Parameters.DOCUMENT_REF.isPresent(context, journalAttribute))
        {
            return document.find(context, Parameters.ID);
        }
        else if (Parameters.DOCUMENT_DATE.isPresent(context, journalAttribute))
        {
            return document.find(context, Parameters.DATE);
        }
        else if (Parameters.DOCUMENT_MARKED.isPresent(context, journalAttribute))
        {
            return document.find(context, Parameters.MARKED);
        }
        else if (Parameters.DOCUMENT_POSTED.isPresent(context, journalAttribute))
        {
            return document.find(context, Parameters.POSTED);
        }
        else if (Parameters.DOCUMENT_NUMBER.isPresent(context, journalAttribute))
        {
            return document.tryFind(context, Parameters.NUMBER);
        }
        return null;
    }

    /**
     * Resolves the given id subset of a journal to its new document entities, searched in the
     * journal owner by object id. The stream is lazy, so lookups happen only as the caller
     * consumes it.
     */
    public static Stream<INewEntityParameterHolder> journalDocuments(
        IEntityComparisonContext context,
        INewEntityParameterHolder journal,
        IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, Set<UUID>> documentIds)
    {
        Set<UUID> allJournalDocumentIds = journalDocumentIds().value(context, journal);
        Set<UUID> ids = documentIds.value(context, journal);
        // Every requested id must be in the journal's own list; e.g. journal {A,B} with ids {B,C}
        // throws, naming C in the message.
        if (!allJournalDocumentIds.containsAll(ids))
        {
            throw new IllegalArgumentException(
                IMessagesList.Messages.document_ids_is_not_included_in_document_journal(
                    Joiner.on(", ").join(Sets.difference(ids, allJournalDocumentIds)),
                    journal));
        }
        return ids.stream().map(id -> journal.getOwner().find(context, Parameters.MD_OBJECT_ID, id));
    }

    /**
     * Collects the old document ids whose journal representation changed. Documents that exist
     * only in the new journal are never reported here, since the loop walks the old journal's
     * list.
     */
    public static IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, Set<UUID>>
        changedInJournalDocuments()
    {
        return new IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, Set<UUID>>()
        {
            @Override
            public boolean isPresent(IEntityComparisonContext context, INewEntityParameterHolder parametersHolder)
            {
                // Present only for a journal that has an old counterpart; without one, no
                // comparison is possible.
                return Parameters.DOCUMENT_JOURNAL.isPresent(context, parametersHolder)
                    && Correlations.oldMdObjectOrNull(context, parametersHolder) != null;
            }

            @Override
            public Set<UUID> value(IEntityComparisonContext context, INewEntityParameterHolder journal)
            {
                IOldEntityParameterHolder oldJournal = Correlations.oldMdObjectOrNull(context, journal);
                Set<UUID> newJournalDocs = journalDocumentIds().value(context, journal);
                ImmutableSet.Builder<UUID> changedDocuments = ImmutableSet.builder();
                if (oldJournal != null)
                {
                    for (UUID oldDocId: journalDocumentIds().value(context, oldJournal))
                    {
                        IOldEntityParameterHolder oldDoc = oldJournal.getOwner().find(
                            context,
                            Parameters.MD_OBJECT_ID,
                            oldDocId);
                        // A document that left the journal gets no new holder, which marks it as
                        // changed below without its columns being examined.
                        INewEntityParameterHolder doc =
                            newJournalDocs.contains(oldDocId)
                                ? journal.getOwner().find(context, Parameters.MD_OBJECT_ID, oldDocId)
                                : null;
                        // The map is keyed by new document attribute, and the value found is
                        // compared with the attribute the old column resolves to.
                        Map<Attribute, Attribute> identicalAttributes =
                            doc != null
                                ? Correlations.identicalAttributes(context, doc.getEntity())
                                : null;
                        // A document counts as changed if it left the journal, a journal column is new,
                        // or a column maps to a different document attribute than before
                        if (doc == null
                            || journal.getItems()
                                .anyMatch(item -> oldJournal.getItemByName(item.getName()) == null)
                            || journal.getItems()
                                .map(item -> Pair.pair(item, oldJournal.getItemByName(item.getName())))
                                .map(pair -> Pair.pair(
                                    fromDocument(context, doc, pair.getFirst()),
                                    fromDocument(context, oldDoc, pair.getSecond())))
                                .filter(pair -> pair.getFirst() != null || pair.getSecond() != null)
                                .anyMatch(pair -> pair.getFirst() == null
                                    || pair.getSecond() == null
                                    || !Objects.equals(
                                        identicalAttributes.get(pair.getFirst().getAttribute()),
                                        pair.getSecond().getAttribute())))
                        {
                            // Each clause above is safe only because of the one before it.
                            // identicalAttributes is built only when doc exists. The pairing
                            // clause runs only after every new column was found in the old
                            // journal, so its second element is never a missing column. Pairs
                            // where neither column resolves to a document attribute are ignored.
                            // For example, if the old date column points at attribute X but the
                            // new one maps back to Y, the document is added.
                            changedDocuments.add(Parameters.MD_OBJECT_ID.value(context, oldDoc));
                        }
                    }
                }
                return changedDocuments.build();
            }
        };
    }

    /**
     * Reads a journal's document id set. It works on both old and new holders and is present only
     * for document journals that carry the list.
     */
    public static IParameterPointer<IEntityParameterHolder, IComparisonContext, Set<UUID>> journalDocumentIds()
    {
        return new IParameterPointer<IEntityParameterHolder, IComparisonContext, Set<UUID>>()
        {
            @Override
            public boolean isPresent(IComparisonContext context, IEntityParameterHolder parametersHolder)
            {
                return Parameters.DOCUMENT_JOURNAL.isPresent(context, parametersHolder)
                    && Parameters.JOURNAL_DOCUMENTS.isPresent(context, parametersHolder);
            }
            @Override
            public Set<UUID> value(IComparisonContext context, IEntityParameterHolder parametersHolder)
            {
                return Parameters.JOURNAL_DOCUMENTS.value(context, parametersHolder);
            }
        };
    }

    /**
     * Tells whether a new journal column can take its values straight from the old journal for one
     * document. An old column of the same name must exist. Then either both columns resolve to
     * document attributes whose migration is a plain identical copy, or neither resolves.
     */
    private static boolean canTransferFromOldJournal(
        INewAttributeParameterHolder journalAttribute,
        IOldEntityParameterHolder oldJournal,
        INewEntityParameterHolder newDocument,
        IOldEntityParameterHolder oldDocument,
        IEntityComparisonContext context)
    {
        IAttributeParameterHolder oldJournalAttribute = oldJournal.getItemByName(journalAttribute.getName());
        if (oldJournalAttribute == null)
        {
            return false;
        }

        // Guava's getOnlyElement throws unless the document entity has exactly one migration.
        Migration documentMigration = Iterables.getOnlyElement(context.getMigrations(newDocument.getEntity()));

        IAttributeParameterHolder documentAttribute = fromDocument(context, newDocument, journalAttribute);
        IAttributeParameterHolder oldDocumentAttribute = fromDocument(context, oldDocument, oldJournalAttribute);
        Expression attributeConversion =
            documentAttribute != null
                ? documentMigration.getAttributeExpression(documentAttribute.getAttribute())
                : null;

        // Since && binds tighter than ||, this reads as (all three present and identical) or (both
        // attributes absent).
        return documentAttribute != null
            && oldDocumentAttribute != null
            && attributeConversion != null
            && isIdenticalConversion(
                attributeConversion,
                documentAttribute.getAttribute(),
                oldDocumentAttribute.getAttribute())
            || documentAttribute == null && oldDocumentAttribute == null;
    }

    /**
     * Identical means the target attribute is filled directly from the source entity's fromAttr,
     * with matching value types and nullability. Any other expression kind, or an attribute
     * reached through another reference, fails.
     */
    private static boolean isIdenticalConversion(Expression expression, Attribute toAttr, Attribute fromAttr)
    {
        if (!(expression instanceof AttributeExpression))
        {
            return false;
        }
        AttributeExpression ae = (AttributeExpression)expression;
        return ae.getEntityReference() instanceof FromEntityReference
            && ae.getAttribute().equals(fromAttr)
            && Objects.equals(ae.getAttribute().getTypes(), toAttr.getTypes())
            && ae.getAttribute().isNullable() == toAttr.isNullable();
    }
}
