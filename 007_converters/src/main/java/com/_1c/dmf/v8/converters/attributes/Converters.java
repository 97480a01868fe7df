/*
 * Supplies one static factory per attribute column kind, each returning an immutable list of
 * converters that decides how that column's value is produced when an entity's rows are migrated.
 * Every call creates new converter instances, so two calls never share an object. Most groups pair
 * an AsIsConverter, keyed by a Parameters constant, with converters for a new or changed column.
 * Some AsIsConverters carry a guard that compares a parameter of the owner with the same parameter
 * on the row source side; where the guard fails, the group's later converters produce the value.
 */
package com._1c.dmf.v8.converters.attributes;

import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.accountingflags.AccountingFlagChanged;
import com._1c.dmf.v8.converters.attributes.basic.AsIsConverter;
import com._1c.dmf.v8.converters.attributes.basic.ConstantForNew;
import com._1c.dmf.v8.converters.attributes.basic.NullForNew;
import com._1c.dmf.v8.converters.attributes.basic.StringLengthChanged;
import com._1c.dmf.v8.converters.attributes.code.CodeConverter;
import com._1c.dmf.v8.converters.attributes.code.NumericalCodeLengthDecreased;
import com._1c.dmf.v8.converters.attributes.code.TextCodeLengthDecreased;
import com._1c.dmf.v8.converters.attributes.code.TypeChangedToNumerical;
import com._1c.dmf.v8.converters.attributes.code.TypeChangedToText;
import com._1c.dmf.v8.converters.attributes.dataexchange.NewDataExchangePredefinedId;
import com._1c.dmf.v8.converters.attributes.dimensionhash.AccntRegDimensionHashConverter;
import com._1c.dmf.v8.converters.attributes.dimensionhash.AccumRegDimensionHashConverter;
import com._1c.dmf.v8.converters.attributes.dimensionhash.ExtensionDimensionHashConverter;
import com._1c.dmf.v8.converters.attributes.documentjournal.JournalAttributeFromDocument;
import com._1c.dmf.v8.converters.attributes.documentjournal.JournalAttributeFromOldJournal;
import com._1c.dmf.v8.converters.attributes.extdimensions.ExtDimensionInActionConverter;
import com._1c.dmf.v8.converters.attributes.extensions.DefaultValueForExtentionProperty;
import com._1c.dmf.v8.converters.attributes.hierarchy.NewIsNotFolderChangedHierarchyType;
import com._1c.dmf.v8.converters.attributes.hierarchy.NewIsNotFolderNewHierarchy;
import com._1c.dmf.v8.converters.attributes.hierarchy.NewParent;
import com._1c.dmf.v8.converters.attributes.hierarchy.UsageChanged;
import com._1c.dmf.v8.converters.attributes.inforegperiod.InfoRegPeriodicityChanged;
import com._1c.dmf.v8.converters.attributes.messagenumber.PredefinedChangesMessageNumberConverter;
import com._1c.dmf.v8.converters.attributes.numberprefix.NumberPeriodicityChanged;
import com._1c.dmf.v8.converters.attributes.owner.NewOwner;
import com._1c.dmf.v8.converters.attributes.periodadjustment.PeriodAdjustmentLengthDecreased;
import com._1c.dmf.v8.converters.attributes.posted.PostedConverter;
import com._1c.dmf.v8.converters.attributes.predefined.ChangedAttributeExistingPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.ChangedParentPredefined832;
import com._1c.dmf.v8.converters.attributes.predefined.ChangedParentToNewPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.ChangedParentToNullPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.ChangedParentToOldPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.ChartOfCharacteristicTypesNullForGroupsPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.Compatibility832EnabledMarked;
import com._1c.dmf.v8.converters.attributes.predefined.MarkedDeletedPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.NewAttributeExistingPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.NewIsMetadata;
import com._1c.dmf.v8.converters.attributes.predefined.NewPredefinedIdWithPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.NewPredefinedIdWithoutPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedIdDeletedPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.extdims.ChangedAttributeExtDimPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.extdims.ExtDimIsMetadataChanged;
import com._1c.dmf.v8.converters.attributes.predefined.extdims.LineNoChangedPredefinedExtDims;
import com._1c.dmf.v8.converters.attributes.rowversion.RowVersionConverter;
import com._1c.dmf.v8.converters.attributes.typedfield.ChangedDateTimeToDate;
import com._1c.dmf.v8.converters.attributes.typedfield.ChangedDateTimeToTime;
import com._1c.dmf.v8.converters.attributes.typedfield.ChangedNumeric;
import com._1c.dmf.v8.converters.attributes.typedfield.ChangedRef;
import com._1c.dmf.v8.converters.attributes.typedfield.ChangedString;
import com._1c.dmf.v8.converters.attributes.typedfield.DroppedBoolToNumeric;
import com._1c.dmf.v8.converters.attributes.typedfield.DroppedBoolToString;
import com._1c.dmf.v8.converters.attributes.typedfield.DroppedDateTimeToString;
import com._1c.dmf.v8.converters.attributes.typedfield.DroppedNumericToBool;
import com._1c.dmf.v8.converters.attributes.typedfield.DroppedNumericToString;
import com._1c.dmf.v8.converters.attributes.typedfield.DroppedString;
import com._1c.dmf.v8.converters.attributes.typedfield.DroppedTypeToDefaultValue;
import com._1c.dmf.v8.converters.attributes.typedfield.TypedFieldConverter;
import com._1c.dmf.v8.converters.attributes.typedomainpattern.TypeDomainPatternConverter;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The attribute converters, grouped by the column they convert. Every attribute of a migrated entity
 * must meet exactly one ABSOLUTE converter: an {@link AsIsConverter} where its column is in the row
 * source, the group's converter for a new column where it is not. The SECONDARY converters of a
 * group run in the listed order. Each instance stands in one group only.
 */
