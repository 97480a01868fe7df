/*
 * Compares an old and a new configuration model. Each call creates its own comparison process,
 * runs every entity of the new model through it, and assembles the process's migrations, controls
 * and old and new relation groups, together with both entity models, into the resulting changes
 * model. The elapsed time is logged at the end.
 */
package com._1c.dmf.internal.comparator;

import com._1c.chassis.time.StopWatch;
import com._1c.dmf.comparator.IComparator;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * Реализация компаратора.
 */
public class Comparator implements IComparator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Comparator.class);

    @Inject
    private IComparisonProcessFactory comparisonProcessFactory;

    @Override
    public ChangesModel compare(ConfigurationModel oldModel, ConfigurationModel newModel) {
        StopWatch sw = StopWatch.newMillisInstance();
        sw.start();
        IComparisonProcess process = comparisonProcessFactory.createProcess(oldModel, newModel);

        // Entities already processed as a dependency of an earlier one are skipped inside
        // processEntity, so each entity is converted once.
        newModel.getEntitiesModel().forEach(process::processEntity);

        ChangesModel changesModel = ChangesModel.changesModel(
            oldModel.getEntitiesModel(),
            newModel.getEntitiesModel(),
            process.getProcessedMigrations(),
            process.getProcessedControls(),
            process.getSourceEntityRelations(),
            process.getTargetEntityRelations());
        LOGGER.info(IMessagesList.Messages.comparison_process_was_completed(sw.stop()));
        return changesModel;
    }
}
