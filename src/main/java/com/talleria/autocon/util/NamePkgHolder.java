package com.talleria.autocon.util;

public class NamePkgHolder implements Comparable<NamePkgHolder>	// to sort
{
	public String name;
	public String pkg;
	
	NamePkgHolder(String _name, String _pkg)
	{
		name = _name;
		pkg = _pkg;
	}
	/**
	 * Orders by name, then package, so a TreeSet keeps two apps with the same label. A null name
	 * or pkg throws.
	 */
	@Override
	public int compareTo(NamePkgHolder another) {
		// compare on name, then on package, so that apps of the same name are all kept
		int c = this.name.compareTo ( another.name );
		return c != 0 ? c : this.pkg.compareTo ( another.pkg );
	}
}
