/*
 * Holds the localizable message texts for this package, with English defaults in the annotations.
 */
package com._1c.dmf.v8.converters.attributes;

import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {

    /**
     * Instance created by LocalizableFactory; fromSource uses it for its exception text.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Row source does not contains item for attribute {0}")
    String row_source_does_not_contains_item_for_attribute(IAttributeParameterHolder attribute);

}
