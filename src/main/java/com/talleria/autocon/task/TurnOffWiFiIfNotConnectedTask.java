/*
 * Turns WiFi off from a timer when it is not connected. The additional data only gates the run;
 * the item is always the WiFi class, fetched through ManagedItemsFactory, and a connected item is
 * left alone.
 */
package com.talleria.autocon.task;

import com.talleria.autocon.managed.ManagedItem;
import com.talleria.autocon.managed.item.ManagedItemsFactory;
import com.talleria.autocon.managed.item.WiFi;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.SuviLogger;

public class TurnOffWiFiIfNotConnectedTask extends BasicTask {

	@SuppressWarnings("unchecked")
	@Override
	public String doTask() {
		Class<?> mi;
		if (getAdditionalData() != null) {
			try {
				mi = Class.forName(WiFi.class.getName());
				SuviLogger.d("Delayed turn off " + mi.getName());
				ManagedItem managedItem = ManagedItemsFactory.getManagedItem(
						(Class<ManagedItem>) mi);
				if (!managedItem.isConnected(getContext())) {
					// Only a successful turn-off sets the item's forced-turn-off preference to
					// true (when that name is non-empty) and bumps its turn-off counter if it
					// collects stats; a failed one is just logged.
					if (managedItem.turnOff(getContext())) {
						String prefString = managedItem.getForcedTurnOffPref();
						if (prefString != null && prefString.length() > 0) {
							Prefs.putBoolean(getContext(), prefString, true);
						}
						if (managedItem.canCollectStats()) {
							managedItem.incrementTurnOffCounter(getContext());
						}
					} else {
						SuviLogger.d("Delayed turn off failed for " + managedItem);
					}
				} else {
					SuviLogger.d(managedItem + " is connected, hence no delayed turn off");
				}
			} catch (ClassNotFoundException e) {
				SuviLogger.d("Exception in TurnOffWiFiIfNotConnectedTask", e);
				return "failed";
			}
		}
		return "done";
	}

}
