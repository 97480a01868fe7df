/*
 * Localized messages for this package; the shared Messages instance is built by LocalizableFactory
 * from this interface.
 */
package com._1c.dmf.v8.converters.entities.documentjournal;

import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList
{
    public static IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    /**
     * {0} receives the joined missing ids and {1} the journal.
     */
    @DefaultString("Document ids {0} is not included in document journal \"{1}\"")
    String document_ids_is_not_included_in_document_journal(String ids, INewEntityParameterHolder journal);

}
