package com._1c.dmf.v8.converters.attributes.predefined;

import com._1c.dmf.common.ReferenceIdHelper;
import com._1c.dmf.common.V8Objects;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IColumnParametersHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IExpressionAssingable;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.BinaryConstExpression;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.attributes.Constants;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.common.TypeDomainPattern;
import com._1c.dmf.v8.converters.common.TypeDomainPatternUtils;
import com._1c.dmf.v8.converters.entities.MdObject;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Служебный класс, который содержит в себе выделенные методы обработки предопределенных данных.
 */
public final class PredefinedUtils
{

    /**
     * Utility holder with only static members, so it is never instantiated.
     */
    private PredefinedUtils()
    {
    }

    /**
     * Идентификатор - не предопределенный (например, для записи справочника).
     */
    private static final Expression NOT_PREDEFINED_ID = Expressions.binaryValue(Constants.UUID_NULL_AS_BINARY);

    /**
     * Имя колонки, которая используется для хранения accountPredefinedId
     */
    public static final String ACCOUNT_PREDEFINED_ID_COLUMN_NAME = "accountPredefinedId";

    /**
     * Имя колонки, которая используется для хранения characteristicPredefinedId
     */
    public static final String CHARACTERISTIC_PREDEFINED_ID_COLUMN_NAME =
        "characteristicPredefinedId";

    /**
     * Получить бинарное выражение по идентификатору ссылки.
     *
     * @param predefinedId идентификатор ссылки
     * @return выражение
     */
    public static BinaryConstExpression predefinedIdValue(UUID predefinedId)
    {
        // The UUID becomes the same byte layout used for reference ids, so the result can be
        // compared directly with refIdToBinary expressions.
        return Expressions.binaryValue(ReferenceIdHelper.referenceIdToByteArray(predefinedId));
    }

    /**
     * Получить выражения идентификаторов.
     *
     * @param predefinedIds идентификаторы
     * @return выражения
     */
    public static List<BinaryConstExpression> predefinedIdValues(Collection<UUID> predefinedIds)
    {
        // The result keeps the iteration order of the given collection. An empty collection gives
        // an empty list.
        return predefinedIds.stream().map(PredefinedUtils::predefinedIdValue).collect(Collectors.toList());
    }

    /**
     * Получить условие с выражением, когда строка относится к данным конфигурации.
     *
     * @param predefinedId - выражение идентификатора предопределенного
     * @return условие
     */
    public static BooleanExpression isMetadata(final Expression predefinedId)
    {
        // A row belongs to configuration data whenever its predefined id is anything other than
        // the null-UUID marker.
        return Expressions.not(Expressions.eq(predefinedId, notPredefinedId()));
    }

    /**
     * Получить выражение идентификатора предопределенного из источника.
     * Если параметра предопределенного в источнике нет, используется бинарное представление
     * идентификатора ссылки.
     *
     * @param context контекст правила
     * @return выражение
     */
    public static Expression predefinedIdFromSource(IAttributeComparisonContext context)
    {
        // tryFind is used because the row source may lack a predefined id column. In that case the
        // reference id converted to binary stands in for it, so callers always get a comparable
        // binary expression.
        IRowSourceItem predefinedId = context.getRowSource().tryFind(context, Parameters.PREDEFINED_ID);
        return predefinedId != null
            ? predefinedId.getExpression()
            : Expressions.refIdToBinary(context.getRowSource().find(context, Parameters.ID).getExpression());
    }

    /**
     * Получить выражение идентификатора - не предопределенный (например, для записи справочника).
     * {@link #isMetadata(Expression)}
     *
     * @return выражение
     */
    public static Expression notPredefinedId()
    {
        return NOT_PREDEFINED_ID;
    }

    /**
     * Получить имя источника новых предопределенных для общей таблицы или общей таблицы внешнего объекта.
     *
     * @param mdObject метаобъект - доменный объект или объект внешнего набора
     * @return имя RowSource
     */
    public static String newPredefinedIdMapRowSourceName(MdObject mdObject)
    {
        final String name;
        name = "newPredefinedIdMap_" + mdObject.mdObjectId();
        // Non-global entities get the locality id of their external zone as a suffix, so each zone
        // gets its own row source name. A global entity gets just "newPredefinedIdMap_" followed
        // by the object id.
        if (!mdObject.entity().isGlobal())
        {
            return name + "_" + mdObject.entity().getExtZone().getLocalityId();
        }
        return name;
    }

