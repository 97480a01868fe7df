/*
 * Assembles configuration models entity by entity for tests and compares an old model with a new
 * one. One instance holds an entities builder and a configuration builder, and these share state.
 * entity() or catalog() sets the current entity, and attribute(), parent() and field() then extend
 * that entity, so they must come after one of those calls. Parameter lists are flat varargs, which
 * parameters() turns into parameter builders: each pointer becomes a parameter, and a following
 * non-pointer becomes its value. compare() builds a comparator through Guice over a
 * ConverterStorage. migration() and entity() then pick single results out of the changes model.
 */
package com._1c.dmf.v8.converters;

import com._1c.dmf.comparator.IComparator;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.internal.comparator.ComparatorModule;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.configuration.ConfigurationModel.ConfigurationModelBuilder;
import com._1c.dmf.model.configuration.Parameter.ParameterBuilder;
import com._1c.dmf.model.entities.Attribute.AttributeBuilder;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.EntitiesModel.EntitiesModelBuilder;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.Entity.EntityBuilder;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.common.DateFraction;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.code.CodeType;
import com._1c.dmf.v8.converters.parameters.owner.OwnerCollection;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.inject.Guice;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Builds a configuration model as a host's model builder does, with the Parameters names, and
 * compares two of them through the comparator and the real converter storage. Parameters are given
 * as pointers, each followed by its value unless it is a marker.
 */
final class Configurations {
    /**
     * Every instance uses the same compatibility mode, so two models built for one compare differ
     * only in what the test adds.
     */
    private final EntitiesModelBuilder entities = EntitiesModelBuilder.entitiesModel(CompatibilityMode.VERSION_8_3_23);
    /**
     * Built over the entities builder, to which entity() later adds each entity.
     */
    private final ConfigurationModelBuilder configuration = ConfigurationModelBuilder.configurationModel(entities);
    /**
     * The entity that attribute(), parent() and field() extend. It is null until entity() or
     * catalog() is first called, so those methods throw NullPointerException before that.
     */
    private EntityBuilder entity;

    /**
     * The high half is fixed and the low half is the number. So id(1) in an old model equals id(1)
     * in a new model, and different numbers give different ids.
     */
    static UUID id(int number) {
        return new UUID(0x6a1f2c10L, number);
    }

    /**
     * A fresh injector is made on each call, so no comparator state carries from one compare to
     * the next. The storage's reference-id function builds the id from the first argument's name
     * and ignores the second.
     */
    static ChangesModel compare(ConfigurationModel oldModel, ConfigurationModel newModel) {
        return Guice.createInjector(new ComparatorModule(new ConverterStorage(
                        (ref, newRef) -> Expressions.createRefId(ref.getName()))))
                .getInstance(IComparator.class)
                .compare(oldModel, newModel);
    }

    /**
     * Iterators.getOnlyElement throws if no migration or more than one migration belongs to the
     * named entity.
     */
    static Migration migration(ChangesModel changes, String entityName) {
        return Iterators.getOnlyElement(changes.getMigrations().stream()
                .filter(migration -> migration.getEntity().getName().equals(entityName))
                .iterator());
    }

    /**
     * Searches the target model when target is true and the source model otherwise. It throws
     * unless exactly one entity has that name.
     */
    static Entity entity(ChangesModel changes, boolean target, String name) {
        return Iterables.getOnlyElement((target ? changes.getTarget() : changes.getSource()).getEntitiesByName(name));
    }

    /**
     * The parameters go at entity level, with no attribute name and a null second argument.
     * Example: entity("_InfoRg4", INFO_REG, MD_OBJECT_ID, id(4)) adds INFO_REG as a marker and
     * MD_OBJECT_ID with the UUID as its value.
     */
    Configurations entity(String name, Object... parameters) {
        entity = EntityBuilder.entity(name);
        entities.add(entity);
        parameters(parameters).forEach(parameter -> configuration.add(name, null, parameter));
        return this;
    }

    /**
     * Applies to the entity made by the last entity() or catalog() call.
     */
    Configurations parent(String parentName) {
        entity.setParent(parentName);
        return this;
    }

    /**
     * The attribute gets a one-type list, and each parameter is attached to it, keyed by the
     * current entity's name and the attribute name.
     */
    Configurations attribute(String name, DataType type, Object... parameters) {
        entity.add(AttributeBuilder.attribute(name, DataTypeList.typeList(type), false));
        parameters(parameters).forEach(parameter -> configuration.add(entity.getName(), null, name, parameter));
        return this;
    }

