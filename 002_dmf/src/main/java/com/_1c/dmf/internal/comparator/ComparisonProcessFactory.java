/*
 * Creates a new ComparisonProcess for each pair of models and hands it the injected converter
 * manager, so each process has its own caches and indexes.
 */
package com._1c.dmf.internal.comparator;

import com._1c.dmf.model.configuration.ConfigurationModel;
import com.google.inject.Inject;

/**
 * Фабрика создания контекстов сравнения версий конфигурации.
 */
public class ComparisonProcessFactory implements IComparisonProcessFactory {

    @Inject
    private IConverterManager converterManager;

    @Override
    public IComparisonProcess createProcess(ConfigurationModel oldModel, ConfigurationModel newModel) {
        return new ComparisonProcess(converterManager, oldModel, newModel);
    }
}