    /**
     * Получить имя источника новых внешних измерений для общей таблицы или общей таблицы внешнего объекта.
     *
     * @param mdObjectId идентификатор метаобъекта
     * @return имя RowSource
     */
    public static String newPredefinedExtDimsRowSourceName(UUID mdObjectId)
    {
        return "newPredefinedExtDims_" + mdObjectId;
    }

    /**
     * Получить условие с выражением, когда строка относится к данным конфигурации:
     * идентификатор предопределенного совпадает с идентификатором ссылки.
     *
     * @param predefinedId выражение идентификатора предопределенного
     * @param id           выражение с id значения
     * @return условие
     */
    public static BooleanExpression isMetadataIfEnableCompatibility832(
        final Expression predefinedId, final Expression id)
    {
        // In compatibility mode 8.3.2 and above, a row is predefined exactly when its predefined
        // id equals its own reference id in binary form. The null marker is not consulted here.
        return Expressions.eq(predefinedId, Expressions.refIdToBinary(id));
    }

    /**
     * Получить условие с выражением, когда строка относится к данным конфигурации:
     * идентификатор предопределенного совпадает с идентификатором ссылки.
     *
     * @param context контекст правила
     * @return условие
     */
    public static BooleanExpression isMetadataIfEnableCompatibility832(
        final IAttributeComparisonContext context)
    {
        IRowSourceItem id = context.getRowSource().find(context, Parameters.ID);
        // The ID item is looked up with find, not tryFind, so it must exist in the row source.
        return isMetadataIfEnableCompatibility832(predefinedIdFromSource(context), id.getExpression());
    }

    /**
     * Создать константу из значения.
     * Если в value null, то создается значение null с типами nullTypes.
     *
     * @param value значение
     * @param nullTypes множество типов, в которое должен попасть null
     * @return выражение
     * @throws IllegalArgumentException если тип value не известен
     */
    public static ConstExpression createConstant(@Nullable Object value, DataTypeList nullTypes)
    {
        // The null check comes first, because the instanceof checks below never match null. The
        // caller's nullTypes supply the type that a null value cannot carry itself.
        if (value == null)
        {
            return Expressions.nullValue(nullTypes);
        }
        if (value instanceof Boolean)
        {
            return Expressions.boolValue((Boolean)value);
        }
        if (value instanceof String)
        {
            return Expressions.stringValue((String)value);
        }
        if (value instanceof BigDecimal)
        {
            return Expressions.numericValue((BigDecimal) value);
        }
        if (value instanceof TypeDomainPattern)
        {
            // A type pattern is stored as its serialized binary form, not as a structured value.
            return Expressions.binaryValue(TypeDomainPatternUtils.serialize(((TypeDomainPattern)value)));
        }
        // Only null, Boolean, String, BigDecimal and TypeDomainPattern are supported. Any other
        // class, including other Number types, is rejected.
        throw new IllegalArgumentException(
            IMessagesList.Messages.cannot_create_constant_expression(value.getClass()));
    }

    /**
     * Получить указатель на идентификаторы предопределенных данных.
     *
     * @return указатель
     */
    public static IParameterPointer<IParametersHolder, IComparisonContext, Set<UUID>> predefinedDataIds()
    {
        return new IParameterPointer<IParametersHolder, IComparisonContext, Set<UUID>>()
        {
            @Override
            public boolean isPresent(IComparisonContext context, IParametersHolder parametersHolder)
            {
                // Always present. Absence of predefined data is expressed by value returning an
                // empty set instead.
                return true;
            }

            @Override
            public Set<UUID> value(IComparisonContext context, IParametersHolder parametersHolder)
            {
                // Reads the predefined data of the given holder. With no data the result is an
                // immutable empty set, never null.
                return Parameters.PREDEFINED_DATA.isPresent(context, parametersHolder)
                    ? Parameters.PREDEFINED_DATA.value(context, parametersHolder).getIds()
                    : ImmutableSet.of();
            }
        };
    }

