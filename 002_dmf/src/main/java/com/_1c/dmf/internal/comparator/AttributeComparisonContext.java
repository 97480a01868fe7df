/*
 * Builds and caches conversion expressions for the attributes of one entity against one row
 * source, and gives converters the old and new models and their indexes. getConvertExpression
 * answers from a per-instance cache or calls createConvertExpression. That method asks the
 * converter manager for attribute converters, orders them with orderConverters and folds them into
 * one expression. Converters receive this context back and may request other attributes'
 * expressions, so nested calls share the cache and the in-progress set. A chain that comes back to
 * an attribute still being built fails with an exception.
 */
package com._1c.dmf.internal.comparator;

import com._1c.dmf.comparator.ComparatorException;
import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IConfigurationModelIndex;
import com._1c.dmf.comparator.predicates.IOldEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.internal.comparator.parameterholders.NewAttributeParameterHolder;
import com._1c.dmf.internal.comparator.parameterholders.OldEntitiesModelParameterHolder;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.ExtZone;
import com._1c.dmf.model.expressions.Expression;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class AttributeComparisonContext implements IAttributeComparisonContext {

    private final IConverterManager converterManager;
    private final ConfigurationModel oldConfigurationModel;
    private final ConfigurationModelIndex oldConfigurationModelIndex;
    private final ConfigurationModel newConfigurationModel;
    private final ConfigurationModelIndex newConfigurationModelIndex;
    private final Entity entity;
    private final IRowSourceParameterHolder rowSourceParameterHolder;
    /**
     * Finished expressions by attribute. A null result is cached too, which is why lookups use
     * containsKey rather than checking get for null.
     */
    private final Map<Attribute, Expression> processedAttributes = Maps.newHashMap();
    /**
     * Attributes whose expression is being built right now. The set catches a converter that asks
     * for the attribute it is converting, either directly or through other attributes.
     */
    private final Set<Attribute> inProcessedAttributes = Sets.newHashSet();

    /**
     * Создает контекст обработки атрибутов.
     *
     * @param converterManager             менеджер конвертеров
     * @param oldConfigurationModel        старая конфигурация
     * @param oldConfigurationModelIndex   индекс старой конфигурации
     * @param newConfigurationModel        новая конфигурация
     * @param newConfigurationModelIndex   индекс новой конфигурации
     * @param entity                       обрабатываемая сущность
     * @param rowSourceParameterHolder     источник данных
     */
    public AttributeComparisonContext(IConverterManager converterManager, ConfigurationModel oldConfigurationModel,
                                      ConfigurationModelIndex oldConfigurationModelIndex,
                                      ConfigurationModel newConfigurationModel,
                                      ConfigurationModelIndex newConfigurationModelIndex, Entity entity,
                                      IRowSourceParameterHolder rowSourceParameterHolder) {
        checkNotNull(converterManager, "converterManager must not be null");
        checkNotNull(oldConfigurationModel, "oldConfigurationModel must not be null");
        checkNotNull(oldConfigurationModelIndex, "oldConfigurationModelIndex must not be null");
        checkNotNull(newConfigurationModel, "newConfigurationModel must not be null");
        checkNotNull(newConfigurationModelIndex, "newConfigurationModelIndex must not be null");
        checkNotNull(entity, "entity must not be null");
        checkNotNull(rowSourceParameterHolder, "rowSourceParameterHolder must not be null");

        this.converterManager = converterManager;
        this.oldConfigurationModel = oldConfigurationModel;
        this.oldConfigurationModelIndex = oldConfigurationModelIndex;
        this.newConfigurationModel = newConfigurationModel;
        this.newConfigurationModelIndex = newConfigurationModelIndex;
        this.entity = entity;
        this.rowSourceParameterHolder = rowSourceParameterHolder;
    }

    @Override
    public Expression getConvertExpression(Attribute attribute) {
        // Only attributes of this context's own entity are accepted, compared by identity, because
        // the cache and the row source belong to that one entity.
        checkArgument(attribute.getEntity() == entity, "attribute \"%s\" must refer to entity \"%s\"", attribute,
            entity);
        if (processedAttributes.containsKey(attribute)) {
            return processedAttributes.get(attribute);
        } else {
            return createConvertExpression(attribute);
        }
    }

    @Override
    public IRowSourceParameterHolder getRowSource() {
        return rowSourceParameterHolder;
    }

    private Expression createConvertExpression(Attribute attribute) {

        // Проверка возможного зацикливания формирования выражений конвертации
        if (inProcessedAttributes.contains(attribute)) {
            throw new ComparatorException(IMessagesList.Messages.attribute_is_already_in_process(attribute, attribute.getEntity()));
        }
        // Marking before the converters run makes a nested request for the same attribute hit the
        // check above. For example, if A needs B and B needs A, the second request for A throws.
        inProcessedAttributes.add(attribute);
        try {
            NewAttributeParameterHolder attributeHolder = new NewAttributeParameterHolder(attribute);
            // The manager's converters are reordered so the ABSOLUTE one comes first and a POST
            // one comes last. orderConverters throws if there is no ABSOLUTE converter.
            List<IAttributeConverter> attrConverters = orderConverters(converterManager
                .getAttributeConverters(this, attributeHolder)
                .iterator(), attribute);

            // The chain starts from null, so the first (ABSOLUTE) converter receives no previous
            // expression. Every later converter receives the expression built so far and returns
            // its replacement, and the last result becomes the attribute's expression.
            Expression expression = null;
            for (IAttributeConverter attrConverter : attrConverters) {
                expression = attrConverter.getConvertExpression(this, expression, attributeHolder);
            }

            // Only a build that succeeds is cached. If a converter throws, nothing is stored and
            // the attribute can be requested again.
            processedAttributes.put(attribute, expression);
            return expression;
        } finally {
            // The mark is cleared in finally so a failed build does not leave the attribute
            // marked. Otherwise every later request for it would be reported as a cycle.
            inProcessedAttributes.remove(attribute);
        }
    }

    /**
     * Упорядочивает конвертеры таким образом,
     * чтобы заданый конвертер с приоритетом {@code ConverterPriority#ABSOLUTE} был первым в списке
     * и заданый конвертер с приоритетом {@code ConverterPriority#POST}был последним в списке.
     *
     * @param converterIterator  список конвертеров
     * @param attribute          обрабатываемый атрибут
     * @return список упорядоченных конвертеров
     */
    private List<IAttributeConverter> orderConverters(Iterator<IAttributeConverter> converterIterator,
                                                      Attribute attribute) {
        // Worked example: converters arriving as N1, A(ABSOLUTE), P(POST), N2 come out as A, N1,
        // N2, P. Inserting at index 0 puts A first wherever it arrived, and the ordinary
        // converters keep their arrival order.
        boolean absoluteFound = false;
        IAttributeConverter postConverter = null;
        List<IAttributeConverter> result = Lists.newArrayList();
        while (converterIterator.hasNext()) {
            IAttributeConverter converter = converterIterator.next();
            if (ConverterPriority.ABSOLUTE.equals(converter.getPriority())) {
                // A second ABSOLUTE converter is an error, since only one converter may start the
                // chain.
                if (absoluteFound) {
                    throw new ComparatorException(IMessagesList.Messages.attribute_must_have_exactly_one_absolute_converter(attribute,
                        attribute.getEntity()));
                }
                absoluteFound = true;
                result.add(0, converter);
            } else if (ConverterPriority.POST.equals(converter.getPriority())) {
                postConverter = converter;
            } else {
                result.add(converter);
            }
        }
        // An empty converter sequence also ends here, so every built expression starts from
        // exactly one ABSOLUTE converter.
        if (!absoluteFound) {
            throw new ComparatorException(IMessagesList.Messages.attribute_must_have_absolute_converter(attribute, attribute.getEntity()));
        }

        // The POST converter is appended only after the loop, so no other converter can end up
        // after it.
        if (postConverter != null) {
            result.add(postConverter);
        }

        return result;
    }

    @Override
    public ConfigurationModel getOldConfigurationModel() {
        return oldConfigurationModel;
    }

    @Override
    public IConfigurationModelIndex getOldConfigurationModelIndex() {
        return oldConfigurationModelIndex;
    }

    @Override
    public ConfigurationModel getNewConfigurationModel() {
        return newConfigurationModel;
    }

    @Override
    public IConfigurationModelIndex getNewConfigurationModelIndex() {
        return newConfigurationModelIndex;
    }

    @Override
    public IOldEntitiesModelParameterHolder getOldModel(@Nullable ExtZone extZone) {
        // A new holder is created on each call, and a null zone is handed over as given.
        return new OldEntitiesModelParameterHolder(oldConfigurationModel.getEntitiesModel(), extZone);
    }

    @Override
    public IOldEntitiesModelParameterHolder getOldModel() {
        // Uses the zone of this context's entity.
        return new OldEntitiesModelParameterHolder(oldConfigurationModel.getEntitiesModel(), entity.getExtZone());
    }
}
