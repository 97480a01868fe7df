/*
 * Builds a comparison process for a pair of source and target configuration models.
 */
package com._1c.dmf.internal.comparator;

import com._1c.dmf.model.configuration.ConfigurationModel;

public interface IComparisonProcessFactory {
    IComparisonProcess createProcess(ConfigurationModel sourceModel, ConfigurationModel targetModel);
}
