/*
 * Contract for the comparison state that also supplies the migrations recorded for an entity.
 */
package com._1c.dmf.comparator;

import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.entities.Entity;

import java.util.Set;

/**
 * Описывает текущее состояние сравнения.
 */
public interface IEntityComparisonContext extends IComparisonContext {

    Set<Migration> getMigrations(Entity entity);
}
