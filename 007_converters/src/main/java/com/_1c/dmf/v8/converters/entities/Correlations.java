/*
 * Builds predicates and parameter pointers that pair an entity of the new model with its
 * counterpart in the old model, and helpers that fetch that counterpart directly. Every old-model
 * lookup goes through oldMdObjectOrNull, which searches the old model of the entity's extension
 * zone by the entity's MD_OBJECT_ID value. oldMdObject(context, entity) turns a miss into an
 * exception, while the predicate and pointer forms turn it into false or "absent". The converters
 * in this package use these pieces in their conditions, validators and row sources.
 * identicalAttributes finds attributes copied unchanged from a migration's source entity, and the
 * compatibility predicates read the compatibility mode of the new or old model.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.AttributeExpression;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Общий набор предикатов для корреляции сущностей.
 */
public class Correlations {

    /**
     * Applies the given predicate to the holder's parent instead of the holder itself; a holder
     * with no parent yields false.
     */
    public static <T extends INewEntityParameterHolder, C extends IComparisonContext> IPredicate<T, C> parent(
            IPredicate<? super INewEntityParameterHolder, ? super C> predicate) {
        return (c, p) -> {
            INewEntityParameterHolder parameterHolder = p;
            // The null test comes first so that, through && short-circuiting, the wrapped
            // predicate is never handed a null parent.
            return parameterHolder.getParent() != null && predicate.match(c, parameterHolder.getParent());
        };
    }

    /**
     * Применяет предикат к сущности из предыдущей версии модели, для которой метаданные являются текущими.
     */
    public static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> oldMdObject(
            IPredicate<? super IEntityParameterHolder, ? super IEntityComparisonContext> predicate) {
        // Yields false when the old model has no counterpart, so a validator fails instead of
        // throwing; a missing MD_OBJECT_ID still raises IllegalArgumentException from
        // oldMdObjectOrNull.
        return (context, p) -> {
            IEntityParameterHolder old = oldMdObjectOrNull(context, p);
            return old != null && predicate.match(context, old);
        };
    }

    /**
     * Возвращает значения параметра из сущности из предыдущей версии модели, для которой метаданные являются текущими.
     */
    public static <V> IParameterPointer<INewEntityParameterHolder, IComparisonContext, V> oldMdObject(
            final IParameterPointer<? super IEntityParameterHolder, ? super IComparisonContext, V> parameterPointer) {
        // isPresent is false when there is no counterpart, but value uses the throwing
        // oldMdObject, so callers must check isPresent first or risk NoSuchElementException.
        return new IParameterPointer<INewEntityParameterHolder, IComparisonContext, V>() {
            @Override
            public boolean isPresent(IComparisonContext context, INewEntityParameterHolder parametersHolder) {
                IEntityParameterHolder old = oldMdObjectOrNull(context, parametersHolder);
                return old != null && parameterPointer.isPresent(context, old);
            }

            @Override
            public V value(IComparisonContext context, INewEntityParameterHolder parametersHolder) {
                return parameterPointer.value(context, oldMdObject(context, parametersHolder));
            }
        };
    }

    /**
     * True when the old model has no entity with the same MD_OBJECT_ID; converters use the
     * negation to pick entities that exist in both models.
     */
    public static IPredicate<INewEntityParameterHolder, IComparisonContext> isNewMdObject() {
        return (context, p) -> oldMdObjectOrNull(context, p) == null;
    }

    /**
     * Возвращает параметры для сущности из предыдущей версии модели, для которой метаданные являются текущими, или null,
     * если такая сущность не найдена.
     */
    @Nullable
    public static IOldEntityParameterHolder oldMdObjectOrNull(IComparisonContext context,
            INewEntityParameterHolder entity) {
        // Entities without MD_OBJECT_ID are rejected with IllegalArgumentException, so every
        // predicate built on this lookup fails hard for them rather than returning false.
        Preconditions.checkArgument(Parameters.MD_OBJECT_ID.isPresent(context, entity),
                "Entity \"%s\" must have %s parameter", entity, Parameters.MD_OBJECT_ID.getName());
        // The search is limited to the old model of the new entity's extension zone; tryFind gives
        // null on a miss, which is what the @Nullable result passes on.
        return context.getOldModel(entity.getEntity().getExtZone()).tryFind(context, Parameters.MD_OBJECT_ID,
                Parameters.MD_OBJECT_ID.value(context, entity));
    }

