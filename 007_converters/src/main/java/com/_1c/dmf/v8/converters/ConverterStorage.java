/*
 * Builds the fixed catalogue of converters that the comparator reads through IConverterStorage,
 * split into five kinds: entity, filter, attribute, control and relations converters. The
 * constructor creates every converter eagerly and freezes each kind into its own Guava
 * ImmutableSet. The five getters then return those same sets on every call, so nothing is rebuilt
 * or changed after construction. The only outside input is the predefined-id generator, which is
 * shared by the two entity converters that take it.
 */
package com._1c.dmf.v8.converters;

import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IConverterStorage;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.IRelationsConverter;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.IFilterConverter;
import com._1c.dmf.v8.converters.attributes.Converters;
import com._1c.dmf.v8.converters.controls.AccumRefUniqueControl;
import com._1c.dmf.v8.converters.controls.AddedOwnersPredefinedControl;
import com._1c.dmf.v8.converters.controls.CodeUniqueControl;
import com._1c.dmf.v8.converters.controls.Compatibility832EnablesIdControl;
import com._1c.dmf.v8.converters.controls.DeletedFoldersControl;
import com._1c.dmf.v8.converters.controls.DeletedOwnersControl;
import com._1c.dmf.v8.converters.controls.InfoRegUniqueControl;
import com._1c.dmf.v8.converters.controls.RecordingModeChangedControl;
import com._1c.dmf.v8.converters.controls.RefUniqueControl;
import com._1c.dmf.v8.converters.entities.AccntRegConverter;
import com._1c.dmf.v8.converters.entities.AccntRegExtDimesConverter;
import com._1c.dmf.v8.converters.entities.AccntRegNewPredefinedExtDimsConverter;
import com._1c.dmf.v8.converters.entities.AccumRegConverter;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsConverter;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsExtensionDimensionsConverter;
import com._1c.dmf.v8.converters.entities.ChartOfCharacteristicTypesConverter;
import com._1c.dmf.v8.converters.entities.DataExchangeAddThisEndpointConverter;
import com._1c.dmf.v8.converters.entities.DataExchangeEndpointConverter;
import com._1c.dmf.v8.converters.entities.DocumentConverter;
import com._1c.dmf.v8.converters.entities.ExtensionEntityConverter;
import com._1c.dmf.v8.converters.entities.InfoRegConverter;
import com._1c.dmf.v8.converters.entities.ReferenceConverter;
import com._1c.dmf.v8.converters.entities.VtTableConverter;
import com._1c.dmf.v8.converters.entities.changerec.ChangeRecConverter;
import com._1c.dmf.v8.converters.entities.changerec.ChangedOrDeletedPredefinedChangeRecRegisterConverter;
import com._1c.dmf.v8.converters.entities.changerec.NewPredefinedChangeRecRegisterConverter;
import com._1c.dmf.v8.converters.entities.documentjournal.ChangedJournalDocumentConverter;
import com._1c.dmf.v8.converters.entities.documentjournal.DocumentJournalFromOldConverter;
import com._1c.dmf.v8.converters.entities.documentjournal.NewDocumentsToJournalConverter;
import com._1c.dmf.v8.converters.entities.initpredefineddata.InitPredefinedDataFromOldConverter;
import com._1c.dmf.v8.converters.entities.initpredefineddata.NewInitPredefinedDataConverter;
import com._1c.dmf.v8.converters.entities.predefineddata.ExtDimsPredefinedDataConverter;
import com._1c.dmf.v8.converters.entities.predefineddata.ExtDimsPredefinedDataConverter832;
import com._1c.dmf.v8.converters.entities.predefineddata.NewMdObjectPredefinedDataConverter832;
import com._1c.dmf.v8.converters.entities.predefineddata.PredefinedDataConverter;
import com._1c.dmf.v8.converters.entities.predefineddata.PredefinedDataConverter832;
import com._1c.dmf.v8.converters.filters.DeleteFoldersFilter;
import com._1c.dmf.v8.converters.filters.DeletedPredefinedExtDimsFilter832;
import com._1c.dmf.v8.converters.filters.ExcludedDataExchangeFilter;
import com._1c.dmf.v8.converters.filters.ExcludedRecordersFilter;
import com._1c.dmf.v8.converters.filters.PredefinedChangeRecTo832Filter;
import com._1c.dmf.v8.converters.filters.VtTableUsageFilter;
import com._1c.dmf.v8.converters.relations.AccumRegExtDimsRelationConverter;
import com._1c.dmf.v8.converters.relations.ChartOfAccountsChangeRecRelationConverter;
import com._1c.dmf.v8.converters.relations.ExtensionRelationConverter;
import com._1c.dmf.v8.converters.relations.InitPredefinedRelationConverter;
import com._1c.dmf.v8.converters.relations.ParentRelationConverter;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Holds no mutable state once the constructor returns, so one instance can be handed to any number
 * of callers. Adding a converter means adding it to the matching set in the constructor.
 */
