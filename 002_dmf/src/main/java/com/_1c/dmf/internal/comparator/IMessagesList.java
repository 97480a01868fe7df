/*
 * Localized message templates for the comparator package. LocalizableFactory builds the
 * implementation held in Messages, and each {n} placeholder in a template takes the method's nth
 * argument.
 */
package com._1c.dmf.internal.comparator;

import com._1c.dmf.comparator.IConverter;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Entity;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Entity \"{0}\" is already in process")
    String entity_is_already_in_process(Entity entity);

    @DefaultString("Attribute \"{0}\" of entity \"{1}\" is already in process")
    String attribute_is_already_in_process(Attribute attribute, Entity entity);

    @DefaultString("Attribute \"{0}\" of entity \"{1}\" must have converter with absolute priority")
    String attribute_must_have_absolute_converter(Attribute attribute, Entity entity);

    @DefaultString("Attribute \"{0}\" of entity \"{1}\" must have exactly one converter with absolute priority")
    String attribute_must_have_exactly_one_absolute_converter(Attribute attribute, Entity entity);

    @DefaultString("Comparison process was completed in {0} millis")
    String comparison_process_was_completed(long millis);

    /**
     * ConverterManager uses this when a converter's validator rejects the object. For an attribute
     * holder, toString yields text such as Orders.Date.
     */
    @DefaultString("Object \"{0}\" is not valid for converter {1}")
    String object_is_not_valid(IParametersHolder model, IConverter<?, ?> converter);
}
