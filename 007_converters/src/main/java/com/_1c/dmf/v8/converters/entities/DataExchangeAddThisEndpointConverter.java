/*
 * Fills a newly added exchange plan that has no separators with a single row describing this
 * endpoint. The convert condition picks entities with DATA_EXCHANGED_ENDPOINT, no old counterpart
 * and empty separator uuids, and any such entity passes validation. createRowSources builds a
 * one-row fixed data source that holds this endpoint's predefined id. It then selects the
 * reference column from it, plus the predefined id column when that is a separate column. How the
 * reference is built depends on the compatibility mode of the new model.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.FixedData;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.IIdGeneratorForPredefined;
import com._1c.dmf.v8.converters.entities.changerec.DataExchange;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Для нового плана обмена без разделителей добавляет запись об этом узле.
 */
public class DataExchangeAddThisEndpointConverter implements IEntityConverter {
    /**
     * Used only below compatibility 8.3.10, to derive the reference from the predefined id column.
     */
    private final IIdGeneratorForPredefined idGenerator;

    /**
     * Создает DataExchangeAddThisEndpointConverter.
     */
    public DataExchangeAddThisEndpointConverter(IIdGeneratorForPredefined idGenerator) {
        this.idGenerator = idGenerator;
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder,? super IEntityComparisonContext> getConvertCondition() {
        // Exchange plans with any separator uuid get no row here. Existing plans are left to
        // DataExchangeEndpointConverter, whose condition negates isNewMdObject.
        return CommonPredicates.and(CommonPredicates.has(Parameters.DATA_EXCHANGED_ENDPOINT),
                Correlations.isNewMdObject(),
                CommonPredicates.isEmpty(SeparatorUtils.separatorUuids()));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    /**
     * Строит запрос из одной строки с идентификатором этого узла.
     */
    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
            INewEntityParameterHolder entity) {
        // DataExchange supplies the column names and this endpoint's id for the entity.
        DataExchange element = new DataExchange(context, entity);

        String predefinedIdName = element.predefinedId().getName();

        // One column, named after the predefined id, and one row holding the endpoint id constant;
        // it serves as the single-row table the query selects from.
        FixedData dualRs = RowSources.fixedData(ImmutableList.of(predefinedIdName),
                ImmutableList.of(new ConstExpression[]{element.thisEndpointIdExpression()}));

        ImmutableList.Builder<Query.QueryColumn> columnsBuilder = ImmutableList.builder();

        // Taken from the new model that owns the entity, not from the old configuration.
        CompatibilityMode compatibilityMode = entity.getOwner().getEntitiesModel().getCompatibilityMode();

        // Начиная с 8.3.10 ссылка задаётся значением, иначе генерируется из предопределённого идентификатора
        Expression ref = compatibilityMode.checkCompatibility(CompatibilityMode.VERSION_8_3_10)
                ? Expressions.refValue(entity.getName(), element.thisEndpointId())
                : idGenerator.createIdExpression(entity.getEntity(), Expressions.column(dualRs, predefinedIdName));

        // The id column always receives the reference expression chosen above.
        columnsBuilder.add(Queries.column(element.id().getName(), ref));

        // When id and predefined id are the same column, adding it again would name one column
        // twice, so the copy is made only when they differ.
        if (!element.predefinedId().equals(element.id())) {
            columnsBuilder.add(Queries.column(predefinedIdName, Expressions.column(dualRs, predefinedIdName)));
        }

        return ImmutableList.of(
                ParameterHolders.fromQuery(entity, Queries.select(columnsBuilder.build(), dualRs))
        );
    }

}
