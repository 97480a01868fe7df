/*
 * Turns each control item of a Control model into its own control step, in item order, all sharing
 * the same stop-on-negative-result flag.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.internal.migrator.migration.IMigrationStepFactory;
import com._1c.dmf.model.migration.Control;
import com.google.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Default implementation of IControlStepFactory.
 */
public class ControlStepFactory implements IControlStepFactory {
    /**
     * Set only by field injection, so an instance created without the injector keeps this field
     * null.
     */
    @Inject
    private IMigrationStepFactory stepFactory;

    @Override
    public List<IMigrationStep> create(Control control, boolean stopIfNegativeResult) {
        return control.getControlItems().stream()
                .map(ci -> stepFactory.createControlStep(ci.getControlStaticInfo(), ci.getControlSource(),
                        ci.getControlColumns(), stopIfNegativeResult))
                .collect(Collectors.toList());
    }
}
