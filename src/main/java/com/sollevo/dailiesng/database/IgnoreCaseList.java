/*
 * An ArrayList of strings whose contains check ignores case, used for category names.
 */
package com.sollevo.dailiesng.database;

import java.util.ArrayList;

public class IgnoreCaseList extends ArrayList<String>{

	@Override
	public boolean contains(Object object) {
		String arg = (String) object;
		for(String item : this){
			if(arg.equalsIgnoreCase(item)){
				return true;
			}
		}
		return false;
	}
}
