/*
 * Turns the model's DML section into migration steps. Each SqlOperator is handed to the injected
 * factory's createDmlStep, and the steps come back in the order of the operators.
 */
package com._1c.dmf.internal.migrator.preparation;

import com._1c.dmf.internal.migrator.migration.IMigrationStep;
import com._1c.dmf.internal.migrator.migration.IMigrationStepFactory;
import com._1c.dmf.model.migration.DataModification;
import com.google.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Default implementation of IDataModificationStepFactory: one DML step per operator, in model order.
 */
public class DataModificationStepFactory implements IDataModificationStepFactory {

  private final IMigrationStepFactory stepFactory;

  @Inject
  public DataModificationStepFactory(IMigrationStepFactory stepFactory) {
    this.stepFactory = stepFactory;
  }

  @Override
  public List<IMigrationStep> create(DataModification dataModification) {
    // map and toList keep stream order, so step i is made from operator i. An empty operator list
    // yields an empty step list.
    return dataModification.getOperators().stream()
      .map(stepFactory::createDmlStep)
      .collect(Collectors.toList());
  }
}
