/*
 * Exercises converter rules end to end. Each test builds an old and a new configuration, compares
 * them, and checks the migrations, filters, controls or entity groups in the resulting changes
 * model. Helpers build the recurring shapes: a plain catalog, a folders-and-items catalog, a
 * register with recorders, and a document with a number periodicity. expression() reads what a
 * migration writes into a target attribute, and oldColumn() builds a plain read of a source
 * column. When the two are equal, the column is carried over unchanged.
 */
package com._1c.dmf.v8.converters;

import static com._1c.dmf.v8.converters.Configurations.compare;
import static com._1c.dmf.v8.converters.Configurations.entity;
import static com._1c.dmf.v8.converters.Configurations.id;
import static com._1c.dmf.v8.converters.Configurations.migration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.code.CodeType;
import com._1c.dmf.v8.converters.parameters.code.CodesSeries;
import com._1c.dmf.v8.converters.parameters.hierarchy.HierarchyKind;
import com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity;
import com._1c.dmf.v8.converters.parameters.number.NumberPeriodicity;
import com._1c.dmf.v8.converters.parameters.recorder.RecorderCollection;
import com._1c.dmf.v8.converters.parameters.recorder.RecorderCollection.RecorderInfo;
import com._1c.dmf.v8.converters.parameters.recorder.RecordingMode;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules of each converter family, each seen in the changes model of a compare.
 */
class ConverterRulesTest {

    /**
     * Catalog _Reference1 with id 1 and description length 25. It is built afresh for each side,
     * so the old and new models share names and ids.
     */
    private static Configurations catalog() {
        return new Configurations().catalog("_Reference1", 1, 25);
    }

    /**
     * The same catalog, made hierarchical with folders and items. It adds a parent column that
     * refers to the catalog itself and a column carrying the IS_NOT_FOLDER parameter.
     */
    private static Configurations foldersAndItems() {
        return new Configurations().catalog("_Reference1", 1, 25, Parameters.HIERARCHICAL, true,
                        Parameters.HIERARCHY_KIND, HierarchyKind.FOLDERS_AND_ITEMS)
                .attribute("_ParentIDRRef", DataType.refOne("_Reference1"), Parameters.PARENT)
                .attribute("_Folder", DataType.bool(), Parameters.IS_NOT_FOLDER);
    }

    /**
     * The attribute is looked up by name in the migration's target entity.
     */
    private static Expression expression(Migration migration, String attributeName) {
        return migration.getAttributeExpression(migration.getEntity().getAttributeByName(attributeName));
    }

    /**
     * The cast assumes the migration reads from an entity and throws ClassCastException for any
     * other row source.
     */
    private static Expression oldColumn(Migration migration, String attributeName) {
        FromEntityReference source = (FromEntityReference) migration.getRowSource();
        return Expressions.attribute(source, source.getEntity().getAttributeByName(attributeName));
    }

    @Test
    void entityConvertersMigrateOnlyObjectsTheOldModelHas() {
        // Old model: the catalog plus field _Fld9. New model: the catalog without that field, plus
        // a second catalog _Reference5.
        ChangesModel changes = compare(catalog().field("_Fld9", 9, DataType.numeric(10, 2)).build(),
                catalog().catalog("_Reference5", 5, 25).build());

        // getOnlyElement fails if _Reference5 also received a migration.
        Migration catalog = Iterables.getOnlyElement(changes.getMigrations());
        assertEquals("_Reference1", catalog.getEntity().getName());
        // The deleted attribute is left behind: the migration fills exactly the new attributes.
        assertEquals(oldColumn(catalog, "_Description"), expression(catalog, "_Description"));
        // The target attributes appear in the order catalog() adds them, and _Fld9 is absent.
        assertEquals(List.of("_IDRRef", "_Version", "_Marked", "_Description"),
                catalog.getEntity().getAttributes().stream().map(Attribute::getName).toList());
    }

