/*
 * Runs the comparator that ComparatorModule builds over a storage of converters the test fills, on
 * two configuration models that each hold entities A, B and C, and checks the changes model it
 * returns. Each test adds converters to the shared Storage field before it calls compare. Some
 * tests then add more converters and call compare again, so the second run sees both sets. Every
 * converter is a dynamic proxy: its condition, validator and priority come from arguments, and its
 * own method is answered by a function of that method's raw argument array.
 */
package com._1c.dmf.internal.comparator;

import static com._1c.dmf.model.configuration.Parameter.ParameterBuilder.parameter;
import static com._1c.dmf.model.entities.Attribute.AttributeBuilder.attribute;
import static com._1c.dmf.model.entities.DataType.string;
import static com._1c.dmf.model.entities.DataTypeList.typeList;
import static com._1c.dmf.model.entities.Entity.EntityBuilder.entity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.comparator.ComparatorException;
import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IComparator;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IConverterStorage;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.IRelationsConverter;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IFilterConverter;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.configuration.ConfigurationModel.ConfigurationModelBuilder;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.EntitiesModel.EntitiesModelBuilder;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.junit.jupiter.api.Test;

/**
 * The compare job through ComparatorModule, and the rules it rests on, with small converters of the test's own.
 */
class ComparatorTest
{
    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so converters added
     * in one test do not reach another.
     */
    private final Storage storage = new Storage();
    /**
     * Both models come from the same builder, so their entities share names but are distinct
     * objects; oldEntity and newEntity choose between them, and the assertSame checks rely on
     * that.
     */
    private final ConfigurationModel oldModel = model();
    private final ConfigurationModel newModel = model();

    @Test
    void compareBuildsAMigrationPerRowSourceWithAnExpressionPerAttribute()
    {
        migrateAFromItsOldSelf();
        // This is the only ABSOLUTE converter here. It maps each new attribute to the same-named
        // attribute of the row source's old entity, so new A.code becomes attribute(from, old
        // A.code).
        storage.attributes.add(attributeConverter(ConverterPriority.ABSOLUTE, args -> {
            FromEntityReference from = (FromEntityReference) ((IAttributeComparisonContext) args[0]).getRowSource().getRowSource();
            return Expressions.attribute(from, from.getEntity().getAttributeByName(((IAttributeParameterHolder) args[2]).getName()));
        }));
        // The filter asks the context for the converted expression of name, so it is built on what
        // the attribute converter produced: eq(attribute(from, old A.name), "x").
        storage.filters.add(converter(IFilterConverter.class, args -> Expressions.eq(
            ((IAttributeComparisonContext) args[0]).getConvertExpression(newEntity("A").getAttributeByName("name")),
            Expressions.stringValue("x"))));
        // a control converter may ask for the migrations of its own entity
        storage.controls.add(converter(IControlConverter.class, args -> control(
            ((IEntityComparisonContext) args[0]).getMigrations(entityOf(args[1])).isEmpty() ? entityOf(args[1]) : newEntity("A"))));

        ChangesModel changes = compare();

        assertSame(oldModel.getEntitiesModel(), changes.getSource());
        assertSame(newModel.getEntitiesModel(), changes.getTarget());
        Entity a = newEntity("A");
        // Only A carries MIGRATED, so only A gets a row source and therefore the single migration.
        assertEquals(1, changes.getMigrations().size());
        Migration migration = changes.getMigrationsForEntity(a).iterator().next();
        FromEntityReference from = (FromEntityReference) migration.getRowSource();
        assertSame(oldEntity("A"), from.getEntity());
        Expression name = Expressions.attribute(from, oldEntity("A").getAttributeByName("name"));
        assertEquals(name, migration.getAttributeExpression(a.getAttributeByName("name")));
        assertEquals(Expressions.attribute(from, oldEntity("A").getAttributeByName("code")),
            migration.getAttributeExpression(a.getAttributeByName("code")));
        assertEquals(Expressions.eq(name, Expressions.stringValue("x")), migration.getFilter());
        // No converter here supplies a parent reference, so the test expects none.
        assertNull(migration.getParentReferenceExpression());
        // a control per new entity, B and C included though they have no migration
        assertEquals(3, changes.getControls().size());
    }

