/*
 * Localized messages for this package, created through LocalizableFactory; the default text puts
 * the new-model holder in place of {0}.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Old configuration model does not contain entity for \"{0}\" entity from new model")
    String old_configuration_model_does_not_contain_entity(INewEntityParameterHolder param);
}
