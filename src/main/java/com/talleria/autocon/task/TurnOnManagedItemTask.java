/*
 * Runs the delayed turn-on of the managed item named by the additional data, counting it when it
 * succeeds and the item collects stats; without additional data it does nothing and returns
 * "done".
 */
package com.talleria.autocon.task;

import com.talleria.autocon.managed.ManagedItem;
import com.talleria.autocon.managed.item.ManagedItemsFactory;
import com.talleria.autocon.util.SuviLogger;

/**
 * Timer task to turn on a managed item.
 */
public class TurnOnManagedItemTask extends BasicTask {
	@SuppressWarnings("unchecked")
	@Override
	public String doTask() {
		Class<?> mi;
		if (getAdditionalData() != null) {
			try {
				String managedItemName = getAdditionalData();
				SuviLogger.d("Delayed turn for " + managedItemName);
				// The data must be a fully qualified class name, such as
				// com.talleria.autocon.managed.item.WiFi; an unknown name returns "failed".
				mi = Class.forName(managedItemName);
				ManagedItem managedItem = ManagedItemsFactory.getManagedItem(
						(Class<ManagedItem>) mi);
				if (managedItem.delayedTurnOn(getContext())) {
					if (managedItem.canCollectStats()) {
						managedItem.incrementTurnOnCounter(getContext());
					}
				} else {
					SuviLogger.d("Delayed turn on failed for " + managedItem);
				}
			} catch (ClassNotFoundException e) {
				SuviLogger.d("Exception in TurnOnManagedItemTask", e);
				return "failed";
			}
		}
		return "done";
	}
}