    /**
     * The first compare passes only if the converter whose condition is false is never called,
     * since its work throws.
     */
    @Test
    void convertersAreChosenByTheirConditionAndMustPassTheirValidator()
    {
        migrateAFromItsOldSelf();
        storage.entities.add(converter(IEntityConverter.class, null, entity -> false, entity -> false, args -> {
            throw new AssertionError("not chosen");
        }));
        storage.attributes.add(attributeConverter(ConverterPriority.ABSOLUTE, args -> Expressions.stringValue("v")));
        // The single migration comes from migrateAFromItsOldSelf; the refused converter adds
        // nothing.
        assertEquals(1, compare().getMigrations().size());

        // This control converter applies to every entity, but its validator rejects B, so the test
        // expects the comparison to fail with a message that names B.
        storage.controls.add(converter(IControlConverter.class, null, entity -> true, entity -> !"B".equals(entity.getName()),
            args -> control(entityOf(args[1]))));
        ComparatorException invalid = assertThrows(ComparatorException.class, this::compare);
        assertTrue(invalid.getMessage().contains("B"), invalid.getMessage());
    }

    /**
     * Converters are added in mixed priority order so that the test checks their ordering rather
     * than the order they were added.
     */
    @Test
    void attributeConvertersChainFromExactlyOneAbsolute()
    {
        migrateAFromItsOldSelf();
        storage.attributes.add(attributeConverter(ConverterPriority.POST, args -> suffix(args[1], "dropped post")));
        storage.attributes.add(attributeConverter(ConverterPriority.SECONDARY, args -> suffix(args[1], "1")));
        storage.attributes.add(attributeConverter(ConverterPriority.POST, args -> suffix(args[1], "post")));
        storage.attributes.add(attributeConverter(ConverterPriority.SECONDARY, args -> suffix(args[1], "2")));
        // Four converters exist but none is ABSOLUTE, so the chain has no start and compare must
        // fail.
        assertThrows(ComparatorException.class, this::compare, "no ABSOLUTE converter");

        storage.attributes.add(attributeConverter(ConverterPriority.ABSOLUTE, args -> {
            // An ABSOLUTE converter starts the chain, so the previous expression it receives in
            // args[1] is null.
            assertNull(args[1]);
            return Expressions.stringValue(((IAttributeParameterHolder) args[2]).getName());
        }));
        Migration migration = compare().getMigrations().iterator().next();
        // The test expects "code", then concat with "1", then "2", then "post". The SECONDARY ones
        // run in the order they were added, after the ABSOLUTE one. The "dropped post" suffix of
        // the first POST converter is expected to be absent.
        Expression expected = suffix(suffix(suffix(Expressions.stringValue("code"), "1"), "2"), "post");
        assertEquals(expected, migration.getAttributeExpression(newEntity("A").getAttributeByName("code")));

        // A second ABSOLUTE converter makes the chain's start ambiguous, so compare must fail
        // again.
        storage.attributes.add(attributeConverter(ConverterPriority.ABSOLUTE, args -> Expressions.stringValue("again")));
        assertThrows(ComparatorException.class, this::compare, "two ABSOLUTE converters");
    }

    @Test
    void attributeExpressionsAskedForInACycleAreAnError()
    {
        migrateAFromItsOldSelf();
        // name needs code, code needs name
        storage.attributes.add(attributeConverter(ConverterPriority.ABSOLUTE, args -> ((IAttributeComparisonContext) args[0])
            .getConvertExpression(newEntity("A").getAttributeByName("name".equals(((IAttributeParameterHolder) args[2]).getName()) ? "code" : "name"))));
        // Resolving name asks for code, and resolving code asks for name, so the request can never
        // finish.
        assertThrows(ComparatorException.class, this::compare);
    }

