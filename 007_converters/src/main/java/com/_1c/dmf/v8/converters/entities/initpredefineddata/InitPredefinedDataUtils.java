package com._1c.dmf.v8.converters.entities.initpredefineddata;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

/**
 * Helpers that use the INIT_PREDEFINED_DATA value to locate the matching init-PD entity in the old
 * model and the metadata object entity it belongs to.
 */
public class InitPredefinedDataUtils {

    /**
     * Предикат проверки, что параметры сущности содержат параметры соответствующие сущности составного реквизита
     * [{@link Parameters#INIT_PREDEFINED_DATA}]
     * @return предикат проверки
     */
    public static IPredicate<IEntityParameterHolder, IComparisonContext> isInitPD() {
        // True for any entity that carries INIT_PREDEFINED_DATA, whether or not it has an old
        // counterpart.
        return CommonPredicates.has(Parameters.INIT_PREDEFINED_DATA);
    }

    /**
     * Предикат проверки, что сущность не имеет соответствия в старой версии метаданных для составного реквизита
     * [{@link Parameters#INIT_PREDEFINED_DATA}]
     * @return предикат проверки
     */
    public static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> isNewInitPD() {
        // "New" means the old model of the same extension zone has no entity with an equal
        // INIT_PREDEFINED_DATA value.
        return (IEntityComparisonContext context, INewEntityParameterHolder parameterHolder) ->
            oldInitPD(context, parameterHolder) == null;
    }

    /**
     * Предикат проверки соответствия сущности составного реквизита в старой версии метаданных для составного реквизита
     * [{@link Parameters#INIT_PREDEFINED_DATA}] предикату {@code predicate}
     * @param predicate предикат проверки соответствия
     * @return Предикат проверки
     */
    public static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> oldInitPD(
            IPredicate<? super IOldEntityParameterHolder, ? super IEntityComparisonContext> predicate) {
        return (IEntityComparisonContext context, INewEntityParameterHolder parameterHolder) -> {
            IOldEntityParameterHolder oldInitPD = oldInitPD(context, parameterHolder);
            // The predicate is evaluated only when an old counterpart exists. Otherwise the result
            // is false.
            return oldInitPD != null && predicate.match(context, oldInitPD);
        };
    }

    /**
     * Предикат проверки соответствия для объекта метаданных, к которому относится сущность
     * @see #mdObject(IEntityComparisonContext, INewEntityParameterHolder)
     * @param predicate предикат проверки описания, которое используется для поиска
     * @return предикат проверки
     */
    public static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> mdObject(IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> predicate) {
        return (IEntityComparisonContext context, INewEntityParameterHolder parameterHolder) -> {
            // The predicate receives the metadata object entity, not the init-PD entity itself.
            return predicate.match(context, mdObject(context, parameterHolder));
        };
    }

    /**
     * Возвращает описание для объекта метаданных, к которому относится сущность составного реквизита
     * [{@link Parameters#INIT_PREDEFINED_DATA}]
     * @param context контекст сравнения
     * @param initPD описание сущности составного реквизита
     * @return описание для объекта метаданных, к которому относится сущность составного реквизита
     */
    public static INewEntityParameterHolder mdObject(IEntityComparisonContext context, INewEntityParameterHolder initPD) {
        // Searches the init-PD entity's own model for the entity whose MD_OBJECT_ID equals this
        // entity's INIT_PREDEFINED_DATA value.
        return initPD.getOwner().find(context, Parameters.MD_OBJECT_ID,
                Parameters.INIT_PREDEFINED_DATA.value(context, initPD));
    }

    /**
     * Возвращает описание для объекта метаданных, к которому относится сущность составного реквизита
     * {@link Parameters#INIT_PREDEFINED_DATA}, из той же модели, что и сама сущность
     * @param context контекст сравнения
     * @param initPD описание сущности составного реквизита
     * @return описание для объекта метаданных, к которому относится сущность составного реквизита
     */
    public static IEntityParameterHolder mdObject(IComparisonContext context, IEntityParameterHolder initPD) {
        // The cast assumes the owner is an IEntitiesModelParameterHolder. Any other owner type
        // fails with ClassCastException.
        return initPD.getOwner().find(context, Parameters.MD_OBJECT_ID,
                Parameters.INIT_PREDEFINED_DATA.value(context, initPD));
    }

    /**
     * Looks only in the old model of the new entity's extension zone. Returns null when nothing
     * matches.
     */
    @Nullable
    public static IOldEntityParameterHolder oldInitPD(IEntityComparisonContext context, INewEntityParameterHolder newInitPD) {
        return context.getOldModel(newInitPD.getEntity().getExtZone()).tryFind(context, Parameters.INIT_PREDEFINED_DATA,
                Parameters.INIT_PREDEFINED_DATA.value(context, newInitPD));
    }

}
