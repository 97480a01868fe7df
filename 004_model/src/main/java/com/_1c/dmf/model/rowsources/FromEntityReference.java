package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.Entity;

/**
 * All rows of an entity's table.
 */
public class FromEntityReference extends EntityReference {

    FromEntityReference(Entity entity) {
        super(entity);
    }
}
