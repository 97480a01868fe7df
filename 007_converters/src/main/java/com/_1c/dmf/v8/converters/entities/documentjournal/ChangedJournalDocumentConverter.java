/*
 * Handles a document journal in which at least one document's journal data changed between the old
 * and new metadata, as computed by DocumentJournalUtils.changedInJournalDocuments. It validates
 * only journals that exist in both versions with the full journal structure. It then emits one row
 * source for each document present in both the old and new journal, not only for the changed ones.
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

import java.util.Collection;
import java.util.stream.Collectors;

public class ChangedJournalDocumentConverter implements IEntityConverter
{

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
    {
        return CommonPredicates.and(
            CommonPredicates.has(Parameters.DOCUMENT_JOURNAL),
            CommonPredicates.not(CommonPredicates.isEmpty(DocumentJournalUtils.changedInJournalDocuments())));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
    {
        // Both the new journal and its old counterpart must carry an id, the document list and
        // every required per-column document field.
        return CommonPredicates.and(
            CommonPredicates.not(Correlations.isNewMdObject()),
            DocumentJournalUtils.checkDocumentJournalObject(),
            Correlations.oldMdObject(DocumentJournalUtils.checkDocumentJournalObject()));
    }

    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
        INewEntityParameterHolder entity)
    {
        // The ids are the new journal's documents intersected with the old journal's, e.g. old
        // {A,B} and new {B,C} give {B}. journalDocuments then checks that they belong to the new
        // journal and resolves each one to its new document entity.
        return DocumentJournalUtils.journalDocuments(
            context,
            entity,
            CommonPredicates.intersection(
                DocumentJournalUtils.journalDocumentIds(), Correlations.oldMdObject(
                    DocumentJournalUtils.journalDocumentIds())))
            .map(ParameterHolders::fromEntity)
            .collect(Collectors.toList());
    }

}