    @Test
    void entitiesAreProcessedOnDemandOnceAndACycleIsAnError()
    {
        // The condition records each entity it is checked for and always answers true, since add
        // on an ArrayList returns true.
        List<String> processed = new ArrayList<>();
        // A needs B's migrations first; B gets no migration but a control
        storage.entities.add(converter(IEntityConverter.class, null, entity -> processed.add(entity.getName()), entity -> true, args -> {
            if ("A".equals(entityOf(args[1]).getName()))
            {
                // B's converter returns no row sources, so A sees an empty set of migrations for
                // B.
                assertEquals(Set.of(), ((IEntityComparisonContext) args[0]).getMigrations(newEntity("B")));
            }
            return List.of();
        }));
        storage.controls.add(converter(IControlConverter.class, args -> control(entityOf(args[1]))));
        ChangesModel changes = compare();
        // A asks for B while A is in progress, so B is handled on demand before C. The list shows
        // each entity only once and in the order A, B, C.
        assertEquals(List.of("A", "B", "C"), processed);
        assertEquals(3, changes.getControls().size());

        // B needs A's migrations while A waits for B's
        storage.entities.add(converter(IEntityConverter.class, args -> {
            if ("B".equals(entityOf(args[1]).getName()))
            {
                ((IEntityComparisonContext) args[0]).getMigrations(newEntity("A"));
            }
            return List.of();
        }));
        assertThrows(ComparatorException.class, this::compare);
    }

    @Test
    void relationGroupsAreMergedSoTheyStayDisjoint()
    {
        // in the old model A relates to B and C to itself, then B to C joins the two groups; in the new one nothing relates
        storage.relations.add(converter(IRelationsConverter.class, args -> {
            // In the old model, A relates to B, while B and C both relate to C.
            Entity entity = entityOf(args[1]);
            if (entity.getModel() != oldModel.getEntitiesModel())
            {
                return Set.of();
            }
            return Set.of(oldEntity("A".equals(entity.getName()) ? "B" : "C"));
        }));
        ChangesModel changes = compare();
        // The groups {A, B}, {C} and then {B, C} overlap, so the test expects them merged into the
        // single group {A, B, C}.
        assertEquals(ImmutableSet.of(ImmutableSet.of(oldEntity("A"), oldEntity("B"), oldEntity("C"))), changes.getSourceEntityRelations());
        assertEquals(Set.of(), changes.getTargetEntityRelations());
    }

    private ChangesModel compare()
    {
        // Each call makes a fresh injector, so every run gets new comparator objects but the same
        // storage with everything added so far.
        return Guice.createInjector(new ComparatorModule(storage)).getInstance(IComparator.class).compare(oldModel, newModel);
    }

    /**
     * A, B and C with two string attributes each; only A carries a parameter, so B, C and the attributes have none.
     */
    private static ConfigurationModel model()
    {
        EntitiesModelBuilder entities = EntitiesModelBuilder.entitiesModel(CompatibilityMode.VERSION_8_3_10);
        // Every entity gets the same two string attributes, code and name, which the attribute
        // tests look up by name.
        for (String name : List.of("A", "B", "C"))
        {
            entities.add(entity(name)
                .add(attribute("code", typeList(string(9, false)), false))
                .add(attribute("name", typeList(string(25, true)), false)));
        }
        // MIGRATED is attached to A alone, and the entity converter of migrateAFromItsOldSelf keys
        // on it.
        return ConfigurationModelBuilder.configurationModel(entities).add("A", null, parameter("MIGRATED")).build();
    }

    /**
     * An entity converter, chosen for the entities that carry MIGRATED, whose row source is the entity of the old model.
     */
    private void migrateAFromItsOldSelf()
    {
        // Asks the holder, within the comparison context, whether it carries MIGRATED.
        IPredicate<IParametersHolder, IComparisonContext> migrated = (ctx, holder) -> holder.hasParameter(ctx, "MIGRATED");
        // The condition and validator accept every entity, so the work runs for A, B and C. Only
        // A, which carries MIGRATED, gets a row source from its old-model namesake; B and C get an
        // empty list.
        storage.entities.add(converter(IEntityConverter.class, null, entity -> true, entity -> true, args -> {
            IEntityParameterHolder holder = (IEntityParameterHolder) args[1];
            return migrated.match((IComparisonContext) args[0], holder) ? List.of(rowSource(RowSources.fromEntity(oldEntity(holder.getName())))) : List.of();
        }));
    }

    private Entity oldEntity(String name)
    {
        // Names are unique within model(), so the first match is the only one.
        return oldModel.getEntitiesModel().getEntitiesByName(name).iterator().next();
    }

    private Entity newEntity(String name)
    {
        return newModel.getEntitiesModel().getEntitiesByName(name).iterator().next();
    }

