package com._1c.dmf.v8.converters.filters;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IFilterConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.entities.changerec.ChangeRecUtils;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

/**
 * When the compatibility mode is raised to 8.3.2, an item stays predefined only if its predefined id
 * equals its reference id (see Compatibility832EnablesIdControl). The registrations of the items that
 * stop being predefined are not migrated.
 */
public class PredefinedChangeRecTo832Filter implements IFilterConverter {

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IRowSourceComparisonContext> getConvertCondition() {
        return CommonPredicates.and(
                ChangeRecUtils.isChangeRec(),
                PredefinedUtils.compatibilityChangedTo832(),
                (context, entity) -> context.getRowSource().tryFind(context, Parameters.ID) != null
                        && oldMdObject(context, entity) != null
                        && oldMdObject(context, entity).tryFind(context, Parameters.PREDEFINED_ID) != null);
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IRowSourceComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public BooleanExpression createFilter(IRowSourceComparisonContext context, INewEntityParameterHolder entity) {
        // The ID of a registration refers to the registered item.
        Expression id = context.getRowSource().find(context, Parameters.ID).getExpression();
        Expression predefinedId = PredefinedUtils.predefinedIdExpressionFromSource(id, context,
                oldMdObject(context, entity));
        return Expressions.not(Expressions.and(PredefinedUtils.isMetadata(predefinedId),
                Expressions.not(PredefinedUtils.isMetadataIfEnableCompatibility832(predefinedId, id))));
    }

    /**
     * The old version of the object whose changes the table records, or null when it is new.
     */
    @Nullable
    private static IOldEntityParameterHolder oldMdObject(IComparisonContext context, INewEntityParameterHolder changeRec) {
        return Correlations.oldMdObjectOrNull(context, ChangeRecUtils.mdObject(context, changeRec));
    }
}
