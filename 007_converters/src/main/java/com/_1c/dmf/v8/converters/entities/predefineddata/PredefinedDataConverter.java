/*
 * Adds the predefined items that appear in an existing metadata object when compatibility mode
 * 8.3.2 is off. createRowSources builds a fixed source of the new predefined ids and combines it
 * with the old object's separator rows into a named id map that also carries generated ids. It
 * then resolves each item's parent, either through the id map itself or through a query over the
 * old object's stored items. The final select copies ids, parent, separators and predefined
 * columns, and the UPDATE_PREDEFINED_DATA parameter decides whether it returns rows. createIdMap
 * and idForPredefinedId supply the two helper queries.
 */
package com._1c.dmf.v8.converters.entities.predefineddata;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.SeparatorInfo;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.query.Query.QueryColumn;
import com._1c.dmf.model.rowsources.FixedData;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.NamedRowSource;
import com._1c.dmf.model.rowsources.NamedRowSourceReference;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.IIdGeneratorForPredefined;
import com._1c.dmf.v8.converters.attributes.Constants;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.entities.MdObjectWithPredefined;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isEmpty;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.boolValue;
import static com._1c.dmf.model.expressions.Expressions.column;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.in;
import static com._1c.dmf.model.expressions.Expressions.isNull;
import static com._1c.dmf.model.expressions.Expressions.isTrue;
import static com._1c.dmf.model.expressions.Expressions.nullRef;
import static com._1c.dmf.model.expressions.Expressions.refSelfToRefOne;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.model.rowsources.RowSources.from;
import static com._1c.dmf.model.rowsources.RowSources.fromQuery;
import static com._1c.dmf.v8.converters.entities.Correlations.compatibility832Enabled;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.entities.MdObjectWithPredefined.mdObjectWithPredefined;
import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.fromQuery;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.PARENT;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_DATA;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.UPDATE_PREDEFINED_DATA;

/**
 * Реализация конвертера предопределенных данных
 */
public class PredefinedDataConverter implements IEntityConverter {

    /**
     * Column aliases of the idForPredefinedId query, which the parent join and parent expression
     * read back by the same names.
     */
    private static final String ID_COLUMN_NAME = "__Id";
    private static final String PREDEFINED_ID_COLUMN_NAME = "__predefinedId";
    /**
     * Names the parent predefined id column of the fixed predefined source, and so of the id map
     * built from it.
     */
    private static final String PREDEFINED_PARENT_ID_COLUMN_NAME = "__predefinedParentId";

    /**
     * Builds the expression that gives each new predefined row its id from its predefined id
     * column.
     */
    private final IIdGeneratorForPredefined idGenerator;

    public PredefinedDataConverter(IIdGeneratorForPredefined idGenerator) {
        this.idGenerator = idGenerator;
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // Runs for an existing object with an id, outside 8.3.2 mode, when the old object already
        // had predefined data and there is at least one new predefined id.
        return and(has(MD_OBJECT_ID),
                not(isNewMdObject()),
                not(compatibility832Enabled()),
                oldMdObject(has(PREDEFINED_DATA)),
                not(isEmpty(PredefinedDataUtils.newPredefinedIds())));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        // Requires predefined data and some item with a predefined id parameter.
        return and(
                has(PREDEFINED_DATA),
                hasItem(has(PREDEFINED_ID)));
    }