    /**
     * Возвращает параметры для сущности-расширения с именем из параметра
     * {@link Parameters#EXTENSION} из предыдущей версии модели.
     */
    public static IOldEntityParameterHolder oldExtensionObject(IComparisonContext context,
            INewEntityParameterHolder entity) {
        // Looks up by the entity's EXTENSION value rather than MD_OBJECT_ID, in the same extension
        // zone, with no precondition and no null-returning variant.
        return context.getOldModel(entity.getEntity().getExtZone()).find(context, Parameters.EXTENSION,
                Parameters.EXTENSION.value(context, entity));
    }

    /**
     * Возвращает параметры для сущности из предыдущей версии модели, для которой метаданные являются текущими.
     * <em>Внимание:</em> если такая сущность не найдена, бросает {@link NoSuchElementException}.
     */
    public static IOldEntityParameterHolder oldMdObject(IComparisonContext context, INewEntityParameterHolder entity) {
        IOldEntityParameterHolder result = oldMdObjectOrNull(context, entity);
        // A miss here means the caller skipped the isNewMdObject check; the localized message
        // names the new-model entity.
        if (result == null) {
            throw new NoSuchElementException(
                    IMessagesList.Messages.old_configuration_model_does_not_contain_entity(entity)
            );
        }
        return result;
    }

    /**
     * Only an entity fed by exactly one migration gets a mapping: with one migration the call
     * delegates to identicalAttributes(Migration), with zero or two it returns an empty map,
     * because no single source can be named.
     */
    public static Map<Attribute, Attribute> identicalAttributes(IEntityComparisonContext context, Entity entity) {
        Set<Migration> migrations = context.getMigrations(entity);
        return migrations.size() == 1
                ? identicalAttributes(Iterables.getOnlyElement(migrations))
                : Collections.emptyMap();
    }

    public static Map<Attribute, Attribute> identicalAttributes(Migration migration) {
        // Only migrations that read straight from an entity reference qualify; any other row
        // source yields an empty map.
        if (migration.getRowSource() instanceof FromEntityReference) {
            Entity oldEntity = migration.getEntity();
            FromEntityReference oldReference = (FromEntityReference) migration.getRowSource();
            // For each attribute of the migration's entity, its expression is kept only if it is a
            // plain AttributeExpression over this same source reference. Example: an attribute
            // filled by source.Name maps to Name, while an attribute filled by a computed
            // expression is dropped.
            return oldEntity.getAttributes().stream()
                    .map(a -> Maps.immutableEntry(a, migration.getAttributeExpression(a)))
                    .filter(e -> e.getValue() instanceof AttributeExpression)
                    .map(e -> Maps.immutableEntry(e.getKey(), (AttributeExpression) e.getValue()))
                    .filter(e -> e.getValue().getEntityReference().equals(oldReference))
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getAttribute()));
        } else {
            return Collections.emptyMap();
        }
    }

    public static IPredicate<IEntityParameterHolder, IComparisonContext> compatibility832Enabled() {
        return compatibilityEnabled(CompatibilityMode.VERSION_8_3_2);
    }

    /**
     * Tests the compatibility mode of the model owning the holder's entity against the given
     * version; the comparison context is not used.
     */
    public static IPredicate<IEntityParameterHolder, IComparisonContext> compatibilityEnabled(
            CompatibilityMode compatibilityMode) {
        return (comparisonContext, parameterHolder)
                -> parameterHolder.getEntity().getModel().getCompatibilityMode()
                .checkCompatibility(compatibilityMode);
    }

    /**
     * Reads the compatibility mode of the old configuration model and ignores the holder, so every
     * holder gets the same answer within one comparison.
     */
    public static IPredicate<IParametersHolder, IComparisonContext> oldCompatibility832Enabled() {
        return (comparisonContext, parameterHolder)
                -> comparisonContext.getOldConfigurationModel()
                .getEntitiesModel().getCompatibilityMode().checkCompatibility(CompatibilityMode.VERSION_8_3_2);
    }
}
