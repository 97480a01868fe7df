/*
 * Decides when the codes of a metadata object must be checked for uniqueness, and builds that
 * check. The convert condition needs a positive CODE_LENGTH and CHECK_CODE_UNIQUE set to true. It
 * then needs either a new object with predefined data ids, or an existing object with at least one
 * listed change, such as separators, predefined data or codes, code type, a shorter code, certain
 * code-series moves, a previously disabled check, or a wider number period. createControl checks
 * CODE together with OWNER, PARENT or NUMBER_PREFIX as the series and periodicity demand, and
 * hands both lists to controlUnique as CODE_NOT_UNIQUE under ALL separation.
 */
package com._1c.dmf.v8.converters.controls;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.differingKeys;
import static com._1c.dmf.comparator.predicates.CommonPredicates.difference;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.fromItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.gt;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.if_;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isEmpty;
import static com._1c.dmf.comparator.predicates.CommonPredicates.lt;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.or;
import static com._1c.dmf.comparator.predicates.CommonPredicates.size;
import static com._1c.dmf.comparator.predicates.CommonPredicates.then;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedDataIds;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedValues;
import static com._1c.dmf.v8.converters.entities.ControlHelper.SeparationMode.ALL;
import static com._1c.dmf.v8.converters.entities.ControlHelper.canBecomeNonUniqueDueToSeparators;
import static com._1c.dmf.v8.converters.entities.ControlHelper.controlUnique;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHECK_CODE_UNIQUE;
import static com._1c.dmf.v8.converters.parameters.Parameters.CODE;
import static com._1c.dmf.v8.converters.parameters.Parameters.CODES_SERIES;
import static com._1c.dmf.v8.converters.parameters.Parameters.CODE_LENGTH;
import static com._1c.dmf.v8.converters.parameters.Parameters.CODE_TYPE;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHICAL;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_CODE;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.NUMBER_PERIODICITY;
import static com._1c.dmf.v8.converters.parameters.Parameters.NUMBER_PREFIX;
import static com._1c.dmf.v8.converters.parameters.Parameters.OWNER;
import static com._1c.dmf.v8.converters.parameters.Parameters.PARENT;
import static com._1c.dmf.v8.converters.parameters.code.CodesSeries.WHOLE_REFERENCE;
import static com._1c.dmf.v8.converters.parameters.code.CodesSeries.WITHIN_OWNER_SUBORDINATION;
import static com._1c.dmf.v8.converters.parameters.code.CodesSeries.WITHIN_SUBORDINATION;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.code.CodesSeries;
import com._1c.dmf.v8.converters.parameters.number.NumberPeriodicity;
import com._1c.dmf.v8.converters.parameters.owner.OwnerCollectionPredicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