    @SuppressWarnings("squid:S3776")
    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(
            IEntityComparisonContext context,
            INewEntityParameterHolder entity) {
        // The old object supplies separators, stored predefined ids and the init query, while the
        // new object supplies column names and predefined data.
        MdObjectWithPredefined mdObject = mdObjectWithPredefined(context, entity);
        MdObjectWithPredefined oldMdObject =
                mdObjectWithPredefined(context, Correlations.oldMdObject(context, entity));
        Set<UUID> newPredefinedIds = PredefinedDataUtils.newPredefinedIds().value(context, entity);

        PredefinedData predefinedData = mdObject.predefinedData();

        String idColumnName = mdObject.id().getName();
        String predefinedIdColumnName = mdObject.predefinedId().getName();

        // One row per new predefined id, holding its predefined id value and its parent's
        // predefined id in the __predefinedParentId column.
        FixedData predefinedDataSource =
                PredefinedDataUtils.createPredefinedDataSource(
                        newPredefinedIds,
                        mdObject,
                        predefinedIdColumnName,
                        PREDEFINED_PARENT_ID_COLUMN_NAME,
                        PredefinedUtils::predefinedIdValue);

        // Registered under a name so the same map can be joined to itself below when parents are
        // themselves new.
        NamedRowSource newPredefinedIdMap = RowSources.namedRowSource(
                PredefinedUtils.newPredefinedIdMapRowSourceName(mdObject),
                createIdMap(predefinedDataSource, oldMdObject,
                        column(
                                idColumnName,
                                idGenerator.createIdExpression(
                                        mdObject.entity(),
                                        column(predefinedDataSource, predefinedIdColumnName))
                        )));

        // Parent predefined ids of the new items, with UUID_NULL (no parent) removed. A parent
        // found in neither the new ids nor the old stored ids leaves the parent as the entity's
        // null reference.
        Set<UUID> parentPredefinedIds =
                newPredefinedIds.stream()
                        .map(predefinedData::getPredefinedParent)
                        .filter(predId -> !Constants.UUID_NULL.equals(predId))
                        .collect(Collectors.toSet());
        Expression parentIdExpression = nullRef(entity.getEntity().getName());

        RowSource querySource = newPredefinedIdMap;
        // Родитель среди новых предопределённых элементов
        if (!Sets.intersection(parentPredefinedIds, newPredefinedIds).isEmpty()) {
            // Self join of the id map: the child row's __predefinedParentId must equal the
            // predefined id of the joined row.
            NamedRowSourceReference idMapReference =
                    RowSources.namedRowSourceReference(newPredefinedIdMap);

            // The parent is looked up only within the same separator row.
            BooleanExpression joinCondition = eq(
                    column(newPredefinedIdMap, PREDEFINED_PARENT_ID_COLUMN_NAME),
                    column(idMapReference, predefinedIdColumnName));
            // Each separator attribute of the old object adds an equality to the condition built
            // so far.
            for (SeparatorInfo separator : oldMdObject.entity().getSeparators()) {
                String separatorName = separator.getAttribute().getName();
                joinCondition = Expressions.and(joinCondition, eq(
                        column(newPredefinedIdMap, separatorName),
                        column(idMapReference, separatorName)));
            }

            querySource =
                    RowSources.leftJoin(
                            querySource,
                            idMapReference,
                            RowSources.on(joinCondition));

            // If the self join finds no row, the previous value (the null reference) is kept;
            // otherwise the parent's generated id is turned into a reference.
            parentIdExpression =
                    if_(isNull(column(idMapReference, idColumnName)),
                            then(parentIdExpression),
                            else_(refSelfToRefOne(column(idMapReference, idColumnName))));
        }

        // Родитель среди уже существующих предопределённых элементов
        Set<UUID> oldPredefinedDataIds = oldMdObject.predefinedIds();
        // Only parents already stored in the old object are looked up, and the lookup query is
        // filtered to exactly these ids.
        Set<UUID> oldParentPredefinedIds = Sets.intersection(parentPredefinedIds, oldPredefinedDataIds);
        if (!oldParentPredefinedIds.isEmpty()) {
            QueryRowSource oldMdObjectSource =
                    RowSources.fromQuery(idForPredefinedId(oldParentPredefinedIds, oldMdObject));
            // Left join on the parent id alone; separator values are not part of this condition.
            querySource = RowSources.leftJoin(
                    querySource,
                    oldMdObjectSource,
                    RowSources.on(
                            Expressions.eq(
                                    column(newPredefinedIdMap, PREDEFINED_PARENT_ID_COLUMN_NAME),
                                    column(oldMdObjectSource, PREDEFINED_ID_COLUMN_NAME)
                            ))
            );

            // Wraps the earlier expression, so a stored parent comes first, then a parent from the
            // id map, then the null reference. For a child whose parent P is stored, P's __Id is
            // used; if P is only new, the self join's id is used; if neither, the null reference.
            parentIdExpression =
                    if_(isNull(column(oldMdObjectSource, ID_COLUMN_NAME)),
                            then(parentIdExpression),
                            else_(refSelfToRefOne(column(oldMdObjectSource, ID_COLUMN_NAME)))
                    );
        }

        List<QueryColumn> queryColumns = Lists.newArrayList();
        // The generated id from the map becomes the entity id.
        queryColumns.add(column(idColumnName, column(newPredefinedIdMap, idColumnName)));
        INewAttributeParameterHolder parentAttr =
                entity.tryFind(context, PARENT);
        // The parent column is written only when the entity has a PARENT attribute; otherwise the
        // parent joins stay in the source but their result is not selected.
        if (parentAttr != null) {
            queryColumns.add(column(parentAttr.getName(), parentIdExpression));
        }

        // Separator values are read from the id map, which takes them from the old object's init
        // query.
        queryColumns.addAll(oldMdObject
                .entity()
                .getSeparators()
                .stream()
                .map(SeparatorInfo::getAttribute)
                .map(Attribute::getName)
                .map(name -> column(name, column(newPredefinedIdMap, name)))
                .collect(Collectors.toList()));

        // Every column of the fixed predefined source is copied by name from the map.
        queryColumns.addAll(predefinedDataSource
                .getColumns()
                .stream()
                .map(name -> column(name, column(newPredefinedIdMap, name)))
                .collect(Collectors.toList()));

        // The where clause is a constant taken from UPDATE_PREDEFINED_DATA, so when it is false
        // the query returns no rows. The old object's separator attributes, resolved in the old
        // configuration model, are passed as additional parameters of the holder.
        return ImmutableList.of(
                fromQuery(
                        entity,
                        select(
                                queryColumns,
                                querySource,
                                where(isTrue(boolValue(UPDATE_PREDEFINED_DATA.value(context, entity))))),
                        oldMdObject
                                .entity()
                                .getSeparators()
                                .stream()
                                .map(SeparatorInfo::getAttribute)
                                .collect(ParameterHolders.toAdditionalParametersMap(
                                        context.getOldConfigurationModel()))));
    }