public final class Converters {

    private Converters() {
    }

    /**
     * An as-is copy only: this group has no converter for an id column that the row source lacks.
     */
    public static List<IAttributeConverter> id() {
        return ImmutableList.of(new AsIsConverter(Parameters.ID));
    }

    /**
     * RowVersionConverter alone, with no AsIsConverter, so this group never copies the version
     * column as is.
     */
    public static List<IAttributeConverter> version() {
        return ImmutableList.of(new RowVersionConverter());
    }

    /**
     * The AsIsConverter copies an existing MARKED column, ConstantForNew gets false for a new one,
     * and the two predefined-data converters follow in this order.
     */
    public static List<IAttributeConverter> marked() {
        return ImmutableList.of(new AsIsConverter(Parameters.MARKED),
                new ConstantForNew(Parameters.MARKED, Expressions.boolValue(false)),
                new Compatibility832EnabledMarked(), new MarkedDeletedPredefined());
    }

    public static List<IAttributeConverter> date() {
        return ImmutableList.of(new AsIsConverter(Parameters.DATE));
    }

    /**
     * This group has no AsIsConverter; CodeConverter comes first and the length and type-change
     * converters follow it in the order shown.
     */
    public static List<IAttributeConverter> code() {
        return ImmutableList.of(new CodeConverter(), new NumericalCodeLengthDecreased(),
                new TextCodeLengthDecreased(), new TypeChangedToNumerical(), new TypeChangedToText());
    }

    /**
     * The guard copies NUMBER_PREFIX only when the owner's NUMBER_PERIODICITY equals the row
     * source's value; any difference fails the guard and leaves the prefix to the converter after
     * it.
     */
    public static List<IAttributeConverter> numberPrefix() {
        // NumberPeriodicityChanged renumbers the prefix where the periodicity differs.
        return ImmutableList.of(new AsIsConverter(Parameters.NUMBER_PREFIX,
                        CommonPredicates.eq(CommonPredicates.owner(Parameters.NUMBER_PERIODICITY),
                                Correlations.rowSource(Parameters.NUMBER_PERIODICITY))),
                new NumberPeriodicityChanged());
    }

    /**
     * The guard keeps the copy unless Correlations.changedTo reports that POSTING became false, so
     * no change, or a change to true, still copies the flag.
     */
    public static List<IAttributeConverter> posted() {
        // PostedConverter clears the flag where posting is no longer allowed.
        return ImmutableList.of(new AsIsConverter(Parameters.POSTED,
                        CommonPredicates.not(Correlations.changedTo(Parameters.POSTING, false))),
                new PostedConverter());
    }