    /**
     * Получить указатель на родителей предопределенных данных.
     *
     * @return указатель
     */
    public static IParameterPointer<IColumnParametersHolder<?>, IComparisonContext, Map<UUID, UUID>> predefinedParents()
    {
        return new IParameterPointer<IColumnParametersHolder<?>, IComparisonContext, Map<UUID, UUID>>()
        {
            @Override
            public boolean isPresent(IComparisonContext context, IColumnParametersHolder<?> parametersHolder)
            {
                return true;
            }

            @Override
            public Map<UUID, UUID> value(IComparisonContext context, IColumnParametersHolder<?> parameterHolder)
            {
                // Predefined data belongs to the owning entity, so it is read from getOwner()
                // rather than from the column holder itself.
                if (!Parameters.PREDEFINED_DATA.isPresent(context, parameterHolder.getOwner()))
                {
                    return Collections.emptyMap();
                }
                PredefinedData predefinedData = Parameters.PREDEFINED_DATA.value(context, parameterHolder.getOwner());
                // The map is keyed by every predefined id. Guava's Maps.toMap rejects null values,
                // so getPredefinedParent has to yield a non-null value for each id.
                return Maps.toMap(predefinedDataIds().value(context, parameterHolder.getOwner()),
                    predefinedData::getPredefinedParent);
            }
        };
    }

    /**
     * Получить указатель на значения предопределенных данных в колонке.
     *
     * @return указатель
     */
    public static IParameterPointer<IColumnParametersHolder<?>, IComparisonContext, Map<UUID, Object>> predefinedValues()
    {
        return new IParameterPointer<IColumnParametersHolder<?>, IComparisonContext, Map<UUID, Object>>()
        {
            @Override
            public boolean isPresent(IComparisonContext context, IColumnParametersHolder<?> parameterHolder)
            {
                return true;
            }

            @Override
            public Map<UUID, Object> value(IComparisonContext context, IColumnParametersHolder<?> parameterHolder)
            {
                if (!Parameters.PREDEFINED_DATA.isPresent(context, parameterHolder.getOwner()))
                {
                    return ImmutableMap.of();
                }
                PredefinedData predefinedData = Parameters.PREDEFINED_DATA.value(context, parameterHolder.getOwner());
                // Holds one column's values keyed by predefined id. If the column has no
                // predefined values, an empty map is returned rather than failing.
                return predefinedData.hasColumn(parameterHolder.getName())
                    ? predefinedData.getPredefinedDataColumn(parameterHolder.getName())
                    : ImmutableMap.of();
            }
        };
    }

    /**
     * Получить указатель на идентификаторы предопределенных данных для которых:
     *  - есть измененный родитель, не входящий в предопределенные.
     *
     * @return указатель
     */
    public static IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>>
    changedParentToNullPredefined()
    {
        return new IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>>()
        {
            @Override
            public boolean isPresent(IAttributeComparisonContext context, INewAttributeParameterHolder parametersHolder)
            {
                return true;
            }

            @Override
            public Set<UUID> value(IAttributeComparisonContext context, INewAttributeParameterHolder parameterHolder)
            {
                if (!Parameters.PREDEFINED_DATA.isPresent(context, parameterHolder.getOwner()))
                {
                    return Collections.emptySet();
                }
                PredefinedData predefinedData = Parameters.PREDEFINED_DATA.value(context, parameterHolder.getOwner());
                Set<UUID> predefinedDataIds = predefinedDataIds().value(context, parameterHolder.getOwner());
                // Ids whose parent differs between the new model and the source, restricted to
                // those whose new parent is not among the entity's current predefined ids.
                return CommonPredicates.differingKeys(predefinedParents(), Correlations.fromSource(predefinedParents()))
                    .value(context, parameterHolder).stream()
                    .filter((id) -> !predefinedDataIds.contains(predefinedData.getPredefinedParent(id)))
                    .collect(Collectors.toSet());
            }
        };
    }

