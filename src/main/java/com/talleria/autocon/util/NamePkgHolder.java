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
	@Override
	public int compareTo(NamePkgHolder another) {
		// compare on name
		return this.name.compareTo ( another.name );
	}
}