    /**
     * Selects the given id column, the columns of the new predefined source and those of the old
     * object's init query, with both sources in one from clause. The caller names the result so it
     * can be reused in joins.
     */
    @SuppressWarnings("squid:S5811")
    private RowSourceWithColumns createIdMap(
            FixedData newPredefined, MdObjectWithPredefined oldMdObject, QueryColumn idColumn) {
        QueryRowSource initPDSource = RowSources.fromQuery(PredefinedDataUtils.createInitPDQuery(oldMdObject));
        return fromQuery(select(ImmutableList.<QueryColumn>builder()
                        .add(idColumn)
                        .addAll(newPredefined.columnsToQuery())
                        .addAll(initPDSource.columnsToQuery())
                        .build(),
                from(initPDSource, newPredefined)));
    }

    /**
     * Returns the stored id (__Id) and predefined id (__predefinedId) of the old object's items
     * whose predefined id is among the given ids, for use as a parent lookup.
     */
    private Query idForPredefinedId(Collection<UUID> predefinedIds, MdObjectWithPredefined mdObject) {
        FromEntityReference oldMdObjectSource = mdObject.createEntityReference();

        return select(Queries.columns(
                column(ID_COLUMN_NAME, attribute(oldMdObjectSource, mdObject.id())),
                column(PREDEFINED_ID_COLUMN_NAME, mdObject.predefinedIdExpression(oldMdObjectSource))
        ), oldMdObjectSource, where(in(
                mdObject.predefinedIdExpression(oldMdObjectSource),
                PredefinedUtils.predefinedIdValues(predefinedIds)))
        );
    }
}