    /**
     * Получить указатель на идентификаторы предопределенных данных для которых:
     *  - есть измененный родитель в старых предопределенных.
     *
     * @return указатель
     */
    public static IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>>
    changedParentToOldPredefined()
    {
        return new IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>>()
        {
            @Override
            public boolean isPresent(IAttributeComparisonContext context, INewAttributeParameterHolder parametersHolder)
            {
                return true;
            }

            @Override
            public Set<UUID> value(IAttributeComparisonContext context, INewAttributeParameterHolder parameterHolder)
            {
                // Qualified name, because the imported Correlations is a different class. With no
                // old counterpart, nothing can have moved under an old parent, so the result is
                // empty.
                IOldEntityParameterHolder oldMdObject = com._1c.dmf.v8.converters.entities.Correlations
                    .oldMdObjectOrNull(context, parameterHolder.getOwner());
                if (oldMdObject == null || !Parameters.PREDEFINED_DATA.isPresent(context, parameterHolder.getOwner()))
                {
                    return Collections.emptySet();
                }
                PredefinedData predefinedData = Parameters.PREDEFINED_DATA.value(context, parameterHolder.getOwner());
                // Old ids are read from the old entity, not the new one.
                Set<UUID> oldPredefinedIds = predefinedDataIds().value(context, oldMdObject);
                return CommonPredicates.differingKeys(predefinedParents(), Correlations.fromSource(predefinedParents()))
                    .value(context, parameterHolder).stream()
                    .filter((id) -> oldPredefinedIds.contains(predefinedData.getPredefinedParent(id)))
                    .collect(Collectors.toSet());
            }
        };
    }

    /**
     * Получить указатель на идентификаторы предопределенных данных для которых:
     *  - есть измененный родитель из новых предопределенных.
     *
     * @return указатель
     */
    public static IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>>
    changedParentToNewPredefined()
    {
        return new IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>>()
        {
            @Override
            public boolean isPresent(IAttributeComparisonContext context, INewAttributeParameterHolder parametersHolder)
            {
                return true;
            }

            @Override
            public Set<UUID> value(IAttributeComparisonContext context, INewAttributeParameterHolder parameterHolder)
            {
                IOldEntityParameterHolder oldMdObject = com._1c.dmf.v8.converters.entities.Correlations
                    .oldMdObjectOrNull(context, parameterHolder.getOwner());
                if (oldMdObject == null || !Parameters.PREDEFINED_DATA.isPresent(context, parameterHolder.getOwner()))
                {
                    return Collections.emptySet();
                }
                PredefinedData predefinedData = Parameters.PREDEFINED_DATA.value(context, parameterHolder.getOwner());
                // New predefined ids are the current ids minus the old entity's ids. Guava returns
                // this as a live view that is not copied.
                Set<UUID> newPredefinedIds = Sets.difference(predefinedData.getIds(), predefinedDataIds()
                    .value(context, oldMdObject));
                return CommonPredicates.differingKeys(predefinedParents(), Correlations.fromSource(predefinedParents()))
                    .value(context, parameterHolder).stream()
                    .filter((id) -> newPredefinedIds.contains(predefinedData.getPredefinedParent(id)))
                    .collect(Collectors.toSet());
            }
        };
    }

