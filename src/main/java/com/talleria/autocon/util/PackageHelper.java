package com.talleria.autocon.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PackageHelper 
{
	/**
	 * Index 0 holds package names and index 1 labels. They are aligned by position and sorted by
	 * label, and both stay null until loadEntries runs.
	 */
	public static String[][] pkgAndNames = new String[2][];
	
	public	static void destroy()
	{
		if ( pkgAndNames[0] != null ) {
			// the arrays were handed on as the pickers' entries: drop them, do not clear them
			pkgAndNames[0] = null;
			pkgAndNames[1] = null;
		}

	}
	
	public static void loadEntries(Context ctx)
	{
		PackageManager pm = ctx.getPackageManager();
		List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA );
		
		Map<String, String> tmpPkgToName = new HashMap<String, String> ( );
		Set<NamePkgHolder> sortedList = new TreeSet<NamePkgHolder> ( );
		int i = 0 ;
		for ( ApplicationInfo appinfo : list )
		{
			String lbl = null;
			try {
				lbl = appinfo.loadLabel ( pm ).toString ();
			} catch ( Exception e ) {
				// A label that fails to load falls back to the package name.
				lbl = appinfo.packageName;	// if asked label is not found
			}

			// Keyed by package, so each package appears once.
			if ( appinfo.packageName != null && lbl != null ) tmpPkgToName.put ( appinfo.packageName, lbl );
			i++;
		}
		
		// remove self package
		tmpPkgToName.remove ( "com.talleria.autocon" );
		tmpPkgToName.remove ( "com.talleria.autoconlite" );
		
		// now sort the entries by name.
		for ( Map.Entry<String, String> e : tmpPkgToName.entrySet() ) {
			// The holder takes the label first and the package second, the reverse of the map
			// entry.
			sortedList.add ( new NamePkgHolder ( e.getValue(), e.getKey() ) );
		}
		
		// get the arrays.
		String[] names = new String [sortedList.size()];
		String[] pkgs = new String [sortedList.size()];
		i = 0 ;
		for ( NamePkgHolder nph : sortedList )
		{
			names[i] = nph.name;
			pkgs[i] = nph.pkg;
			i++;
		}

		
		// clear helpers
		tmpPkgToName.clear ();
		sortedList.clear ();
		
		// Both arrays are replaced only after they are fully built.
		pkgAndNames [ 0 ] = pkgs;
		pkgAndNames [ 1 ] = names;

	}
	
	
}