public class ConverterStorage implements IConverterStorage {

    /**
     * Entity-level converters. The set iterates in the order the constructor lists them and keeps
     * only the first of any elements that are equal.
     */
    private final ImmutableSet<IEntityConverter> entityConverters;
    /**
     * Filter converters. Like the other four fields, this is assigned exactly once in the
     * constructor and never replaced.
     */
    private final ImmutableSet<IFilterConverter> filterConverters;
    /**
     * Attribute converters, flattened from the groups returned by the Converters factory methods
     * into one set.
     */
    private final ImmutableSet<IAttributeConverter> attributeConverters;
    /**
     * Control converters, held in the same insertion-ordered immutable form as the other kinds.
     */
    private final ImmutableSet<IControlConverter> controlConverters;
    private final ImmutableSet<IRelationsConverter> relationsConverters;

    /**
     * The generator is not checked here; the package's non-null default applies to it. The same
     * instance goes to DataExchangeAddThisEndpointConverter and PredefinedDataConverter, so both
     * converters share one generator.
     */
    public ConverterStorage(IIdGeneratorForPredefined idGeneratorForPredefined) {
        // Lists 27 converter instances. ImmutableSet.of keeps this listing order for iteration and
        // throws NullPointerException on a null element, and an exception from any converter
        // constructor stops the whole storage from being built.
        entityConverters = ImmutableSet.of(new AccntRegConverter(), new AccntRegExtDimesConverter(),
                new AccntRegNewPredefinedExtDimsConverter(), new AccumRegConverter(), new ChangeRecConverter(),
                new NewPredefinedChangeRecRegisterConverter(), new ChangedOrDeletedPredefinedChangeRecRegisterConverter(
                ),
                new ChartOfAccountsConverter(), new ChartOfAccountsExtensionDimensionsConverter(),
                new ChartOfCharacteristicTypesConverter(), new DataExchangeAddThisEndpointConverter(
                        idGeneratorForPredefined),
                new DataExchangeEndpointConverter(), new DocumentConverter(), new InfoRegConverter(),
                new InitPredefinedDataFromOldConverter(), new NewInitPredefinedDataConverter(),
                new ReferenceConverter(), new VtTableConverter(), new DocumentJournalFromOldConverter(),
                new ChangedJournalDocumentConverter(), new NewDocumentsToJournalConverter(),
                new PredefinedDataConverter(idGeneratorForPredefined), new ExtDimsPredefinedDataConverter(),
                new ExtDimsPredefinedDataConverter832(), new NewMdObjectPredefinedDataConverter832(),
                new PredefinedDataConverter832(), new ExtensionEntityConverter());

        // Six filters; the order given here is the iteration order that callers of
        // getFilterConverters see.
        filterConverters = ImmutableSet.of(new DeletedPredefinedExtDimsFilter832(), new DeleteFoldersFilter(),
                new ExcludedDataExchangeFilter(), new ExcludedRecordersFilter(), new PredefinedChangeRecTo832Filter(),
                new VtTableUsageFilter()
        );

        // A builder is used because each Converters method returns a group rather than a single
        // converter. The 41 groups are appended in this order and flattened into one set, so a
        // converter equal to one from an earlier group is kept only once, at its first position.
        // For example, if code() and order() both yielded equal elements, only the one from code()
        // would remain, in code()'s slot.
        attributeConverters = ImmutableSet.<IAttributeConverter>builder()
                .addAll(Converters.id())
                .addAll(Converters.version())
                .addAll(Converters.marked())
                .addAll(Converters.date())
                .addAll(Converters.code())
                .addAll(Converters.numberPrefix())
                .addAll(Converters.posted())
                .addAll(Converters.typedField())
                .addAll(Converters.vtLineNo())
                .addAll(Converters.endpoint())
                .addAll(Converters.messageNumber())
                .addAll(Converters.predefinedId())
                .addAll(Converters.isMetadata())
                .addAll(Converters.owner())
                .addAll(Converters.parent())
                .addAll(Converters.isNotFolder())
                .addAll(Converters.usageChanged())
                .addAll(Converters.description())
                .addAll(Converters.order())
                .addAll(Converters.typeDomainPattern())
                .addAll(Converters.recorder())
                .addAll(Converters.period())
                .addAll(Converters.periodAdjustment())
                .addAll(Converters.lineNo())
                .addAll(Converters.active())
                .addAll(Converters.predefinedDataInitialized())
                .addAll(Converters.simpleKey())
                .addAll(Converters.correspond())
                .addAll(Converters.extDimensionInActionConverters())
                .addAll(Converters.dimensionHash())
                .addAll(Converters.journalAttribute())
                .addAll(Converters.journalAttributeFromDocument())
                .addAll(Converters.infoRegPeriod())
                .addAll(Converters.predefinedData())
                .addAll(Converters.accountingFlags())
                .addAll(Converters.account())
                .addAll(Converters.extDimKind())
                .addAll(Converters.dataExchangedEndpointAttributes())
                .addAll(Converters.chartOfAccountsAttributes())
                .addAll(Converters.lastUpdateAttribute())
                .addAll(Converters.extensionAttributes())
                .build();

        // Nine control converters, each built with no arguments and no shared dependency.
        controlConverters = ImmutableSet.of(new AccumRefUniqueControl(), new AddedOwnersPredefinedControl(),
                new CodeUniqueControl(), new Compatibility832EnablesIdControl(), new DeletedFoldersControl(),
                new DeletedOwnersControl(), new InfoRegUniqueControl(), new RecordingModeChangedControl(),
                new RefUniqueControl());

        // Five relations converters; as with the other kinds, these are the only ones the storage
        // ever exposes.
        relationsConverters = ImmutableSet.of(new ParentRelationConverter(), new InitPredefinedRelationConverter(),
                new AccumRegExtDimsRelationConverter(), new ChartOfAccountsChangeRecRelationConverter(),
                new ExtensionRelationConverter());
    }

    /**
     * Each getter returns the stored immutable set itself, typed as a plain Set. Calls such as add
     * or remove throw UnsupportedOperationException, and repeated calls return the identical
     * object.
     */
    @Override
    public Set<IEntityConverter> getEntityConverters() {
        return entityConverters;
    }

    /**
     * Returns the six filters in their constructor order.
     */
    @Override
    public Set<IFilterConverter> getFilterConverters() {
        return filterConverters;
    }

    /**
     * Returns the flattened attribute set built from all the groups, not the individual groups.
     */
    @Override
    public Set<IAttributeConverter> getAttributeConverters() {
        return attributeConverters;
    }

    /**
     * Same contract as the other getters: no copy, no recomputation.
     */
    @Override
    public Set<IControlConverter> getControlConverters() {
        return controlConverters;
    }

    @Override
    public Set<IRelationsConverter> getRelationsConverters() {
        // The last accessor returns the same instance on every call, fixed at construction.
        return relationsConverters;
    }
}
