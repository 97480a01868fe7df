/*
 * Guice module wiring the comparator: the comparator, process factory and converter manager
 * interfaces are bound to their implementations, and the converter storage passed to the
 * constructor is exposed through a provider method, so every injection of IConverterStorage
 * receives that one instance.
 */
package com._1c.dmf.internal.comparator;

import com._1c.dmf.comparator.IComparator;
import com._1c.dmf.comparator.IConverterStorage;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import static com.google.common.base.Preconditions.checkNotNull;

public class ComparatorModule extends AbstractModule {

    private IConverterStorage converterStorage;

    public ComparatorModule(IConverterStorage converterStorage) {
        checkNotNull(converterStorage, "converterStorage must not be null");
        this.converterStorage = converterStorage;
    }

    @Override
    protected void configure() {
        bind(IComparator.class).to(Comparator.class);
        bind(IComparisonProcessFactory.class).to(ComparisonProcessFactory.class);
        bind(IConverterManager.class).to(ConverterManager.class);
    }

    @Provides
    public IConverterStorage getConverterStorage() {
        return converterStorage;
    }
}