    @Test
    void typedFieldWhoseNumberTurnsIntoStringConvertsTheOldNumbers() {
        // Field id 10 stays the same while its type changes from numeric(10, 2) to string(20,
        // false), so the values have to be converted rather than copied.
        ChangesModel changes = compare(catalog().field("_Fld10", 10, DataType.numeric(10, 2)).build(),
                catalog().field("_Fld10", 10, DataType.string(20, false)).build());

        // The checks below match on toString text, so any change to an expression's toString
        // output breaks them.
        String converted = expression(migration(changes, "_Reference1"), "_Fld10").toString();
        // TypedFieldConverter gives the string default; DroppedNumericToString turns numbers into text.
        assertTrue(converted.contains("HasTypeKindExpression[AttributeExpression["), converted);
        assertTrue(converted.contains("AdjustStringExpression[NumericToStringExpression[false, AttributeExpression["),
                converted);
        // 20 and false are the arguments of the new string(20, false) type, passed on to the
        // adjustment.
        assertTrue(converted.contains("_Reference1._Fld10]], 20, false]"), converted);
    }

    @Test
    void newHierarchyColumnsStartAsTopLevelItems() {
        // The old model has no hierarchy; the new model adds the parent column and the folder
        // column.
        Migration catalog = migration(compare(catalog().build(), foldersAndItems().build()), "_Reference1");

        // New rows get an empty parent reference and true in the IS_NOT_FOLDER column, which makes
        // each one a top-level item. A null filter means every old row is migrated.
        assertEquals(Expressions.nullRef("_Reference1"), expression(catalog, "_ParentIDRRef"));
        assertEquals(Expressions.boolValue(true), expression(catalog, "_Folder"));
        assertNull(catalog.getFilter());
    }

    @Test
    void droppedHierarchyLeavesFoldersBehindAndReportsThem() {
        // The reverse direction: the hierarchy is removed.
        ChangesModel changes = compare(foldersAndItems().build(), catalog().build());

        Migration catalog = migration(changes, "_Reference1");
        // Only old rows whose _Folder is true are migrated. Under the IS_NOT_FOLDER marker, rows
        // holding false are folders, and those are dropped.
        assertEquals(Expressions.isTrue(oldColumn(catalog, "_Folder")), catalog.getFilter());
        // Exactly one control is expected. Its query selects the old rows where _Folder is false,
        // which are the rows the filter drops.
        Control control = Iterables.getOnlyElement(changes.getControls());
        assertEquals("FOLDER_DELETED", control.getControlStaticInfo().getControlCode());
        FromEntityReference old = (FromEntityReference) control.getControlQuery().getFrom();
        assertEquals(Expressions.isFalse(Expressions.attribute(old, old.getEntity().getAttributeByName("_Folder"))),
                control.getControlQuery().getWhere());
    }

    @Test
    void registerLosingARecorderDropsItsRecords() {
        // Two recorders; the new register keeps only invoice.
        RecorderInfo invoice = new RecorderInfo(id(2), "_Document2");
        RecorderInfo receipt = new RecorderInfo(id(3), "_Document3");
        ChangesModel changes = compare(register(invoice, receipt).build(), register(invoice).build());

        Migration register = migration(changes, "_InfoRg4");
        // The old recorder value is first reduced to its reference part. Rows whose recorder
        // refers to _Document3 are then excluded.
        assertEquals(Expressions.not(Expressions.isRefTo(
                        Expressions.reduceToType(oldColumn(register, "_RecorderRRef"), DataTypeKind.REF),
                        Set.of("_Document3"))),
                register.getFilter());
        // Adding a recorder needs no filter, because every old record still has an allowed
        // recorder.
        assertNull(migration(compare(register(invoice).build(), register(invoice, receipt).build()), "_InfoRg4")
                .getFilter());
    }