public class CodeUniqueControl implements IControlConverter
{
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
    {
        // The first three terms gate both branches, so a CODE_LENGTH of 0 or a false
        // CHECK_CODE_UNIQUE rules the control out. Predefined codes are compared only if the old
        // CODE_LENGTH was also above 0. Only the listed series moves trigger: old
        // WITHIN_SUBORDINATION to new WHOLE_REFERENCE does, but WHOLE_REFERENCE to
        // WITHIN_SUBORDINATION does not. Likewise, lt fires when the length drops from 9 to 5 but
        // not when it rises from 5 to 9.
        return and(
            has(MD_OBJECT_ID),
            gt(CODE_LENGTH, value(0)),
            eq(CHECK_CODE_UNIQUE, value(true)),
            or(
                and(
                    isNewMdObject(),
                    not(isEmpty(predefinedDataIds()))
                ),
                and(
                    not(isNewMdObject()),
                    or(
                        canBecomeNonUniqueDueToSeparators(ALL),
                        not(isEmpty(difference(predefinedDataIds(), oldMdObject(predefinedDataIds())))),
                        and(
                            oldMdObject(gt(CODE_LENGTH, value(0))),
                            not(isEmpty(differingKeys(fromItem(has(CODE), predefinedValues()),
                                    oldMdObject(fromItem(has(CODE),
                                      predefinedValues())))))
                        ),
                        not(eq(CODE_TYPE, oldMdObject(CODE_TYPE))),
                        lt(CODE_LENGTH, oldMdObject(CODE_LENGTH)),
                        and(eq(CODES_SERIES, value(WHOLE_REFERENCE)),
                            eq(oldMdObject(CODES_SERIES), value(WITHIN_SUBORDINATION))
                        ),
                        and(eq(CODES_SERIES, value(WHOLE_REFERENCE)),
                            eq(oldMdObject(CODES_SERIES), value(WITHIN_OWNER_SUBORDINATION))
                        ),
                        and(eq(CODES_SERIES, value(WITHIN_OWNER_SUBORDINATION)),
                            eq(oldMdObject(CODES_SERIES), value(WITHIN_SUBORDINATION))
                        ),
                        eq(oldMdObject(CHECK_CODE_UNIQUE), value(false)),
                        and(has(NUMBER_PERIODICITY), numberPeriodWidened())
                    )
                )
            )
        );
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
    {
        // These requirements cover every find in createControl, sometimes more broadly. OWNER and
        // PARENT are required even under WHOLE_REFERENCE, where createControl does not read them.
        // CODES_SERIES is required because createControl reads its value unconditionally.
        return and(
            has(MD_OBJECT_ID),
            has(MD_OBJECT_CODE),
            has(CODES_SERIES),
            hasItem(has(CODE)),
            if_(gt(size(OwnerCollectionPredicates.mdObjectOwners()), value(0)),
                then(hasItem(has(OWNER)))
            ),
            if_(eq(HIERARCHICAL, value(true)),
                then(hasItem(has(PARENT)))
            ),
            if_(has(NUMBER_PERIODICITY),
                then(if_(not(eq(NUMBER_PERIODICITY, value(NumberPeriodicity.NON_PERIODICAL))),
                    then(hasItem(has(NUMBER_PREFIX)))))
            )
        );
    }

    /**
     * True when the new periodicity is wider than the old one (the old is lessThan the new), so
     * numbers unique within each old period may clash within a new one. It is used only behind
     * has(NUMBER_PERIODICITY).
     */
    private IPredicate<INewEntityParameterHolder, IEntityComparisonContext> numberPeriodWidened()
    {
        // The old periodicity is the receiver and the new one is the argument of lessThan, so
        // swapping them would test the opposite direction.
        return (comparisonContext, entityHolder) -> oldMdObject(Parameters.NUMBER_PERIODICITY).value(
            comparisonContext,
            entityHolder
        )
        .lessThan(
            Parameters.NUMBER_PERIODICITY.value(comparisonContext, entityHolder)
        );
    }

    @SuppressWarnings("unchecked")
    @Override
    public Control createControl(IEntityComparisonContext comparisonContext, INewEntityParameterHolder entity)
    {
        List<Attribute> verifyingAttributes = ImmutableList.of(
            entity.find(comparisonContext, CODE).getAttribute()
        );

        // This list is mutable because attributes are added conditionally below. It stays empty
        // under WHOLE_REFERENCE with no number periodicity.
        List<Attribute> otherAttributes = Lists.newArrayList();

        // Owner and parent are considered only for the two within-series values. Under
        // WHOLE_REFERENCE neither is added, even when owners or a hierarchy exist.
        if (ImmutableSet.of(WITHIN_SUBORDINATION, WITHIN_OWNER_SUBORDINATION).contains(CODES_SERIES.value(comparisonContext, entity)))
        {
            // This uses the same size test under which the validator demanded an OWNER item, so
            // find is reached only when that item was required.
            if (size(OwnerCollectionPredicates.mdObjectOwners()).value(comparisonContext, entity) > 0)
            {
                otherAttributes.add(entity.find(comparisonContext, OWNER).getAttribute());
            }

            // PARENT is added only for WITHIN_SUBORDINATION, not for WITHIN_OWNER_SUBORDINATION.
            // isPresent is checked before value, so an object without HIERARCHICAL skips this
            // branch.
            if (CODES_SERIES.value(comparisonContext, entity).equals(CodesSeries.WITHIN_SUBORDINATION) && Parameters.HIERARCHICAL.isPresent(comparisonContext, entity) && Parameters.HIERARCHICAL.value(comparisonContext, entity))
            {
                otherAttributes.add(entity.find(comparisonContext, Parameters.PARENT).getAttribute());
            }
        }
        // This check is independent of the series. For example, WHOLE_REFERENCE with a periodical
        // number yields the list of NUMBER_PREFIX alone.
        if (NUMBER_PERIODICITY.isPresent(comparisonContext, entity) && !NumberPeriodicity.NON_PERIODICAL.equals(NUMBER_PERIODICITY.value(comparisonContext, entity)))
        {
            otherAttributes.add(entity.find(comparisonContext, NUMBER_PREFIX).getAttribute());
        }

        // Unlike AccumRefUniqueControl, this passes the new entity, so the check runs on the new
        // attributes under the same ALL mode used in the convert condition.
        return controlUnique("CODE_NOT_UNIQUE", comparisonContext, entity, ALL, verifyingAttributes, otherAttributes);
    }
}
