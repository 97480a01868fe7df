/*
 * Localized error texts for looking up entities in a model, and attributes in an entity, by marker
 * or by parameter value. LocalizableFactory builds the Messages instance, and each {n} placeholder
 * takes the nth argument.
 */
package com._1c.dmf.internal.comparator.parameterholders;

import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.entities.Entity;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    /**
     * The first argument is the list of matches already joined with commas, such as "A, B", not a
     * count.
     */
    @DefaultString("Model has more ({0}) than one entity with marker {1}")
    String model_has_more_than_one_entity_with_marker(String founded, NamedParameterPointer<?> pointer);

    @DefaultString("Model has more ({0}) than one entity with parameter {1} (value: {2})")
    String model_has_more_than_one_entity_with_parameter(String founded, NamedParameterPointer<?> pointer, Object value);

    @DefaultString("Model has no entity with marker {0}")
    String model_has_no_entity_with_marker(NamedParameterPointer<?> pointer);

    @DefaultString("Model has no entity with parameter {0} (value: {1})")
    String model_has_no_entity_with_parameter(NamedParameterPointer<?> marker, Object value);


    /**
     * Same pattern one level down: {0} is the owning entity and {1} is the joined list of
     * attributes.
     */
    @DefaultString("Entity \"{0}\" has more ({1}) than one attribute with marker {2}")
    String entity_has_more_than_one_attribute_with_marker(Entity entity, String founded, NamedParameterPointer<?> pointer);

    @DefaultString("Entity \"{0}\" has more ({1}) than one attribute with parameter {2} (value: {3})")
    String entity_has_more_than_one_attribute_with_parameter(Entity entity, String found, NamedParameterPointer<?> parameterPointer, Object value);

    /**
     * The no-match variants are used by find, which turns a null from tryFind into
     * NoSuchElementException.
     */
    @DefaultString("Entity \"{0}\" has no attribute with marker {1}")
    String entity_has_no_attribute_with_marker(Entity entity, NamedParameterPointer<?> marker);

    @DefaultString("Entity \"{0}\" has no attribute with parameter {1} (value: {2})")
    String entity_has_no_attribute_with_parameter(Entity entity, NamedParameterPointer<?> parameter, Object value);


}
