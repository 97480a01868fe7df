/*
 * Defines a single migration step, which runs against a shared MigrationContext, and the result it
 * returns.
 */
package com._1c.dmf.internal.migrator.migration;

import com._1c.dmf.migrator.ControlResult;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * Represents an atomic part of migration algorithm.
 */
public interface IMigrationStep extends Serializable {

    MigrationStepResult run(MigrationContext context);

    /**
     * Carries the control results of one step, plus a flag that makes Migration skip the remaining
     * steps of the current stage.
     */
    class MigrationStepResult {

        private final boolean stopAfterThisStep;
        private final ImmutableList<ControlResult> controlResults;

        /**
         * Gives no stop request and an empty list of control results.
         */
        public MigrationStepResult() {
            this(false);
        }

        public MigrationStepResult(boolean stopAfterThisStep, ControlResult... controlResults) {
            // The varargs array is copied. Guava rejects a null element, so each control result
            // must be non-null.
            this(stopAfterThisStep, ImmutableList.copyOf(controlResults));
        }

        public MigrationStepResult(boolean stopAfterThisStep, ImmutableList<ControlResult> controlResults) {
            Preconditions.checkNotNull(controlResults, "controlResults must not be null");
            this.stopAfterThisStep = stopAfterThisStep;
            this.controlResults = controlResults;
        }

        public boolean stopAfterThisStep() {
            return stopAfterThisStep;
        }

        public List<ControlResult> getControlResults() {
            return controlResults;
        }
    }

}