    /**
     * TypedFieldConverter heads the list, the Changed and Dropped converters cover particular kind
     * changes, and the four DroppedTypeToDefaultValue entries come last.
     */
    public static List<IAttributeConverter> typedField() {
        // Each default entry excludes exactly the kept kinds that a Dropped converter above
        // handles. A field that loses Bool but keeps Numeric fails not(or(isNumeric, isString)),
        // so DroppedBoolToNumeric takes it rather than the default. A lost Ref has no such
        // converter, hence alwaysTrue.
        return ImmutableList.of(new TypedFieldConverter(), new ChangedDateTimeToDate(), new ChangedDateTimeToTime(),
                new ChangedNumeric(), new ChangedRef(), new ChangedString(), new DroppedBoolToNumeric(),
                new DroppedBoolToString(), new DroppedDateTimeToString(), new DroppedNumericToBool(),
                new DroppedNumericToString(), new DroppedString(),
                // A dropped kind that no converter above turns into a kept one gets the default.
                new DroppedTypeToDefaultValue(TypedFieldPredicates.isBool(), CommonPredicates.not(
                        CommonPredicates.or(TypedFieldPredicates.isNumeric(), TypedFieldPredicates.isString()))),
                new DroppedTypeToDefaultValue(TypedFieldPredicates.isNumeric(), CommonPredicates.not(
                        CommonPredicates.or(TypedFieldPredicates.isBool(), TypedFieldPredicates.isString()))),
                new DroppedTypeToDefaultValue(TypedFieldPredicates.isDateTime(),
                        CommonPredicates.not(TypedFieldPredicates.isString())),
                new DroppedTypeToDefaultValue(TypedFieldPredicates.isRef(), CommonPredicates.alwaysTrue()));
    }

    /**
     * Copy-only groups like this one offer no converter for a new column.
     */
    public static List<IAttributeConverter> vtLineNo() {
        return ImmutableList.of(new AsIsConverter(Parameters.VT_TABLE_LINE_NO));
    }

    public static List<IAttributeConverter> endpoint() {
        return ImmutableList.of(new AsIsConverter(Parameters.ENDPOINT));
    }

    /**
     * AsIsConverter copies an existing MESSAGE_NUMBER, NullForNew gives a new column null, and
     * PredefinedChangesMessageNumberConverter comes after both.
     */
    public static List<IAttributeConverter> messageNumber() {
        // Registrations made by the change-record converters have no message number yet.
        return ImmutableList.of(new AsIsConverter(Parameters.MESSAGE_NUMBER),
                new NullForNew(Parameters.MESSAGE_NUMBER), new PredefinedChangesMessageNumberConverter());
    }

    /**
     * There is no new-column constant here; the three predefined-id converters after AsIsConverter
     * run in the listed order.
     */
    public static List<IAttributeConverter> predefinedId() {
        return ImmutableList.of(new AsIsConverter(Parameters.PREDEFINED_ID), new NewPredefinedIdWithPredefined(),
                new NewPredefinedIdWithoutPredefined(), new PredefinedIdDeletedPredefined());
    }

    /**
     * The as-is copy comes first, then NewIsMetadata, then the extension-dimension converter.
     */
    public static List<IAttributeConverter> isMetadata() {
        return ImmutableList.of(new AsIsConverter(Parameters.IS_METADATA), new NewIsMetadata(),
                new ExtDimIsMetadataChanged());
    }

    /**
     * The owner column is copied where present; NewOwner is the only other entry.
     */
    public static List<IAttributeConverter> owner() {
        return ImmutableList.of(new AsIsConverter(Parameters.OWNER), new NewOwner());
    }

    /**
     * NewParent comes first after the copy, then the predefined cases for a parent changed to
     * null, to an old item and to a new item, with ChangedParentPredefined832 last.
     */
    public static List<IAttributeConverter> parent() {
        return ImmutableList.of(new AsIsConverter(Parameters.PARENT), new NewParent(),
                new ChangedParentToNullPredefined(), new ChangedParentToOldPredefined(),
                new ChangedParentToNewPredefined(), new ChangedParentPredefined832());
    }