    /**
     * Получить указатель на идентификаторы предопределенных данных для которых изменилось значение.
     *
     * @return указатель
     */
    public static IParameterPointer<IAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>> changedPredefined()
    {
        return new IParameterPointer<IAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>>()
        {
            @Override
            public boolean isPresent(IAttributeComparisonContext context,
                IAttributeParameterHolder parametersHolder)
            {
                return true;
            }

            @Override
            public Set<UUID> value(IAttributeComparisonContext context,
                IAttributeParameterHolder parametersHolder)
            {
                // Values of this column on the new side and on the source side, each keyed by
                // predefined id.
                Map<UUID, Object> predefined = predefinedValues().value(context, parametersHolder);
                Map<UUID, Object> sourcePredefined = Correlations.fromSource(predefinedValues())
                    .value(context, parametersHolder);
                // Only ids present on both sides are compared. Ids that were added or removed are
                // handled by other pointers such as deletedPredefined. The result is copied into
                // an immutable set.
                return ImmutableSet.copyOf(predefined.entrySet().stream()
                    .filter((entry) -> sourcePredefined.containsKey(entry.getKey()))
                    .filter((entry) -> predefinedValueChanged(
                        parametersHolder.getOwner().getOwner().getEntitiesModel().getCompatibilityMode(),
                        entry.getValue(), sourcePredefined.get(entry.getKey())))
                    .map(Map.Entry::getKey).iterator());
            }

            private boolean predefinedValueChanged(CompatibilityMode compatibilityMode, Object value,
                Object sourceValue)
            {
                // Values that are equal are never reported as changed, regardless of compatibility
                // mode.
                if (V8Objects.valueEquals(value, sourceValue))
                {
                    return false;
                }
                // Below 8.3.2, two type patterns count as equal when their type sets match, even
                // if the patterns differ otherwise. At 8.3.2 and above, any inequality counts as a
                // change.
                if (!compatibilityMode.checkCompatibility(CompatibilityMode.VERSION_8_3_2))
                {
                    if (value instanceof TypeDomainPattern && sourceValue instanceof TypeDomainPattern)
                    {
                        Set<UUID> types = ((TypeDomainPattern)value).getTypeSet();
                        Set<UUID> sourceTypes = ((TypeDomainPattern)sourceValue).getTypeSet();
                        return !types.equals(sourceTypes);
                    }
                }
                // Values that differ and are not both type patterns are always reported as
                // changed.
                return true;
            }
        };
    }

    /**
     * Получить указатель на удаленные предопределенные данные.
     *
     * @return указатель
     */
    public static IParameterPointer<IAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>>
    deletedPredefined()
    {
        // Deleted means the id exists in the row source but not among the owner's predefined ids.
        return CommonPredicates.difference(Correlations.rowSource(PredefinedUtils.predefinedDataIds()),
            CommonPredicates.owner(predefinedDataIds()));
    }

    /**
     * Выполняет проверку на то, что значение можно использовать в качестве ссылки
     *
     * @return условие
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> checkBinaryTypeForRefId()
    {
        // A value can hold a reference id only if its sole type is binary and its length equals
        // the byte length of the null UUID marker.
        return CommonPredicates.and(CommonPredicates.types().isSingleType(),
            CommonPredicates.types().hasType(DataTypeKind.BINARY),
            CommonPredicates.eq(CommonPredicates.types().getType(DataTypeKind.BINARY).length(),
                CommonPredicates.value(Constants.UUID_NULL_AS_BINARY.length)));
    }

    /**
     * Возвращает условие, которое проверяет, что режим совместимости изменился с режима
     * COMPATIBILITY_MODE_8_3_2 и выше на режим меньшей версии платформы.
     *
     * @return условие
     */
    public static IPredicate<IParametersHolder, IComparisonContext> compatibilityChangedFrom832()
    {
        // True only for a downgrade: the old configuration is at 8.3.2 or above and the new one is
        // below it. Staying on the same side gives false.
        return (context, parameterHolder) -> context.getOldConfigurationModel().getEntitiesModel()
            .getCompatibilityMode().checkCompatibility(CompatibilityMode.VERSION_8_3_2)
            && !context.getNewConfigurationModel().getEntitiesModel().getCompatibilityMode()
            .checkCompatibility(CompatibilityMode.VERSION_8_3_2);
    }

    /**
     * Возвращает условие, которое через режим совместимости проверяет,
     * что режим совместимости для изменяемой сущности соответствует Compatibility 8_3_2 или выше
     *
     * @return условие
     */
    public static IPredicate<INewAttributeParameterHolder, IComparisonContext> compatibility832()
    {
        // Checks the mode of the model that owns the entity, not the old or new configuration held
        // by the context.
        return (context, parameterHolder) -> parameterHolder.getOwner().getOwner().getEntitiesModel()
            .getCompatibilityMode().checkCompatibility(CompatibilityMode.VERSION_8_3_2);
    }

