/*
 * Callbacks through which a model reports added, updated and removed values.
 */
package com.dortaro.educloud.tools.paper.model;

public interface ModelChangedListener {

	void onAdd(ModelChangedEvent ev);

	void onUpdate(ModelChangedEvent ev);

	void onRemove(ModelChangedEvent ev);

}