    /**
     * The two NewIsNotFolder converters follow the copy: first the one for a new hierarchy, then
     * the one for a changed hierarchy type.
     */
    public static List<IAttributeConverter> isNotFolder() {
        return ImmutableList.of(new AsIsConverter(Parameters.IS_NOT_FOLDER), new NewIsNotFolderNewHierarchy(),
                new NewIsNotFolderChangedHierarchyType());
    }

    /**
     * UsageChanged is the only entry in this group.
     */
    public static List<IAttributeConverter> usageChanged() {
        return ImmutableList.of(new UsageChanged());
    }

    /**
     * The guard compares the owner's DESCRIPTION_LENGTH with the same parameter read from the
     * source. A length of 25 becoming 50 fails eq just as 50 becoming 25 does, so any change goes
     * to StringLengthChanged instead of the copy.
     */
    public static List<IAttributeConverter> description() {
        // The length is the entity's DESCRIPTION_LENGTH; a changed length cuts the old value.
        return ImmutableList.of(
                new AsIsConverter(Parameters.DESCRIPTION,
                        CommonPredicates.eq(CommonPredicates.owner(Parameters.DESCRIPTION_LENGTH),
                                Correlations.fromSource(CommonPredicates.owner(Parameters.DESCRIPTION_LENGTH)))),
                new StringLengthChanged(Parameters.DESCRIPTION, CommonPredicates.owner(Parameters.DESCRIPTION_LENGTH)));
    }

    public static List<IAttributeConverter> order() {
        return ImmutableList.of(new AsIsConverter(Parameters.ORDER));
    }

    /**
     * The CHART_OF_CHARACTERISTIC_TYPES_TYPE column is copied as is, then
     * TypeDomainPatternConverter runs, and the null-for-groups predefined converter comes last.
     */
    public static List<IAttributeConverter> typeDomainPattern() {
        return ImmutableList.of(new AsIsConverter(Parameters.CHART_OF_CHARACTERISTIC_TYPES_TYPE),
                new TypeDomainPatternConverter(), new ChartOfCharacteristicTypesNullForGroupsPredefined());
    }

    public static List<IAttributeConverter> recorder() {
        return ImmutableList.of(new AsIsConverter(Parameters.RECORDER));
    }

    public static List<IAttributeConverter> period() {
        return ImmutableList.of(new AsIsConverter(Parameters.PERIOD));
    }

    /**
     * Unlike description, this guard only rejects a shrink: it is not(lt(owner length, row source
     * length)). So 10 becoming 12, or staying 10, copies as is, while 10 becoming 8 makes lt hold
     * and falls to PeriodAdjustmentLengthDecreased.
     */
    public static List<IAttributeConverter> periodAdjustment() {
        // PeriodAdjustmentLengthDecreased cuts the value where the length shrinks.
        return ImmutableList.of(new AsIsConverter(Parameters.PERIOD_ADJUSTMENT,
                        CommonPredicates.not(CommonPredicates.lt(
                                CommonPredicates.owner(Parameters.PERIOD_ADJUSTMENT_LENGTH),
                                Correlations.rowSource(Parameters.PERIOD_ADJUSTMENT_LENGTH)))),
                new PeriodAdjustmentLengthDecreased());
    }

    /**
     * LINE_NO is copied, then the predefined extension-dimension line-number converter runs.
     */
    public static List<IAttributeConverter> lineNo() {
        return ImmutableList.of(new AsIsConverter(Parameters.LINE_NO), new LineNoChangedPredefinedExtDims());
    }

    public static List<IAttributeConverter> active() {
        return ImmutableList.of(new AsIsConverter(Parameters.ACTIVE));
    }

    public static List<IAttributeConverter> predefinedDataInitialized() {
        return ImmutableList.of(new AsIsConverter(Parameters.PREDEFINED_DATA_INITIALIZED));
    }

    public static List<IAttributeConverter> simpleKey() {
        return ImmutableList.of(new AsIsConverter(Parameters.SIMPLE_KEY));
    }

    public static List<IAttributeConverter> correspond() {
        return ImmutableList.of(new AsIsConverter(Parameters.CORRESPOND));
    }

