/*
 * Builds an old and a new configuration model with one builder, compares them and checks the
 * migrations the comparison produces. The checks cover which old table feeds each new entity, how
 * the catalog's attributes are derived and how the tabular section links to its document. The flag
 * passed to configuration is the only difference between the two sides, so each assertion traces
 * back to one of its branches.
 */
package com._1c.dmf.v8.converters;

import static com._1c.dmf.v8.converters.Configurations.entity;
import static com._1c.dmf.v8.converters.Configurations.id;
import static com._1c.dmf.v8.converters.Configurations.migration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.code.CodeType;
import com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity;
import com._1c.dmf.v8.converters.parameters.number.NumberPeriodicity;
import com._1c.dmf.v8.converters.parameters.recorder.RecordingMode;
import com.google.common.collect.ImmutableSet;

import org.junit.jupiter.api.Test;

class CompareJobTest {

    /**
     * A catalog whose description is shortened and which gains an attribute, a document with a
     * tabular section and an information register.
     */
    private static ConfigurationModel configuration(boolean changed) {
        // The last catalog argument shrinks from 50 to 25 in the new model. The test later expects
        // this as a substring of the old _Description cut to 25.
        Configurations model = new Configurations()
                .catalog("_Reference1", 1, changed ? 25 : 50)
                .field("_Fld10", 10, DataType.numeric(10, 2));
        if (changed) {
            // Only the new model has _Fld11, so the comparison sees it as a gained attribute with
            // no old column to copy.
            model.field("_Fld11", 11, DataType.string(20, false));
        }
        // entity and attribute take pointers each followed by its value. A marker such as DOCUMENT
        // or VT_TABLE stands alone, and one attribute may carry several markers.
        return model.entity("_Document2", Parameters.DOCUMENT, Parameters.MD_OBJECT_ID, id(2),
                        Parameters.NUMBER_PERIODICITY, NumberPeriodicity.NON_PERIODICAL,
                        Parameters.CODE_TYPE, CodeType.TEXT, Parameters.CODE_LENGTH, 11,
                        Parameters.CHECK_CODE_UNIQUE, false)
                .attribute("_IDRRef", DataType.refSelf("_Document2"), Parameters.ID)
                .attribute("_Version", DataType.rowVersion(), Parameters.ROWVERSION)
                .attribute("_Marked", DataType.bool(), Parameters.MARKED)
                .attribute("_Date_Time", DataType.dateTime(), Parameters.DATE)
                .attribute("_Number", DataType.string(11, false), Parameters.CODE, Parameters.NUMBER)
                .attribute("_Posted", DataType.bool(), Parameters.POSTED)
                .entity("_Document2_VT3", Parameters.VT_TABLE, Parameters.MD_OBJECT_ID, id(3)).parent("_Document2")
                .attribute("_LineNo4", DataType.numeric(5), Parameters.VT_TABLE_LINE_NO)
                .field("_Fld5", 5, DataType.refOne("_Reference1"))
                .entity("_InfoRg6", Parameters.INFO_REG, Parameters.MD_OBJECT_ID, id(6),
                        Parameters.INFO_REG_PERIODICITY, InfoRegPeriodicity.DAY,
                        Parameters.RECORDING_MODE, RecordingMode.INDEPENDENT)
                .attribute("_Period", DataType.dateTime(), Parameters.PERIOD)
                .field("_Fld7", 7, DataType.numeric(15, 2))
                .field("_Fld8", 8, DataType.refOne("_Reference1"), Parameters.INFO_REG_DIMENSION)
                .build();
    }

    @Test
    void compareMigratesEveryEntityFromItsOldTable() {
        // The old model goes first and the new one second.
        ChangesModel changes = Configurations.compare(configuration(false), configuration(true));

        // Four migrations, one for each entity present in both models: the catalog, the document,
        // its tabular section and the register.
        assertEquals(4, changes.getMigrations().size());
        // the register's dimensions are unchanged, so no uniqueness control is raised
        assertTrue(changes.getControls().isEmpty());

        Migration catalog = migration(changes, "_Reference1");
        Entity oldCatalog = entity(changes, false, "_Reference1");
        Entity newCatalog = catalog.getEntity();
        // The cast holds because the kept catalog is read straight from its old table, which the
        // next assertion checks.
        FromEntityReference source = (FromEntityReference) catalog.getRowSource();
        assertEquals(oldCatalog, source.getEntity());
        // The catalog migration takes every old row: it has no filter.
        assertNull(catalog.getFilter());
        // The reference column is copied unchanged from the old row.
        assertEquals(Expressions.attribute(source, oldCatalog.getAttributeByName("_IDRRef")),
                catalog.getAttributeExpression(newCatalog.getAttributeByName("_IDRRef")));
        // The row version is not copied; the migration writes a fresh rowVersion() value.
        assertEquals(Expressions.rowVersion(), catalog.getAttributeExpression(newCatalog.getAttributeByName("_Version")));
        // Example: an old description of 50 characters and a new one of 25 give substring(0, 25,
        // old _Description).
        assertEquals(Expressions.substring(0, 25, Expressions.attribute(source, oldCatalog.getAttributeByName("_Description"))),
                catalog.getAttributeExpression(newCatalog.getAttributeByName("_Description")));
        // The gained string attribute starts with its domain's default: blanks of its length.
        assertEquals(Expressions.extendToTypes(Expressions.stringValue(" ".repeat(20)),
                        DataTypeList.typeList(DataType.string(20, false))),
                catalog.getAttributeExpression(newCatalog.getAttributeByName("_Fld11")));

        Migration tabularSection = migration(changes, "_Document2_VT3");
        // The section's parent reference is taken from its own old row source, so each row keeps
        // pointing to the same document.
        assertEquals(Expressions.parentRef((FromEntityReference) tabularSection.getRowSource()),
                tabularSection.getParentReferenceExpression());
        // The section and the new document appear together as one set in the target entity
        // relations.
        assertTrue(changes.getTargetEntityRelations().contains(
                ImmutableSet.of(tabularSection.getEntity(), entity(changes, true, "_Document2"))));
    }
}