    /**
     * Возвращает условие, которое проверяет, что обновление предопределенных данных разрешено.
     *
     * <ul>
     *     <li>или параметр {@link Parameters#UPDATE_PREDEFINED_DATA} равен true</li>
     *     <li>или режим совместимости {@link CompatibilityMode#VERSION_8_3_2} или выше</li>
     * </ul>
     *
     * @return условие
     */
    public static IPredicate<INewAttributeParameterHolder, IComparisonContext> updatePredefinedAllowed()
    {
        // Either condition is enough, so at 8.3.2 and above the UPDATE_PREDEFINED_DATA flag is not
        // consulted.
        return CommonPredicates.or(CommonPredicates.eq(CommonPredicates.owner(Parameters.UPDATE_PREDEFINED_DATA),
            CommonPredicates.value(Boolean.TRUE)), PredefinedUtils.compatibility832());
    }

    /**
     * Возвращает условие, которое проверяет, что обновление внешних измерений предопределенных данных разрешено.
     *
     * <ul>
     *     <li>или параметр родителя {@link Parameters#UPDATE_PREDEFINED_DATA} равен true</li>
     *     <li>или режим совместимости {@link CompatibilityMode#VERSION_8_3_2} или выше</li>
     * </ul>
     *
     * @return условие
     */
    public static IPredicate<INewAttributeParameterHolder, IComparisonContext> updatePredefinedExtDimsAllowed()
    {
        // External dimensions read the flag from the parent's owner rather than from the holder's
        // own owner.
        return CommonPredicates.or(
            CommonPredicates.eq(CommonPredicates.owner(CommonPredicates.parent(Parameters.UPDATE_PREDEFINED_DATA)),
            CommonPredicates.value(Boolean.TRUE)), PredefinedUtils.compatibility832());
    }

    /**
     * Возвращает указатель, который возвращает идентификаторы мигрируемых предопределенных.
     *
     * @return указатель
     */
    public static IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>>
    migratedPredefinedIds()
    {
        // Migrated ids are those present both among the owner's predefined ids and in the row
        // source.
        return CommonPredicates.intersection(CommonPredicates.owner(predefinedDataIds()),
            Correlations.rowSource(predefinedDataIds()));
    }

    /**
     * Возвращает выражение идентификатора предопределенного для ссылки в источнике. Если параметра
     * предопределенного у сущности нет, возвращает бинарное представление идентификатора ссылки.
     *
     * @param refExpression       выражение ссылки на значение в источнике
     * @param context контекст
     * @param oldHolder параметры сущности
     * @return выражение
     */
    public static Expression predefinedIdExpressionFromSource(Expression refExpression,
        IRowSourceComparisonContext context, IEntityParameterHolder oldHolder)
    {
        // The second lookup with find runs only after tryFind has confirmed the parameter exists.
        // Without the parameter, the reference id itself serves as the predefined id, matching
        // predefinedIdFromSource.
        IAttributeParameterHolder oldPredefinedId = oldHolder.tryFind(context, Parameters.PREDEFINED_ID);
        return oldPredefinedId == null
            ? Expressions.refIdToBinary(refExpression)
            : Expressions.attribute(RowSources.reference(refExpression, oldHolder.getEntity()),
                oldHolder.find(context, Parameters.PREDEFINED_ID).getAttribute());
    }

    /**
     * Возвращает условие, которое проверяет, что режим совместимости изменился с режимов меньшей версии платформы
     * на режим на COMPATIBILITY_MODE_8_3_2 и выше.
     *
     * @return условие
     */
    public static IPredicate<IParametersHolder, IComparisonContext> compatibilityChangedTo832()
    {
        // True only for an upgrade: the new configuration is at 8.3.2 or above and the old one is
        // below it.
        return (context, parameterHolder) -> context.getNewConfigurationModel().getEntitiesModel()
            .getCompatibilityMode().checkCompatibility(CompatibilityMode.VERSION_8_3_2)
            && !context.getOldConfigurationModel().getEntitiesModel()
            .getCompatibilityMode().checkCompatibility(CompatibilityMode.VERSION_8_3_2);
    }

}