    /**
     * Two instances of one class, one for the kind column and one for the value column; this group
     * has no AsIsConverter for either.
     */
    public static List<IAttributeConverter> extDimensionInActionConverters() {
        return ImmutableList.of(new ExtDimensionInActionConverter(Parameters.ACCNT_REG_EXT_DIMENSION_IN_ACTION_KIND),
                new ExtDimensionInActionConverter(Parameters.ACCNT_REG_EXT_DIMENSION_IN_ACTION_VALUE));
    }

    /**
     * One group serves two hash columns. Each column has its own AsIsConverter and ConstantForNew
     * pair, and the three hash converters follow both pairs.
     */
    public static List<IAttributeConverter> dimensionHash() {
        // A new hash column starts at 0; the SECONDARY converters compute it, as for a changed one.
        return ImmutableList.of(new AsIsConverter(Parameters.DIMENSION_HASH),
                new ConstantForNew(Parameters.DIMENSION_HASH, Expressions.numericValue(0)),
                new AsIsConverter(Parameters.ACCNT_REG_EXT_DIMS_HASH),
                new ConstantForNew(Parameters.ACCNT_REG_EXT_DIMS_HASH, Expressions.numericValue(0)),
                new AccntRegDimensionHashConverter(), new AccumRegDimensionHashConverter(),
                new ExtensionDimensionHashConverter());
    }

    /**
     * Two separate single-converter groups: this one takes the journal attribute from the old
     * journal, and the next one takes it from the document.
     */
    public static List<IAttributeConverter> journalAttribute() {
        return ImmutableList.of(new JournalAttributeFromOldJournal());
    }

    public static List<IAttributeConverter> journalAttributeFromDocument() {
        return ImmutableList.of(new JournalAttributeFromDocument());
    }

    public static List<IAttributeConverter> infoRegPeriod() {
        return ImmutableList.of(new InfoRegPeriodicityChanged());
    }

    /**
     * This group has no AsIsConverter: all three entries are predefined-data converters, with the
     * extension-dimension one first.
     */
    public static List<IAttributeConverter> predefinedData() {
        return ImmutableList.of(new ChangedAttributeExtDimPredefined(), new ChangedAttributeExistingPredefined(),
                new NewAttributeExistingPredefined());
    }

    public static List<IAttributeConverter> accountingFlags() {
        return ImmutableList.of(new AccountingFlagChanged());
    }

    public static List<IAttributeConverter> account() {
        return ImmutableList.of(new AsIsConverter(Parameters.ACCOUNT));
    }

    /**
     * Two as-is copies for two different columns, the ACCNT_REG and the CHART_OF_ACCOUNTS
     * extension dimension kind; neither has a converter for a new column here.
     */
    public static List<IAttributeConverter> extDimKind() {
        return ImmutableList.of(new AsIsConverter(Parameters.ACCNT_REG_EXTENSION_DIMENSION_KIND),
                new AsIsConverter(Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND));
    }

    /**
     * The predefined id column is copied where present; NewDataExchangePredefinedId is the other
     * converter in this group.
     */
    public static List<IAttributeConverter> dataExchangedEndpointAttributes() {
        return ImmutableList.of(new AsIsConverter(Parameters.DATA_EXCHANGED_ENDPOINT_PREDEFINED_ID),
                new NewDataExchangePredefinedId());
    }

    /**
     * A new accounting-flag column gets the constant false, as a new MARKED column does.
     */
    public static List<IAttributeConverter> chartOfAccountsAttributes() {
        return ImmutableList.of(new AsIsConverter(Parameters.CHART_OF_ACCOUNTS_ACCOUNTING_FLAG),
                new ConstantForNew(Parameters.CHART_OF_ACCOUNTS_ACCOUNTING_FLAG, Expressions.boolValue(false)));
    }

    public static List<IAttributeConverter> lastUpdateAttribute() {
        return ImmutableList.of(new AsIsConverter(Parameters.LAST_UPDATE));
    }

    /**
     * The EXTENSION column is copied where present; DefaultValueForExtentionProperty is the other
     * converter in this group.
     */
    public static List<IAttributeConverter> extensionAttributes() {
        return ImmutableList.of(new AsIsConverter(Parameters.EXTENSION), new DefaultValueForExtentionProperty());
    }
}