    private static Expression suffix(Object base, String text)
    {
        // base arrives as an element of the Object[] argument array, so it is cast here.
        return Expressions.concat((Expression) base, Expressions.stringValue(text));
    }

    private static Control control(Entity entity)
    {
        // Every control gets the same static info apart from the entity name, plus a query that
        // selects no columns from that entity.
        return Control.control(false, ControlStaticInfo.staticInfo("check", entity.getName(), new UUID(0, 1)),
            Queries.select(List.of(), RowSources.fromEntity(entity)));
    }

    /**
     * A row source holder that only knows its row source.
     */
    private static IRowSourceParameterHolder rowSource(FromEntityReference rowSource)
    {
        // getRowSource answers the given row source, and every other method answers null.
        return (IRowSourceParameterHolder) Proxy.newProxyInstance(ComparatorTest.class.getClassLoader(),
            new Class<?>[] { IRowSourceParameterHolder.class },
            (proxy, method, args) -> "getRowSource".equals(method.getName()) ? rowSource : null);
    }

    /**
     * The insertion-ordered sets are handed out as they are, so converters added after an injector
     * was built still reach later runs.
     */
    private static final class Storage implements IConverterStorage
    {
        final Set<IEntityConverter> entities = new LinkedHashSet<>();
        final Set<IFilterConverter> filters = new LinkedHashSet<>();
        final Set<IAttributeConverter> attributes = new LinkedHashSet<>();
        final Set<IControlConverter> controls = new LinkedHashSet<>();
        final Set<IRelationsConverter> relations = new LinkedHashSet<>();

        @Override
        public Set<IEntityConverter> getEntityConverters()
        {
            return entities;
        }

        @Override
        public Set<IFilterConverter> getFilterConverters()
        {
            return filters;
        }

        @Override
        public Set<IAttributeConverter> getAttributeConverters()
        {
            return attributes;
        }

        @Override
        public Set<IControlConverter> getControlConverters()
        {
            return controls;
        }

        @Override
        public Set<IRelationsConverter> getRelationsConverters()
        {
            return relations;
        }
    }

    /**
     * A converter of the given kind: its condition matches the entities for which the test says so, its validator
     * accepts those that are valid, and its own method (createRowSources, getConvertExpression, createFilter,
     * createControl or getRelatedEntities) answers through work, which gets that method's arguments.
     */
    @SuppressWarnings("unchecked")
    private static <T> T converter(Class<T> kind, @Nullable ConverterPriority priority, Predicate<Entity> applies,
        Predicate<Entity> valid, Function<Object[], Object> work)
    {
        // Adapt the test's Entity predicates to IPredicate by resolving the holder's entity.
        IPredicate<IParametersHolder, IComparisonContext> condition = (ctx, holder) -> applies.test(entityOf(holder));
        IPredicate<IParametersHolder, IComparisonContext> validator = (ctx, holder) -> valid.test(entityOf(holder));
        // Object methods are answered here, so that each proxy equals only itself and the
        // LinkedHashSets can keep converters apart; without this they would fall through to work.
        return (T) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] { kind }, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "getConvertCondition":
                    return condition;
                case "getValidator":
                    return validator;
                case "getPriority":
                    // null for every kind but attribute converters, which get their priority
                    // through attributeConverter.
                    return priority;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return kind.getSimpleName();
                default:
                    // The converter's own method receives its raw arguments. args[0] is the
                    // context. args[1] is the holder, except for attribute converters, where it is
                    // the previous expression and args[2] is the attribute holder.
                    return work.apply(args);
            }
        });
    }

    private static <T> T converter(Class<T> kind, Function<Object[], Object> work)
    {
        // Applies to every entity and accepts every entity, with no priority.
        return converter(kind, null, entity -> true, entity -> true, work);
    }

    private static IAttributeConverter attributeConverter(ConverterPriority priority, Function<Object[], Object> work)
    {
        return converter(IAttributeConverter.class, priority, entity -> true, entity -> true, work);
    }

    private static Entity entityOf(Object holder)
    {
        // An attribute holder yields its attribute's entity; any other argument must be an entity
        // holder, or the cast throws ClassCastException.
        return holder instanceof IAttributeParameterHolder ? ((IAttributeParameterHolder) holder).getAttribute().getEntity()
            : ((IEntityParameterHolder) holder).getEntity();
    }
}
