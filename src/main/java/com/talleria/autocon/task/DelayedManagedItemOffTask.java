/*
 * Turns off one managed item whose fully qualified class name is carried as the task's additional
 * data, and on success sets that item's forced-turn-off preference to true. With no additional
 * data it does nothing and reports done; an unknown class name reports failed.
 */
package com.talleria.autocon.task;

import com.talleria.autocon.managed.ManagedItem;
import com.talleria.autocon.managed.item.ManagedItemsFactory;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.SuviLogger;

public class DelayedManagedItemOffTask extends BasicTask
{

	@Override
	public String doTask()
	{
		if (getAdditionalData() != null)
		{
			try
			{
				String mngdItemName = getAdditionalData();
				SuviLogger.d("Delayed turn off " + mngdItemName);
				Class<? extends ManagedItem> itemCls = (Class<? extends ManagedItem>) Class.forName(mngdItemName);
				ManagedItem item = ManagedItemsFactory.getManagedItem(itemCls);

				if (item.delayedTurnOff(getContext()))
				{
					Prefs.putBoolean(getContext(), item.getForcedTurnOffPref(), true);
				}

			}
			catch(ClassNotFoundException cnfe)
			{
				SuviLogger.d("Exception in DelayedManagedItemOffTask", cnfe);
				return "failed";
			}
		}
		return "done";
	}

}
