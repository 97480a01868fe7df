/*
 * Gathers the eight sections of a migration into one immutable value: two Control sections,
 * SchemaCreation, DataTransfer, IndexCreation, DataModification, Commit and Clear. The factory
 * passes them to a private constructor that rejects a null for any of them, so a section with
 * nothing to do must be an empty one. The getters only hand the sections back; nothing here
 * enforces stage order.
 */
package com._1c.dmf.model.migration;

import com.google.common.base.Preconditions;

/**
 * A migration of one database. The execute stage runs preconditionControl, schemaCreation, dataTransfer,
 * indexCreation, control and dataModification in this order; commit and clear follow.
 */
public final class MigrationModel {

	/**
	 * Shares the Control type with control. Only the field it sits in tells the two apart, so
	 * swapping those arguments of the factory compiles but swaps their roles.
	 */
	private final Control preconditionControl;
	private final SchemaCreation schemaCreation;
	private final DataTransfer dataTransfer;
	private final IndexCreation indexCreation;
	private final Control control;
	private final DataModification dataModification;
	private final Commit commit;
	private final Clear clear;

	public static MigrationModel migrationModel(Control preconditionControl, SchemaCreation schemaCreation,
			DataTransfer dataTransfer, IndexCreation indexCreation, Control control,
			DataModification dataModification, Commit commit, Clear clear) {
		// The arguments follow the constructor order one to one. Any reordering of these
		// parameters has to be matched in both signatures, since most are different types but the
		// two Controls are not.
		return new MigrationModel(preconditionControl, schemaCreation, dataTransfer, indexCreation, control,
				dataModification, commit, clear);
	}

	private MigrationModel(Control preconditionControl, SchemaCreation schemaCreation, DataTransfer dataTransfer,
			IndexCreation indexCreation, Control control, DataModification dataModification, Commit commit,
			Clear clear) {
		// Checked in parameter order, so the first null argument is the one named in the exception
		// message.
		this.preconditionControl = Preconditions.checkNotNull(preconditionControl, "preconditionControl must not be null");
		this.schemaCreation = Preconditions.checkNotNull(schemaCreation, "schemaCreation must not be null");
		this.dataTransfer = Preconditions.checkNotNull(dataTransfer, "dataTransfer must not be null");
		this.indexCreation = Preconditions.checkNotNull(indexCreation, "indexCreation must not be null");
		this.control = Preconditions.checkNotNull(control, "control must not be null");
		this.dataModification = Preconditions.checkNotNull(dataModification, "dataModification must not be null");
		this.commit = Preconditions.checkNotNull(commit, "commit must not be null");
		this.clear = Preconditions.checkNotNull(clear, "clear must not be null");
	}

	/**
	 * Controls whose rows stop the execute stage.
	 */
	public Control getPreconditionControl() {
		return preconditionControl;
	}

	public SchemaCreation getSchemaCreation() {
		return schemaCreation;
	}

	public DataTransfer getDataTransfer() {
		return dataTransfer;
	}

	public IndexCreation getIndexCreation() {
		return indexCreation;
	}

	/**
	 * Controls whose rows are reported without stopping the stage.
	 */
	public Control getControl() {
		return control;
	}

	public DataModification getDataModification() {
		return dataModification;
	}

	public Commit getCommit() {
		return commit;
	}

	public Clear getClear() {
		return clear;
	}
}
