/*
 * Holds one shared instance of each managed item, built once in a static initializer and looked up
 * by class. Items that allow periodic background invocation also go into a second collection; of
 * the six registered, WiFi, Data and AutoSync qualify.
 */
package com.talleria.autocon.managed.item;

import android.util.SparseArray;

import com.talleria.autocon.managed.ManagedItem;

public class ManagedItemsFactory {
	
	private static SparseArray<ManagedItem> managedItems;
	private static SparseArray<ManagedItem> periodicallyManagedItems;
	
	static{
		managedItems = new SparseArray<ManagedItem>();
        periodicallyManagedItems = new SparseArray<ManagedItem>();



        add(new WiFi());
        add(new Data());
        add(new AutoSync());
        add(new Bluetooth());
        add(new KillApps());
        add(new HibernateApps());

	}
	
	private static void add(ManagedItem item){
		// Keyed by the identity hash of the Class object, so lookups must pass the exact
		// registered class. A class that was never registered returns null.
		managedItems.put(System.identityHashCode(item.getClass()), item);
        if(item.canBeInvokedPeriodicallyInBackground()) {
            periodicallyManagedItems.put(System.identityHashCode(item.getClass()), item);
        }
	}
	
	public static ManagedItem getManagedItem(Class<? extends ManagedItem> cls){
		return managedItems.get(System.identityHashCode(cls));
	}
	
	public static SparseArray<ManagedItem> getAllManagedItems(){
		// Returns the live shared collection rather than a copy, and so does the periodic getter
		// below.
		return managedItems;
	}

    public static SparseArray<ManagedItem> getAllPeriodicallyManagedItems(){
        return periodicallyManagedItems;
    }
	
}
