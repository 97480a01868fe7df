/*
 * Handles a document journal that gained documents, meaning documents in the new journal's list
 * but not in the old one's. Row sources are those added documents that themselves existed in the
 * old metadata, so their data can be read from the previous version. Documents created only in the
 * new version are left out.
 */
package com._1c.dmf.v8.converters.entities.documentjournal;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class NewDocumentsToJournalConverter implements IEntityConverter
{

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
    {
        // For a journal without an old counterpart every listed document counts as new, so any
        // non-empty journal matches.
        return CommonPredicates.and(
            CommonPredicates.has(Parameters.DOCUMENT_JOURNAL),
            CommonPredicates.not(
                CommonPredicates.isEmpty(
                    newJournalDocumentsIds())));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
    {
        // Only the new journal is validated, because an old counterpart is optional here.
        return DocumentJournalUtils.checkDocumentJournalObject();
    }

    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(
        IEntityComparisonContext context,
        INewEntityParameterHolder entity)
    {
        // Example: old journal {A,B} and new {B,C,D}, where only C existed before, give row
        // sources for C alone.
        return DocumentJournalUtils.journalDocuments(context, entity, newJournalDocumentsIds())
            .filter(document -> Correlations.oldMdObjectOrNull(context, document) != null)
            .map(ParameterHolders::fromEntity)
            .collect(Collectors.toList());
    }

    private static IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, Set<UUID>>
        newJournalDocumentsIds()
    {
        return new IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, Set<UUID>>()
        {
            @Override
            public boolean isPresent(IEntityComparisonContext context, INewEntityParameterHolder parametersHolder)
            {
                // Always present, so the convert condition depends only on whether the difference
                // is empty.
                return true;
            }

            @Override
            public Set<UUID> value(IEntityComparisonContext context, INewEntityParameterHolder parametersHolder)
            {
                IOldEntityParameterHolder oldMdObject =
                    Correlations.oldMdObjectOrNull(context, parametersHolder);
                Set<UUID> oldJournalDocumentIds = oldMdObject != null
                    ? DocumentJournalUtils.journalDocumentIds().value(context, oldMdObject)
                    : Collections.<UUID> emptySet();
                // Guava's Sets.difference returns an unmodifiable view of the new ids minus the
                // old ids; e.g. new {B,C} and old {A,B} give {C}.
                return Sets.difference(
                    DocumentJournalUtils.journalDocumentIds().value(context, parametersHolder),
                    oldJournalDocumentIds);
            }
        };
    }

}
