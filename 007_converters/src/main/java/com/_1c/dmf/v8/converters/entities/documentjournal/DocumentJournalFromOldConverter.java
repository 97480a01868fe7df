/*
 * Handles a document journal that exists in both versions, has no changed documents and still
 * shares at least one document with its old version. In that case the journal is filled from its
 * old counterpart alone. The single row source is the old journal object found through
 * Correlations.
 */
package com._1c.dmf.v8.converters.entities.documentjournal;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public class DocumentJournalFromOldConverter implements IEntityConverter
{

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
    {
        // The isEmpty test on changed documents makes this converter exclusive with
        // ChangedJournalDocumentConverter, which requires the same set to be non-empty. For
        // example, old {A,B} and new {B,C} with B unchanged passes, while a new journal holding
        // only {C} fails the intersection test.
        return CommonPredicates.and(
            CommonPredicates.has(Parameters.DOCUMENT_JOURNAL),
            CommonPredicates.not(Correlations.isNewMdObject()),
            CommonPredicates.isEmpty(DocumentJournalUtils.changedInJournalDocuments()),
            CommonPredicates.not(CommonPredicates.isEmpty(CommonPredicates.intersection(
                Correlations.oldMdObject(DocumentJournalUtils.journalDocumentIds()),
                DocumentJournalUtils.journalDocumentIds()))));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
    {
        return CommonPredicates.and(
            DocumentJournalUtils.checkDocumentJournalObject(),
            Correlations.oldMdObject(DocumentJournalUtils.checkDocumentJournalObject()));
    }

    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
        INewEntityParameterHolder entity)
    {
        return ImmutableList.of(
            ParameterHolders.fromEntity(Correlations.oldMdObject(context, entity)));
    }

}