    /**
     * A catalog that is neither hierarchical nor owned, without a code, with its reference, version,
     * mark and description columns; the parameters given are added to its own.
     */
    Configurations catalog(String name, int id, int descriptionLength, Object... parameters) {
        // The metadata object code is the entity name and the id is id(id). Because of this,
        // catalog("_Reference1", 1, 25) built separately for the old and new models yields
        // matching objects.
        entity(name, Parameters.REFERENCE, Parameters.MD_OBJECT_ID, id(id), Parameters.MD_OBJECT_CODE, name,
                Parameters.DESCRIPTION_LENGTH, descriptionLength, Parameters.CODE_TYPE, CodeType.TEXT,
                Parameters.CODE_LENGTH, 0, Parameters.OWNER_COLLECTION, new OwnerCollection(List.of()));
        // Caller parameters are added after the defaults, at entity level.
        parameters(parameters).forEach(parameter -> configuration.add(name, null, parameter));
        // The check looks at the raw varargs. Passing the HIERARCHICAL pointer, as in
        // HIERARCHICAL, true, suppresses the false default; otherwise HIERARCHICAL false is added.
        if (!List.of(parameters).contains(Parameters.HIERARCHICAL)) {
            configuration.add(name, null, ParameterBuilder.parameter(Parameters.HIERARCHICAL.getName()).setValue(false));
        }
        // _IDRRef refers to the catalog itself. The description column's string length and the
        // DESCRIPTION_LENGTH parameter both come from descriptionLength.
        return attribute("_IDRRef", DataType.refSelf(name), Parameters.ID)
                .attribute("_Version", DataType.rowVersion(), Parameters.ROWVERSION)
                .attribute("_Marked", DataType.bool(), Parameters.MARKED)
                .attribute("_Description", DataType.string(descriptionLength, false), Parameters.DESCRIPTION);
    }

    /**
     * A typed field of one numeric, string or reference type: a property of the object with that id.
     */
    Configurations field(String name, int id, DataType type, Object... parameters) {
        // A type has one kind, so at most one of the three flags is true. Any other kind leaves
        // all three false.
        boolean numeric = type.getKind() == DataTypeKind.NUMERIC;
        boolean string = type.getKind() == DataTypeKind.STRING;
        boolean ref = type.getKind() == DataTypeKind.REF;
        // The domain follows the attribute type. Numeric length and precision are filled only for
        // a number, string length only for a string, and a single RefInfo naming the referenced
        // table only for a reference; every other slot is false, zero or empty. For numeric(10,
        // 2), the numeric length and precision are 10 and 2, and the string length is 0.
        DbFieldDomain domain = new DbFieldDomain(false, numeric, false, string, numeric ? type.getLength() : 0,
                numeric ? type.getPrecision() : 0, false, EnumSet.noneOf(DateFraction.class),
                string ? type.getLength() : 0, false,
                ref ? List.of(new DbFieldDomain.RefInfo(type.getRefTableName(), List.of())) : List.of(),
                ref, false, false, false, false, false, 0, false);
        // The attribute and the caller's parameters come first. After that, the TYPED_FIELD
        // marker, the field's own id and the domain are attached to the same attribute.
        attribute(name, type, parameters);
        parameters(Parameters.TYPED_FIELD, Parameters.MD_OBJECT_ID, id(id), Parameters.DB_FIELD_DOMAIN, domain)
                .forEach(parameter -> configuration.add(entity.getName(), null, name, parameter));
        return this;
    }

    ConfigurationModel build() {
        return configuration.build();
    }

    /**
     * The element at each name position must be a NamedParameterPointer; otherwise the cast throws
     * ClassCastException. Example: (ID, REFERENCE, MD_OBJECT_ID, uuid) gives ID and REFERENCE
     * without values and MD_OBJECT_ID with uuid. An empty array gives an empty list.
     */
    private static List<ParameterBuilder> parameters(Object... parameters) {
        List<ParameterBuilder> result = new ArrayList<>();
        for (int i = 0; i < parameters.length; i++) {
            ParameterBuilder parameter = ParameterBuilder.parameter(((NamedParameterPointer<?>) parameters[i]).getName());
            // The pre-increment consumes the value, so the next loop step starts at the following
            // pointer. A pointer at the end of the array stays a marker.
            if (i + 1 < parameters.length && !(parameters[i + 1] instanceof NamedParameterPointer)) {
                parameter.setValue(parameters[++i]);
            }
            result.add(parameter);
        }
        return result;
    }
}