    /**
     * Non-periodic register _InfoRg4 in subordinate recording mode. The recorder column's type
     * names only _Document2, whatever recorders are passed.
     */
    private static Configurations register(RecorderInfo... recorders) {
        return new Configurations().entity("_InfoRg4", Parameters.INFO_REG, Parameters.MD_OBJECT_ID, id(4),
                        Parameters.INFO_REG_PERIODICITY, InfoRegPeriodicity.NON_PERIODICAL,
                        Parameters.RECORDING_MODE, RecordingMode.SUBORDINATE,
                        Parameters.RECORDERS, new RecorderCollection(List.of(recorders)))
                .attribute("_RecorderRRef", DataType.refOne("_Document2"), Parameters.RECORDER)
                .attribute("_LineNo", DataType.numeric(9), Parameters.LINE_NO)
                .attribute("_Active", DataType.bool(), Parameters.ACTIVE);
    }

    @Test
    void codeUniquenessIsControlledWhenTheNumberPeriodWidensOnly() {
        // MONTH to YEAR is the widening case and should yield a uniqueness control. The reverse
        // compare, checked at the end, should yield none.
        ChangesModel widened = compare(document(NumberPeriodicity.MONTH), document(NumberPeriodicity.YEAR));

        Control control = Iterables.getOnlyElement(widened.getControls());
        assertEquals("CODE_NOT_UNIQUE", control.getControlStaticInfo().getControlCode());
        FromEntityReference document = (FromEntityReference) control.getControlQuery().getFrom();
        // Duplicates are looked for by grouping on number and then prefix, in that order.
        assertEquals(List.of(Expressions.attribute(document, document.getEntity().getAttributeByName("_Number")),
                        Expressions.attribute(document, document.getEntity().getAttributeByName("_NumberPrefix"))),
                control.getControlQuery().getGroupBy());
        assertTrue(compare(document(NumberPeriodicity.YEAR), document(NumberPeriodicity.MONTH)).getControls().isEmpty());
    }

    /**
     * A document with text numbers of length 11, uniqueness checked over the whole reference, and
     * _Number carrying both the CODE and NUMBER parameters. Only the periodicity differs between
     * calls.
     */
    private static ConfigurationModel document(NumberPeriodicity periodicity) {
        return new Configurations().entity("_Document2", Parameters.DOCUMENT, Parameters.MD_OBJECT_ID, id(2),
                        Parameters.MD_OBJECT_CODE, "_Document2", Parameters.NUMBER_PERIODICITY, periodicity,
                        Parameters.CODE_TYPE, CodeType.TEXT, Parameters.CODE_LENGTH, 11,
                        Parameters.CHECK_CODE_UNIQUE, true, Parameters.CODES_SERIES, CodesSeries.WHOLE_REFERENCE)
                .attribute("_IDRRef", DataType.refSelf("_Document2"), Parameters.ID)
                .attribute("_Version", DataType.rowVersion(), Parameters.ROWVERSION)
                .attribute("_Marked", DataType.bool(), Parameters.MARKED)
                .attribute("_Date_Time", DataType.dateTime(), Parameters.DATE)
                .attribute("_NumberPrefix", DataType.dateTime(), Parameters.NUMBER_PREFIX)
                .attribute("_Number", DataType.string(11, false), Parameters.CODE, Parameters.NUMBER)
                .attribute("_Posted", DataType.bool(), Parameters.POSTED)
                .build();
    }

    @Test
    void accountingRegisterAndItsExtensionDimensionsAreOneGroup() {
        // The extension dimension parameter carries id(1), the same id as _AccRg1's MD_OBJECT_ID.
        // The new model is empty, so both entities are seen only on the source side.
        ChangesModel changes = compare(new Configurations()
                        .entity("_AccRg1", Parameters.MD_OBJECT_ID, id(1))
                        .attribute("_Period", DataType.dateTime())
                        .entity("_AccRgED2", Parameters.ACCNT_REG_EXTENSION_DIMENSION, id(1))
                        .attribute("_Period", DataType.dateTime())
                        .build(),
                new Configurations().build());

        // One relation holding both entities is expected. Sets compare by contents, so the order
        // of the two entities does not matter.
        Set<Entity> group = ImmutableSet.of(entity(changes, false, "_AccRgED2"), entity(changes, false, "_AccRg1"));
        assertEquals(Set.of(group), changes.getSourceEntityRelations());
    }
}
